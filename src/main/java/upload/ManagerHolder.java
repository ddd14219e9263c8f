/*
 * Keeps one AgentController created at class load and returns it from every getInstance call.
 */
package upload;

import com.ixreza.config.AgentController;

/**
 * AgentController 的静态容器
 * <p>
 */
public final class ManagerHolder {
    public final static AgentController controller = new AgentController();

    public static AgentController getInstance() {
        return controller;
    }
}
