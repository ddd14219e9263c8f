/*
 * Window-insets listener for a ViewPager. It first lets the pager apply the insets itself, then
 * hands the unconsumed system-window insets to every page child. It returns those insets reduced
 * to the smallest value any child left on each side.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class InsetsApplier implements OnApplyWindowInsetsListener {
    public final Rect tempRect;
    public final ViewPager pager;

    public InsetsApplier(ViewPager viewPager){
        this.pager=viewPager;
        this.tempRect = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(view, insets);
        // Once the pager consumes the insets, the children receive nothing and the result passes
        // through unchanged.
        if (applied.isConsumed()) {
            return applied;
        }
        // tempRect is reused on each call rather than allocated. It starts at the pager's
        // remaining insets, so a pager with no children returns them unchanged.
        Rect res = this.tempRect;
        res.left = applied.getSystemWindowInsetLeft();
        res.top = applied.getSystemWindowInsetTop();
        res.right = applied.getSystemWindowInsetRight();
        res.bottom = applied.getSystemWindowInsetBottom();
        int i = 0;
        int count = this.pager.getChildCount();
        while (i < count) {
            // Every child receives the same applied insets, not the previous child's result. For
            // example, a top of 24 with one child returning 0 and another returning 24 gives a top
            // of 0.
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(this.pager.getChildAt(i), applied);
            res.left = Math.min(childInsets.getSystemWindowInsetLeft(), res.left);
            res.top = Math.min(childInsets.getSystemWindowInsetTop(), res.top);
            res.right = Math.min(childInsets.getSystemWindowInsetRight(), res.right);
            res.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), res.bottom);
            i++;
        }
        return applied.replaceSystemWindowInsets(res.left, res.top, res.right, res.bottom);
    }

}
