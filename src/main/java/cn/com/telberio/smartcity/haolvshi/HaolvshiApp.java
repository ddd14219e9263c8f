/*
 * Sets up app-wide services when the process starts. attachBaseContext reports the start to the
 * IxreZa agent before onCreate runs. onCreate then builds an AppConfig with an icon font, a loader
 * delay, a logging interceptor and the API host from AppUrls, and calls init on it. After that it
 * starts the X5 web kernel, the IxreZa agent with the client id as token, and TCAgent. The static
 * appName holds a display name that any code can read or replace.
 */
package cn.com.telberio.smartcity.haolvshi;

import android.app.Application;
import android.content.Context;

import app.init.QbInitCallback;
import app.config.AppConfig;
import app.config.AppUrls;
import app.config.ConfigHelper;
import net.landevex.LoggingInterceptor;

import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.tencent.smtt.sdk.QbSdk;
import com.tendcloud.tenddata.TCAgent;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class HaolvshiApp extends Application {

  public static String appName = "示例应用";

  public static String getAppName() {
    return appName;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    String HOST = AppUrls.getBaseUrl();

    AppConfig appConfig = ConfigHelper.initContext(this);
    appConfig.addIconFont(new FontAwesomeModule());
    appConfig.setLoaderDelay(100L);
    appConfig.addInterceptor(new LoggingInterceptor());

    // Every setting is added to the config before init() is called on it.
    appConfig.setApiHost(HOST);
    appConfig.init();

    //x5内核初始化回调
    // x5内核初始化接口
    QbSdk.initX5Environment(getApplicationContext(), new QbInitCallback(this));

    IxreZa.withApplicationToken(AppUrls.getClientId()).start(this);

    //初始化talkingData
    boolean isDebug = AppUrls.isDebug();
    // LOG_ON is set before TCAgent.init, so the debug flag is already in place when init runs.
    TCAgent.LOG_ON = isDebug;
    TCAgent.init(this);
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Start is reported to IxreZa as soon as the base context is attached, which is earlier than
    // onCreate.
    AppStaticUtils.onAppStarted(base);
  }

  /**
   * The stored name is the input concatenated with AppUrls.getEmptyString(). Java string
   * concatenation turns a null input into the text "null" instead of throwing, so getAppName never
   * returns null after this call.
   */
  public static void setAppName(String inputName) {
    appName = inputName + AppUrls.getEmptyString();
  }

}
