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
    public final AgentController manager;

    public ExitThread(AgentController controller, String s) {
        super(s);
        this.manager = controller;
    }

    @Override
    public final void run() {
        AgentController.getLogger(manager).info("Bye...");
        // 1、app在后台时直接停止
        if (AgentController.getAgentImpl(manager) != null && AppStateMonitor.getInstance().isInForeground()) {
            // 2、app在前台时 判断数据是否无法发送
            if (!AgentController.getSdkComm(manager).canSend()) {
                // 无法发送 直接清除所有数据 退出
                AgentController.getLogger(manager).info("Exit, clear saved datas and return");
                AgentController.getSdkComm(manager).getUploadManager().clearSavedRecords();
                manager.stop();
                return;
            } else {
                // 可以发送则启动timeout线程
                TimedResultTask task = new TimedResultTask(10000, new ExitRetryCallback(this));
                // Waits at most 10000 ms for the upload type change before sending.
                task.runWithTimeout();
                // 立刻发送所有actions
                AgentController.getSdkComm(manager).sendActionsNow();
            }
        }
        // 3、停止agent
        manager.stop();
    }

}
