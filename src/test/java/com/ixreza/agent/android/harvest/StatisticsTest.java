/*
 * Drives the Statistics API as the app calls it and checks what the agent's SDK comm collects:
 * flush moves the stored events, pages, defined logs and member id into one upload request in
 * pending, and collectAndSend(1) also reports a page that is still open. The setup wires the
 * shared AgentController with a context, config and AppInfo, turns collection and page reporting
 * on, and empties pending after a first flush. restore switches both off and clears the same
 * fields and the static member id, because the controller and config outlive each test.
 */
package com.ixreza.agent.android.harvest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixreza.agent.android.comm.data.ActionActivityResultBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.device.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import upload.ManagerHolder;

/**
 * The Statistics API (the member id comes from the web bridge's login handler): what it stores is
 * taken by the agent's next collection for the upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsTest {
    /**
     * Both are process-wide singletons, so whatever is set on them here must be undone in restore.
     */
    private final AgentController controller = ManagerHolder.getInstance();
    private final AgentConfig config = AgentConfig.getInstance();

    @Before
    public void startAsTheAgentDoes() {
        Application app = RuntimeEnvironment.getApplication();
        controller.context = app;
        controller.config = config;
        controller.appInfo = new AppInfo(app, config);
        config.setActionActivityReportEnabled(true);
        config.setDataCollectEnabled(true);
        // What earlier runs of the agent left is taken first.
        controller.getSdkComm().flush();
        controller.getSdkComm().pending.clear();
    }

    @After
    public void restore() {
        config.setDataCollectEnabled(false);
        config.setActionActivityReportEnabled(false);
        controller.getSdkComm().pending.clear();
        controller.appInfo = null;
        controller.config = null;
        controller.context = null;
        // memberId is static on AppInfo; resetting it keeps one test's id out of the next test's
        // upload.
        AppInfo.memberId = "";
    }

    @Test
    public void eventsPagesLogsAndMemberIdAreTakenForTheUpload() {
        Statistics.onMemberId("lawyer-42");
        Statistics.onEvent("login", "ok");
        Statistics.onEvent("consult", "start", Collections.<String, Object>singletonMap("fee", 100));
        Statistics.onPageStart("cases", "https://example.invalid/cases");
        Statistics.onPageEnd("cases", "https://example.invalid/cases");
        Statistics.setDefinedLog("role", "lawyer");

        // A single flush packs everything stored since setUp into one request.
        controller.getSdkComm().flush();

        assertEquals(1, controller.getSdkComm().pending.size());
        // Each pending request has mData; the values stored by this test are in its first
        // DataBean.
        UploadDataRequestBean.DataBean data = controller.getSdkComm().pending.get(0).mData.get(0);
        assertEquals("lawyer-42", data.mCustomInfo.mMemberId);
        // The two onEvent calls become two sessions in call order, while the page and the defined
        // log go to their own lists.
        assertEquals(2, data.mSessions.size());
        assertEquals("login", data.mSessions.get(0).mEventId);
        // The parameter map is stored as JSON text in mKeyValue, here {"fee":100}.
        assertEquals("{\"fee\":100}", data.mSessions.get(1).mKeyValue);
        // The page is named by the URL given to onPageStart and onPageEnd, not by the "cases"
        // title.
        assertEquals("https://example.invalid/cases", data.mActionActivityResults.get(0).mActionActivity.mActivityName);
        assertTrue(data.mActionActivityResults.get(0).mActionActivity.mEndTimeUs
                >= data.mActionActivityResults.get(0).mActionActivity.mStartTimeUs);
        assertEquals("lawyer", data.mDefinedLogs.get(0).mDefineInfo);

        // Taken once.
        controller.getSdkComm().flush();
        assertEquals(1, controller.getSdkComm().pending.size());
    }

    @Test
    public void anEventWithANullParameterIsTakenWithTheOthers() {
        // singletonMap accepts a null value; it is written as JSON null and does not drop the
        // event or the one after it.
        Statistics.onEvent("consult", "start", Collections.<String, Object>singletonMap("fee", null));
        Statistics.onEvent("login", "ok");

        controller.getSdkComm().flush();

        UploadDataRequestBean.DataBean data = controller.getSdkComm().pending.get(0).mData.get(0);
        assertEquals(2, data.mSessions.size());
        assertEquals("{\"fee\":null}", data.mSessions.get(0).mKeyValue);
    }

    @Test
    public void theExitPassEndsThePageStillOpen() {
        Statistics.onPageStart("cases", "https://example.invalid/cases");
        Statistics.onPageEnd("cases", "https://example.invalid/cases");
        // The first page goes out as its own request at index 0, so the exit pass result appears
        // at index 1.
        controller.getSdkComm().flush();
        Statistics.onPageStart("fees", "https://example.invalid/fees");

        controller.getSdkComm().collectAndSend(1);

        ActionActivityResultBean exit = controller.getSdkComm().pending.get(1).mData.get(0).mActionActivityResults.get(0);
        assertEquals("https://example.invalid/fees", exit.mActionActivity.mActivityName);
        assertTrue(exit.mIsQuit);
    }

    @Test
    public void nothingIsStoredWhileTheAgentDoesNotCollect() {
        // Calls made while collection is off store nothing; turning collection back on before the
        // flush does not recover them.
        config.setDataCollectEnabled(false);
        Statistics.onEvent("login", "ok");
        Statistics.setDefinedLog("role", "lawyer");
        config.setDataCollectEnabled(true);

        controller.getSdkComm().flush();
        assertEquals(0, controller.getSdkComm().pending.size());
    }
}
