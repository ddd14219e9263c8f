package apm.sdk.agent.android.crash.support;

import com.ixreza.log.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Keeps the directory of native crash files: created at init, trimmed to maxCount files, files
 * appended to and deleted. The other figures given to init are the native handler's limits on
 * the files it writes, kept here as given.
 */
public final class CrashFileManager {
    private static final CrashFileManager instance = new CrashFileManager();

    public String dir;
    public int reserved;
    public int maxCount;
    public int level;
    public int maxSize;
    public int timeoutMs;

    public static CrashFileManager getInstance() {
        return instance;
    }

    public final void init(String dir, int reserved, int maxCount, int level, int maxSize, int timeoutMs) {
        this.dir = dir;
        this.reserved = reserved;
        this.maxCount = maxCount;
        this.level = level;
        this.maxSize = maxSize;
        this.timeoutMs = timeoutMs;
        File file = new File(dir);
        if (!file.exists() && !file.mkdirs()) {
            Log2.getLogger().warn("crash dir not created : " + dir);
        }
    }

    /**
     * Deletes the oldest crash files until at most maxCount are left.
     */
    public final void maintain() {
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles(new SuffixFileFilter(new String[]{".java.crash", ".native.crash"}));
        if (files == null || files.length <= maxCount) {
            return;
        }
        Arrays.sort(files, new CrashFileComparator());
        for (int i = 0; i < files.length - maxCount; i++) {
            deleteFile(files[i]);
        }
    }

    public final boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public final boolean appendText(String path, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path, true);
            out.write(text.getBytes(Charset.forName("UTF-8")));
            out.flush();
            return true;
        } catch (IOException e) {
            Log2.getLogger().warn("append crash file failed : " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
