/*
 * Draws three dots in a row whose sizes pulse in turn. createAnimators builds one repeating
 * animator per dot and ties each to a DotUpdateListener, which writes the current value into
 * dotScales and invalidates the view. draw then reads dotScales to scale each circle about its own
 * centre.
 */
package d.e.a.spinner;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import vendor.loading.indicator.BaseIndicator;

import java.util.ArrayList;

/**
 * Three dots that shrink and grow one after another.
 */

public class BounceIndicator extends BaseIndicator {
    /**
     * Per-dot scale factors, index 0 leftmost; DotUpdateListener writes them and draw reads them.
     */
    public float[] dotScales = new float[3];

    {
        dotScales[2] = 1;
        dotScales[1] = 1;
        dotScales[0] = 1;
    }

    public static float[] getDotScales(BounceIndicator bounceIndicator) {
        return bounceIndicator.dotScales;
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // each dot starts a little later than the one before it
        int[] delays = {120, 240, 360};
        for (int i = 0; i < 3; i++) {
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1.0F, 0.3F, 1.0F);
            scaleAnim.setDuration(750L);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[i]);
            addUpdateListener(scaleAnim, new DotUpdateListener(this, i));
            animators.add(scaleAnim);
        }
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The radius leaves 8 px for two 4 px gaps in a row six radii wide. For example, a 68×68
        // view gives radius 10, startX 34-24=10 and centres at 10, 34 and 58.
        float radius = (((float) Math.min(getWidth(), getHeight())) - 8.0f) / 6.0f;
        float startX = ((float) (getWidth() / 2)) - ((radius * 2.0f) + 4.0f);
        float centerY = (float) (getHeight() / 2);
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.translate(((2.0f * radius) * ((float) i)) + startX + (((float) i) * 4.0f), centerY);
            canvas.scale(this.dotScales[i], this.dotScales[i]);
            canvas.drawCircle(0.0f, 0.0f, radius, paint);
            canvas.restore();
        }
    }
}
