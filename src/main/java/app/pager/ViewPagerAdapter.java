/*
 * Abstract page-adapter base in which subclasses supply the page count and the view-to-object
 * match. Each ViewGroup lifecycle method (startUpdate, instantiateItem, destroyItem,
 * setPrimaryItem, finishUpdate) forwards to a deprecated View overload. Observers registered
 * through the DataSetObservable are kept as a set, while a separate single observer slot is
 * assigned under the adapter's lock.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View v,Object obj);

    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }

    @Deprecated
    public void startUpdate(View container) {
    }

    public Object instantiateItem(ViewGroup container,int position) {
        return instantiateItem((View) container,position);
    }

    public void destroyItem(ViewGroup container,int position,Object object) {
        destroyItem((View) container,position,object);
    }

    public void setPrimaryItem(ViewGroup container,int position,Object object) {
        setPrimaryItem((View) container,position,object);
    }

    /**
     * Reached only when a subclass overrides neither instantiateItem overload, and then it throws;
     * the View variant of destroyItem below behaves the same way.
     */
    @Deprecated
    public Object instantiateItem(View container,int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }
    @Deprecated
    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }
    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }
    @Deprecated
    public void finishUpdate(View container) {
    }
    public CharSequence getPageTitle(int position) {

        return null;
    }

    /**
     * Every page reports a width of 1 unless a subclass overrides this.
     */
    public float getPageWidth(int position) {

        return 1.f;
    }
    public Parcelable saveState() {
        return null;
    }


    /**
     * Returns -1 for every object unless overridden.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    @Deprecated
    public void setPrimaryItem(View container,int position,Object object) {
    }

    public void restoreState(Parcelable state,ClassLoader loader) {
    }
    /**
     * DataSetObservable rejects a null observer with IllegalArgumentException and a duplicate with
     * IllegalStateException. Unregistering an observer that was never registered also throws
     * IllegalStateException.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }



    public final DataSetObservable dataSetObservable = new DataSetObservable();


    /**
     * Replaces rather than adds, because only one observer is held and null clears it.
     */
    public void setObserver(DataSetObserver observer) {

        synchronized (this) {
            this.observer = observer;
        }

    }
    public DataSetObserver observer;
}
