package cn.com.telberio.smartcity.haolvshi.base;

import android.app.Activity;

/**
 * Base of every screen. The layouts name their AppCompat widgets in full and the manifest gives
 * the AppCompat theme, so a plain Activity hosts them.
 */
public abstract class BaseActivity extends Activity {
}
