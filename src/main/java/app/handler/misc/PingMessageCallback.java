/*
 * Handler callback that passes each message's data bundle to NativeTcpPing.pingHosts with the
 * stored ping object, then calls triggerPing; returning false lets the Handler's own handleMessage
 * run as well.
 */
package app.handler.misc;

import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.util.NativeTcpPing;

public final class PingMessageCallback implements Handler.Callback {
    public NativeTcpPing ping;

    public PingMessageCallback(NativeTcpPing ping) {
        this.ping = ping;
    }

    @Override
    public boolean handleMessage(Message msg) {
        NativeTcpPing.pingHosts(ping, msg.getData());
        NativeTcpPing.triggerPing(ping);
        return false;
    }
}
