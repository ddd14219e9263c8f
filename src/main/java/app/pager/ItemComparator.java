package app.pager;

import androidx.viewpager.widget.ViewPager;

import java.util.Comparator;

public final class ItemComparator implements Comparator<ViewPager.b_2> {
    @Override
    public int compare(ViewPager.b_2 lhs, ViewPager.b_2 rhs) {
        // Negative when lhs.b is smaller, so sorting puts smaller b first.
        return lhs.b - rhs.b;
    }
}
