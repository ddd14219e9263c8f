package com.ixreza.agent.android.harvest;

import com.ixreza.device.AppInfo;
import com.ixreza.tracker.EventTracker;

import java.util.Map;

/**
 * Static entry points that forward to EventTracker or AppInfo without checking or changing any
 * argument.
 */
public class Statistics {
    /**
     * @param eventName     event name
     * @param eventValue    event value
     */
    public static void onEvent(String eventName, String eventValue) {
        EventTracker.recordEvent(eventName, eventValue);
    }

    /**
     *
     * @param eventName         event name
     * @param eventValue        event value
     * @param eventParams       attributes
     */
    public static void onEvent(String eventName, String eventValue, Map<String, Object> eventParams) {
        // This overload goes to recordSessionEvent, not recordEvent, so events with and without
        // params are recorded by different calls.
        EventTracker.recordSessionEvent(eventName, eventValue, eventParams);
    }

    /**
     *
     * @param memberId  MemberId
     */
    public static void onMemberId(String memberId) {
        AppInfo.setMemberId(memberId);
    }

    /**
     *
     * @param pageName  page name
     * @param pageUrl   page url
     */
    public static void onPageStart(String pageName, String pageUrl) {
        EventTracker.startActivity(pageName, pageUrl);
    }

    /**
     *
     * @param pageName  page name
     * @param pageUrl   page url
     */
    public static void onPageEnd(String pageName, String pageUrl) {
        EventTracker.endActivity(pageName, pageUrl);
    }

    /**
     *
     * @param logKey    log key
     * @param logValue  log value
     */
    public static void setDefinedLog(String logKey, String logValue) {
        EventTracker.recordDefinedLog(logKey, logValue);
    }

    /**
     *
     * @param eventName     event name
     * @param eventMessage  event message
     * @param eventStack    event stack
     */
    public static void setUserException(String eventName, String eventMessage, String eventStack) {
        // The stack is taken as a string, so callers must format a Throwable themselves.
        EventTracker.saveDefinedCrash(eventName, eventMessage, eventStack);
    }

    /**
     * The map is passed to AppInfo as given.
     */
    public static void setUserInfo(Map<String, Object> userInfo) {
        AppInfo.setUserInfo(userInfo);
    }

}
