package ui.dialog.loading;

import android.content.Context;

import com.wang.avi.AVLoadingIndicatorView;

import d.e.a.c_2;

import java.util.WeakHashMap;

public final class IndicatorFactory {

    public static final WeakHashMap<String, c_2> cache = new WeakHashMap<>();

    public static AVLoadingIndicatorView createIndicatorView(String indicatorName, Context context) {
        AVLoadingIndicatorView view = new AVLoadingIndicatorView(context);
        if (cache.get(indicatorName) == null) {
            c_2 indicator = createIndicatorInstance(indicatorName);
            cache.put(indicatorName, indicator);
        }
        c_2 indicator = cache.get(indicatorName);
        view.setIndicator(indicator);
        return view;
    }

    public static c_2 createIndicatorInstance(String e) {
        if (e == null || e.isEmpty()) return null;

        StringBuilder drawableClassName = new StringBuilder();
        if (!e.contains(".")) {
            String defaultPackageName = AVLoadingIndicatorView.class.getPackage().getName();
            drawableClassName.append(defaultPackageName)
                    .append(".indicators")
                    .append(".");
        }
        drawableClassName.append(e);
        try {
            Class<?> drawableClass = Class.forName(drawableClassName.toString());
            return (c_2) drawableClass.newInstance();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

}
