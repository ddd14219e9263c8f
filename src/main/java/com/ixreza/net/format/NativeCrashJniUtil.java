/*
 * Passes crash text to NativeCrashManager.reportCrash and records custom trace entries through
 * UserActionTracker.
 */
package com.ixreza.net.format;

import com.ixreza.agent.android.crash.so.NativeCrashManager;
import com.ixreza.useraction.UserActionTracker;

public class NativeCrashJniUtil {
    public void throwNativeCrash(String info) {
        NativeCrashManager.getInstance().reportCrash(info);
    }

    public void addCrashTrace(String methodName,String fileAndLine){
        UserActionTracker.getInstance().recordAction(methodName+"@"+fileAndLine+"(自定义)");
    }
}
