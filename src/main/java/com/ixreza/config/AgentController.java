/*
 * Controls the agent's lifecycle: it builds each monitoring module with a reference back to
 * itself, starts them in startCollectors and stops them in stop. initialize starts the shared
 * instance held by ManagerHolder, which stores the context, AppInfo and config and posts message 0
 * to the handler thread owned by AgentImpl. Two checks gate module start: a persisted crash safe
 * guard and whether the config hosts resolve. stop runs under AgentConfig.configLock, marks the
 * state STOPED, stops the modules and ends with the handler thread. Static getters read the shared
 * instance and return empty strings before it has AppInfo.
 */
package com.ixreza.config;

import android.content.Context;
import android.os.Build;

import com.ixreza.action.ActionCollector;
import com.ixreza.activity.ActivityHandler;
import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.upload.CrashUploader;
import com.ixreza.agent.android.instrumentation.ClassRewriter;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.crash.CrashReporter;
import com.ixreza.device.AppInfo;
import com.ixreza.tracker.EventTracker;
import com.ixreza.lag.FpsLagMonitor;
import com.ixreza.interact.InteractCollector;
import com.ixreza.log.Log2;
import com.ixreza.netdata.AgentMetrics;
import com.ixreza.network.NetworkModule;
import com.ixreza.runtime.RuntimeModule;
import com.ixreza.sdkcomm.SdkComm;

import upload.ExitThread;
import upload.ManagerHolder;
import upload.AgentImplHolder;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.List;

public final class AgentController implements AgentModule {

	/**
	 * Taken from AgentImplHolder; it owns the handler thread that getHandler and getHandlerThread
	 * read through, so both return null when it is null.
	 */
	public AgentImpl agentImpl;
	public com.ixreza.log.Logger logger = null;
	public Context context;
	/**
	 * Moves from INIT to STARTED in startAgent and to STOPED in stop; isStopped reads it, and stop
	 * uses it as its guard against running twice.
	 */
	public AgentState state = AgentState.INIT;

	//模块
	public com.ixreza.activity.ActivityTracer activityTracker;
	public com.ixreza.tracker.EventTracker actionTracker;
	public SdkComm sdkComm;
	public com.ixreza.netdata.AgentMetrics agentMetrics;
	public com.ixreza.lag.FpsLagMonitor fpsLagMonitor;
	public RuntimeModule runtimeModule;
	public NetworkModule networkModule;
	public com.ixreza.action.ActionCollector actionCollector;
	public com.ixreza.interact.InteractCollector interactCollector;
	public com.ixreza.crash.CrashReporter crashReporter;
	public WebViewErrorReporter webViewModule;

	public AppInfo appInfo;
	/**
	 * Stays null until startAgent succeeds, so stop returns at once on a controller that never
	 * started.
	 */
	public AgentConfig config;

	//内部实现
	public AgentController(){
		// Each module receives this controller before any context or config exists; modules stay
		// idle until startCollectors calls their start methods.
		this.logger = Log2.getLogger();
		this.agentImpl = AgentImplHolder.getInstance();

		sdkComm = new SdkComm(this);
		networkModule = new NetworkModule(this);
		runtimeModule = new RuntimeModule(this);
		actionCollector = new ActionCollector(this);
		agentMetrics = new AgentMetrics(this);
		crashReporter = new com.ixreza.crash.CrashReporter(this);
		activityTracker = new ActivityTracer(this);
		interactCollector = new InteractCollector(this);
		fpsLagMonitor = new FpsLagMonitor(this);
		webViewModule = new WebViewErrorReporter(this);
		actionTracker = new EventTracker(this);
	}

	/**
	 * Delegates to the no-argument constructor; the byte argument is ignored.
	 */
	public AgentController(byte unused) {
		this();
	}

	//==================Agent内部Getter+Setter================//
	public static com.ixreza.log.Logger getLogger(AgentController agentController){
		return agentController.logger;
	}
	public static com.ixreza.activity.ActivityTracer getActivityTracker(AgentController agentController){
		return agentController.activityTracker;
	}
	public static SdkComm getSdkComm(AgentController agentController) {
		return agentController.sdkComm;
	}
	public static AgentImpl getAgentImpl(AgentController agentController) {
		return agentController.agentImpl;
	}
	/**
	 * Reads the shared instance from ManagerHolder; this is null until startAgent has built the
	 * AppInfo.
	 */
	public static AppInfo getAppInfo() {
		return ManagerHolder.getInstance().appInfo;
	}
	/**
	 * Falls back to an empty string while the shared instance has no AppInfo, that is, before
	 * startAgent has run.
	 */
	public static String getAppToken() {
		String appToken;
		if (ManagerHolder.getInstance().appInfo != null) {
			appToken = ManagerHolder.getInstance().appInfo.getAppToken();
		} else {
			appToken = "";
		}
		return appToken;
	}
	/**
	 * Uses the same empty-string fallback as getAppToken.
	 */
	public static String getAppVersion() {
		String appVersion;
		if (ManagerHolder.getInstance().appInfo != null) {
			appVersion = ManagerHolder.getInstance().appInfo.getAppVersion();
		} else {
			appVersion = "";
		}
		return appVersion;
	}

	public static NetworkModule getGlobalNetworkModule() {
		return ManagerHolder.getInstance().networkModule;
	}

	//==================AgentModule继承方法==================//
	@Override
	public final int requestUpload() {
		return getSdkComm().requestUpload(4);
	}

	@Override
	public final void requestStop() {
		// Message 10 is posted only while the handler thread is alive; otherwise the stop
		// request is dropped.
		if (getHandler() != null) {
			getHandler().sendEmptyMessage(10);
		}
	}

	@Override
	public final Context getContext() {
		// Until startAgent stores the application context, this falls back to ApmDataSender's
		// context.
		Context c = this.context;
		return c == null ? ApmDataSender.getContext() : c;
	}

	@Override
	public final String getAppName() {
		AppInfo appInfo = this.appInfo;
		return appInfo != null ? appInfo.getAppVersion() : null;
	}

	//==================初始化与部件启动停止区域================//
	public static boolean initialize(Context context, AgentConfig config) {
		// The class-level lock keeps concurrent initialize calls from starting the shared instance
		// twice; a null context or config makes it return false.
		synchronized (AgentController.class) {
			//配置已加载则直接返回false
			if (context != null && config != null && !config.isLoaded()) {
				// The shared instance is installed as Agent's implementation before startAgent
				// runs, so it stays installed even when startAgent returns false.
				Agent.setImpl(ManagerHolder.getInstance());
				if (ManagerHolder.getInstance().startAgent(context, config)) {
					// OPPO R9 机型上延长终结器超时时间
					if (Build.MODEL.toLowerCase().startsWith("oppo r9")) {
						try {
							// Reflection on java.lang.Daemons sets MAX_FINALIZE_NANOS to
							// Long.MAX_VALUE; any reflection failure is only printed, and
							// initialize still returns true.
							Field declaredField = Class.forName("java.lang.Daemons")
									.getDeclaredField("MAX_FINALIZE_NANOS");
							declaredField.setAccessible(true);
							declaredField.set(null, Long.MAX_VALUE);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * When the Android 11 delay below has not passed, this returns false and leaves the state
	 * INIT, so initialize also returns false.
	 */
	private synchronized boolean startAgent(Context context, AgentConfig config) {

		Context applicationContext = context;
		if (applicationContext == null) {
			applicationContext = ApmDataSender.getContext();
		}
		// On API 30 and up, a stored value of -1 makes this call save the current time and refuse
		// to start. After that, start passes only once more than 604800000 ms (seven days) have
		// elapsed. For example, a time saved on day 0 still blocks on day 7 and passes on day 8.
		// Below API 30, start always proceeds.
		boolean isAndroid11 = Build.VERSION.SDK_INT >= 30;
		boolean taskLoadPass = false;
		if (isAndroid11) {
			long loadTimestamp = ActivityHandler.getSharedPreferenceLong(ApmDataSender.getContext(), "DefaultVersion", "TimeStamp");
			if (loadTimestamp == -1) {
				ActivityHandler.putSharedPreferenceLong(ApmDataSender.getContext(), "DefaultVersion", "TimeStamp", System.currentTimeMillis());
			} else if (System.currentTimeMillis() - loadTimestamp > 604800000L) {
				taskLoadPass = true;
			}
		} else {
			taskLoadPass = true;
		}

		if (!taskLoadPass) {
			return false;
		}

		// The state becomes STARTED before the config loads and the handler starts, so isStopped
		// is false from here on.
		state = AgentState.STARTED;
		this.context = applicationContext;
		AgentConfig currentConfig = config;
		if (currentConfig == null) {
			currentConfig = AgentConfig.getInstance();
		}
		this.appInfo = new AppInfo(applicationContext, currentConfig);
		this.config = currentConfig;
		// loadConfig runs on the calling thread, before message 0 is posted to the handler thread.
		this.config.loadConfig();

		// startHandler must come before getHandler, because getHandler returns null while the
		// looper thread is not alive.
		this.agentImpl.startHandler(this);
		this.agentImpl.getHandler().sendEmptyMessage(0);
		return true;
	}

	/**
	 * Returns early and stops the SDK when the crash safe guard fires or the config hosts do not
	 * resolve; only the full path enables data collection and registers the shutdown hook.
	 */
	public final void startCollectors() {
		boolean guardCrash = false;

		// The guard fires only when the safeGuard flag is set and the stored version equals the
		// running app version. For example, stored 2.1 with app 2.1 fires it; with app 2.2 the
		// flag is cleared and the collectors start normally.
		if (ActivityHandler.getSharedPreferenceBoolean(context, "CrashSafeGuard", "safeGuard")) {
			String versionName = ActivityHandler.getSharedPreferenceString(context, "AppVersion", "version");
			if (appInfo.getAppVersion().equals(versionName)) {
				this.config.reportCrashTrail();
				// 安全卫士触发
				guardCrash = true;
			} else {
				ActivityHandler.putSharedPreferenceBoolean(context, "CrashSafeGuard", "safeGuard", false);
			}
		}

		// 如果CrashSafeGuard存在，且safeGuard为true，则直接结束该函数
		if (guardCrash) {
			AgentConfig.defaultLogger.error("crash safe guard! IxreZa agent exit!");
			this.logger.warn("crash safe guard! IxreZa agent exit!");

			// 获取 CrashLogBean 对象
			List<CrashLogBean> crashLogBeans = CrashReporter.loadStoredCrashes();

			// 获取不到directory 或 directory 内没有闪退日志，则后续功能不再进行
			if (crashLogBeans == null || crashLogBeans.size() == 0) {
				this.logger.warn("no find crash files, exit IxreZa");
				IxreZa.stopSDK();
			} else {
				this.logger.warn("find crash files，upload crash files by config");
				// A dedicated CrashUploader sends the stored crashes; in both branches stopSDK
				// follows and no collector is started.
				CrashUploader crashUploader = new CrashUploader(context, this.logger);
				crashUploader.upload(crashLogBeans);
				IxreZa.stopSDK();
			}
			return;
		}

		this.logger.info("IxreZa Agent startCollectors");

		// configValid is true only when resolveHosts returns 0 for the config URL; it is a static
		// flag on AgentConfig.
		AgentConfig.configValid = this.config.resolveHosts(this.config.getConfigUrl(), 0, true) == 0;

		// This starts before the configValid check, so agentMetrics also runs when the config
		// turns out invalid and the SDK is then stopped.
		if (AgentConfig.getInstance().isLoadSoNeeded()) {
			this.agentMetrics.start();
		}

		if (AgentConfig.configValid) {
			this.networkModule.start();
			this.webViewModule.start();
			this.runtimeModule.start();
			this.actionCollector.start();

			SdkComm sdkComm = getSdkComm();
			if (AgentConfig.getInstance().debugEnabled.get()) {
				sdkComm.logger.info("SDKComm started...");
			}
			AgentController controller = sdkComm.controller;
			// Both message 1 and ActionCollector.startCollecting(sdkComm) need a live handler
			// thread; without one, SdkComm is neither signalled nor registered.
			if (controller != null && controller.getHandler() != null) {
				sdkComm.controller.getHandler().sendEmptyMessage(1);
				ActionCollector.startCollecting(sdkComm);
			}

			this.crashReporter.nativeCrashMonitor.start();

			// Activity tracing and crash monitoring start only when the config enables networking,
			// while the native crash monitor above starts regardless.
			if (this.config.getNetworkEnabled()) {
				this.activityTracker.start();
				this.crashReporter.startCrashMonitoring();

				// Servers are updated only when the native library is needed and agentMetrics
				// reports ready.
				if (AgentConfig.getInstance().isLoadSoNeeded() && this.agentMetrics.isReady()) {
					this.networkModule.updateServers(new String[]{AgentConfig.getInstance().getDefaultServerAddr()});
				}
			}

			// Interaction collection runs only on API 16 or higher.
			if (Build.VERSION.SDK_INT >= 16) {
				this.interactCollector.startCollecting();
			}
			// Lag sampling follows the activities: FpsLagMonitor starts on a resume when FPS is on.
			ActionCollector.register(this.fpsLagMonitor);

			this.actionTracker.logger.info("Action started...");

			// Reads the ClassRewriter annotation on Agent to log its release and pack dates; the
			// last placeholder always prints false.
			ClassRewriter annotation = Agent.class.getAnnotation(ClassRewriter.class);
			this.logger.info(
				MessageFormat.format("IxreZa Agent v{0}, ClassRewriter v{1}, classRewriter releaseDate {2}, classRewriter packDate {3}, startCollectors {4}",
					Agent.getAgentVersion(),
					Agent.getClassRewriterVersion(),
					annotation.releaseDate(),
					annotation.packDate(),
					false
				)
			);

			this.logger.info(MessageFormat.format("Application token: {0}", this.config.getToken()));
			this.logger.info(MessageFormat.format("Agent customer: {0}, release date: {1}", Agent.CUSTOMER, Agent.RELEASE_DATE));
		} else {
			// Unresolved config hosts end startup here: data collection stays disabled and no
			// shutdown hook is added.
			IxreZa.stopSDK();
			return;
		}

		// Data collection is switched on only after the modules have started; stop switches it off
		// before stopping any module.
		this.config.setDataCollectEnabled(true);

		// The hook thread gets this controller and a name built from the process id, for example
		// JVMShutDown_1234 for pid 1234.
		Runtime.getRuntime().addShutdownHook(new ExitThread(this, "JVMShutDown_" + android.os.Process.myPid()));

		ClassRewriter classRewriter = Agent.class.getAnnotation(ClassRewriter.class);
		AgentConfig.defaultLogger.info(
			MessageFormat.format("IxreZaAgent v{0}, IxreZaRewriter v{1}, ReleaseDate {2}, classRewriter releaseDate {3}, classRewriter packDate {4}, customer {5}",
				Agent.getAgentVersion(),
				Agent.getClassRewriterVersion(),
				Agent.RELEASE_DATE,
				classRewriter.releaseDate(),
				classRewriter.packDate(),
				Agent.CUSTOMER
			)
		);
	}


	/**
	 * Both the method lock and AgentConfig.configLock serialize callers, and the state check makes
	 * a repeated call return without work.
	 */
	public final synchronized void stop() {
		AgentConfig.configLock.lock();
		try {
			if (isStopped() || this.config == null) {
				return;
			}
			this.logger.info("Exit IxreZa agent, release resource ...");
			// The state is marked STOPED before any module stops, so a failure partway through
			// still leaves the controller stopped and a retry returns at the guard.
			this.state = AgentState.STOPED;
			this.config.setDataCollectEnabled(false);
			this.actionTracker.logger.info("Action stopped...");
			this.webViewModule.stop();
			this.fpsLagMonitor.stopMonitor();
			this.networkModule.stop();
			this.actionCollector.stop();
			this.runtimeModule.stop();

			//停止Activity跟随器
			ActivityTracer activityTracer = getActivityTracker();
			if (AgentConfig.getInstance().debugEnabled.get()) {
				activityTracer.logger.info("Activity stopped...");
			}
			// The tracer is detached from ActionCollector and disabled, so
			// isActivityMonitorEnabled reports false afterwards.
			com.ixreza.action.ActionCollector.stopCollecting(activityTracer);
			activityTracer.enabled = false;
			this.crashReporter.stopCrashMonitoring();
			com.ixreza.crashlog.UploadHelper.init();
			this.interactCollector.stopCollecting();

			// Mirrors startCollectors: agentMetrics is stopped only when it would have been
			// started.
			if (AgentConfig.getInstance().isLoadSoNeeded()) {
				this.agentMetrics.stop();
			}
			SdkComm sdkComm = getSdkComm();
			if (AgentConfig.getInstance().debugEnabled.get()) {
				sdkComm.logger.info("SDKComm stopped...");
			}
			com.ixreza.action.ActionCollector.stopCollecting(sdkComm);
			// Done last; after this getHandler returns null, so later stop requests are
			// dropped.
			this.agentImpl.stop();
		} catch (Exception e) {
			// A failure in any module skips the remaining stops and is logged; the finally block
			// releases the lock either way.
			this.logger.exception("Exit exception", e);
		} finally {
			AgentConfig.configLock.unlock();
		}
	}

	//==================外部模块Getter区域================//
	public final NetworkModule getNetworkModule() {
		return this.networkModule;
	}
	public final SdkComm getSdkComm() {
		return this.sdkComm;
	}
	public final com.ixreza.tracker.EventTracker getActionTracker() {
		return this.actionTracker;
	}
	public final AgentConfig getConfig() {
		return this.config;
	}
	public final com.ixreza.crash.CrashReporter getCrashReporter() {
		return this.crashReporter;
	}

	public final com.ixreza.interact.InteractCollector getInteractCollector() {
		return this.interactCollector;
	}

	public final com.ixreza.netdata.AgentMetrics getAgentMetrics() {
		return this.agentMetrics;
	}
	/**
	 * Reports agentMetrics' readiness, the same check startCollectors uses before updating
	 * servers.
	 */
	public final boolean isReady(){
		return this.agentMetrics.isReady();
	}
	public final FpsLagMonitor getFpsLagMonitor() {
		return this.fpsLagMonitor;
	}
	public final RuntimeModule getRuntimeModule() {
		return this.runtimeModule;
	}
	public final MonitorBase getMonitor() {
		return this.runtimeModule;
	}
	/**
	 * getUploader and getReportManager both return the sender held by runtimeModule, whereas
	 * getSettings returns this controller's own sdkComm field.
	 */
	public final SdkComm getUploader() {
		return getRuntimeModule().getSender();
	}
	public final SdkComm getReportManager() {
		return getRuntimeModule().getSender();
	}
	public final SdkComm getSettings() {
		return this.sdkComm;
	}
	public final AgentConfig getTimeInfo() {
		return this.config;
	}
	/**
	 * Reads the tracer's enabled field, which stop sets to false.
	 */
	public final boolean isActivityMonitorEnabled() {
		return this.activityTracker.enabled;
	}

	public final WebViewErrorReporter getWebViewModule() {
		return this.webViewModule;
	}

	public final com.ixreza.activity.ActivityTracer getActivityTracker() {
		return this.activityTracker;
	}

	public final com.ixreza.agent.android.util.LooperThread getHandlerThread() {
		AgentImpl agentImpl = this.agentImpl;
		return agentImpl != null ? agentImpl.getHandlerThread() : null;
	}
	/**
	 * Returns null when agentImpl is null, and also once the handler thread is no longer alive.
	 */
	public final android.os.Handler getHandler() {
		AgentImpl agentImpl = this.agentImpl;
		return agentImpl != null ? agentImpl.getHandler() : null;
	}

	public final AgentState getState() {
		return this.state;
	}

	public final boolean isStopped() {
		return this.state == AgentState.STOPED;
	}

	/**
	 * Returns true only when the app's activity name list contains the name; it returns false when
	 * AppInfo is missing or the list is empty.
	 */
	public static boolean isValidActivity(String activityName) {
		try {
			if (ManagerHolder.getInstance().appInfo != null){
				List<String> activitys = ManagerHolder.getInstance().appInfo.getActivityNames();
				if (activitys != null && activitys.size() > 0) {
					if (activitys.contains(activityName)) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable e) {
			Log2.getLogger().exception("valid actvitity exception : ", e);
		}
		// exception将返回true
		return true;
	}
}
