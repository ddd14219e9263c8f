/*
 * Runs UploadSender.sendPayload for one payload on its own thread; calling start rather than run
 * keeps the send off the caller's thread.
 */
package d.f.agent.upload;

import com.ixreza.agent.android.comm.upload.UploadSender;

public final class SendThread extends Thread {
    public UploadSender sender;
    public String payload;

    public SendThread(UploadSender sender, String payload) {
        super();
        this.sender = sender;
        this.payload = payload;
    }


    @Override
    public final void run() {
        UploadSender.sendPayload(this.sender, this.payload);
    }
}
