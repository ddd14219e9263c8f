/*
 * Shuts the agent down. When an AgentImpl exists and the app is in the foreground, it either
 * clears saved records if sending is impossible, or sends collected data under a 10000 limit and
 * then flushes actions. Every path ends by stopping the controller.
 */
package upload;

import com.ixreza.agent.android.util.PriorityThread;
import com.ixreza.agent.android.util.TimedResultTask;
import app.state.AppStateMonitor;
import com.ixreza.config.AgentController;

/**
 * 系统应用分析： agent关闭的线程
 * <p>
 */
public final class ExitThread extends PriorityThread {
    /**
     * Controller whose SdkComm, logger and AgentImpl drive each shutdown decision.
     */
    public final AgentController controller;

    public ExitThread(AgentController controller, String name) {
        super(name);
        this.controller = controller;
    }

    @Override
    public final void run() {
        AgentController.getLogger(controller).info("Bye...");
        // 1、app在后台时直接停止
        if (AgentController.getAgentImpl(controller) != null && AppStateMonitor.getInstance().isInForeground()) {
            // 2、app在前台时 判断数据是否无法发送
            if (!AgentController.getSdkComm(controller).canSend()) {
                // 无法发送 直接清除所有数据 退出
                AgentController.getLogger(controller).info("Exit, clear saved datas and return");
                // Saved records are dropped, so nothing queued is kept for a later run.
                AgentController.getSdkComm(controller).getUploadManager().clearSavedRecords();
                // Stop is called here and the return skips the final stop, so it runs once on this
                // path.
                controller.stop();
                return;
            } else {
                // 可以发送则启动timeout线程
                TimedResultTask task = new TimedResultTask(10000, new ExitRetryCallback(this));
                // Runs ExitRetryCallback through TimedResultTask with a limit of 10000 before all
                // actions are flushed.
                task.runWithTimeout();
                // 立刻发送所有actions
                AgentController.getSdkComm(controller).sendActionsNow();
            }
        }
        // 3、停止agent
        controller.stop();
    }

}
