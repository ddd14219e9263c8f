/*
 * Result provider that ExitThread runs under a time limit to collect and send pending data, using
 * upload type 1, through the controller's SdkComm.
 */
package upload;

import com.ixreza.agent.android.util.ResultProvider;
import com.ixreza.config.AgentController;

/**
 * 系统应用分析： 消息传递
 * <p>
 */
public final class ExitRetryCallback implements ResultProvider {
    public ExitThread exitThread;

    public ExitRetryCallback(ExitThread exitThread) {
        this.exitThread = exitThread;
    }

    @Override
    public final Object provide() {
        AgentController.getSdkComm(exitThread.controller).collectAndSend(1);
        return null;
    }
}
