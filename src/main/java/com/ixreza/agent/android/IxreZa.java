/*
 * Public entry point of the SDK. A caller gets the shared instance from IxreZaHolder through
 * withApplicationToken, chains setters that write into the AgentConfig singleton, and then calls
 * start. start holds the config lock while it reads an optional SDKConfig.properties file from the
 * app's files directory and sets up file logging. It then runs a chain of gates: Android version,
 * the rewriter annotation on Agent, the already-running flag, process name, feature switches,
 * config reduction, launch sampling and CPU ABI. The first failing gate returns early, and
 * AgentController.initialize runs only when every gate passes. The static stopSDK and upload calls
 * forward to whatever AgentModule Agent currently holds.
 */
package com.ixreza.agent.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.instrumentation.ClassRewriter;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.AgentModule;
import com.ixreza.device.AppInfo;
import com.ixreza.log.FileLogger;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import com.ixreza.log.NoOpLogger;
import com.ixreza.reduction.ConfigReduction;

import d.f.agent.IxreZaHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * WiseAPMSDK 启动入口类，应用开发者需要通过 withApplicationToken() 方法启动 WiseAPMSDK
 */
@SuppressWarnings("unused")
public class IxreZa {

    /**
     * 输出日志工具
     */
    public static final Logger logger = Log2.getLogger();

    /**
     * 应用配置
     */
    public AgentConfig config;

    /**
     * Set to 5 by withApplicationToken and applied to the static logger near the end of step 3 in
     * start, but only when both storage permissions are granted.
     */
    public int logLevel;

    /**
     * 是否启用文件日志
     */
    public boolean fileLogEnabled;


    /**
     * Android Context
     */
    public Context context;

    /**
     * The marker byte is ignored; this constructor only delegates, so both constructors bind the
     * same shared config.
     */
    public IxreZa(byte marker) {
        this();
    }

    /**
     * 构造方法.
     */
    public IxreZa() {
        // Every instance points at the same AgentConfig singleton, so a setter called on any
        // IxreZa object changes the configuration that start later reads.
        this.config = AgentConfig.getInstance();
    }

    /**
     * 获取应用 Context.
     *
     * @return context
     */
    public static Context getApplicationContext() {
        // Reads the field of the holder's instance rather than of any particular object; it stays
        // as it was until start assigns it. For that reason the permission checks inside start see
        // the new context only when start runs on that same holder instance.
        return IxreZaHolder.getInstance().context;
    }

    /**
     * API 提供应用开发者，获取设备唯一 ID.
     *
     * @return 设备 ID，无设备信息时返回空字符串
     */
    public static String getDeviceId() {
        // AgentController supplies the device info, and the method returns "" rather than null
        // when none is available yet, for example before the agent is initialized.
        AppInfo deviceInfo = AgentController.getAppInfo();
        if (deviceInfo == null) {
            return "";
        }
        return deviceInfo.getDeviceId();
    }

    /**
     * API 提供的方法，获取 sdk 版本信息.
     *
     * @return sdk 版本号
     */
    public static String getSdkVersion() {
        return Agent.getAgentVersion();
    }

    /**
     * API 提供的方法. 设置使用 HttpDNS解析的结果.
     *
     * @param ipMap IP集合对应域名
     */
    public static void setHttpDNSResult(Map<String, java.util.List<String>> ipMap) {
        // A null or empty map is ignored, so earlier HttpDNS results are never cleared by an empty
        // call.
        if (ipMap != null && ipMap.size() > 0) {
            AgentConfig.getInstance().setConfigMap(ipMap);
        }
    }

    /**
     * SDK 启动方法. 设置应用 token
     *
     * @param context 应用 token
     * @return IxreZa 对象
     */
    public static IxreZa withApplicationToken(String token) {
        // Enables file logging and sets the log level before storing the token, so the start call
        // that follows can create a FileLogger. The holder's singleton is returned so that chained
        // calls configure the same instance that start will run on.
        IxreZa apmAgent = IxreZaHolder.getInstance();
        apmAgent.fileLogEnabled = true;
        apmAgent.logLevel = 5;
        apmAgent.config.setToken(token);
        return IxreZaHolder.getInstance();
    }

    /**
     * API 提供的方法. 设置应用版本号.
     *
     * @param version 应用版本号
     */
    public IxreZa defineAppVersion(String version) {
        config.setAppVersion(version);
        return this;
    }

    /**
     * API. 设置用户自定义崩溃日志保存路径.
     */
    public IxreZa setCrashSavePath(String path) {
        config.setCrashLogPath(path);
        return this;
    }

    /**
     * @param version 应用版本号，此版本号为 RYM 版本号.
     */
    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public IxreZa setRymVersion(String version) {
        config.setRymVersion(version);
        return this;
    }

    /**
     * SDK 初始化, 提供的注册方法.
     *
     * @param ctx android Context
     */
    public void start(Context ctx) {
        long sTime = SystemClock.uptimeMillis();
        // The lock is released in the finally block, so each early return from the gates below
        // still unlocks the config.
        AgentConfig.lockConfig();
        try {

            // Make sure we have an application context
            context = ctx;
            // An Application is kept as it is; any other Context, such as an Activity, is replaced
            // by its application context.
            if (!(ctx instanceof Application)) {
                context = ctx.getApplicationContext();
            }

            /*
             *
             * Step 1: Check SDKConfig.properties file exist
             *
             */
            if (CommonUtils.hasPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    && CommonUtils.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String ixreZaPath = CommonUtils.getExternalStoragePath();

                // The external storage path only decides whether this block runs at all; the
                // directory that is actually used is rebuilt under the app's files dir and created
                // if it is missing.
                if (null != ixreZaPath) {
                    // The app's own files dir, which no other app can write, unlike shared storage.
                    ixreZaPath = context.getFilesDir().getPath() + "/ixreza/sdk";
                    File sdkDir = new File(ixreZaPath);
                    if (!sdkDir.exists()) {
                        sdkDir.mkdirs();
                    }

                    File file = new File(ixreZaPath + File.separator + "SDKConfig.properties");
                    if (file.exists()) { // Load configured properties

                        try {

                            // The stream is closed before the values are applied. Any exception
                            // while opening, loading or applying is swallowed, so start goes on
                            // with the configuration it already had.
                            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                            Properties properties = new Properties();
                            properties.load(bis);
                            bis.close();
                            if (null != config) {

                                // Each setting passes its current value as the fallback argument
                                // to getTypedProperty. The first four settings are atomic flags
                                // replaced through getAndSet; the rest go through the config
                                // setters.
                                AgentConfig.getInstance().fileLogDebugEnabled.getAndSet(CommonUtils.getTypedProperty(properties, "peking_debug", AgentConfig.getInstance().fileLogDebugEnabled.get()));

                                AgentConfig.getInstance().debugEnabled.getAndSet(CommonUtils.getTypedProperty(properties, "common_info", AgentConfig.getInstance().debugEnabled.get()));

                                AgentConfig.getInstance().saveNetResultEnabled.getAndSet(CommonUtils.getTypedProperty(properties, "save_netResult", AgentConfig.getInstance().saveNetResultEnabled.get()));

                                AgentConfig.getInstance().requestResponseLogEnabled.getAndSet(CommonUtils.getTypedProperty(properties, "request_response", AgentConfig.getInstance().requestResponseLogEnabled.get()));

                                config.setLogEnabled(CommonUtils.getTypedProperty(properties, "logcat_debug", config.getLogEnabled()));

                                // A null URL or token becomes "" before it is passed as the
                                // fallback, so the setter never receives null from this path.
                                String old_configUrl = config.getConfigUrl() == null ? "" : config.getConfigUrl();
                                config.setConfigUrl(CommonUtils.getTypedProperty(properties, "config_url", old_configUrl));

                                String old_token = config.getToken() == null ? "" : config.getToken();
                                config.setToken(CommonUtils.getTypedProperty(properties, "token", old_token));

                                config.setNeedLoadSo(CommonUtils.getTypedProperty(properties, "load_so", config.getNeedLoadSo()));
                            }
                        } catch (Exception e) {
                            // 配置文件读取失败时忽略
                        }
                    }
                }
                /*
                 *
                 * Step 3: Check and init logger
                 *
                 */
                long timestamp = System.currentTimeMillis();
                // The timestamp taken just above is shared, so the log file and the backup path
                // carry the same stamp. For package com.app and timestamp 1000 the log file is
                // <dir>/com.app_1000_log.log.
                if (null != ixreZaPath) {

                    if (AgentConfig.getInstance().fileLogDebugEnabled.get()) {

                        Logger logger;
                        // fileLogEnabled is true only after withApplicationToken. Otherwise the
                        // global logger is replaced with a NoOpLogger, which happens even when
                        // debug file logging is switched on in the properties.
                        if (fileLogEnabled) {
                            logger = new FileLogger(ixreZaPath + File.separator + context.getPackageName() + "_" + timestamp + "_log.log");
                        } else {
                            logger = new NoOpLogger();
                        }
                        Log2.setLogger(logger);
                    }

                    if (AgentConfig.getInstance().saveNetResultEnabled.get()) {
                        String backDataPath = ixreZaPath + File.separator + context.getPackageName() + "_" + timestamp + "_NetResultBackup";
                        config.setNetResultBackupPath(backDataPath);
                    }

                }
                logger.setLevel(logLevel);

            } else {
                // Without both storage permissions the properties file, the file logger, the
                // backup path and the log level are all skipped, and start carries on with the
                // existing config.
                AgentConfig.defaultLogger.infoSecondary("Not granted external storage permission.");
            }

            // Log properties
            AgentConfig.defaultLogger.info(config.toString());

            /*
             *
             * Step 4: Check if agent can start(class rewrite and Android version)
             *
             */
            boolean canStart = false;
            String msg = "";
            int SDKVersion = Build.VERSION.SDK_INT;
            // Devices at Android R (API 30) or newer stop here, before any other check runs.
            if (SDKVersion < Build.VERSION_CODES.R) { // Only versions below Android R are supported
                canStart = true;
            } else {
                canStart = false;
                msg = "not support android version " + SDKVersion;
            }
            if (!canStart) {
                AgentConfig.defaultLogger.info(msg);
                return;
            }
            // The rewriter annotation on Agent must be present and its version must not be the
            // "Null" sentinel that Agent.CLASSREWRITER_VERSION starts with. On success the version
            // is copied into that field, so getClassRewriterVersion reports it.
            if (Agent.class.isAnnotationPresent(ClassRewriter.class)) {
                ClassRewriter annotation = Agent.class.getAnnotation(ClassRewriter.class);

                String ver = annotation.version();
                if (!"Null".equals(ver)) {
                    canStart = true;

                    logger.info("Rewriter interact " + annotation.interact() +
                            " crash " + annotation.crash() + " webview " + annotation.webview());

                    // Save to Agent
                    Agent.CLASSREWRITER_VERSION = ver;

                } else {
                    AgentConfig.defaultLogger.error("Not detect IxreZa rewriter version! IxreZa agent exit!");
                    CommonUtils.log("SDK启动失败\nAPP嵌码失败，退出");
                    canStart = false;
                }
            } else {
                AgentConfig.defaultLogger.error("Not detect IxreZa code! IxreZa agent exit!");
                CommonUtils.log("SDK启动失败\nAPP嵌码失败，退出");
                canStart = false;
            }
            if (!canStart) {
                return;
            }

            // If data collection is already enabled, a previous start has succeeded, so this call
            // exits instead of initializing the controller a second time.
            if (config.getDataCollectEnabled()) {
                canStart = false;
                msg = "IxreZa is already running";
            }
            if (!canStart) {
                logger.info(msg);
                AgentConfig.defaultLogger.info(msg);
                return;
            }

            /*
             *
             * Step 5: Check if agent can start(currentProcess)
             *
             */

            String currentProcess = ApmDataSender.getProcessName();
            List<String> tracedProcesses = config.getTracedProcesses();
            String packageName = ctx.getPackageName();

            if (!TextUtils.isEmpty(currentProcess)) {
                AgentConfig.defaultLogger.warn("currentProcess：" + currentProcess);
                if (null != logger) {
                    logger.warn("***************currentProcess：" + currentProcess + " ***************");
                }
            }

            // With a traced-process list and a known process name, the name must be in the list.
            // Without a list, a known name must equal the package name, so "com.app:push" in
            // package com.app is rejected. If the process name is empty, start goes ahead.
            if ((tracedProcesses != null) && (!TextUtils.isEmpty(currentProcess))) {
                if (tracedProcesses.contains(currentProcess)) {
                    canStart = true;
                } else {
                    canStart = false;
                    AgentConfig.defaultLogger.error("Invalid " + currentProcess + " process! IxreZa agent exit!");
                }
            } else if (!TextUtils.isEmpty(currentProcess) && !packageName.equals(currentProcess)) {
                canStart = false;
                AgentConfig.defaultLogger.error("Only start main process! IxreZa agent exit!");
            } else {
                canStart = true;
            }
            if (!canStart) {
                return;
            }

            /*
             *
             * Step 6: Check if agent can start(ActionReport and performance)
             *
             */
            if (!config.getNetworkEnabled() && !config.getLaunchTraceEnabled()) {
                // The agent stops only when network and launch tracing are both disabled; either
                // one alone keeps start going.
                logger.info("No need to report performance and action, WiseAPMSDK exit!");
                AgentConfig.defaultLogger.info("No need to report performance and action, WiseAPMSDK exit!");
                CommonUtils.log("SDK启动失败\n用户设置为不需要上传行为和性能数据");
                canStart = false;
            } else {
                canStart = true;
            }
            if (!canStart) {
                return;
            }

            /*
             *
             * Step 7: Check if agent can start(Config Reduction)
             *
             */
            if (!ConfigReduction.isAllowed(ctx)) {
                logger.info("IxreZa not need config,stop");
                AgentConfig.defaultLogger.info("IxreZa not need config,exit");
                CommonUtils.log("SDK启动失败\n因为目前在config减压的时间内,如果需要还原，请清除app缓存，或者卸载重装");
                canStart = false;
            } else {
                canStart = true;
            }
            if (!canStart) {
                return;
            }

            /*
             *
             * Step 7: Check if agent can start(launch rate)
             *
             */
            int rateOfLaunch = ActivityHandler.getSharedPreferenceInt(ctx, "configuration", "rateOfLaunch");
            long startTime = ActivityHandler.getSharedPreferenceLong(ctx, "configuration", "startTime");
            int rateOfLaunchValidTime = ActivityHandler.getSharedPreferenceInt(ctx, "configuration", "rateOfLaunchValidTime");
            // Launch sampling is read from the "configuration" preferences. A rate of 0, or an
            // elapsed time beyond rateOfLaunchValidTime minutes since startTime, lets start
            // proceed. Otherwise a roll from 1 to 100 must not exceed the rate: with rate 30,
            // rolls 1–30 start and 31–100 stop, about 30% of launches.
            if (rateOfLaunch == 0 || System.currentTimeMillis() - startTime > rateOfLaunchValidTime * 60L * 1000) {
                canStart = true;
            } else {
                int rate = new Random().nextInt(100) + 1;
                if (rate > rateOfLaunch) {
                    canStart = false;
                    AgentConfig.defaultLogger.warn("Invalid random value, don't launch IxreZaAgent, rate = " + rateOfLaunch);
                    CommonUtils.log("SDK启动失败\n随机概率不开启sdk");
                } else {
                    canStart = true;
                }
            }
            if (!canStart) {
                return;
            }

            /*
             *
             * Step : Check if agent can start(cpu)
             *
             */
            String cpuAbi = Build.CPU_ABI;
            AgentConfig.defaultLogger.infoSecondary("IxreZa check cpu : " + cpuAbi);
            // An empty Build.CPU_ABI stops start. A system ABI property that contains x86 or mips
            // also stops it, and clears the need-load-so flag first.
            if (cpuAbi != null && cpuAbi.length() > 0) {
                String systemAbi = CommonUtils.getSystemProperty("ro.product.cpu.abi", "");
                if ((null != systemAbi) && (systemAbi.contains("x86") || systemAbi.contains("mips"))) {
                    AgentConfig.defaultLogger.error("not support devices cpu abi" + ":" + systemAbi);
                    AgentConfig.getInstance().setNeedLoadSo(false);
                    canStart = false;
                } else {
                    canStart = true;
                }
            } else {
                AgentConfig.defaultLogger.info("cpu abi is empty ");
                canStart = false;
            }
            if (!canStart) {
                return;
            }
            /*
             *
             * Step 8: Init IxreZa agent controller
             *
             */
            AgentController.initialize(context, config);
            AgentConfig.defaultLogger.info("IxreZaAgent enable " + (SystemClock.uptimeMillis() - sTime) + " appStartedTimeMs:" + AgentConfig.getUptimeSinceStartMs());
        } catch (Throwable t) {
            // Any Throwable from the steps above disables data collection and sets report-on-exit
            // before it is logged; the exception is not rethrown to the caller.
            config.setDataCollectEnabled(false);
            config.setReportOnExit(true);
            logger.exception("Error occurred while starting the IxreZaAgent!", t);
            AgentConfig.defaultLogger.error("IxreZaAgent disable ");
            CommonUtils.log("SDK启动失败\nso加载失败");
            t.printStackTrace();
        } finally {
            try {
                AgentConfig.unlockConfig();
            } catch (Throwable ignored) {
                // unable to unlock agent config
                // ignore error
            }
        }
    }

    /**
     * 提供 API 方法, 请求停止 sdk 运行.
     */
    public static void stopSDK() {
        IxreZa apmAgent = IxreZaHolder.getInstance();

        // The request is forwarded only when an agent module other than the no-op placeholder is
        // installed.
        if ((apmAgent.config != null) && !Agent.isNullAgentImpl()) {
            AgentModule impl = Agent.getImpl();
            if (null != impl) {
                impl.requestStop();
            }
        }
    }

    /**
     * 提供 API方法，请求上传数据.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public static int upload() {
        // Returns the count reported by whichever module Agent currently holds, and 0 only if
        // getImpl returns null.
        int count = 0;
        AgentModule impl = Agent.getImpl();
        if (impl != null) {
            count = impl.requestUpload();
        }
        return count;
    }

    /**
     * 提供 API 方法，设置允许启动 SDK 的进程列表.
     */
    public IxreZa traceProcessList(List<String> processList) {
        // Adds to the list that step 5 of start checks; once that list is non-null, only the
        // processes named in it can start the agent.
        config.addTracedProcesses(processList);
        return this;
    }

    /**
     * 提供 API 方法 withConfigUrl，用于设置配置地址.
     *
     * @param url API 提供的地址
     * @return 返回 IxreZaAgent 的对象
     */
    public IxreZa withConfigUrl(String url) {
        config.setConfigUrl(url);
        return this;
    }

    /**
     * 提供 API 方法 withChannelId，用于设置渠道标识.
     *
     * @param channelId 渠道标识
     * @return 返回 IxreZaAgent 的对象
     */
    public IxreZa withChannelId(String channelId) {
        config.setChannelId(channelId);
        return this;
    }

    /**
     * 提供 API 方法 withTCPPing，用于设置 TCP Ping.
     *
     * @param tcpEnable 开关
     * @param retryTime TCP Ping 参数
     * @return 返回 IxreZaAgent 的对象
     */
    public IxreZa withTCPPing(boolean tcpEnable, int retryTime) {
        // Both values go straight into the config; this method does not validate retryTime.
        config.setTcpPingConfig(tcpEnable, retryTime);
        return this;
    }

}
