package app.pager;

import androidx.viewpager.widget.ViewPager;

public class ScrollSettleRunnable implements Runnable {
    public final ViewPager pager;

    public ScrollSettleRunnable(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void run() {
        // Sets the scroll state to SCROLL_STATE_IDLE first, then calls populate.
        this.pager.setScrollState(ViewPager.SCROLL_STATE_IDLE);
        this.pager.populate();
    }
}
