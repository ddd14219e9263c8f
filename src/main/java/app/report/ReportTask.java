package app.report;

import com.ixreza.agent.android.util.ResultProvider;
import com.ixreza.config.MonitorBase;
import com.ixreza.crash.CrashReporter;

final public class ReportTask implements ResultProvider {

    public CrashReporter owner;

    public ReportTask(CrashReporter crashReporter) {
        owner = crashReporter;
    }

    @Override
    public final Object provide() {
        MonitorBase base = owner.agent.getMonitor();
        base.agent.getReporter().getSender().flush();
        base.agent.getReporter().getSender().send(5);
        return null;
    }

}
