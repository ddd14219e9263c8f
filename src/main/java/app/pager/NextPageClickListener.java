/*
 * Click handler for the tab strip's next-page control. It records the click with CrashTrail, then
 * moves the strip's ViewPager forward one item.
 */
package app.pager;

import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.ixreza.agent.android.harvest.crash.CrashTrail;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class NextPageClickListener implements View.OnClickListener {
    public final PagerTabStrip tabStrip;

    public NextPageClickListener(PagerTabStrip tabStrip) {
        this.tabStrip = tabStrip;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, PagerTabStrip.class);
        ViewPager pager = tabStrip.mPager;
        // Reads the current item at click time, so each click steps exactly one page; for example,
        // item 2 becomes 3.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }
}
