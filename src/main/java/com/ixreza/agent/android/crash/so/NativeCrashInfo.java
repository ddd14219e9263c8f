/*
 * Carries a native crash's type and full text beside inherited record fields.
 */
package com.ixreza.agent.android.crash.so;

import com.ixreza.crash.CrashRecord;

public final class NativeCrashInfo extends CrashRecord {
    public String type;
    public String content;
}
