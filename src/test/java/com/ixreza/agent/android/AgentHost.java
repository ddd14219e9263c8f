package com.ixreza.agent.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.ixreza.action.ActionCollector;
import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.crash.CrashReporter;
import com.ixreza.interact.InteractCollector;
import com.ixreza.lag.FpsLagMonitor;
import com.ixreza.netdata.AgentMetrics;
import com.ixreza.tracker.EventTracker;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.AgentImpl;
import com.ixreza.config.AgentState;
import com.ixreza.crash.CrashStore;
import com.ixreza.device.NetworkStateInfo;
import com.ixreza.log.Log2;
import com.ixreza.log.NoOpLogger;
import com.ixreza.network.NetworkModule;
import com.ixreza.runtime.RuntimeModule;
import com.ixreza.sdkcomm.SdkComm;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import collector.CollectorServer;
import sensor.SignalHolder;
import upload.ManagerHolder;
import upload.AgentImplHolder;

/**
 * Runs the agent the way HaolvshiApp.onCreate starts it, on an emulated Android 10 device with
 * SDKConfig.properties pointing it at a local collector, and puts the agent's process-wide
 * singletons back afterwards.
 */
public final class AgentHost {
    public static final String TOKEN = "YOUR_CLIENT_ID";

    public final CollectorServer collector;
    private final int sdkInt = Build.VERSION.SDK_INT;

    public AgentHost() throws IOException {
        ApmDataSender.context = null;
        collector = CollectorServer.start();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The Application; with a lazy application, the first call creates it (and runs its onCreate). */
    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * ixreza/sdk in the app's files dir, where the agent reads its settings. Built as Robolectric
     * lays out the data dir for the manifest's package, so that a lazy Application is not created
     * before the settings are written.
     */
    public File sdkDir() {
        File dir = new File(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("cn.com.telberio.smartcity.haolvshiapp-dataDir").toFile(), "files/ixreza/sdk");
        dir.mkdirs();
        return dir;
    }

    public void writeSettings(String extra) throws IOException {
        try (FileWriter writer = new FileWriter(new File(sdkDir(), "SDKConfig.properties"))) {
            writer.write("config_url=" + collector.configUrl() + "\nload_so=false\n" + extra);
        }
    }

    public void start() {
        IxreZa.withApplicationToken(TOKEN).start(app());
    }

    public AgentController controller() {
        return ManagerHolder.getInstance();
    }

    public SdkComm sdkComm() {
        return controller().getSdkComm();
    }

    /** Waits on the real clock (handler thread) while moving the emulated clock along. */
    public boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        return true;
    }

    /** Stops the agent and waits for its thread to end. */
    public void stopAgent() throws InterruptedException {
        IxreZa.stopSDK();
        LooperThread thread = controller().agentImpl.getHandlerThread();
        if (thread != null && thread.isAlive()) {
            thread.join(5000);
        }
    }

    /** Puts the agent's singletons back as a fresh process has them. */
    public void resetAgent() throws Exception {
        AgentController controller = controller();
        AgentImpl impl = AgentImplHolder.getInstance();
        impl.handler = null;
        impl.handlerThread = new LooperThread("WiseAPMSDK-AgentImplHandler");
        impl.agent = null;
        impl.enabled = true;
        controller.state = AgentState.INIT;
        controller.config = null;
        controller.context = null;
        controller.appInfo = null;
        // Before the modules: SdkComm's switches hold AgentConfig's flag objects.
        AgentConfig fresh = new AgentConfig();
        for (Field field : AgentConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(AgentConfig.getInstance(), field.get(fresh));
            }
        }
        // New modules, as the controller's constructor builds them.
        controller.sdkComm = new SdkComm(controller);
        controller.networkModule = new NetworkModule(controller);
        controller.runtimeModule = new RuntimeModule(controller);
        controller.actionCollector = new ActionCollector(controller);
        controller.agentMetrics = new AgentMetrics(controller);
        controller.crashReporter = new CrashReporter(controller);
        controller.activityTracker = new ActivityTracer(controller);
        controller.interactCollector = new InteractCollector(controller);
        controller.fpsLagMonitor = new FpsLagMonitor(controller);
        controller.webViewModule = new WebViewErrorReporter(controller);
        controller.actionTracker = new EventTracker(controller);
        AgentConfig.configValid = false;
        Agent.impl = Agent.NO_OP_IMPL;
        CrashStore.instance = null;
        Log2.setLogger(new NoOpLogger());
        // The network state holder keeps the started agent's context, WifiManager and ping handler.
        NetworkStateInfo freshState = new NetworkStateInfo();
        for (Field field : NetworkStateInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(SignalHolder.getInstance(), field.get(freshState));
            }
        }
    }

    public void close() throws Exception {
        stopAgent();
        resetAgent();
        collector.close();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        ApmDataSender.context = null;
        IxreZa.withApplicationToken("").context = null;
    }
}
