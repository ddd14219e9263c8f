/*
 * Keeps one AgentConfig created at class load and hands it out through getInstance.
 */
package upload;

import com.ixreza.config.AgentConfig;

/**
 * agent设置的静态容器
 * <p>
 */
public final class ConfigHolder {
    public final static AgentConfig config = new AgentConfig();

    public static AgentConfig getInstance() {
        return config;
    }
}
