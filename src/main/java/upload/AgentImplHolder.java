/*
 * Keeps one AgentImpl created at class load; getInstance returns that same object.
 */
package upload;

import com.ixreza.config.AgentImpl;

/**
 * agent启动的静态容器
 * <p>
 */
public final class AgentImplHolder {
    public final static AgentImpl agentImpl = new AgentImpl();

    public static AgentImpl getInstance() {
        return agentImpl;
    }
}
