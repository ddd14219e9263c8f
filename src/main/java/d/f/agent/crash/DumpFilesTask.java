package d.f.agent.crash;

import com.ixreza.agent.android.crash.so.NativeCrashManager;

import java.io.File;

public final class DumpFilesTask implements Runnable {
    public NativeCrashManager crashManager;

    public DumpFilesTask(NativeCrashManager nativeCrashManager) {
        this.crashManager = nativeCrashManager;
    }

    @Override
    public final void run() {
        // Crash files left by an earlier run are reported now, oldest first.
        for (File file : NativeCrashManager.getCrashFiles()) {
            NativeCrashManager.handleEmergency(crashManager, file.getAbsolutePath(), null);
        }
    }
}
