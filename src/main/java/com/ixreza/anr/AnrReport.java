/*
 * Builds one ANR record from the main thread's current stack, the cause chain of an AnrError, an
 * optional trace file and the system's list of processes in an error state. load runs these steps
 * in a fixed order and fills the fields that isInvalid checks. parseCausedBy sets tag only when
 * legal is true, and only readTraceFile sets legal, so readTraceFile must run before load for that
 * path. Otherwise normalize falls back to the cause chain, and parseCulprit cuts a short name out
 * of tag.
 */
package com.ixreza.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.PriorityThread;
import com.ixreza.crash.CrashRecord;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ANR info report
 */
public final class AnrReport extends CrashRecord {
    public final Logger logger = Log2.getLogger();
    public String anrTraceInfo;
    public String shortMessage;
    /**
     * ANR Message
     */
    public String anrMessage;
    /**
     * ANR Culprit
     */
    public String anrPart;
    public String anrThreadInfo;
    /**
     * Set when an error state is found and again at the end of load; readProcessErrorState also
     * stops waiting on it.
     */
    public boolean found;
    /**
     * True once a "Cmd line:" entry in a trace file starts with this app's package name.
     */
    public boolean legal;

    /**
     * Load ANR information
     *
     * @param anrError ANR Error
     */
    public final void load(final AnrError anrError) {

        // Runs first, so the main-thread stack decides tag whenever legal is already set.
        parseCausedBy();

        if (anrError != null) {
            Throwable cause = anrError.getCause();
            if (cause == null) {
                logger.error(" ANRError has null cause");
            } else {
                final StringBuilder stackTrace = new StringBuilder();
                // Flattens the whole chain: each cause adds its message and then one "at frame"
                // line per element. Every line ends in \r\n, which normalize later splits on.
                while (cause != null) {
                    stackTrace.append(cause.getMessage() + "\r\n");
                    StackTraceElement[] traceElements = cause.getStackTrace();
                    if (traceElements != null) {
                        for (StackTraceElement traceElement : traceElements) {
                            stackTrace.append("at " + traceElement.toString() + "\r\n");
                        }
                    }
                    cause = cause.getCause();
                }

                anrTraceInfo = stackTrace.toString();
            }
        }
        readProcessErrorState();
        normalize();
        parseCulprit();
        found = true;
    }

    /**
     * Read an ANR traces file
     *
     * @param tracePath path of the traces file
     */
    public final void readTraceFile(String tracePath) {
        if (tracePath == null) {
            return;
        }
        BufferedReader bufferedReader = null;
        try {
            File file = new File(tracePath);
            StringBuilder sb = new StringBuilder();
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = null;
            int count = 0;
            // Matches marker lines such as "----- end 1234 -----"; the marker line itself is not
            // appended.
            String regex = "-{5}\\send\\s\\d+\\s-{5}";
            Pattern pattern = Pattern.compile(regex);
            // stop at the end of the file, after 3000 lines, or at an end marker once content has been read
            while (true) {
                line = bufferedReader.readLine();
                // The counter rises on every pass, so at most 2999 lines are read. On an empty
                // file readLine keeps returning null until the counter reaches 3000.
                if (line == null && sb.length() != 0 || ++count >= 3000
                        || (line != null && pattern != null ? pattern.matcher(line).matches() : false) && sb.length() != 0) {
                    break;
                }
                if (line != null && line.startsWith("Cmd line:")) {
                    String pkgName = ApmDataSender.getContext().getPackageName();
                    // substring(10) skips the nine characters of "Cmd line:" and the space after
                    // them.
                    if (line.substring(10).startsWith(pkgName)) {
                        legal = true;
                        Log2.getLogger().info("isLegal == " + " " + legal);
                    }

                }
                if (line != null) {
                    sb.append(line);
                    sb.append('\n');

                }
            }
            anrTraceInfo = sb.toString();
        } catch (Exception e) {
            // The exception text becomes the trace info, so that field is not blank for isInvalid.
            anrTraceInfo = e.toString();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ee) {

                }
            }
        }

    }

    /**
     * Check crash report
     *
     * @return true is invalid
     */
    public final boolean isInvalid() {
        // Any one blank field makes the report invalid, checked in this order.
        if (CommonUtils.isBlank(anrMessage)) {
            logger.info("mAnrMessage isInvalid");
            return true;
        }
        if (CommonUtils.isBlank(tag)) {
            logger.info("mCausedBy isInvalid");
            return true;
        }
        if (CommonUtils.isBlank(anrThreadInfo)) {
            logger.info("mAnrThreadInfo isInvalid");
            return true;
        }
        if (CommonUtils.isBlank(anrTraceInfo)) {
            logger.info("mAnrTraceInfo isInvalid");
            return true;
        }
        return false;
    }

    /**
     * Process Error
     */
    public final void readProcessErrorState() {
        try {
            ActivityManager manager = (ActivityManager) ApmDataSender.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.ProcessErrorStateInfo errorStateInfo = null;
            // the system may never list this stall as not responding: wait for it 5 s at most
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                // Polls every 50 ms. Only the first entry with condition 2 (not responding) is
                // taken, whichever process it belongs to.
                List<ActivityManager.ProcessErrorStateInfo> errors = manager.getProcessesInErrorState();
                if (errors != null) {
                    for (ActivityManager.ProcessErrorStateInfo error : errors) {
                        if (error != null && error.condition == 2) {
                            errorStateInfo = error;
                            break;
                        }
                    }
                    if (errorStateInfo != null) {
                        found = true;
                        break;
                    }
                }
                PriorityThread.sleepBriefly(50);
                // If found was already true from an earlier call, a miss on the first poll ends
                // the wait at once.
                if (found || System.currentTimeMillis() > end) {
                    errorStateInfo = null;
                    break;
                }
            }
            if (errorStateInfo == null) {
                return;
            }
            // Messages are copied only when that entry's pid is this process; another process's
            // entry leaves both fields unset.
            if (errorStateInfo.pid == android.os.Process.myPid()) {
                shortMessage = errorStateInfo.shortMsg;
                anrMessage = errorStateInfo.longMsg;
            }

        } catch (Exception e) {
            logger.error("get ANR message from ProcessErrorStateInfo exception:" + e);
        }
    }

    /**
     * Parse Culprit
     */
    public final void parseCulprit() {
        String[] split;
        // Example: tag "at a.b.Foo.run(Foo.java:12)" splits on "(" to "Foo.java:12)", and the text
        // before its first dot gives anrPart "Foo".
        if (tag != null) {
            split = tag.split("\\(");
            anrPart = split[split.length - 1].split("\\.")[0];
        } else {
            anrPart = "mAnrPart";
        }
    }


    /**
     * Read the caused-by line from the main thread information
     */
    public final void parseCausedBy() {
        if (getMainThreadInfo() == null) {
            return;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(getMainThreadInfo().getBytes(Charset.forName("utf8")));
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream, Charset.forName("utf8")));
        try {
            String firstLine;

            // The first line read is discarded and tag takes the second, i.e. the second frame of
            // the main-thread stack. With a one-line stack, tag becomes null.
            if (legal) {
                while ((firstLine = bufferedReader.readLine()) != null) {
                    tag = bufferedReader.readLine();
                    break;
                }
            }
        } catch (IOException e) {
            logger.error("parsing ANR caused by exception:" + e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Get main thread information
     *
     * @return anr thread info
     */
    private String getMainThreadInfo() {
        // Computed once and cached in anrThreadInfo, so parseCausedBy's two calls build the stack
        // only once. Each frame becomes "at frame\n"; the result is null when there is no main
        // looper.
        if (anrThreadInfo == null) {
            StringBuilder anr = null;
            long start = System.currentTimeMillis();
            if (System.currentTimeMillis() - start > 4500) {
                Log2.getLogger().info("Thread break ");
            } else {
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != null) {
                    anr = new StringBuilder();
                    Thread t = mainLooper.getThread();

                    StackTraceElement[] traces = t.getStackTrace();
                    for (int i = 0; i < traces.length; i++) {
                        anr.append("at " + traces[i] + "\n");
                    }
                }
            }
            anrThreadInfo = anr == null ? null : anr.toString();
        }
        return anrThreadInfo;
    }

    /**
     * Deal with ANR Message
     */
    private void normalize() {
        // Example: anrTraceInfo "A\r\nB\r\nC" puts start just after the first \r\n and line at the
        // second, so tag becomes "B". With fewer than two \r\n, line stays 0 and tag is left as
        // is. A trace read by readTraceFile uses only \n, so it yields no tag here.
        if (CommonUtils.isBlank(tag) && !CommonUtils.isBlank(anrTraceInfo)) {
            int start = 0;
            int line = 0;
            Pattern pattern = Pattern.compile("\r\n");
            Matcher matcher = pattern.matcher(anrTraceInfo);
            int count = 0;
            while (matcher.find()) {
                if (count == 0) {
                    start = matcher.end();
                }
                count++;
                if (count == 2) {
                    line = matcher.start();
                    break;
                }
            }
            if (start < line) {
                String causedBy = anrTraceInfo.substring(start, line);
                tag = causedBy;
            }
        }
        shortMessage = shortMessage != null ? shortMessage : "";
        anrMessage = anrMessage != null ? anrMessage : "";
    }

}
