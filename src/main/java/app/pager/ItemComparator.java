package app.pager;

import androidx.viewpager.widget.ViewPager;

import java.util.Comparator;

public final class ItemComparator implements Comparator<ViewPager.ItemInfo> {
    @Override
    public int compare(ViewPager.ItemInfo lhs, ViewPager.ItemInfo rhs) {
        // Negative when lhs.position is smaller, so sorting puts smaller position first.
        return lhs.position - rhs.position;
    }
}
