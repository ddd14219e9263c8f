/*
 * Base for monitors: stores the AgentController passed in, a Log2 logger and a running flag.
 */
package com.ixreza.config;

import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

public abstract class MonitorBase{
    public boolean running;
    public Logger logger = null;
    public AgentController agent;
    public MonitorBase(AgentController controller){
        this.agent = controller;
        logger = Log2.getLogger();
    }
}
