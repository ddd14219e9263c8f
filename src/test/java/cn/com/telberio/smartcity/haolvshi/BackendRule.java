package cn.com.telberio.smartcity.haolvshi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.config.AppConfig;
import app.config.ConfigHelper;
import app.ui.PermissionDialogManager;
import backend.AppBackend;
import com.blankj.utilcode.util.Utils;
import storage.prefs.LegalPrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the local backend and points the app's config (set up by HaolvshiApp) at it;
 * clears the app's preferences and the shared dialog holder, and restores them afterwards.
 */
public class BackendRule extends ExternalResource {

  public AppBackend backend;
  public Application app;

  @Override
  protected void before() throws Throwable {
    backend = AppBackend.start();
    app = RuntimeEnvironment.getApplication();
    // The utility library's own provider registers the application in a packaged app.
    Utils.init(app);
    ConfigHelper.initContext(app).setApiHost(backend.baseUrl()).init();
    LegalPrefs.getPrefs().edit().clear().commit();
    PermissionDialogManager.instance = null;
  }

  @Override
  protected void after() {
    // Runs what the test posted, among it the click debounce's re-enable (static, shared by every
    // screen): the next test's main looper starts empty.
    shadowOf(Looper.getMainLooper()).idle();
    backend.stop();
    AppConfig.values.clear();
    AppConfig.interceptors.clear();
    AppConfig.iconFonts.clear();
    new AppConfig();
    LegalPrefs.getPrefs().edit().clear().commit();
    PermissionDialogManager.instance = null;
  }

  /** Waits for the next start of the given activity, skipping other started intents. */
  public Intent awaitStarted(Class<?> activity) {
    Intent[] found = new Intent[1];
    await(() -> {
      for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
          found[0] = i;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** Runs the main looper until the condition holds (background threads answer in real time). */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("condition not met within 5 s");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
