package com.ixreza.agent.android.harvest;

import com.ixreza.activity.ActivityTracer;

/**
 * Static facade: every method hands its argument straight to the ActivityTracer method of the same
 * name. No state is kept here and nothing is checked, so null or empty names reach ActivityTracer
 * as given.
 */
public class ActivityInfo {
    /**
     * 标记Activity打开或回到前台
     * @param name  Activity名称
     */
    public static void startTraceActivity(String name) {
        ActivityTracer.startTraceActivity(name);
    }

    /**
     * 标记Activity关闭或进入后台
     * @param name  Activity名称
     */
    public static void endTraceActivity(String name) {
        ActivityTracer.endTraceActivity(name);
    }

    /**
     * 标记Fragment打开或回到前台
     * @param name  Fragment名称
     */
    public static void startTraceFragment(String name) {
        ActivityTracer.startTraceFragment(name);
    }

    /**
     * 标记Fragment关闭或进入后台
     * @param name  Fragment名称
     */
    public static void endTraceFragment(String name) {
        ActivityTracer.endTraceFragment(name);
    }

    /**
     * 内部标记Fragment加载或回到前台
     * @param name  标记名称
     */
    public static void onResumeTrace(String name) {
        ActivityTracer.onResumeTrace(name);
    }

    /**
     * 内部标记Fragment创建
     * @param name  标记名称
     */
    public static void endStartTrace(String name) {
        ActivityTracer.endStartTrace(name);
    }

    /**
     * 内部标记Fragment启动
     * @param name  标记名称
     */
    public static void onStartTrace(String name) {
        ActivityTracer.onStartTrace(name);
    }

    /**
     * 内部标记Fragment加载或回到前台
     * @param name  标记名称
     */
    public static void endResumeTrace(String name) {
        ActivityTracer.endResumeTrace(name);
    }

    /**
     * 内部标记Fragment重启恢复
     */
    public static void onReStartTrace() {
        // Takes no name, unlike the other markers, so it cannot be tied to a particular Fragment
        // here.
        ActivityTracer.onReStartTrace();
    }

    /**
     * 内部标记Fragment加载
     * @param name  Fragment名称
     */
    public static void startCreateFragment(String name) {
        ActivityTracer.startCreateFragment(name);
    }

    /**
     * 内部标记Fragment加载
     * @param name  Fragment名称
     */
    public static void endCreateFragment(String name) {
        ActivityTracer.endCreateFragment(name);
    }

    /**
     * 内部标记Activity创建，进入前台
     * @param name      Activity名称
     * @param preName   前一个Activity名称
     */
    public static void resumeActivity(String name, String preName) {
        ActivityTracer.resumeActivity(name, preName);
    }

    /**
     * 内部标记Activity进入后台
     * @param name      Activity名称
     */
    public static void pauseActivity(String name) {
        ActivityTracer.pauseActivity(name);
    }

    /**
     * 内部标记Activity正常关闭
     * @param name      Activity名称
     */
    public static void finishActivity(String name) {
        ActivityTracer.finishActivity(name);
    }

    /**
     * 内部标记Activity销毁，进入后台
     */
    public static void stopActivity() {
        // Takes no name, unlike pauseActivity and finishActivity, so it cannot be tied to a
        // particular Activity here.
        ActivityTracer.stopActivity();
    }
}
