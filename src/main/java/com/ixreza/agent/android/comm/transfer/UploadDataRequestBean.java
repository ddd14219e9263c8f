/*
 * Groups the records of a pass into a list of entries, each entry holding collect and monitor
 * times, a session id, custom info and one list or object per record kind. Lists start empty
 * rather than null so callers can add to them directly and isEmpty can test them; CrashUploader,
 * for one, builds a single entry and appends its crash logs.
 */
package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.comm.data.ActionActivityResultBean;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedLogBean;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.SessionBean;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.data.WebviewResultBean;
import com.ixreza.agent.android.comm.data.XhrDataBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The records of one collection pass, sent as "udr". ApmDataSender.buildUploadData compacts and
 * merges the "d" entries (ActivityHandler.compactUploadData, regroupUploadData), which need cmt,
 * mt and si on each entry.
 */
public class UploadDataRequestBean {
    /**
     * Starts as an empty list, so a new request serializes with d present even before any entry is
     * added.
     */
    @SerializedName("d")
    public List<DataBean> mData = new ArrayList<>();

    public UploadDataRequestBean() {
    }

    public static class DataBean {
        @SerializedName("cmt")
        public long mCollectTime; // ms
        @SerializedName("mt")
        public long mMonitorTimeUs; // us since the agent's start
        /**
         * Starts non-null, so an entry with no session still carries si as a string.
         */
        @SerializedName("si")
        public String mSessionId = "";
        @SerializedName("ci")
        public CustomInfoBean mCustomInfo;
        @SerializedName("wc")
        public List<CrashLogBean> mCrashLogs = new ArrayList<>();
        @SerializedName("ar")
        public ActivityResultBean mActivityResult;
        @SerializedName("i")
        public InteractResultBean mInteractResult;
        // The app's start times in ms (AppStaticUtils): "ft" first launch, "ct" cold, "ht" hot start.
        @SerializedName("aet")
        public Map<String, Long> mAppStartTime;
        @SerializedName("dci")
        public List<DefinedCrashLogBean> mDefinedCrashLogs = new ArrayList<>();
        @SerializedName("dl")
        public List<DefinedLogBean> mDefinedLogs = new ArrayList<>();
        @SerializedName("s")
        public List<SessionBean> mSessions = new ArrayList<>();
        @SerializedName("aar")
        public List<ActionActivityResultBean> mActionActivityResults = new ArrayList<>();
        @SerializedName("nr")
        public List<NetResultBean> mNetResults = new ArrayList<>();
        @SerializedName("wr")
        public List<WebviewResultBean> mWebViewResults = new ArrayList<>();
        @SerializedName("wi")
        public List<WebViewInfoBean> mWebViewInfos = new ArrayList<>();
        @SerializedName("we")
        public List<WebViewErrorBean> mWebViewErrors = new ArrayList<>();
        @SerializedName("wa")
        public List<XhrDataBean> mXhrData = new ArrayList<>();

        /**
         * An entry counts as empty when its ten record lists are empty and mActivityResult is
         * null; custom info, interact result, app start times and the time and session fields are
         * not checked, so an entry holding only those still reads as empty. Each list must be
         * non-null, since a null list throws NullPointerException here.
         */
        public final boolean isEmpty() {
            return mCrashLogs.isEmpty() && mActivityResult == null && mDefinedCrashLogs.isEmpty()
                    && mDefinedLogs.isEmpty() && mSessions.isEmpty() && mActionActivityResults.isEmpty()
                    && mNetResults.isEmpty() && mWebViewResults.isEmpty() && mWebViewInfos.isEmpty()
                    && mWebViewErrors.isEmpty() && mXhrData.isEmpty();
        }
    }

    /**
     * The member id and user info the app sets through Statistics.
     */
    public static class CustomInfoBean {
        @SerializedName("mi")
        public String mMemberId;
        /**
         * Typed Map<String, Object>, so Gson writes each value by its runtime type.
         */
        @SerializedName("ui")
        public Map<String, Object> mUserInfo;
    }
}
