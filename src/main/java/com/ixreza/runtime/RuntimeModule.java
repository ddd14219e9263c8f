package com.ixreza.runtime;

import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.sdkcomm.SdkComm;

/**
 * The reporting side of the agent at run time: its sender is the controller's SdkComm, which the
 * crash and ANR paths flush and send through right away.
 */
public final class RuntimeModule extends MonitorBase {

    public RuntimeModule(AgentController controller) {
        super(controller);
    }

    public final void start() {
        running = true;
    }

    public final void stop() {
        running = false;
    }

    public final SdkComm getSender() {
        return agent.getSdkComm();
    }
}
