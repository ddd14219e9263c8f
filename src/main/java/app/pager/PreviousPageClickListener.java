/*
 * Click handler for the tab strip's previous-page control. It records the click with CrashTrail,
 * then moves the strip's ViewPager back one item.
 */
package app.pager;

import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.ixreza.agent.android.harvest.crash.CrashTrail;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class PreviousPageClickListener implements View.OnClickListener {
    public final PagerTabStrip tabStrip;

    public PreviousPageClickListener(PagerTabStrip tabStrip) {
        this.tabStrip = tabStrip;
    }

    @Override
    public void onClick(View v) {
       CrashTrail.getInstance().onClickEventEnter(v, PagerTabStrip.class);
        ViewPager pager = tabStrip.mPager;
        // Reads the current item at click time, so each click steps back exactly one page; for
        // example, item 2 becomes 1.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }
}
