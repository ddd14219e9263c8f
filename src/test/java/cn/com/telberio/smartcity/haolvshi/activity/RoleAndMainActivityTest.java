package cn.com.telberio.smartcity.haolvshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.telberio.smartcity.haolvshi.BackendRule;
import cn.com.telberio.smartcity.haolvshiapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The role screen opens the web container on login. */
@RunWith(RobolectricTestRunner.class)
public class RoleAndMainActivityTest {

  @Rule public final BackendRule env = new BackendRule();

  @Test
  public void roleLoginOpensWebContainer() {
    RoleActivity role = Robolectric.buildActivity(RoleActivity.class).setup().get();
    role.findViewById(R.id.role_ll_lawyer).performClick();
    assertNull(shadowOf(role).getNextStartedActivity());
    // the click listeners' debounce lets the next click through once the main looper has run
    shadowOf(android.os.Looper.getMainLooper()).idle();
    role.findViewById(R.id.role_tv_login).performClick();
    Intent web = shadowOf(role).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
  }
}
