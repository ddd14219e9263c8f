/*
 * Copies each animation frame's value into one slot of the indicator's dotScales and invalidates
 * so draw runs with the new scale; index picks the dot and must be 0 to 2.
 */
package d.e.a.spinner;

import android.animation.ValueAnimator;

public class DotUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final BounceIndicator indicator;
    public final int index;

    public DotUpdateListener(BounceIndicator indicator, int index) {
        this.indicator = indicator;
        this.index = index;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        BounceIndicator.getDotScales(this.indicator)[this.index] = (Float) valueAnimator.getAnimatedValue();
        this.indicator.invalidate();
    }
}
