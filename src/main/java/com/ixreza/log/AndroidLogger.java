/*
 * Writes agent messages to the Android system log, but only while AgentConfig reports logging as
 * enabled, and that check runs on every call before any level test. A numeric level then gates
 * each severity. Error and exception need a level above 0, warn needs at least 2, the info
 * variants need at least 3, and debug needs exactly 5. The three info variants differ only in the
 * tag they log under.
 */
package com.ixreza.log;

import android.util.Log;

import com.ixreza.config.AgentConfig;

/**
 * Used by the agent to write to the Android log for debugging purposes.
 */
public final class AndroidLogger implements Logger {
    private static final String KYAGENT_NAME = "WiseAPMSDK-Agent";

    /**
     * Starts at Log.DEBUG, which is 3. At that level info, warn and error lines pass, while debug
     * needs exactly 5 and stays silent until setLevel(5) is called.
     */
    public int level = Log.DEBUG;

    @Override
    public final void debug(String logline) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level == 5) {
            Log.d(KYAGENT_NAME, logline);
        }
    }

    @Override
    public final void info(String logline) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level >= 3) {
            android.util.Log.i(KYAGENT_NAME, logline);
        }
    }
    @Override
    public final void infoSecondary(String logline){
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level>= 3){
            Log.i("DHX",logline);
        }
    }
    @Override
    public final void infoTertiary(String logline) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level >= 3) {
            android.util.Log.i("BFC", logline);
        }
    }

    @Override
    public final void warn(String logline) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level >= 2) {
            android.util.Log.w(KYAGENT_NAME, logline);
        }
    }

    @Override
    public final void error(String logline) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level > 0) {
            android.util.Log.e(KYAGENT_NAME, logline);
        }

    }


    @Override
    public final void exception(String description, Throwable e) {
        if (!AgentConfig.getInstance().getLogEnabled())
            return;
        if (level > 0) {
            android.util.Log.e(KYAGENT_NAME, description, e);
        }

    }

    /**
     * Accepts only 1 through 5. A value of 0, a negative value or anything above 5 throws and
     * leaves the current level unchanged.
     */
    @Override
    public final void setLevel(int level) {
        if(level > 5 || level <= 0) {
            throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
        }

        this.level = level;
    }

}
