/*
 * Exercises the native crash path under Robolectric: a crash text passed to
 * NativeCrashJniUtil.throwNativeCrash, and a tombstone file delivered through NativeCrashHandler's
 * static callback, each become a CrashLogBean that CrashReporter.loadStoredCrashes reads back.
 * setUp and tearDown null the static ApmDataSender context, the CrashStore instance and the
 * handler's callback, so no test sees a crash or callback left by another. The second test also
 * checks that the tombstone is deleted once stored and how the dump text is built from its signal
 * line, its backtrace and the Java stack.
 */
package com.ixreza.agent.android.crash.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.crash.CrashReporter;
import com.ixreza.crash.CrashStore;
import com.ixreza.net.format.NativeCrashJniUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import d.f.agent.crash.EmergencyHandler;
import upload.ManagerHolder;

/**
 * The Java side of the native crash path, with the controller's crash reporter: a crash text from
 * the native library and a crash file handed to the callback both end in the crash store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeCrashManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ApmDataSender.context = null;
        CrashStore.instance = null;
        // The reporter the controller builds is the one the native manager reports to.
        assertNotNull(ManagerHolder.getInstance().getCrashReporter());
    }

    @After
    public void tearDown() {
        ApmDataSender.context = null;
        CrashStore.instance = null;
        NativeCrashHandler.getInstance().callback = null;
    }

    /**
     * Fails unless exactly one crash is stored, and returns it; a null list from loadStoredCrashes
     * means nothing was stored.
     */
    private static CrashLogBean onlyStoredCrash() {
        List<CrashLogBean> crashes = CrashReporter.loadStoredCrashes();
        assertNotNull("nothing stored", crashes);
        assertEquals(1, crashes.size());
        return crashes.get(0);
    }

    @Test
    public void nativeCrashTextIsStoredAndOnlyTheAgentLibrarySetsTheSafeGuard() {
        // The first line of the text, the signal name, becomes mCausedBy, and the error name is
        // the fixed "Signal exception".
        new NativeCrashJniUtil().throwNativeCrash("SIGSEGV\n#00 pc 0000e2b4 libx.so");
        CrashLogBean crash = onlyStoredCrash();
        assertEquals("SIGSEGV", crash.mCausedBy);
        assertEquals("Signal exception", crash.mErrorName);
        // Preferences "CrashSafeGuard" are opened with mode 0 (MODE_PRIVATE); a crash in the first
        // library name leaves the flag false.
        assertFalse(context.getSharedPreferences("CrashSafeGuard", 0).getBoolean("safeGuard", false));

        // The same text with the second library name sets the safe guard, and both crashes are
        // kept, so the count becomes 2.
        new NativeCrashJniUtil().throwNativeCrash("SIGABRT\n#00 pc 00001000 lib317844B0CDB0A832.so");
        assertTrue(context.getSharedPreferences("CrashSafeGuard", 0).getBoolean("safeGuard", false));
        assertEquals(2, CrashReporter.loadStoredCrashes().size());
    }

    @Test
    public void tombstoneFileIsParsedStoredAndDeleted() throws Exception {
        // mkdirs must return true, so the directory is new for this test.
        File dir = new File(context.getFilesDir(), "kytombs");
        assertTrue(dir.mkdirs());
        File tombstone = new File(dir, "1.native.crash");
        try (Writer writer = new FileWriter(tombstone)) {
            // Header line, signal line, and a "backtrace:" section ended by a blank line, the
            // layout NativeCrashParser reads.
            writer.write("App ID: " + context.getPackageName() + "\n"
                    + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n"
                    + "\nbacktrace:\n#00 pc 0000e2b4 libx.so\n\n");
        }
        // The handler takes a tombstone path and the Java stack text, and passes the crash on to
        // the manager.
        EmergencyHandler handler = new EmergencyHandler(NativeCrashManager.getInstance());

        // A missing file is logged and nothing is stored.
        handler.onEmergency(new File(dir, "none.native.crash").getPath(), "at a.B.c(B.java:1)");
        assertNull(CrashReporter.loadStoredCrashes());

        // The native side calls back NativeCrashHandler's method by the name that install hands it.
        assertEquals(-3, NativeCrashHandler.getInstance().install(context, "1.0.0", dir.getPath(), false,
                0, 0, 0, false, false, false, 0, null, handler));
        // The callback is found reflectively as a public static method taking the tombstone path
        // and the Java stack, and is invoked with a null target because it is static.
        NativeCrashHandler.class.getMethod("callback", String.class, String.class)
                .invoke(null, tombstone.getPath(), "at a.B.c(B.java:1)");
        // Once the crash is stored, the tombstone file is removed.
        assertFalse(tombstone.exists());
        CrashLogBean crash = onlyStoredCrash();
        assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0", crash.mCausedBy);
        // mErrorDump is "Caused by : " plus the signal line, then the backtrace frames, then "java
        // stacktrace:" followed by the stack passed to the callback.
        assertEquals("Caused by : signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n"
                + "#00 pc 0000e2b4 libx.so\njava stacktrace:\nat a.B.c(B.java:1)", crash.mErrorDump);
    }
}
