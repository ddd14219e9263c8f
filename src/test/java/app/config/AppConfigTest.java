/*
 * Checks that a host set through ConfigHelper can be read only after init, and that init publishes
 * the application context.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {

    @After
    public void restore() {
        // The values are static, so they are cleared and a fresh AppConfig is built to give the
        // next test defaults.
        AppConfig.values.clear();
        new AppConfig();
    }

    @Test
    public void settingsAreReadableOnlyAfterInit() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = ConfigHelper.initContext(app).setApiHost("http://127.0.0.1:1/");
        // A second AppConfig is constructed before init, and reading the host at this point is
        // expected to throw.
        new AppConfig();
        assertThrows(RuntimeException.class, () -> ConfigHelper.getValue(ConfigKey.API_HOST));

        // After init on the instance that holds the host, the earlier value reads back and the
        // context is the Robolectric application.
        config.init();
        assertEquals("http://127.0.0.1:1/", ConfigHelper.getValue(ConfigKey.API_HOST));
        assertSame(app, ConfigHelper.getAppContext());
    }
}
