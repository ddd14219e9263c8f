/*
 * Handler bound to the main looper that shows a long toast for messages whose what is 1, using
 * msg.obj as the text; the message is skipped when ApmDataSender has no context.
 */
package app.handler.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ixreza.agent.android.util.ApmDataSender;

public final class ToastHandler extends Handler {
    public ToastHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            if (ApmDataSender.getContext() != null) {
                Toast.makeText(ApmDataSender.getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }

    }
}
