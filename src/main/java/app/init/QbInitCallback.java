/*
 * Receives the X5 core pre-initialization callbacks from QbSdk. Core-init completion is ignored,
 * and view-init completion only logs its boolean result under the tag "app".
 */
package app.init;

import android.util.Log;

import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;

import com.tencent.smtt.sdk.QbSdk;

/**
 * X5内核初始化的回调
 */
public class QbInitCallback implements QbSdk.PreInitCallback {
    public final HaolvshiApp app;

    public QbInitCallback(HaolvshiApp app) {
        this.app = app;
    }

    @Override
    public void onCoreInitFinished() {

    }

    @Override
    public void onViewInitFinished(boolean b) {
        Log.d("app"," onViewInitFinished is " + b);
    }
}
