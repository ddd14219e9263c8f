package com.ixreza.agent.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.ixreza.action.ActionCollector;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.AgentImpl;
import com.ixreza.config.AgentState;
import com.ixreza.crash.CrashStore;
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
import upload.ManagerHolder;
import upload.UploadManagerHolder;

/**
 * Runs the agent the way HaolvshiApp.onCreate starts it, on an emulated Android 10 device with
 * SDKConfig.properties pointing it at a local collector, and puts the agent's process-wide
 * singletons back afterwards.
 */
final class AgentHost {
    static final String TOKEN = "YOUR_CLIENT_ID";

    final Application app = RuntimeEnvironment.getApplication();
    final CollectorServer collector;
    private final int sdkInt = Build.VERSION.SDK_INT;

    AgentHost() throws IOException {
        collector = CollectorServer.start();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    File sdkDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ixreza/sdk");
        dir.mkdirs();
        return dir;
    }

    void writeSettings(String extra) throws IOException {
        try (FileWriter writer = new FileWriter(new File(sdkDir(), "SDKConfig.properties"))) {
            writer.write("config_url=" + collector.configUrl() + "\nload_so=false\n" + extra);
        }
    }

    void start() {
        IxreZa.withApplicationToken(TOKEN).start(app);
    }

    AgentController controller() {
        return ManagerHolder.getInstance();
    }

    SdkComm sdkComm() {
        return controller().getSdkComm();
    }

    /** Waits on the real clock (handler thread) while moving the emulated clock along. */
    boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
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

    void stopAndRestore() throws Exception {
        IxreZa.stopSDK();
        AgentController controller = controller();
        LooperThread thread = controller.agentImpl.getHandlerThread();
        if (thread != null && thread.isAlive()) {
            thread.join(5000);
        }
        collector.close();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        // The agent's singletons, as a fresh process has them.
        AgentImpl impl = UploadManagerHolder.getInstance();
        impl.handler = null;
        impl.handlerThread = new LooperThread("WiseAPMSDK-AgentImplHandler");
        impl.agent = null;
        impl.enabled = true;
        controller.state = AgentState.INIT;
        controller.config = null;
        controller.context = null;
        controller.appInfo = null;
        controller.sdkComm = new SdkComm(controller);
        controller.networkModule = new NetworkModule(controller);
        controller.reporter = new RuntimeModule(controller);
        controller.memoryMonitor = new ActionCollector(controller);
        AgentConfig fresh = new AgentConfig();
        for (Field field : AgentConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(AgentConfig.getInstance(), field.get(fresh));
            }
        }
        AgentConfig.configValid = false;
        Agent.impl = Agent.NO_OP_IMPL;
        ApmDataSender.context = null;
        IxreZa.withApplicationToken("").context = null;
        CrashStore.instance = null;
        Log2.setLogger(new NoOpLogger());
    }
}
