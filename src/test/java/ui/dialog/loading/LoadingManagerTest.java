/*
 * Shows a loading dialog through LoadingManager on a Robolectric activity, checks which indicator
 * view it holds, and checks that dismissAll closes it and empties the static dialog list. A second
 * test draws BounceIndicator on a Canvas that records its circles. restore clears the static
 * dialogs and AppConfig values and constructs AppConfig again, since that state outlives a test.
 */
package ui.dialog.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;

import app.config.AppConfig;
import app.config.ConfigHelper;
import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.indicators.BallClipRotatePulseIndicator;
import d.e.a.spinner.BounceIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The loading dialog with a named indicator, and the three-dot indicator's drawing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadingManagerTest {

  @After
  public void restore() {
    LoadingManager.dialogs.clear();
    AppConfig.values.clear();
    new AppConfig();
  }

  @Test
  public void showDisplaysTheNamedIndicatorUntilDismissed() {
    // The helper is initialized with the application before show is called.
    ConfigHelper.initContext(RuntimeEnvironment.getApplication()).init();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LoadingManager.show(activity, IndicatorStyle.BallClipRotatePulseIndicator);

    AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ViewGroup content = dialog.findViewById(android.R.id.content);
    // The indicator view is the first child of the dialog's content frame.
    AVLoadingIndicatorView view = (AVLoadingIndicatorView) content.getChildAt(0);
    assertTrue(view.indicator instanceof BallClipRotatePulseIndicator);
    LoadingManager.dismissAll();
    assertFalse(dialog.isShowing());
    assertTrue(LoadingManager.dialogs.isEmpty());
  }

  @Test
  public void bounceIndicatorDrawsThreeDotsInARow() {
    BounceIndicator dots = new BounceIndicator();
    dots.setBounds(0, 0, 100, 100);
    List<float[]> circles = new ArrayList<>();
    // Keeps the last translate and adds it to each circle's centre, so positions come out in
    // bounds coordinates.
    Canvas canvas = new Canvas() {
      float tx;
      float ty;

      @Override
      public void translate(float dx, float dy) {
        tx = dx;
        ty = dy;
      }

      @Override
      public void drawCircle(float cx, float cy, float radius, Paint paint) {
        circles.add(new float[] {tx + cx, ty + cy, radius});
      }
    };
    dots.draw(canvas, new Paint());
    // radius (100 - 8) / 6, centres 2r + 4 apart with the middle one at the centre
    float r = 92f / 6;
    assertEquals(3, circles.size());
    for (int i = 0; i < 3; i++) {
      assertEquals(50 + (i - 1) * (2 * r + 4), circles.get(i)[0], 0.01);
      assertEquals(50, circles.get(i)[1], 0.01);
      assertEquals(r, circles.get(i)[2], 0.01);
    }
  }
}
