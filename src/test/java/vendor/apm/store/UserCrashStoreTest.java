/*
 * Reports an exception through Statistics.setUserException twice, first with data collection off
 * and then with it on, and checks that the crash store keeps an entry only for the second call. It
 * then flushes UploadHelper and waits for the local HTTP server to receive a log upload whose
 * query starts with that entry's key. AgentConfig, the crash store and CrashLogReporter's upload
 * URL are process-wide singleton or static state, so tearDown puts all three back.
 */
package vendor.apm.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentConfig;
import com.ixreza.crashlog.CrashLogReporter;
import com.ixreza.crashlog.UploadHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A crash the app reports itself is kept in the user crash store and its log file goes to the
 * log-file URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCrashStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    /**
     * Turns collection off, clears the URLs and removes every stored crash by key. A later test
     * then starts with an empty store, which the emptiness check made before collection is turned
     * on relies on.
     */
    @After
    public void tearDown() {
        AgentConfig config = AgentConfig.getInstance();
        config.setDataCollectEnabled(false);
        config.setCrashLogPath(null);
        config.setLogFileUploadUrl(null);
        CrashLogReporter.setUploadUrl(null);
        for (StoredCrash crash : UserCrashStoreHolder.getInstance().loadStoredCrashes()) {
            UserCrashStoreHolder.getInstance().removeCrash(crash.key);
        }
        server.stop(0);
    }

    @Test
    public void userExceptionIsStoredAndItsLogUploaded() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port; the upload URL below reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        File log = folder.newFile("app.log");
        Files.write(log.toPath(), "I/App: start\n".getBytes(StandardCharsets.UTF_8));
        AgentConfig config = AgentConfig.getInstance();
        config.setDataCollectEnabled(true);
        config.setCrashLogPath(log.getPath());
        config.setLogFileUploadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/log");

        // Off until the agent has started: nothing is kept.
        config.setDataCollectEnabled(false);
        Statistics.setUserException("java.lang.RuntimeException", "bad input", "at a.B.c(B.java:1)");
        assertTrue(UserCrashStoreHolder.getInstance().loadStoredCrashes().isEmpty());

        config.setDataCollectEnabled(true);
        Statistics.setUserException("java.lang.RuntimeException", "bad input", "at a.B.c(B.java:1)");
        List<StoredCrash> stored = UserCrashStoreHolder.getInstance().loadStoredCrashes();
        assertEquals(1, stored.size());

        // The store's first send runs before it passes the URL on; the periodic flush sends it.
        UploadHelper.flush();
        // poll returns null if nothing arrives within 10 seconds, and the test then fails on the
        // next line.
        String query = received.poll(10, TimeUnit.SECONDS);
        // With a key of, say, k1 the query must begin "cg=k1&", so the key is the whole value of
        // the first parameter; the query itself is the failure message.
        assertTrue(query, query.startsWith("cg=" + stored.get(0).key + "&"));
    }
}
