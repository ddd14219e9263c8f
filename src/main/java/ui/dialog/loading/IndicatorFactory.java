/*
 * Creates loading views for a named indicator animation, building the indicator class by
 * reflection and reusing one instance per name from a weakly keyed cache. A name without a dot is
 * looked up in the library's indicators package; a dotted name is taken as a full class name.
 */
package ui.dialog.loading;

import android.content.Context;

import com.wang.avi.AVLoadingIndicatorView;

import vendor.loading.indicator.BaseIndicator;

import java.util.WeakHashMap;

public final class IndicatorFactory {

    public static final WeakHashMap<String, BaseIndicator> cache = new WeakHashMap<>();

    public static AVLoadingIndicatorView createIndicatorView(String indicatorName, Context context) {
        AVLoadingIndicatorView view = new AVLoadingIndicatorView(context);
        // A failed creation stores null, so the next call with that name tries again.
        if (cache.get(indicatorName) == null) {
            cache.put(indicatorName, createIndicatorInstance(indicatorName));
        }
        view.setIndicator(cache.get(indicatorName));
        return view;
    }

    public static BaseIndicator createIndicatorInstance(String indicatorName) {
        // Null or empty names give null without any reflection.
        if (indicatorName == null || indicatorName.isEmpty()) return null;

        StringBuilder drawableClassName = new StringBuilder();
        if (!indicatorName.contains(".")) {
            String defaultPackageName = AVLoadingIndicatorView.class.getPackage().getName();
            // For example BallClipRotatePulseIndicator becomes
            // com.wang.avi.indicators.BallClipRotatePulseIndicator.
            drawableClassName.append(defaultPackageName)
                    .append(".indicators")
                    .append(".");
        }
        drawableClassName.append(indicatorName);
        try {
            Class<?> drawableClass = Class.forName(drawableClassName.toString());
            return (BaseIndicator) drawableClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
