/*
 * Holds one crash's identity and payload: a random UUID used as its storage key, a capture time in
 * microseconds, an uptime mark for the activity trail, and an optional crash log that pollCrashLog
 * hands out once.
 */
package com.ixreza.crash;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;

import java.util.Random;
import java.util.UUID;

/**
 * This type holds the crash log we need report and the identity of crash.
 */
public class CrashRecord {

    public long crashTime;

	public long crashTrail;
	
    public String tag;
    
	public UUID uuid;
    
    public CrashLogBean crashLog = null;

    public CrashRecord() {
        Random random = new Random();
        uuid = new UUID(random.nextLong(), random.nextLong());
        // Milliseconds times 1000 give microseconds, so 5000 ms is stored as 5000000.
        crashTime = System.currentTimeMillis() * 1000;
        crashTrail = AgentConfig.getUptimeMicros();
    }

    public final UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the held log and clears the field, so a second call returns null.
     */
    public final CrashLogBean pollCrashLog() {
        CrashLogBean raw = crashLog;
        CrashLogBean result = null;
        if (raw != null) {
            crashLog = null;
            result = raw;
            if (AgentConfig.getInstance().debugEnabled.get()) {
                Log2.getLogger().info(raw.toString());
                result = raw;
            }
        } else {
            result = raw;
        }
        return result;
    }

    public final void setUuid(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
    
    public final void setCrashLog(CrashLogBean crashLog) {
        this.crashLog = crashLog;
    }
}
