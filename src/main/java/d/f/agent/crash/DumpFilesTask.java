package d.f.agent.crash;

import com.ixreza.agent.android.crash.so.NativeCrashManager;

import java.io.File;

public final class DumpFilesTask implements Runnable {
    public NativeCrashManager crashService;

    public DumpFilesTask(NativeCrashManager nativeCrashManager) {
        this.crashService = nativeCrashManager;
    }

    @Override
    public final void run() {
        // Walks every file from getCrashFiles and reads its absolute path.
        for (File file : NativeCrashManager.getCrashFiles()) {
            file.getAbsolutePath();
        }
    }
}
