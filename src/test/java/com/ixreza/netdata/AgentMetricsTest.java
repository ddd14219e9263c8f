/*
 * Plays the native library's part by calling NetJniUtil's DNS and socket callbacks on a started
 * AgentMetrics, waits until MetaProcessorHolder's handler has processed them, then checks the
 * NetResultBean list that collectNetResults returns. Event times are given as µs offsets from base
 * and split into the seconds and microseconds the callbacks take. setUp starts collection and
 * tearDown undoes it, clearing the processor's sessions, the backup settings and the backup
 * records, because these are singletons that outlive a test. Two further tests cover the
 * Parcelable round trip of SocketEventData and the JSON backup file.
 */
package com.ixreza.netdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.net.backup.NetRecordBackup;
import com.ixreza.config.AgentConfig;
import com.ixreza.net.format.NetJniUtil;
import com.ixreza.net.format.SocketEventData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.meta.MetaProcessorHolder;

/**
 * DNS and socket events as the native library would deliver them (NetJniUtil's callbacks), through
 * AgentMetrics and the NetDataHandler, to the net results of the upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentMetricsTest {
    /**
     * Sent as request content; its length is the expected upload size, and the URL is built from
     * its Host header and path.
     */
    static final String GET = "GET /api/login?u=1 HTTP/1.1\r\nHost: api.example.test\r\n\r\n";
    /**
     * Its Content-Length of 2 matches the "{}" body, and the whole string's length is the expected
     * download size.
     */
    static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    AgentConfig config = AgentConfig.getInstance();
    AgentMetrics metrics = new AgentMetrics(null);
    NetJniUtil jni;
    long base;

    @Before
    public void setUp() {
        // The test makes the callbacks itself, so loading the library is turned off before start.
        config.setNeedLoadSo(false);
        // Offers are refused while collection is off (see the drop test), so it is enabled before
        // any event.
        config.setDataCollectEnabled(true);
        metrics.start();
        // Read only after start, which is what sets up the callbacks object.
        jni = metrics.netJni;
        // In µs on the uptime clock, the clock the events use; for example, an uptime of 5000 ms
        // gives a base of 5,000,000.
        base = SystemClock.uptimeMillis() * 1000L;
    }

    @After
    public void tearDown() {
        // The drop test has already stopped it, so stop is called only when it is still running.
        if (metrics.isEnabled()) {
            metrics.stop();
        }
        MetaProcessorHolder.getInstance().getSessions().clear();
        config.setDataCollectEnabled(false);
        config.setNeedLoadSo(true);
        config.saveNetResultEnabled.set(false);
        config.setNetResultBackupPath("");
        NetRecordBackup.getInstance().records.clear();
    }

    // at and until are µs after base, on the uptime clock the events use
    boolean dns(String host, String ip, int err, long at, long until) {
        // Example: with base 5,000,000 and at 1000, s is 5,001,000, which is sent as 5 seconds and
        // 1000 µs.
        long s = base + at, e = base + until;
        return jni.OfferDnsMsg((int) (s / 1000000), (int) (s % 1000000), (int) (e / 1000000), (int) (e % 1000000),
                1, 2, err, 0, host, ip, "");
    }

    /**
     * The remote port is always 8080, which is what mPort is checked against; content is sent as
     * ASCII bytes, or as null when there is none.
     */
    boolean socket(int type, int err, int localPort, String remoteIp, long at, long until, String content) {
        long s = base + at, e = base + until;
        return jni.OfferSocketMsg((int) (s / 1000000), (int) (s % 1000000), (int) (e / 1000000), (int) (e % 1000000),
                1, 2, 7, err, type, remoteIp, 8080, 0, localPort,
                content == null ? null : content.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The handler runs posted messages in order, so once this countdown runs, every event posted
     * before it has been handled; after 5 s the test fails.
     */
    void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MetaProcessorHolder.getInstance().handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void dnsAndSocketEventsMakeOneNetResult() throws Exception {
        // The lookup lasts 1000 to 4000, which gives the asserted mDnsTime of 3000.
        assertTrue(dns("api.example.test", "127.0.0.1", 0, 1000, 4000));
        // The connect lasts 5000 to 9000, which gives mConnectTime 4000; its IPv4-mapped address
        // is still matched to the events below, since mIp comes out as 127.0.0.1.
        assertTrue(socket(2, 0, 50000, "::ffff:127.0.0.1", 5000, 9000, null));
        socket(5, 0, 50000, "127.0.0.1", 10000, 11000, GET);
        // The asserted times are these differences: first packet 30000 − 11000 = 19000, and
        // response 31000 − 10000 = 21000.
        socket(7, 0, 50000, "127.0.0.1", 30000, 31000, OK);
        // This event ends the session, so the session is reported now rather than after the idle
        // timeout.
        socket(9, 0, 50000, "127.0.0.1", 40000, 40000, null);
        drain();

        List<NetResultBean> results = metrics.collectNetResults();
        assertEquals(1, results.size());
        NetResultBean r = results.get(0);
        assertEquals("http://api.example.test/api/login?u=1", r.mUrl);
        assertEquals("127.0.0.1", r.mIp);
        assertEquals(8080, r.mPort);
        assertEquals(3000, r.mDnsTime);
        assertEquals(4000, r.mConnectTime);
        assertEquals(19000, r.mFirstPacketTime);
        assertEquals(21000, r.mResponseTime);
        assertEquals(GET.length(), r.mUploadSize);
        assertEquals(OK.length(), r.mDownloadSize);
        assertEquals(0, r.mErrorCode);
        // the session left the handler; the DNS result stays for the next connection
        assertEquals(1, MetaProcessorHolder.getInstance().getSessions().size());
        // A result is handed out only once.
        assertTrue(metrics.collectNetResults().isEmpty());
    }

    @Test
    public void closingStatesTimeoutsAndFailedLookups() throws Exception {
        // closed by the peer while waiting for the response: 653
        socket(2, 0, 50001, "127.0.0.2", 0, 1000, null);
        // With a request and then the closing event, this session's URL comes from the request's
        // Host and path.
        socket(5, 0, 50001, "127.0.0.2", 2000, 2500, GET);
        socket(23, 0, 50001, "127.0.0.2", 9000, 9000, null);
        // connect ended with no address: cancelled, 652, kept through the close
        socket(2, 0, 50002, "127.0.0.3", 0, 1000, null);
        // An empty remote address; the reported URL still comes from the connect's address,
        // 127.0.0.3.
        socket(4, 0, 50002, "", 1000, 2000, null);
        socket(9, 0, 50002, "", 3000, 3000, null);
        // still open and busy: not reported until it has been idle for the timeout
        socket(2, 0, 50003, "127.0.0.4", 0, 1000, null);
        socket(5, 0, 50003, "127.0.0.4", 2000, 2500, GET);
        // A failed lookup with error 7 and no address is reported by its host name, with its error
        // as the code.
        dns("broken.example.test", "", 7, 0, 2000);
        drain();

        // Results come in this order: the two closed sessions, then the lookup; the open session
        // on port 50003 is held back.
        List<NetResultBean> results = metrics.collectNetResults();
        assertEquals(3, results.size());
        assertEquals(653, results.get(0).mErrorCode);
        assertEquals("http://api.example.test/api/login?u=1", results.get(0).mUrl);
        assertEquals(652, results.get(1).mErrorCode);
        assertEquals("127.0.0.3", results.get(1).mUrl);
        assertEquals("broken.example.test", results.get(2).mUrl);
        assertEquals(7, results.get(2).mErrorCode);
        assertTrue(metrics.collectNetResults().isEmpty());

        // Moves the uptime clock 1 s past the timeout, converted from µs to ms, so the open
        // session counts as idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AgentMetrics.SESSION_TIMEOUT_US / 1000 + 1000));
        results = metrics.collectNetResults();
        assertEquals(1, results.size());
        assertEquals("127.0.0.4", results.get(0).mIp);
        // A session that times out without any error is reported with code 0.
        assertEquals(0, results.get(0).mErrorCode);
    }

    @Test
    public void aSocketEventComesBackFromAParcel() {
        Bundle bundle = new Bundle();
        // Constructor arguments in the order socket() passes them; the expected toString shows
        // start and end µs 2 and 4, pid 5, tid 6, type 5, error 0 and s 7, with the seconds left
        // out.
        bundle.putParcelable("event", new SocketEventData(1, 2, 3, 4, 5, 6, 7, 0, 5, "127.0.0.1", 8080, 0, 50000,
                GET.getBytes(StandardCharsets.US_ASCII)));
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // Rewinds so the read starts from the bundle that was just written; the class loader lets
        // the bundle find SocketEventData.
        parcel.setDataPosition(0);
        SocketEventData event = parcel.readBundle(SocketEventData.class.getClassLoader()).getParcelable("event");
        parcel.recycle();
        assertEquals("socket---remoteIp: 127.0.0.1-remotePort: 8080-localIp: 0-localPort: 50000start_usec: 2-end_usec: 4"
                + "-pid: 5-tid: 6-type: 5-errCode: 0-s: 7", event.toString());
        assertEquals(GET, new String(event.getContent(), StandardCharsets.US_ASCII));
        assertTrue(event.isBackground());
    }

    @Test
    public void eventsAreDroppedWhileCollectionIsOffOrTheHandlerIsStopped() {
        config.setDataCollectEnabled(false);
        assertFalse(dns("api.example.test", "127.0.0.1", 0, 0, 1));
        config.setDataCollectEnabled(true);
        // Once stopped, offers are refused even with collection on, and tearDown skips stopping
        // again.
        metrics.stop();
        assertFalse(socket(2, 0, 50000, "127.0.0.1", 0, 1, null));
        assertFalse(metrics.isEnabled());
    }

    @Test
    public void saveNetResultWritesTheEventsToTheBackupFile() throws Exception {
        File backup = new File(tmp.getRoot(), "app_1_NetResultBackup");
        config.saveNetResultEnabled.set(true);
        config.setNetResultBackupPath(backup.getPath());
        dns("api.example.test", "127.0.0.1", 0, 1000, 4000);
        socket(5, 0, 50000, "127.0.0.1", 10000, 11000, GET);
        drain();
        // The backup file is read only after this call.
        metrics.collectNetResults();

        // The file holds one JSON object whose mRecords array keeps one record per event in order:
        // mType 0 for the lookup, 1 for the socket event.
        JsonArray records = JsonParser.parseString(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("mRecords");
        assertEquals(2, records.size());
        JsonObject dnsRecord = records.get(0).getAsJsonObject();
        assertEquals(0, dnsRecord.get("mType").getAsInt());
        assertEquals("api.example.test", dnsRecord.getAsJsonObject("mDnsMsg").get("mHostname").getAsString());
        assertEquals(1, records.get(1).getAsJsonObject().get("mType").getAsInt());
    }
}
