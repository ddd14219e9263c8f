/*
 * Holds the single eagerly created monitor that AppStateMonitor.getInstance returns.
 */
package app.state;

public final class AppStateMonitorHolder {

    public static final AppStateMonitor INSTANCE = new AppStateMonitor((byte) 0);
    
}
