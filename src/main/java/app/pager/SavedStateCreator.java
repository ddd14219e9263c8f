/*
 * Parcelable creator that rebuilds ViewPager.SavedState from a parcel, with or without a class
 * loader, and allocates typed arrays of it.
 */
package app.pager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.viewpager.widget.ViewPager;

public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<ViewPager.SavedState> {
    @Override
    public ViewPager.SavedState createFromParcel(Parcel in, ClassLoader loader) {
        return new ViewPager.SavedState(in, loader);
    }

    @Override
    public ViewPager.SavedState createFromParcel(Parcel in) {
        // The loader-less variant passes null instead of choosing a loader itself.
        return new ViewPager.SavedState(in, null);
    }

    @Override
    public ViewPager.SavedState[] newArray(int size) {
        // Returns an array of nulls of the requested size.
        return new ViewPager.SavedState[size];
    }
}
