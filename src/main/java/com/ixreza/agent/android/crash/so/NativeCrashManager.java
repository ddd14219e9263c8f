/*
 * Turns native crash files into reported crash events. start builds a NativeCrashConfig with an
 * EmergencyHandler as callback, runs NativeCrashCore.init and launches a DumpFilesTask thread.
 * handleEmergency parses one crash file with NativeCrashParser, wraps the result in a
 * NativeCrashInfo, stores it through CrashStore, flushes the uploader and deletes the file.
 * getCrashFiles lists files in the directory NativeCrashCore resolved, reportCrash does the same
 * reporting for a raw trace string, and writeCrashLog appends keyed sections to a crash file.
 */
package com.ixreza.agent.android.crash.so;

import android.content.Context;
import android.text.TextUtils;

import com.ixreza.agent.android.IxreZa;
import com.ixreza.config.AgentConfig;
import com.ixreza.crash.CrashReporter;
import com.ixreza.crash.CrashStore;
import com.ixreza.log.Log2;

import apm.sdk.agent.android.crash.support.CrashFileComparator;
import apm.sdk.agent.android.crash.support.CrashFileManager;
import d.f.agent.crash.CrashServiceHolder;
import d.f.agent.crash.DumpFilesTask;
import d.f.agent.crash.EmergencyHandler;
import apm.sdk.agent.android.crash.support.SuffixFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class NativeCrashManager {
    /**
     * Reference to the agent's reporter which will process crashes.
     *
     * @see com.ixreza.crash.CrashReporter
     */
    public CrashReporter reporter;

    /**
     * Get a reference to the singleton crash manager object.
     *
     * @return a reference to the {@link NativeCrashManager}
     */
    public static NativeCrashManager getInstance() {
        return CrashServiceHolder.getInstance();
    }

    public static File[] getCrashFiles() {
        // The native suffix matches the file name ending handed to the native side in
        // NativeCrashHandler.install.
        String[] suffixes = new String[]{".java.crash", ".native.crash"};
        String dirPath = NativeCrashCore.getCrashDir();
        // Null until NativeCrashCore.init has resolved the directory, so no files are listed
        // before then.
        if (dirPath == null) {
            return new File[0];
        } else {
            File dir = new File(dirPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles(new SuffixFileFilter(suffixes));
                // listFiles returns null on an I/O error.
                if (files == null) {
                    return new File[0];
                } else {
                    Arrays.sort(files, new CrashFileComparator());
                    return files;
                }
            } else {
                return new File[0];
            }
        }
    }

    public final void start() {
        Log2.getLogger().info("native crash started...");

        // Without interaction reporting enabled, no handler is installed and no dump thread
        // starts.
        if (AgentConfig.getInstance().getInteractReportEnabled()) {
            AgentConfig.defaultLogger.info("int native crash...");
            EmergencyHandler handler = new EmergencyHandler(this);
            Context context = IxreZa.getApplicationContext();

            NativeCrashConfig config = new NativeCrashConfig();
            config.version = "1.0.0";
            config.catchAll = true;
            config.maxCount = 10;
            // Regular expressions for thread names, passed to the native side as ignoredThreads.
            String[] ignored = {"^kycrash\\.sample$", "^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"};
            config.ignoredThreads = ignored;
            config.delay = 10;
            config.callback = handler;

            config.level = 3;
            config.maxSize = 512;
            config.timeout = 1000;


            // The return value is not checked; the dump thread starts even if init failed or had
            // already run.
            NativeCrashCore.init(context, config);

            Thread dumpThread = new Thread(new DumpFilesTask(this));
            dumpThread.start();
        }
    }

    /**
     * The native handler has no uninstall; it stays in place until the process ends.
     */
    public final void stop() {
        Log2.getLogger().info("native crash stopped...");
    }

    public final void setReporter(CrashReporter reporter) {
        this.reporter = reporter;

    }

    /**
     * Requires a non-empty trace and a reporter set via setReporter(); otherwise only an error is logged.
     */
    public final void reportCrash(String trace) {
        boolean crashed;
        // Null is checked before length, so a null trace never reaches length().
        if (trace != null && reporter != null && trace.length() > 0) {
            Log2.getLogger().error("Native crash : \n" + trace);

            // For the trace "abc\ndef" the tag becomes "abc"; a trace without a newline is its own
            // tag.
            int newline = trace.indexOf("\n");
            String firstLine = newline >= 0 ? trace.substring(0, newline) : trace;
            String name = firstLine.length() > 0 ? firstLine : "";
            String exceptionType = "Signal exception";
            NativeCrashInfo crash = new NativeCrashInfo();

            crash.tag = name;
            crash.type = exceptionType;
            crash.content = trace;
            crash.crashTrail = AgentConfig.getUptimeMicros();
            Map<String, Object> crashEvent = CrashReporter.toCrashMap(reporter.buildNativeCrashLog(crash));

            CrashStore.getInstance().saveNativeCrash(crashEvent);

            reporter.agent.getUploader().flush();

            crashed = true;
        } else {
            crashed = false;
        }

        if (!crashed) {
            Log2.getLogger().error("Error native crash");
        }
    }

    public static void handleEmergency(NativeCrashManager manager, String path, String javaTrace) {
        try {
            AgentConfig.defaultLogger.info("native crash parse begin");

            // javaTrace is the parser's second input beside the crash file at path.
            Map<String, String> infoMap = NativeCrashParser.parse(path, javaTrace);

            // An empty parse result is only logged; the file is still deleted below.
            if (infoMap.isEmpty()) {
                Log2.getLogger().error("Error native crash");
            } else {
                Log2.getLogger().error("Native crash : \n" + infoMap.get("App ID"));


                // Parsed signal 11, code 1 and fault addr 0x0 give "signal 11, code 1, fault addr
                // 0x0"; a missing key shows as "null" through string concatenation.
                String error = "signal " + infoMap.get("signal") + ", code "
                        + infoMap.get("code") + ", fault addr " + infoMap.get("fault addr");
                String trace = "Caused by : " + error + "\n" + infoMap.get("backtrace") + "java stacktrace:\n" + infoMap.get("java stacktrace");
                NativeCrashInfo crash = new NativeCrashInfo();
                crash.tag = error;
                crash.type = "Signal exception";
                crash.content = trace;
                crash.crashTrail = AgentConfig.getUptimeMicros();
                // A null reporter throws here, which the Exception handler catches, so nothing is
                // stored and the file is kept.
                Map<String, Object> crashEvent = CrashReporter.toCrashMap(manager.reporter.buildNativeCrashLog(crash));

                CrashStore.getInstance().saveNativeCrash(crashEvent);
                manager.reporter.agent.getUploader().flush();


            }
            AgentConfig.defaultLogger.info("native crash parse done");

            // Reached only when parsing and reporting finish without throwing; after any caught
            // exception the crash file stays on disk.
            File file = new File(path);
            CrashFileManager.getInstance().deleteFile(file);
            AgentConfig.defaultLogger.info("native crash deleted");

        } catch (IOException e) {
            NativeCrashCore.getLogger().info("parse native crash failed");

        } catch (Exception e) {
            NativeCrashCore.getLogger().info("parse native crash failed : " + e);

        }
    }

    /**
     * For key "backtrace" and txt "x" it appends "\n\nbacktrace:\nx\n\n". An empty file name or
     * key, or a null txt, returns false without writing; otherwise the file manager's appendText
     * result is returned.
     */
    public static boolean writeCrashLog(String crashFile, String key, String txt) {
        if (!TextUtils.isEmpty(crashFile) && !TextUtils.isEmpty(key) && txt != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\n");
            sb.append(key).append(":\n");
            sb.append(txt).append("\n\n");
            return CrashFileManager.getInstance().appendText(crashFile, sb.toString());
        } else {
            return false;
        }
    }
}
