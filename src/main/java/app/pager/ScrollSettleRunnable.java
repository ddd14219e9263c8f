package app.pager;

import androidx.viewpager.widget.ViewPager;

public class ScrollSettleRunnable implements Runnable {
    public final ViewPager pager;

    public ScrollSettleRunnable(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void run() {
        // Sets the scroll state to 0 first, then calls populate.
        this.pager.setScrollState(0);
        this.pager.populate();
    }
}
