/*
 * Runnable that flushes UploadHelper whenever a thread or executor runs it.
 */
package task;

import com.ixreza.crashlog.UploadHelper;

public final class BackgroundTask implements Runnable {

    @Override
    public final void run() {
        UploadHelper.flush();
    }
}
