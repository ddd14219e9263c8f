/*
 * Holds the agent's runtime settings: feature switches, limits, timing baselines, host and IP
 * lists, identifiers and paths, many of them in atomic wrappers so each single read or write is
 * atomic. The constructor sets the starting switches, and loadConfig then opens the
 * "configuration" shared preferences and replaces nine report switches with values read through
 * AgentImpl. The static accessors and timing helpers read the object that ConfigHolder.getInstance
 * returns, not the instance they are called on. resolveHosts parses a config, upload or tcping
 * URL, looks up every address of its host, stores them as ip:port sets and persists ip:port/path
 * strings. lockConfig and unlockConfig wrap one static ReentrantLock shared by all instances.
 */
package com.ixreza.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.log.AndroidLogger;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import upload.ConfigHolder;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class AgentConfig
{
    /**
     * A boxed Float in an AtomicReference: setSampleRate autoboxes the new value and getSampleRate
     * unboxes it. It starts at 1400.0 until a setter changes it.
     */
    public AtomicReference<Float> sampleRate = new AtomicReference<>(Float.valueOf(1400.0F));

    public String crashLogPath;

    /**
     * Static, so shared by every instance; it is null until the first tcping (type 2) resolveHosts
     * call, and each such call gives it a new array of ip:port strings.
     */
    public static String[] ipAddresses;

    public static final Logger defaultLogger = new AndroidLogger();

    /**
     * Defaults to 15000; setTcpPingConfig writes it together with tcpPingEnabled.
     */
    public AtomicInteger pingIntervalMs = new AtomicInteger(15000);

    public AtomicBoolean tcpPingEnabled = new AtomicBoolean(true);

    public AtomicBoolean interactReportEnabled = new AtomicBoolean(false);

    /**
     * Every logging call in this class goes through this Log2 logger.
     */
    public static final Logger logger = Log2.getLogger();

    /**
     * One static lock for all instances; it is not tied to any particular config object.
     */
    public static ReentrantLock configLock = new ReentrantLock();

    public AtomicBoolean jsBridgeEnabled = new AtomicBoolean(false);

    public AtomicBoolean crashTraceEnabled = new AtomicBoolean(false);

    public AtomicInteger cacheSizeLimit = new AtomicInteger(10240);

    public AtomicInteger logUploadIntervalMs = new AtomicInteger(300000);

    public AtomicBoolean crashReportEnabled = new AtomicBoolean(false);

    public AtomicInteger maxSessionCount = new AtomicInteger(20);

    public AtomicBoolean sessionMonitorEnabled = new AtomicBoolean(false);

    public static long restartMs;

    /**
     * Captured from SystemClock.uptimeMillis when the object is built, and the zero point of
     * toUptimeMicros, getUptimeSinceStartMs and getStartTimeMs. Uptime pauses in deep sleep,
     * unlike startElapsedMs.
     */
    public AtomicLong startUptimeMs = new AtomicLong(SystemClock.uptimeMillis());

    public AtomicBoolean toastEnabled = new AtomicBoolean(false);

    public String logFileUploadUrl;
    public AtomicBoolean ptraceEnabled = new AtomicBoolean(false);

    public AtomicBoolean useLocationService = new AtomicBoolean(false);

    public AtomicBoolean dataCollectEnabled = new AtomicBoolean(false);
    public AtomicBoolean anrReportEnabled = new AtomicBoolean(false);

    /**
     * elapsedRealtime keeps counting through deep sleep, so after the device sleeps
     * getElapsedSinceStartMs can exceed getUptimeSinceStartMs.
     */
    public AtomicLong startElapsedMs = new AtomicLong(SystemClock.elapsedRealtime());

    /**
     * ip:port entries from type 0 lookups in resolveHosts; as a HashSet it keeps an address
     * resolved twice only once.
     */
    public Set<String> configIps = new HashSet<>();

    public AtomicBoolean safeGuardEnabled = new AtomicBoolean(false);
    /**
     * ip:port entries from type 1 lookups in resolveHosts, accumulated unless clearOld empties the
     * set first.
     */
    public Set<String> uploadIps = new HashSet<>();
    public float launchRate;

    /**
     * Null until loadConfig finds a context; isLoaded and getSharedPreferences read it.
     */
    public SharedPreferences prefs = null;

    public AtomicBoolean startConfigFlag = new AtomicBoolean(false);

    public AtomicBoolean fileLogDebugEnabled = new AtomicBoolean(false);

    public AtomicInteger timeoutMs = new AtomicInteger(5000);

    public static boolean nativeLibraryLoaded;

    public AtomicBoolean saveNetResultEnabled = new AtomicBoolean(false);

    public String token = "";

    public SharedPreferences.Editor prefsEditor = null;

    public String netResultBackupPath = "";

    public AtomicInteger maxEventCount = new AtomicInteger(40);

    public static boolean backgrounded = false;

    public String appId = "";

    public AtomicBoolean crashTrailReported = new AtomicBoolean(false);
    public String rymVersion;

    public AtomicBoolean actionActivityReportEnabled = new AtomicBoolean(false);
    public AtomicBoolean sdkReady = new AtomicBoolean(false);

    public AtomicBoolean fpsEnabled = new AtomicBoolean(false);

    public boolean configLocked;

    public AtomicBoolean reportOnExit = new AtomicBoolean(false);

    public AtomicBoolean systemLogcatEnabled = new AtomicBoolean(false);

    public String dnsServer;

    public AtomicBoolean httpUrlFlag = new AtomicBoolean(false);

    /**
     * Overwritten with the parsed host by type 0 resolveHosts calls, before the address lookup
     * runs.
     */
    public String configHost = "init-server.example";

    /**
     * ip:port entries from type 2 lookups; the persisted tcping list holds the unresolved URLs
     * instead.
     */
    public Set<String> tcpingIps = new HashSet<>();

    public static boolean newInstance = false;

    /**
     * Starts as a ConcurrentHashMap, but setConfigMap stores whatever map it receives, so the
     * map's behaviour under concurrency then depends on the caller's map.
     */
    public Map<String, List<String>> configMap = new ConcurrentHashMap<>();

    public AtomicBoolean loadSoEnabled = new AtomicBoolean(false);

    public String channelId = "";

    public String configUrl = "https://apm-monitor.example/config";

    public AtomicBoolean debugEnabled = new AtomicBoolean(false);

    public long appStartMs;

    public AtomicBoolean networkEnabled = new AtomicBoolean(false);

    public AtomicBoolean requestResponseLogEnabled = new AtomicBoolean(false);

    public AtomicBoolean netLogEnabled = new AtomicBoolean(false);

    public static boolean launchInterrupted;

    /**
     * Set by AgentController.startCollectors from resolving the config url.
     */
    public static boolean configValid;

    /**
     * Locks only when this thread does not already hold the lock, so repeated calls keep the hold
     * count at one and a single unlockConfig releases it. While another thread holds it, lock
     * blocks.
     */
    public static void lockConfig(){
        if(!configLock.isHeldByCurrentThread()) {
            configLock.lock();
        }
    }

    public long hotStartMs;
    public String uploadHost = "init-server.example";
    /**
     * These static getters read the sets of the ConfigHolder instance, so values filled in on any
     * other AgentConfig are not seen here.
     */
    public static Set<String> getConfigIps(){
        return ConfigHolder.getInstance().configIps;
    }
    public static Set<String> getUploadIps(){
        return ConfigHolder.getInstance().uploadIps;
    }

    public boolean coldStartPending = false;

    public boolean firstLaunch = false;
    public AtomicBoolean activityReportEnabled = new AtomicBoolean(false);
    public AtomicBoolean sessionReportEnabled = new AtomicBoolean(false);

    public static Set<String> getTcpingIps(){
        return ConfigHolder.getInstance().tcpingIps;
    }

    public AtomicBoolean mergeEnabled = new AtomicBoolean(false);

    public String defaultServerAddr = "203.0.113.38:80";
    public String appVersion = null;

    public AtomicBoolean needLoadSo = new AtomicBoolean(true);

    public AtomicBoolean launchTraceEnabled = new AtomicBoolean(false);

    public AtomicBoolean logEnabled = new AtomicBoolean(true);

    public AtomicBoolean webViewReportEnabled = new AtomicBoolean(false);

    /**
     * Stays null until addTracedProcesses receives a non-null list, so getTracedProcesses can return
     * null.
     */
    public List<String> tracedProcesses = null;

    /**
     * Null before loadConfig has found a context.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(AgentConfig agentConfig) {
        return agentConfig.prefsEditor;
    }

    /**
     * Unlocks only when this thread holds the lock, so a call from another thread, or a second
     * call, does nothing instead of throwing IllegalMonitorStateException.
     */
    public static void unlockConfig(){
        if (configLock.isHeldByCurrentThread()) {
            configLock.unlock();
        }
    }

    /**
     * Null until a type 0 resolveHosts call on the ConfigHolder instance sets it.
     */
    public static String getDnsServer() {
        return ConfigHolder.getInstance().dnsServer;
    }

    /**
     * Returns the static array itself, so callers see later changes to its slots; null before any
     * type 2 lookup.
     */
    public static String[] getIpAddresses() {
        return ipAddresses;
    }

    public static String getConfigHost() {
        return ConfigHolder.getInstance().configHost;
    }

    public static String getUploadHost() {
        return ConfigHolder.getInstance().uploadHost;
    }

    public static boolean hasInternetPermission() {
        try {
            // If ApmDataSender has no context, getContext() returns null and the call on it
            // throws; the catch turns that and any other Throwable into false.
            PackageManager pm = ApmDataSender.getContext().getPackageManager();
            String name = ApmDataSender.getContext().getPackageName();
            // Both INTERNET and ACCESS_NETWORK_STATE must be granted, and the log names INTERNET
            // either way.
            if ((pm.checkPermission("android.permission.INTERNET", name) == PackageManager.PERMISSION_DENIED) || (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", name) == PackageManager.PERMISSION_DENIED)) {
                logger.error("android.permission.INTERNET denied!");
                return false;
            }
            return true;
        }catch(Throwable t){
            logger.error("Android Permission Exception!:" + t.toString());
            return false;
        }
    }

    public static SharedPreferences getSharedPreferences(AgentConfig agentConfig) {
        return agentConfig.prefs;
    }

    public final boolean getActivityReportEnabled(){
        return this.activityReportEnabled.get();
    }

    public final boolean getToastEnabled(){
        return this.toastEnabled.get();
    }

    public final boolean getLogEnabled(){
        return this.logEnabled.get();
    }

    public static void resetSdkState(int state) {
        ConfigHolder.getInstance();
    }

    public final String getAppVersion(){
        return this.appVersion;
    }

    public final boolean getCrashReportEnabled(){
        return this.crashReportEnabled.get();
    }

    public final boolean getLaunchTraceEnabled(){
        return this.launchTraceEnabled.get();
    }

    public final boolean getTcpPingEnabled() {
        return this.tcpPingEnabled.get();
    }

    public final int getPingIntervalMs() {
        return this.pingIntervalMs.get();
    }

    public final boolean getNetworkEnabled(){
        return this.networkEnabled.get();
    }

    public final String getConfigUrl() {
        return this.configUrl;
    }

    public final String getAppId(){
        return this.appId;
    }

    public final String getDefaultServerAddr() {
        return this.defaultServerAddr;
    }

    public final boolean getJsBridgeEnabled(){
        return this.jsBridgeEnabled.get();
    }

    public final boolean getUseLocationService() {
        return this.useLocationService.get();
    }

    public final boolean getFirstLaunch(){
        return this.firstLaunch;
    }

    public final boolean getColdStartPending(){
        return this.coldStartPending;
    }

    public final long getAppStartMs(){
        return this.appStartMs;
    }

    public final long getColdStartMs(){
        return this.coldStartMs;
    }

    public final long getFirstLaunchMs(){
        return this.firstLaunchMs;
    }

    public final long getHotStartMs(){
        return this.hotStartMs;
    }

    /**
     * Switches off crash trace, WebView and interaction reporting, .so loading and FPS, then marks
     * the crash trail as reported; the first log line always shows false. With loadSoEnabled
     * cleared, isLoadSoNeeded returns false whatever needLoadSo holds, and on the instance
     * AgentConfig.getInstance returns, FpsLagMonitor's pause and resume hooks stop acting.
     */
    public final void reportCrashTrail(){
        logger.info(new StringBuilder("report CrashTrail : ").append(false).toString());
        this.crashTraceEnabled.getAndSet(false);
        // Both of these setters log their change as well, so one call writes three log lines.
        this.setWebViewReportEnabled(false);
        this.setInteractReportEnabled(false);
        this.setLoadSoEnabled(false);
        this.setFpsEnabled(false);
        this.crashTrailReported.getAndSet(true);
    }
    public long coldStartMs;

    public final boolean getSdkReady(){
        return this.sdkReady.get();
    }

    public final boolean getSystemLogcatEnabled(){
        return this.systemLogcatEnabled.get();
    }

    public long firstLaunchMs;

    public final String getRymVersion()
    {
        return this.rymVersion;
    }

    public final String getCrashLogPath() {
        return this.crashLogPath;
    }

    public static long getUptimeMicros()
    {
        // The current uptime is never earlier than the start, so this gives microseconds since
        // startUptimeMs, in whole milliseconds times 1000.
        return toUptimeMicros(SystemClock.uptimeMillis());
    }

    public static long getUptimeSinceStartMs()
    {
        long curr = SystemClock.uptimeMillis();
        // When the first reading is not past the start, the clock is read again. With a start of
        // 5000 and uptime 7500 the result is 2500 ms.
        curr = curr <= ConfigHolder.getInstance().startUptimeMs.get() ? SystemClock.uptimeMillis() : curr;
        return curr - ConfigHolder.getInstance().startUptimeMs.get();
    }

    public final String getLogFileUploadUrl(){
        return this.logFileUploadUrl;
    }

    public final Map<String, List<String>> getConfigMap() {
        return this.configMap;
    }

    public static long getElapsedSinceStartMs()
    {
        // With startElapsedMs at 10000 and elapsedRealtime at 16000 this returns 6000; a start
        // later than now gives a negative value.
        return SystemClock.elapsedRealtime() - ConfigHolder.getInstance().startElapsedMs.get();
    }

    public final boolean getDataCollectEnabled(){
        return this.dataCollectEnabled.get();
    }

    public final int getCacheSizeLimit() {
        return cacheSizeLimit.get();
    }

    public final int getMaxEventCount() {
        return maxEventCount.get();
    }

    public final int getTimeoutMs() {
        return this.timeoutMs.get();
    }

    public final float getSampleRate(){
        return this.sampleRate.get().floatValue();
    }

    public final boolean getSessionMonitorEnabled(){
        return this.sessionMonitorEnabled.get();
    }

    public final int getMaxSessionCount() {
        return this.maxSessionCount.get();
    }

    public final boolean getLoadSoEnabled() {
        return this.loadSoEnabled.get();
    }

    public final boolean getNeedLoadSo() {
        return this.needLoadSo.get();
    }

    // The local setting (load_so, cpu abi) and the collector's switch (configResponseNet) both allow it.
    public final boolean isLoadSoNeeded() {
        return getNeedLoadSo() && getLoadSoEnabled();
    }

    public final boolean isLoaded() {
        // True once a loadConfig call has found a context.
        return this.prefs != null;
    }

    public final boolean getFpsEnabled() {
        return this.fpsEnabled.get();
    }

    public final boolean getCrashTrailReported() {
        return this.crashTrailReported.get();
    }

    public final long getStartUptimeMs() {
        return this.startUptimeMs.get();
    }

    // Wall-clock ms of startUptimeMs, the zero of toUptimeMicros.
    public final long getStartTimeMs() {
        // With currentTimeMillis at 1,000,000 and 2,500 ms since the start, this returns 997,500.
        return System.currentTimeMillis() - getUptimeSinceStartMs();
    }
    public final String getNetResultBackupPath() {
        return this.netResultBackupPath;
    }

    public final String getToken() {
        return this.token;
    }

    public final int getLogUploadIntervalMs() {
        return this.logUploadIntervalMs.get();
    }

    public final boolean getSafeGuardEnabled() {
        return this.safeGuardEnabled.get();
    }

    public final boolean getPtraceEnabled() {
        return this.ptraceEnabled.get();
    }

    public final boolean getInteractReportEnabled()
    {
        return this.interactReportEnabled.get();
    }

    public final boolean getWebViewReportEnabled(){
        return this.webViewReportEnabled.get();
    }

    public final boolean getCrashTraceEnabled()
    {
        return this.crashTraceEnabled.get();
    }

    public final boolean getAnrReportEnabled()
    {
        return this.anrReportEnabled.get();
    }

    public final List<String> getTracedProcesses() {
        return this.tracedProcesses;
    }

    public final boolean getSessionReportEnabled(){
        return this.sessionReportEnabled.get();
    }

    public final boolean getActionActivityReportEnabled(){
        return this.actionActivityReportEnabled.get();
    }

    @Override
    public final String toString() {
        // Atomic fields print through their own toString, which shows the current value, so the
        // text reads like "logEnable=true". allLaunch is always written as false.
        return "IxreZa token=" + token + "\nuse config url=" + configUrl + ",launch rate=" + launchRate + ",JsBridgeEnable=" + jsBridgeEnabled + ",channle id=" + channelId + "\nptrace=" + ptraceEnabled + ",safeGuard=" + safeGuardEnabled + ",mergeEnable=" + mergeEnabled + ",toastEnable=" + toastEnabled + "\nlogEnable=" + logEnabled + ",isTCPPPing=" + tcpPingEnabled + ",ping_inteval=" + pingIntervalMs + ",allLaunch=" + false + "\nreport crash=" + crashReportEnabled + ",report interact=" + interactReportEnabled + ",report Webview=" + webViewReportEnabled + ",report ANR=" + anrReportEnabled + ",loadSo=" + loadSoEnabled + ",FpsEnable=" + fpsEnabled + ",report session=" + sessionReportEnabled + ",report Activity=" + activityReportEnabled + ",report ActionActivity=" + actionActivityReportEnabled + ",mSystemLogcat=" + systemLogcatEnabled + ",use location service : " + useLocationService + ",needLoadSo=" + needLoadSo + ", mRymVersion=" + rymVersion + ",mCrashLogSavePath=" + crashLogPath + ", logFileUploadUrl=" + logFileUploadUrl;
    }

    public static String getEmptyStringValue() {
        return "";
    }

    public AgentConfig(byte unused)
    {
        // The byte argument is ignored; construction is the same as with the no-argument
        // constructor.
        this();
    }

    public AgentConfig()
    {
        // Field initializers have already run; this body fixes the values used before loadConfig:
        // crash report, launch trace, network, crash trace, safe guard, .so loading, session
        // report and logging on, every other switch it touches off, and launchRate at 1.0.
        crashReportEnabled.getAndSet(true);
        launchTraceEnabled.getAndSet(true);
        networkEnabled.getAndSet(true);
        launchRate = 1.0F;
        interactReportEnabled.getAndSet(false);
        crashTraceEnabled.getAndSet(true);
        webViewReportEnabled.getAndSet(false);
        anrReportEnabled.getAndSet(false);
        ptraceEnabled.getAndSet(false);
        safeGuardEnabled.getAndSet(true);
        loadSoEnabled.getAndSet(true);
        fpsEnabled.getAndSet(false);
        sessionMonitorEnabled.getAndSet(false);
        toastEnabled.getAndSet(false);
        logEnabled.getAndSet(true);
        mergeEnabled.getAndSet(false);
        sessionReportEnabled.getAndSet(true);
        activityReportEnabled.getAndSet(false);
        actionActivityReportEnabled.getAndSet(false);
        jsBridgeEnabled.getAndSet(false);
        sdkReady.getAndSet(false);
        configLocked = false;
        systemLogcatEnabled.getAndSet(false);
        useLocationService.getAndSet(false);
    }

    public static AgentConfig getInstance() {
        // The static helpers in this class use the same call, so they all act on this returned
        // object.
        return ConfigHolder.getInstance();
    }

    /**
     * Returns false and leaves prefs, the editor and every flag unchanged when ApmDataSender has
     * no context. Otherwise it opens the "configuration" preferences in MODE_PRIVATE and
     * keeps one editor in prefsEditor. Edits made through that editor persist only once they are
     * committed or applied.
     */
    public final boolean loadConfig(){
        if (ApmDataSender.getContext() != null){
            prefs = ApmDataSender.getContext().getSharedPreferences("configuration", Context.MODE_PRIVATE);
            // edit() gives a new editor on each call, and it replaces the one stored by any
            // earlier load.
            prefsEditor = prefs.edit();
            // The fallback passed for each of the nine keys equals the value the constructor set;
            // switches not listed here keep their current values.
            crashReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseCrash", true));
            interactReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseInteract", false));
            webViewReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseWebView", false));
            anrReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseANR", false));
            // The .so switch is stored under configResponseNet and the FPS switch under
            // configResponseLag.
            loadSoEnabled.getAndSet(AgentImpl.loadBoolean("configResponseNet", true));
            fpsEnabled.getAndSet(AgentImpl.loadBoolean("configResponseLag", false));
            sessionReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseSession", true));
            activityReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseActivity", false));
            actionActivityReportEnabled.getAndSet(AgentImpl.loadBoolean("configResponseActionActivity", false));
        }
        else
        {
            // No context: the method returns false and prefs, the editor and every switch stay
            // unchanged.
            return false;
        }
        return true;
    }

    public final void setTimeoutMs(int timeout){
        this.timeoutMs.getAndSet(timeout);
    }

    public final void setMaxSessionCount(int count){
        this.maxSessionCount.getAndSet(count);
    }

    public final void setReportOnExit(boolean report){
        this.reportOnExit.getAndSet(report);
    }
    public final void setDataCollectEnabled(boolean enabled){
        this.dataCollectEnabled.getAndSet(enabled);
    }
    public final void setMergeEnabled(boolean enabled){
        this.mergeEnabled.getAndSet(enabled);
    }
    public final void setCrashReportEnabled(boolean enabled){
        this.crashReportEnabled.getAndSet(enabled);
    }

    public final void setInteractReportEnabled(boolean enabled)
    {
        logger.info(new StringBuilder("report interact : ").append(enabled).toString());
        this.interactReportEnabled.getAndSet(enabled);
    }

    public final void setWebViewReportEnabled(boolean enabled){
        logger.info(new StringBuilder("report Webview : ").append(enabled).toString());
        this.webViewReportEnabled.getAndSet(enabled);
    }
    public final void setAnrReportEnabled(boolean enabled){
        logger.info(new StringBuilder("report ANR : ").append(enabled).toString());
        this.anrReportEnabled.getAndSet(enabled);
    }
    public final void setSessionReportEnabled(boolean enabled){
        this.sessionReportEnabled.getAndSet(enabled);
    }
    public final void setActionActivityReportEnabled(boolean enabled){
        this.actionActivityReportEnabled.getAndSet(enabled);
    }
    public final void setActivityReportEnabled(boolean enabled){
        this.activityReportEnabled.getAndSet(enabled);
    }
    public final void setLogEnabled(boolean enabled){
        this.logEnabled.getAndSet(enabled);
    }
    public final void setFirstLaunch(boolean firstLaunch){
        this.firstLaunch = firstLaunch;
    }
    public final void setColdStartPending(boolean pending){
        this.coldStartPending = pending;
    }
    public final void setSystemLogcatEnabled(boolean enabled){
        this.systemLogcatEnabled.getAndSet(enabled);
    }

    public final void setCacheSizeLimit(int limit){
        this.cacheSizeLimit.getAndSet(limit);
    }

    public final void setNeedLoadSo(boolean enabled) {
        this.needLoadSo.getAndSet(enabled);
    }

    public final void setFpsEnabled(boolean enabled){
        this.fpsEnabled.getAndSet(enabled);
    }

    public final void setConfigUrl(String url) {
        // The prefix check is case-sensitive. An https or null URL leaves httpUrlFlag as it was,
        // so once set it stays set, and the URL is stored as given, null included.
        if(url != null && url.startsWith("http://")) {
            httpUrlFlag.getAndSet(true);
        }
        this.configUrl = url;
    }
    public final void setLogUploadIntervalMs(int interval){
        this.logUploadIntervalMs.getAndSet(interval);
    }
    public final void setRymVersion(String version){
        this.rymVersion = version;
    }

    public final void setCrashLogPath(String path){
        this.crashLogPath = path;
    }

    // Converts an uptime in milliseconds to microseconds elapsed since the recorded start uptime.
    public static long toUptimeMicros(long time){
        long curr = time;
        // A time not later than the start, such as 0 for an unset timestamp, is replaced by the
        // current uptime, so the result measures up to now.
        curr = curr <= ConfigHolder.getInstance().startUptimeMs.get() ? SystemClock.uptimeMillis() : curr;
        // With a start of 5000, a time of 7500 gives 1000 × 2500 = 2,500,000 µs; precision stays
        // in milliseconds.
        return 1000L * (curr - ConfigHolder.getInstance().startUptimeMs.get());
    }

    public final void setSampleRate(float rate){
        // Autoboxed into a Float before the atomic swap.
        this.sampleRate.getAndSet(rate);
    }

    public final void setAppVersion(String version){
        logger.info(new StringBuilder("defined app version : ").append(version).toString());
        this.appVersion = version;
    }

    public final void setChannelId(String channelId){
        this.channelId = channelId;
    }

    public final void setAppId(String appId){
        this.appId = appId;
    }

    public final void setLogFileUploadUrl(String url){
        this.logFileUploadUrl = url;
    }

    public final void setSessionMonitorEnabled(boolean enabled){
        this.sessionMonitorEnabled.getAndSet(enabled);
    }

    public final void setColdStartMs(long durationMs){
        this.coldStartMs = durationMs;
    }

    public final void setHotStartMs(long durationMs){
        this.hotStartMs = durationMs;
    }

    public final void setStartUptimeMs(long startUptime){
        this.startUptimeMs.getAndSet(startUptime);
    }

    public final void setAppStartMs(long startMs){
        this.appStartMs = startMs;
    }

    public final void setFirstLaunchMs(long durationMs){
        this.firstLaunchMs = durationMs;
    }

    public final void setNetResultBackupPath(String path)
    {
        this.netResultBackupPath = path;
    }

    public final void addTracedProcesses(List<String> list) {
        // A null list is ignored. The first non-null list is stored as that same object, so later
        // calls add into the caller's list; duplicates are kept.
        if (list != null) {
            if (tracedProcesses == null) {
                tracedProcesses = list;
            } else {
                tracedProcesses.addAll(list);
            }
        }
    }

    public final void setTcpPingConfig(boolean enabled, int intervalMs) {
        // Two separate atomic writes: a reader between them can see the new switch with the old
        // interval.
        this.tcpPingEnabled.getAndSet(enabled);
        this.pingIntervalMs.getAndSet(intervalMs);
    }

    public final String getChannelId(Context context) {
        // Meta-data is read only while channelId is empty: a value found is kept, and a missing
        // one leaves "" so the next call looks again.
        if (channelId.length() <= 0) {
            channelId = readMetaData(context, "KY_CHANNEL_ID");
        }
        return channelId;
    }

    public final void setMaxEventCount(int eventCount){
        this.maxEventCount.getAndSet(eventCount);
    }

    public final void setLoadSoEnabled(boolean enabled){
        loadSoEnabled.getAndSet(enabled);
    }

    // urlType: 0 = config url, 1 = upload url, 2 = tcping url.
    // Returns 0 on success, 1 without network permission, negative values on errors.
    public final int resolveHosts(String url
            ,int urlType
            ,boolean clearOld){
        // Without permission nothing is parsed, looked up or changed, and 1 is returned.
        if(!hasInternetPermission()) {
            return 1;
        }
        try{
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            String prefix = parsedUrl.getPath();
            int port = parsedUrl.getPort();
            port = port == -1 ? parsedUrl.getDefaultPort() : port;
            if (host != null && host.length() > 0) {
                if(urlType == 0) {
                    // The host field changes before the lookup, so it keeps the new host even when
                    // getAllByName then throws; types other than 0 and 1 leave both host fields
                    // alone.
                    configHost = host;
                } else if(urlType == 1) {
                    uploadHost = host;
                }
                // getAllByName throws UnknownHostException (returned as -3) when the name does not
                // resolve, and a SecurityException (returned as -4) when the lookup is refused.
                InetAddress[] inetAddresses = InetAddress.getAllByName(host);
                int count = inetAddresses.length;
                if(count <= 0) {
                    return -1;
                }
                String[] addrs = new String[count];
                if(urlType == 2) {
                    // Only tcping lookups replace the static ipAddresses, allocated here and
                    // filled in the loop below.
                    ipAddresses = new String[count];
                }
                String[] urls = new String[count];
                int i = 0;
                while(i < inetAddresses.length) {
                    addrs[i] = inetAddresses[i].getHostAddress()+":"+port;
                    if(urlType == 2) {
                        ipAddresses[i] = inetAddresses[i].getHostAddress() + ":" + port;
                    }
                    urls[i] = inetAddresses[i].getHostAddress()+":"+port+prefix;
                    i++;
                }

                switch(urlType) {
                case 0:
                    // The ip:port/path strings are saved under configUrl; clearOld empties
                    // configIps so it holds only this lookup, otherwise addresses from earlier
                    // lookups stay.
                    AgentImpl.saveStringArray("configUrl", urls);
                    if(clearOld && configIps.size() > 0) {
                        configIps.clear();
                    }
                    Collections.addAll(configIps, addrs);
                    // Only type 0 also refreshes dnsServer, from the CommonUtils DNS helper. On API
                    // 21 and later the context is passed.
                    if(Build.VERSION.SDK_INT >= 21) {
                        dnsServer = CommonUtils.getDnsServer(ApmDataSender.getContext());
                    } else {
                        dnsServer = CommonUtils.getDefaultDns();
                    }
                    // Type 0 returns here; types 1 and 2 reach the return 0 after the try.
                    return 0;

                case 1:
                    AgentImpl.saveStringArray("uploadUrl", urls);
                    if(clearOld && uploadIps.size() > 0) {
                        uploadIps.clear();
                    }
                    Collections.addAll(uploadIps, addrs);
                    break;
                case 2:
                    // The persisted tcping list is replaced by this URL only when clearOld is set
                    // and tcpingIps already had entries; otherwise, clearOld on an empty set
                    // included, the URL is appended.
                    if(clearOld && tcpingIps.size() > 0) {
                        tcpingIps.clear();
                        AgentImpl.saveStringArray("tcpingUrl", new String[]{url});
                    } else{
                        AgentImpl.appendStringArray("tcpingUrl", new String[]{url},true);
                    }

                    Collections.addAll(tcpingIps, addrs);
                    break;
                default:
                    // An unknown type has already run the lookup, then changes no set or stored
                    // list and still returns 0.
                    logger.error("Unknown type");
                    break;
                }


            } else {
                logger.error("err : get host from url error!");
                return -1;
            }
        } catch(MalformedURLException e) {
            // MalformedURLException, thrown by new URL, maps to -2; all three catches log under
            // the same tag.
            logger.exception("WiseAPMSDK-AC", e);
            return -2;
        } catch(UnknownHostException e) {
            logger.exception("WiseAPMSDK-AC", e);
            return -3;
        } catch(SecurityException e) {
            logger.exception("WiseAPMSDK-AC", e);
            return -4;
        }

        return 0;
    }

    public final void setStartElapsedMs(long startElapsed){
        this.startElapsedMs.getAndSet(startElapsed);
    }

    public final void setToken(String token){
        this.token = token;
    }

    public static String readMetaData(Context context, String name){
        String metaData = "";
        try {
            // Returns "" when the package is not found, the app has no meta-data bundle, the key
            // is absent or not a string (getString gives null), or the value is empty; only a
            // non-empty string comes back.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData != null) {
                metaData = appInfo.metaData.getString(name);
            }
            if(metaData == null) {
                metaData = "";
            }
            if(metaData.length() > 0) {
                return metaData;
            }
        } catch(PackageManager.NameNotFoundException e) {}
        return "";
    }

    public final void setConfigMap(Map<String, List<String>> map) {
        this.configMap = map;
    }

}
