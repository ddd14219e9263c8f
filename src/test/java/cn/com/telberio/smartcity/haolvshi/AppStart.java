/*
 * Runs the app end to end on Robolectric as a printed walkthrough rather than a set of assertions.
 * It starts the local backend and collector and writes the agent's settings file so the agent
 * fetches its config from the collector. It then launches the manifest's launcher activity and
 * replays the user's path: accept the consent dialog, grant the requested permissions, wait for
 * the home intent, and drive the splash's pause, stop and destroy around building WebViewActivity.
 * Page progress and finish are fired through the WebView's shadow clients to show the loading
 * dialog's state, and the test then waits for the device report, the version check and the
 * collector's uploads. The finally block stops the agent and both servers even when a step throws.
 */
package cn.com.telberio.smartcity.haolvshi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.ui.PermissionDialogManager;
import backend.AppBackend;
import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;
import cn.com.telberio.smartcity.haolvshiapp.R;
import collector.CollectorServer;
import com.ixreza.agent.android.IxreZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app from its launcher on an emulated Android 10 device, with the local
 * backend and the local collector, goes through the first screens as a user would and prints what
 * each screen shows and what each server received. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppBackend backend = AppBackend.start();
        // Started before the settings file is written, since the file needs the collector's config
        // URL.
        CollectorServer collector = CollectorServer.start();
        // The collector asks the agent for its records. Lag sampling ("lgs") stays off: under
        // Robolectric the Choreographer draws frames without end while the clock runs.
        for (String monitor : new String[] {"crs", "ins", "wvs", "ans", "ses", "acs", "aas"}) {
            // Each listed monitor is switched on in the config the collector serves to the agent.
            collector.config.put(monitor, true);
        }
        System.out.println("backend:   " + backend.baseUrl());
        System.out.println("collector: " + collector.baseUrl());
        try {
            // An Android 10 device with its external storage mounted, where the agent's settings
            // file in the app's files dir (as Robolectric lays out the data dir before the
            // Application exists) points it at the local collector.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File sdkDir = new File(RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("cn.com.telberio.smartcity.haolvshiapp-dataDir").toFile(), "files/ixreza/sdk");
            sdkDir.mkdirs();
            // Written and closed before getApplication below, since creating the application
            // starts the agent, which reads this file.
            try (FileWriter writer = new FileWriter(new File(sdkDir, "SDKConfig.properties"))) {
                writer.write("config_url=" + collector.configUrl() + "\nload_so=false\n");
            }

            // Robolectric creates HaolvshiApp from the manifest; it starts the agent.
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            // The host is set only after the application exists, because HaolvshiApp sets up the
            // config itself when it is created.
            AppConfig.getInstance().setApiHost(backend.baseUrl());

            // The launcher activity is looked up from the manifest, so the test follows whatever
            // the package declares.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() creates, starts and resumes the splash, which shows the consent dialog read
            // next.
            ActivityController<? extends Activity> splashScreen = Robolectric.buildActivity(launcher, launch).setup();
            Activity splash = splashScreen.get();
            System.out.println("\n== " + launcher.getSimpleName());
            // The latest dialog is taken as the consent dialog; printDialog needs its title,
            // header, link, cancel and submit views.
            Dialog consent = ShadowDialog.getLatestDialog();
            printDialog(consent);
            System.out.println("user taps: " + text(consent, R.id.submit));
            consent.findViewById(R.id.submit).performClick();

            // Tapping submit makes the splash request permissions, and the shadow keeps the last
            // request.
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            System.out.println("system asks for: " + String.join(", ", request.requestedPermissions));
            System.out.println("user allows them");
            // Granting on the application shadow makes later permission checks pass; the
            // activity's result callback still has to be called by hand.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PERMISSION_GRANTED for each requested
            // permission.
            int[] granted = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

            // The system's permission screen is the first start; the home page comes a second later.
            Intent[] home = new Intent[1];
            // The one-element array lets the lambda keep the intent; getNextStartedActivity
            // consumes each intent, so one without a component is skipped and the next poll looks
            // further.
            await(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null
                    && home[0].getComponent() != null, 5000);
            System.out.println("opens: " + home[0].getComponent().getShortClassName() + " " + home[0].getExtras());
            System.out.println("splash finishing: " + splash.isFinishing());

            // The system pauses the finishing splash, shows the home page, then stops and destroys the splash.
            splashScreen.pause();
            // Built from the intent the splash started, so its extras decide which page loads.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, home[0]).setup().get();
            splashScreen.stop().destroy();
            PAWebView webView = web.findViewById(R.id.web_content);
            // The shadow of the underlying platform WebView records the last loaded URL and the
            // clients installed on it.
            android.webkit.WebView page = (android.webkit.WebView) webView.getView();
            System.out.println("\n== " + WebViewActivity.class.getSimpleName());
            System.out.println("url: " + shadowOf(page).getLastLoadedUrl());
            View header = web.findViewById(R.id.web_ll_header);
            System.out.println("header shown: " + (header.getVisibility() == View.VISIBLE)
                    + ", title: \"" + ((TextView) web.findViewById(R.id.web_tv_title)).getText() + "\"");
            // The clients are called by hand because no page really loads; 50 is a mid-load
            // progress value.
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
            System.out.println("page at 50%, loading dialog: " + showing(PermissionDialogManager.getInstance().dialog));
            // Finishing the page is expected to close the loading dialog shown during progress;
            // both states are printed.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            System.out.println("page finished, loading dialog: " + showing(PermissionDialogManager.getInstance().dialog));

            // Real-time waits of up to 10 s each, since the device report and the version check
            // arrive at the backend from outside the main looper.
            await(() -> !backend.deviceReports.isEmpty(), 10000);
            await(() -> backend.requests.stream().anyMatch(r -> r.contains("version.json")), 10000);
            // The update dialog is optional: after 5 s without one, update stays null and nothing
            // is printed for it.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            if (update != null) {
                System.out.println("update dialog: " + shadowOf(update).getTitle() + " / " + shadowOf(update).getMessage()
                        + " [" + update.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                        + "] [" + update.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            }

            System.out.println("\n== backend received");
            backend.requests.forEach(r -> System.out.println(r));
            backend.deviceReports.forEach(r -> System.out.println("device report: " + r));

            // The longest wait, up to 30 s, goes to the agent's first upload; the section prints
            // whatever arrived by then.
            await(() -> !collector.uploads.isEmpty(), 30000);
            System.out.println("\n== collector received");
            System.out.println("config requests: " + collector.configRequests.size());
            collector.configRequests.forEach(r -> System.out.println("config request: " + r));
            for (CollectorServer.Upload upload : collector.uploads) {
                System.out.println("upload (key " + upload.key + "): " + upload.records().size()
                        + " record(s), types " + typesOf(upload));
            }
        } finally {
            IxreZa.stopSDK();
            backend.stop();
            collector.close();
        }
    }

    /** The record types that hold something, by their short names in the upload. */
    static String typesOf(CollectorServer.Upload upload) {
        StringBuilder types = new StringBuilder();
        // Each record's keys name record types, and a key is listed unless its value is an empty
        // array or object; for example {"crs":[],"ses":[{}]} gives "ses", since only crs is empty.
        upload.records().forEach(r -> r.getAsJsonObject().entrySet().forEach(e -> {
            boolean empty = e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() == 0
                    || e.getValue().isJsonObject() && e.getValue().getAsJsonObject().size() == 0;
            if (!empty) {
                // The separator goes between names only, never before the first.
                types.append(types.length() > 0 ? ", " : "").append(e.getKey());
            }
        }));
        return types.toString();
    }

    /**
     * Throws if the id is missing from the dialog or is not a TextView.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String showing(Dialog dialog) {
        // A null dialog prints as not showing, as does a dismissed one.
        return dialog != null && dialog.isShowing() ? "showing" : "not showing";
    }

    static void printDialog(Dialog dialog) {
        System.out.println("dialog title: " + text(dialog, R.id.title));
        System.out.println("dialog text: " + text(dialog, R.id.header));
        System.out.println("dialog links: " + text(dialog, R.id.link));
        // Only visible buttons are printed, so a hidden cancel button is left out.
        for (int id : new int[] {R.id.cancel, R.id.submit}) {
            TextView button = dialog.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("button: " + button.getText());
            }
        }
    }

    /** Runs the main looper with the clock going 20 times as fast until the condition holds. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Unlike BackendRule.await, a timeout does not fail: the caller goes on and prints
        // whatever has arrived.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock 1 s while at least 50 ms of real time passes, so a
            // 5000 ms timeout allows at most about 100 rounds, roughly 100 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }
}
