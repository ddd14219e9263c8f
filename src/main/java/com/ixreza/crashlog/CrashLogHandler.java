package com.ixreza.crashlog;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Ties a crash to the app's own log file, found at the path the app set
 * (IxreZa.setCrashSavePath): the file's MD5 goes into the crash record ("lm") and the file is
 * sent at once to the log-file URL, as the process may end with the crash.
 */
public final class CrashLogHandler {

    private CrashLogHandler() {
    }

    /**
     * Does nothing when no path is set or no log file is there.
     */
    public static void handle(CrashLogBean crashLogBean) {
        File logFile = getLogFile();
        if (logFile == null) {
            return;
        }
        crashLogBean.mLogfileMD5 = md5Of(logFile);
        CrashLogReporter.addCrashLog(crashLogBean);
        CrashLogReporter.sendCrashLogs();
    }

    /**
     * The path itself when it is a file, else the newest file in that directory; null when the
     * path is unset or holds no file.
     */
    public static File getLogFile() {
        String path = AgentConfig.getInstance().getCrashLogPath();
        if (CommonUtils.isBlank(path)) {
            return null;
        }
        File file = new File(path);
        if (file.isFile()) {
            return file;
        }
        File newest = null;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isFile() && (newest == null || child.lastModified() > newest.lastModified())) {
                    newest = child;
                }
            }
        }
        return newest;
    }

    /**
     * Lower-case hex MD5 of the file, or null when it cannot be read.
     */
    public static String md5Of(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log2.getLogger().exception("crash log md5 failed", e);
            return null;
        } finally {
            CommonUtils.closeQuietly(in);
        }
    }
}
