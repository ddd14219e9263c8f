/*
 * Result provider that, each time it is asked, flushes the sender of the agent's runtime module,
 * reached through the crash reporter's monitor, and then sends code 5. It always returns null.
 */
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
        base.agent.getRuntimeModule().getSender().flush();
        base.agent.getRuntimeModule().getSender().send(5);
        return null;
    }

}
