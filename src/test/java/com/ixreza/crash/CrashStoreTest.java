/*
 * Tests CrashStore directly against Robolectric's SharedPreferences, and resets its singleton and
 * ApmDataSender.context around each test so every test builds a new store. Crashes go in through
 * saveCrash or saveNativeCrash, which return false when a record is refused as a duplicate or has
 * nothing to key on. They come back out through loadCrashRecords or
 * CrashReporter.loadStoredCrashes. The duplicate window runs on uptime, which the tests advance by
 * idling the main looper. The keep time runs on the wall clock, so those tests sleep or write
 * timestamps straight into the store's preferences.
 */
package com.ixreza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreza.agent.android.comm.data.ANRLogBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.ApmDataSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * The crash store's rules: the five-minute duplicate window, the dedup key, the keep time and
 * native records read back as crash logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared together with the singleton so that getInstance builds the store again and no
        // state from an earlier test carries over.
        ApmDataSender.context = null;
        CrashStore.instance = null;
        // Uptime starts at 100 ms; the window compares against a stored 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @After
    public void tearDown() {
        ApmDataSender.context = null;
        CrashStore.instance = null;
    }

    /**
     * The name and cause are fixed and only the dump varies, so tests use the dump to make records
     * either equal or different.
     */
    private static CrashRecord javaCrash(String dump) {
        CrashLogBean bean = new CrashLogBean();
        bean.mCausedBy = "Caused by: java.lang.IllegalStateException: boom";
        bean.mErrorName = "java.lang.IllegalStateException";
        bean.mErrorDump = dump;
        CrashRecord record = new CrashRecord();
        record.setCrashLog(bean);
        return record;
    }

    @Test
    public void sameCrashIsSavedOnceInFiveMinutes() {
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));
        // The same name, cause and dump within five minutes is refused, while a different dump
        // makes a different key and is saved.
        assertFalse(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));
        assertTrue(store.saveCrash(javaCrash("at a.B.d(B.java:2)")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After five more minutes of uptime the first crash is accepted again, which makes three
        // stored records.
        assertTrue(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));

        List<CrashRecord> records = store.loadCrashRecords();
        assertEquals(3, records.size());
        assertEquals("java.lang.IllegalStateException", records.get(0).pollCrashLog().mErrorName);
    }

    @Test
    public void sameCrashAfterARebootIsSavedAgain() {
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));
        // The device ran an hour longer before it rebooted than it has run since.
        SharedPreferences crashed = context.getSharedPreferences(store.crashedPrefsName, 0);
        // The crashed preferences hold only the one key saved above, and its stored uptime is
        // replaced with one an hour ahead of now.
        String key = crashed.getAll().keySet().iterator().next();
        crashed.edit().putLong(key, SystemClock.uptimeMillis() + 3_600_000L).commit();
        // A stored uptime later than the current one can only come from before a reboot, so the
        // crash is saved again instead of being refused as a duplicate.
        assertTrue(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));
    }

    @Test
    public void recordWithoutLogOrErrorFieldsIsNotSaved() {
        CrashStore store = CrashStore.getInstance();
        // A record with no log, and a log whose error fields are all unset, both give no key and
        // are refused.
        assertFalse(store.saveCrash(new CrashRecord()));

        CrashRecord empty = new CrashRecord();
        empty.setCrashLog(new CrashLogBean());
        assertFalse(store.saveCrash(empty));

        // An ANR has no error fields; its own fields make the key.
        CrashLogBean anr = new CrashLogBean();
        anr.mAnrLog = new ANRLogBean();
        anr.mAnrLog.mAnrMessage = "Input dispatching timed out";
        anr.mAnrLog.mCausedBy = "at android.os.MessageQueue.nativePollOnce(Native Method)";
        CrashRecord anrRecord = new CrashRecord();
        anrRecord.setCrashLog(anr);
        assertTrue(store.saveCrash(anrRecord));
        // Only the ANR record was stored.
        assertEquals(1, store.loadCrashRecords().size());
    }

    @Test
    public void nativeRecordLoadsBackAsCrashLogAndDuplicatesAreRefused() {
        CrashLogBean bean = new CrashLogBean();
        bean.mCrashId = UUID.randomUUID().toString();
        bean.mCausedBy = "SIGSEGV";
        bean.mErrorName = "Signal exception";
        bean.mErrorDump = "SIGSEGV\n#00 pc 0 libx.so";
        bean.mAppVersion = "1.0";
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveNativeCrash(CrashReporter.toCrashMap(bean)));
        bean.mCrashId = UUID.randomUUID().toString();
        // The crash id changed but the save is still refused, so the id is not part of the
        // duplicate key.
        assertFalse(store.saveNativeCrash(CrashReporter.toCrashMap(bean)));

        // The native entry comes back through CrashReporter as a CrashLogBean with the same cause,
        // name and dump.
        List<CrashLogBean> crashes = CrashReporter.loadStoredCrashes();
        assertEquals(1, crashes.size());
        assertEquals("SIGSEGV", crashes.get(0).mCausedBy);
        assertEquals("Signal exception", crashes.get(0).mErrorName);
        assertEquals("SIGSEGV\n#00 pc 0 libx.so", crashes.get(0).mErrorDump);
    }

    @Test
    public void javaCrashAgesOutAfterTheKeepTime() throws Exception {
        // A keep time of 1 together with the 1.1 s sleep below is enough to expire the crash, so
        // the unit is seconds.
        context.getSharedPreferences("CrashKeepTime", 0).edit().putInt("crashKeepTime", 1).commit();
        CrashStore store = CrashStore.getInstance();
        assertTrue(store.saveCrash(javaCrash("at a.B.c(B.java:1)")));
        assertEquals(1, store.loadCrashRecords().size());
        // The saved time is the wall clock.
        Thread.sleep(1_100L);
        assertTrue(store.loadCrashRecords().isEmpty());
    }

    @Test
    public void recordsOlderThanTheKeepTimeAreDropped() {
        SharedPreferences crashes = context.getSharedPreferences("IxreZaCrashStore", 0);
        String old = UUID.randomUUID().toString();
        String fresh = UUID.randomUUID().toString();
        // Native entries carry wall-clock ms; "e30=" is no valid payload, so a kept entry is only
        // skipped, while an expired one is removed.
        crashes.edit().putString(old, "e30=####" + (System.currentTimeMillis() - 120_000L))
                .putString(fresh, "e30=####" + System.currentTimeMillis()).commit();

        // Unset keep time: 3 days, so both stay.
        CrashStore.getInstance().loadCrashRecords();
        assertTrue(crashes.contains(old));
        assertTrue(crashes.contains(fresh));

        // Reset so that the store built next reads the new keep time.
        CrashStore.instance = null;
        // With 60 s, the entry written 120 s ago is expired and removed, while the one written now
        // is kept.
        context.getSharedPreferences("CrashKeepTime", 0).edit().putInt("crashKeepTime", 60).commit();
        CrashStore.getInstance().loadCrashRecords();
        assertFalse(crashes.contains(old));
        assertTrue(crashes.contains(fresh));

        CrashStore.getInstance().clearAllCrashes();
        // Once everything is cleared, loadStoredCrashes returns null rather than an empty list.
        assertNull(CrashReporter.loadStoredCrashes());
    }
}
