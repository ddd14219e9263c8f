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
        // Crash files left by an earlier run are reported now, oldest first.
        for (File file : NativeCrashManager.getCrashFiles()) {
            NativeCrashManager.handleEmergency(crashService, file.getAbsolutePath(), null);
        }
    }
}
