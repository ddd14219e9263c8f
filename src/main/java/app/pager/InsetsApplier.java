package app.pager;

import a.g.h.H;
import a.g.h.p;
import a.g.h.x;

import android.graphics.Rect;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class InsetsApplier implements p {
    public final Rect tempRect;
    public final ViewPager pager;

    public InsetsApplier(ViewPager viewPager){
        this.pager=viewPager;
        this.tempRect = new Rect();
    }

    @Override
    public H a(View view, H insets) {
        H applied = x.b(view, insets);
        if (applied.e()) {
            return applied;
        }
        Rect res = this.tempRect;
        res.left = applied.b();
        res.top = applied.d();
        res.right = applied.c();
        res.bottom = applied.a();
        // Starts from applied's four values and lowers each side to the smallest value any child
        // returns. For example, left 20 with children at 5 and 12 gives 5.
        int i = 0;
        int count = this.pager.getChildCount();
        while (i < count) {
            H childInsets = x.a(this.pager.getChildAt(i), applied);
            res.left = Math.min(childInsets.b(), res.left);
            res.top = Math.min(childInsets.d(), res.top);
            res.right = Math.min(childInsets.c(), res.right);
            res.bottom = Math.min(childInsets.a(), res.bottom);
            i++;
        }
        // The per-side minimums replace applied's values.
        return applied.a(res.left, res.top, res.right, res.bottom);
    }

}
