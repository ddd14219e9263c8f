/*
 * Each sendCrashLogs call schedules one pass of sendPending on a single daemon thread. A pass
 * uploads every queued crash with the current log file and removes those that succeed.
 * setUploadUrl supplies the target.
 */
package com.ixreza.crashlog;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the app's log file for each queued crash to the log-file URL of the config answer. One
 * request a crash: POST of the file's bytes to url?cg=crash id&amp;st=crash time&amp;lm=MD5. A crash
 * stays queued until its upload is answered with 2xx; with no URL yet it waits for the next send.
 */
public final class CrashLogReporter {
    private static final Logger logger = Log2.getLogger();
    /**
     * A concurrent queue, so addCrashLog can run on any thread while a pass iterates; a crash
     * added mid-pass may or may not be sent in that pass.
     */
    private static final Queue<CrashLogBean> pending = new ConcurrentLinkedQueue<>();
    // Sends never run on the caller's thread, which may be the main thread.
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "KY_CrashLogSender");
            // A daemon thread does not keep the process alive, so a pass still running at exit can
            // be cut off.
            thread.setDaemon(true);
            return thread;
        }
    });
    private static volatile String uploadUrl;

    private CrashLogReporter() {
    }

    public static void addCrashLog(CrashLogBean crashLogBean) {
        if (crashLogBean != null) {
            pending.offer(crashLogBean);
        }
    }

    public static void setUploadUrl(String url) {
        uploadUrl = url;
    }

    public static void sendCrashLogs() {
        // Returns at once. Passes run one after another on the single thread, so two passes never
        // upload the same crash at the same time.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                sendPending();
            }
        });
    }

    private static void sendPending() {
        // Read once per pass into a local, so a change during a pass does not mix targets.
        String url = uploadUrl;
        if (pending.isEmpty() || CommonUtils.isBlank(url)) {
            return;
        }
        File logFile = CrashLogHandler.getLogFile();
        // Without a log file, every queued crash is dropped rather than kept for a later pass.
        if (logFile == null) {
            logger.warn("no crash log file, " + pending.size() + " crash logs dropped");
            pending.clear();
            return;
        }
        // Every crash in the pass uploads the same file, the newest one now, which need not be the
        // file hashed at crash time.
        Iterator<CrashLogBean> iterator = pending.iterator();
        while (iterator.hasNext()) {
            CrashLogBean crashLog = iterator.next();
            if (upload(url, crashLog, logFile)) {
                iterator.remove();
            }
        }
    }

    private static boolean upload(String url, CrashLogBean crashLog, File logFile) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // The file is hashed now only when the bean has no MD5; if that also fails, lm becomes
            // the text null.
            String md5 = crashLog.mLogfileMD5 != null ? crashLog.mLogfileMD5 : CrashLogHandler.md5Of(logFile);
            // For example, crash id 42 and time 1000 on a url without a query give
            // url?cg=42&st=1000&lm=<md5>; a url that already holds ? gets & instead. Only cg is
            // encoded.
            String target = url + (url.contains("?") ? "&" : "?") + "cg=" + URLEncoder.encode(String.valueOf(crashLog.mCrashId), "UTF-8")
                    + "&st=" + crashLog.mCrashTime + "&lm=" + md5;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            in = new FileInputStream(logFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            int code = connection.getResponseCode();
            logger.info("crash log " + crashLog.mCrashId + " upload : " + code);
            // Only 2xx counts. A redirect or error status keeps the crash queued for a later pass,
            // as does any exception.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            logger.exception("crash log upload failed", e);
            return false;
        } finally {
            CommonUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
