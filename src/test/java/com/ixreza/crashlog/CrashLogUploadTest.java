/*
 * Tests CrashLogHandler and UploadHelper together. Handling a crash picks the newest file under
 * the configured crash log path, stores that file's MD5 on the bean and queues the file for
 * upload. The test runs a local HttpServer, starts UploadHelper with its URL, and takes each
 * request's query and body from a queue. tearDown resets UploadHelper, the upload URL and the log
 * path, because all three outlive the test.
 */
package com.ixreza.crashlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.config.AgentConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A crash stored while the app has a log path gets the log file's MD5, and the file is sent to
 * the log-file URL: at once when the URL is known, else once the upload is started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLogUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void tearDown() {
        UploadHelper.init();
        CrashLogReporter.setUploadUrl(null);
        AgentConfig.getInstance().setCrashLogPath(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newestLogFileIsUploadedForTheCrash() throws Exception {
        File older = folder.newFile("app-1.log");
        Files.write(older.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Set a minute in the past so that app-2.log is the newest file by modification time.
        older.setLastModified(System.currentTimeMillis() - 60_000L);
        File newer = folder.newFile("app-2.log");
        byte[] content = "E/App: failed\n".getBytes(StandardCharsets.UTF_8);
        Files.write(newer.toPath(), content);

        CrashLogBean crash = new CrashLogBean();
        crash.mCrashId = "c-1";
        crash.mCrashTime = 1_000_000L;
        CrashLogHandler.handle(crash);
        // With no log path set, handling leaves the MD5 unset.
        assertNull("no path set", crash.mLogfileMD5);

        AgentConfig.getInstance().setCrashLogPath(folder.getRoot().getPath());
        CrashLogHandler.handle(crash);
        StringBuilder md5 = new StringBuilder();
        // Builds the lower-case hex MD5 of the newer file's bytes, two digits per byte, to compare
        // with what the handler stored.
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals(md5.toString(), crash.mLogfileMD5);

        BlockingQueue<String[]> received = new ArrayBlockingQueue<>(4);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's raw query and body go into a queue so the test thread can check them; a
        // length of -1 sends the 200 with no response body.
        server.createContext("/log", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new String[]{exchange.getRequestURI().getRawQuery(), new String(in.readAllBytes(), StandardCharsets.UTF_8)});
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        UploadHelper.init();
        UploadHelper.start("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
        String[] request = received.poll(10, TimeUnit.SECONDS);
        // The query carries the crash id as cg, the crash time as st and the MD5 as lm, and the
        // body is only the newer file's content.
        assertArrayEquals(new String[]{"cg=c-1&st=1000000&lm=" + md5, "E/App: failed\n"}, request);

        // With the upload started, a crash's file goes out at once, not at the next timer run.
        crash.mCrashId = "c-2";
        CrashLogHandler.handle(crash);
        assertArrayEquals(new String[]{"cg=c-2&st=1000000&lm=" + md5, "E/App: failed\n"}, received.poll(10, TimeUnit.SECONDS));

        // Answered with 200, so the next flush sends nothing.
        UploadHelper.flush();
        // No request arrives within a second, and the log file is still on disk after being
        // uploaded.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertTrue(newer.exists());
    }
}
