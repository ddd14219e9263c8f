package com.ixreza.agent.android;

import com.ixreza.agent.android.instrumentation.ClassRewriter;
import com.ixreza.config.AgentModule;
import com.ixreza.config.NoOpAgentModule;

/**
 * 静态持有 AgentModule 实例的类.
 */
@ClassRewriter(
        version = "3.9.0",
        packDate = "2020.01.07",
        releaseDate = "2020.01.07",
        crash = true,
        interact = true,
        webview = true
)
public class Agent {
    /**
     * 插桩工具版本, 启动时从注解中读取
     */
    public static String CLASSREWRITER_VERSION = "Null";


    /**
     * 插桩的时间
     */
    public static String RELEASE_DATE = "2019123117200";

    /**
     * sdk客户名称
     */
    public static String CUSTOMER = "examplecustomer";

    /**
     * sdk版本号
     */
    public static final String AGENT_VERSION = "3.9.0";

    /**
     * 获取插树版本号
     *
     * @return java 版本
     */
    public static String getClassRewriterVersion() {
        return CLASSREWRITER_VERSION;
    }

    /**
     * 获取sdk版本号.
     *
     * @return sdk版本
     */
    public static String getAgentVersion() {
        return AGENT_VERSION;
    }

    /**
     * 未启动时使用的空实现
     */
    public static final AgentModule NO_OP_IMPL = new NoOpAgentModule();

    public static Object lock = new Object();

    // Guarded by lock
    public static AgentModule impl = NO_OP_IMPL;

    /**
     * Returns the underlying <code>AgentModule</code> implementation.
     *
     * @return an <code>AgentModule</code> instance
     */
    public static AgentModule getImpl() {
        synchronized (lock) {
            return impl;
        }
    }

    /**
     * 判断 sdk 是否正常启动.
     *
     * @return true 表示未启动，否则表示已启动
     */
    public static boolean isNullAgentImpl() {
        synchronized (lock) {
            return (impl instanceof NoOpAgentModule);
        }
    }

    /**
     * 设置 AgentModule 实现.
     *
     * @param newImpl 设置最新的 AgentModule
     */
    public static void setImpl(AgentModule newImpl) {
        synchronized (lock) {
            impl = newImpl;
        }
    }

}
