/*
 * Shows loading dialogs that each hold one indicator view, and tracks every shown dialog in a
 * static list so dismissAll can later close them all at once. The indicator is chosen by enum or
 * by class name through IndicatorFactory, and the dialog size follows the screen size from
 * ScreenSize.
 */
package ui.dialog.loading;

import androidx.appcompat.app.AppCompatDialog;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.com.telberio.smartcity.haolvshiapp.R;

import java.util.ArrayList;
import java.util.Iterator;

import screen.metrics.ScreenSize;

/**
 * 加载管理器
 */

public class LoadingManager {

    /**
     * Holds each dialog from its show until dismissAll; nothing else removes entries.
     */
    public static final ArrayList<AppCompatDialog> dialogs = new ArrayList<>();
    public static final String defaultIndicator = IndicatorStyle.BallClipRotatePulseIndicator.name();

    /**
     * 使用动画枚举默认方式显示
     *
     * @param context   上下文
     * @param indicator 动画枚举
     */
    public static void show(Context context, Enum<IndicatorStyle> indicator) {
        showWithIndicator(context, indicator.name());
    }

    /**
     * 根据动画名显示
     *
     * @param context 上下文
     * @param name    动画名可以是动画枚举的名称也可以是具体动画类的全类名
     */
    public static void showWithIndicator(Context context, String name) {
        // Every call creates a new dialog, so two calls without dismissAll stack two dialogs.
        AppCompatDialog dialog = new AppCompatDialog(context, R.style.dialog);
        dialog.setContentView(IndicatorFactory.createIndicatorView(name, context));
        int width = ScreenSize.getWidth();
        int height = ScreenSize.getHeight();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // On a 1080 by 1920 screen this gives width 135 and height 240 + 192 = 432 pixels.
            lp.width = width / 8;
            lp.height = height / 8;
            lp.height += height / 10;
            lp.gravity = Gravity.CENTER;
        }
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * 消除所有显示的dialog
     */
    public static void dismissAll() {
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // emptied.
        Iterator<AppCompatDialog> iterator = dialogs.iterator();
        while (iterator.hasNext()) {
            AppCompatDialog dialog = iterator.next();
            // Dialogs that are no longer showing are not cancelled but are still dropped from the
            // list.
            if (null != dialog && dialog.isShowing()) {
                dialog.cancel();
            }
            iterator.remove();
        }
    }

}
