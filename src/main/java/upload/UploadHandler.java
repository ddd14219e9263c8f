/*
 * Drives the agent's life cycle on a Looper. Messages start collectors, wait for configuration,
 * start crash-log upload, schedule periodic uploads, replay data left from an earlier failed
 * upload, clear saved records and stop the agent. START_CONFIG_MSG blocks the handler's thread in
 * waitForConfig, then either stops the agent or starts UploadHelper, queues the first upload 5000
 * ms later and replays the "exit_upload" file. START_UPLOAD_MSG re-posts itself at the SdkComm
 * upload interval after removing pending copies, so one periodic chain runs. The timestamp that
 * error uploads set decides whether CONFIG_COMMON_MSG resets response state or reconfigures.
 */
package upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixreza.action.ActionCollector;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.agent.android.comm.upload.UploadEntry;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentImpl;
import com.ixreza.crashlog.UploadHelper;
import com.ixreza.sdkcomm.SdkComm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 采集器管理类的消息处理类
 * <p>
 */
public final class UploadHandler extends Handler {
    /**
     * Message codes are not contiguous. Codes 2 and 3 also serve as the upload types passed to
     * collectAndSend.
     */
    private static final int START_AGENT_MSG = 0;
    private static final int START_CONFIG_MSG = 1;
    private static final int START_UPLOAD_ERROR_MSG = 2;
    private static final int START_UPLOAD_MSG = 3;
    private static final int CONFIG_COMMON_MSG = 4;
    private static final int CLEAR_SAVED_RECORDS_MSG = 8;
    private static final int STOP_AGENT_MSG = 10;

    /**
     * Agent wrapper whose static accessors supply the agent, logger, timestamp and enabled flag
     * used by every message.
     */
    public AgentImpl manager;

    /**
     * Messages run on the given looper's thread, which waitForConfig can block for about an hour.
     */
    public UploadHandler(AgentImpl manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Codes with no case here, such as 5 to 7 and 9, pass through the switch with no effect.
        switch (msg.what) {
            case START_AGENT_MSG:
                AgentImpl.getAgent(manager).startCollectors();
                break;
            case START_UPLOAD_ERROR_MSG:
                // Records when an error upload started; CONFIG_COMMON_MSG treats the next 30000 ms
                // as the window for resetting response state.
                AgentImpl.setTimestamp(manager, SystemClock.uptimeMillis());
                handleUpload(START_UPLOAD_ERROR_MSG);
                break;
            case START_UPLOAD_MSG:
                // While actions are being collected, the upload is postponed by one interval
                // instead of run; removing first keeps a single pending copy.
                if (!ActionCollector.isCollecting()) {
                    handleUpload(START_UPLOAD_MSG);
                } else {
                    removeMessages(START_UPLOAD_MSG);
                    sendEmptyMessageDelayed(START_UPLOAD_MSG, AgentImpl.getAgent(manager).getSdkComm().getUploadIntervalMs());
                }
                break;
            case CONFIG_COMMON_MSG:
                // Example: a timestamp of 100000 and an uptime of 125000 give 25000 <= 30000, so
                // the recorder and the pending uploads are reset instead of reconfiguring.
                if (SystemClock.uptimeMillis() - AgentImpl.getTimestamp(manager) <= 30000L) {
                    AgentImpl.getLogger(manager).debug("Less than 30000ms, recover response state");
                    AgentImpl.getAgent(manager).getSdkComm().getUploadStatus().getRecorder().reset();
                    AgentImpl.getAgent(manager).getSdkComm().getUploadManager().getPending().clear();
                    AgentConfig.logger.verbose("Less than 30000ms, recover response state");
                } else {
                    // Outside the window, configuration is requested again only if SdkComm reports
                    // that the context needs it; otherwise nothing is sent.
                    if (!SdkComm.isConfigNeeded(AgentImpl.getAgent(manager).getContext())) {
                        AgentImpl.getLogger(manager).debug("Trackly not need sendConfig,stop");
                        AgentConfig.logger.debug("Trackly not need sendConfig,stop");
                    } else {
                        AgentImpl.getLogger(manager).debug("CONFIG_MSG_COMMON");
                        AgentConfig.logger.verbose("MSG_CONFIG_COMMON");
                        // 设置上次配置启动的时间
                        AgentConfig.getInstance().setStartUptimeMs(SystemClock.uptimeMillis());
                        AgentConfig.getInstance().setStartElapsedMs(SystemClock.elapsedRealtime());
                        // The blocking configuration wait is queued as its own message, so this
                        // case returns at once.
                        sendEmptyMessage(START_CONFIG_MSG);
                    }
                }
                break;
            case STOP_AGENT_MSG:
                AgentImpl.getAgent(manager).stop();
                break;
            case CLEAR_SAVED_RECORDS_MSG:
                // Drops queued duplicates before clearing, so a burst of clear requests clears
                // once.
                removeMessages(CLEAR_SAVED_RECORDS_MSG);
                AgentImpl.getAgent(manager).getSdkComm().getUploadManager().clearSavedRecords();
                break;
            case START_CONFIG_MSG:
                // Blocks this handler's thread: other messages wait until configuration arrives,
                // the agent stops or the hour passes.
                boolean configResult = waitForConfig();
                if (!configResult) {
                    // 等待配置失败
                    sendEmptyMessage(STOP_AGENT_MSG);
                }
                // A stopped agent or a failed wait ends here; in the failure case STOP_AGENT_MSG
                // is already queued.
                if (AgentImpl.getAgent(manager).isStopped() || !configResult) {
                    break;
                }
                SdkComm sdkComm = AgentImpl.getAgent(manager).getSdkComm();
                // Requires a non-negative upload state, a ready SdkComm and online status; if any
                // of these fails, the agent is stopped.
                if (!(sdkComm.getUploadState() < 0 || !sdkComm.isReady() || !sdkComm.isOnline())) {
                    // UploadHelper is initialised before start receives the crash-log URL; an
                    // empty URL only triggers a warning and is still passed on.
                    UploadHelper.init();
                    String url = AgentImpl.getAgent(manager).getSdkComm().getUploadStatus().getRecorder().getUrl();
                    if (TextUtils.isEmpty(url)) {
                        AgentImpl.getLogger(manager).warn("upload crashlog url is null");
                    }
                    AgentConfig.getInstance().setLogFileUploadUrl(url);
                    UploadHelper.start(url);
                    // 5秒后发送上传消息
                    sendEmptyMessageDelayed(START_UPLOAD_MSG, 5000L);
                    try {
                        // The leftover upload file is replayed only while the enabled flag is set;
                        // checkLastUpload clears the flag after an accepted final batch.
                        if (AgentImpl.isEnabled(manager)) {
                            checkLastUpload(AgentImpl.getAgent(manager).getContext(), "exit_upload");
                        }
                    } catch (Exception e) {
                        // A failed replay is logged and does not undo the start-up already done.
                        AgentImpl.getLogger(manager).error("upload last time exception: ", e);
                    }
                    break;
                } else {
                    // 状态不满足，停止agent
                    sendEmptyMessage(STOP_AGENT_MSG);
                    break;
                }
        }
    }


    /**
     * Removes queued messages of the same type first, so an immediate call replaces a scheduled
     * one instead of doubling the chain.
     */
    public final void handleUpload(int type) {
        removeMessages(type);

        SdkComm communicator = AgentImpl.getAgent(manager).getSdkComm();

        AgentImpl.getLogger(manager).debug("handle upload msg:" + type + ",upload need trace:" + communicator.getUploadManager().isUploadEnabled());

        // While uploads are disabled, nothing is sent and no next upload is scheduled, so the
        // periodic chain stops until another START_UPLOAD_MSG is posted.
        if (communicator.getUploadManager().isUploadEnabled()) {

            // Maps the message code to an upload type; any code other than 2 or 3 sends type 0.
            int currentType = 0;

            if (type == START_UPLOAD_MSG) {
                currentType = START_UPLOAD_MSG;
            } else if (type == START_UPLOAD_ERROR_MSG) {
                currentType = START_UPLOAD_ERROR_MSG;
            }

            communicator.collectAndSend(currentType);
            // Only the periodic type reschedules itself; error uploads run once.
            if (type == START_UPLOAD_MSG) {  //需要定时上传
                sendEmptyMessageDelayed(START_UPLOAD_MSG, communicator.getUploadIntervalMs());
            }
        }
    }

    /**
     * 检测上次是否上传失败
     *
     * @param fileName 上传失败保存的文件名
     */
    public final void checkLastUpload(Context context, String fileName) {
        // The path is in the app's files directory, the same place openFileInput reads from, so
        // both refer to one file.
        String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(path);

        if (file.exists()) {
            FileInputStream inputStream = null;
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                // 读取上次上传失败的信息
                inputStream = context.openFileInput(fileName);
                reader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(reader);
                // Current batch of at most 50 lines.
                List<String> list = new ArrayList<>();
                // Lines of refused batches, written back for the next run once the file is deleted.
                List<String> failed = new ArrayList<>();
                String line = bufferedReader.readLine();
                int index = 0;
                // Set when any full batch is accepted, so that the file is deleted after the loop.
                boolean responseCodeResult = false;
                while (line != null) {
                    // 读取文档中的每一行的数据
                    ++index;
                    list.add(line);
                    // Sends each full batch of 50 lines. For 120 lines, two batches of 50 go out
                    // here and the last 20 go after the loop.
                    if (index % 50 == 0 && list.size() > 0) {
                        int responseCode = uploadSavedRecords(list);
                        // Codes 19 and 80 count as accepted; any other code, including -1 from a
                        // failed send, keeps the batch for rewriting.
                        if (responseCode == 19 || responseCode == 80) {
                            responseCodeResult = true;
                        } else {
                            failed.addAll(list);
                        }
                        list.clear();
                        index = 0;
                    }
                    line = bufferedReader.readLine();
                }
                // An accepted final partial batch deletes the file and clears the enabled flag.
                if (list.size() > 0) {
                    int responseCode = uploadSavedRecords(list);
                    if (responseCode == 19 || responseCode == 80) {
                        //上次上传成功删除上次保存的上传文件
                        CommonUtils.deleteFile(AgentImpl.getAgent(manager).getContext(), "exit_upload");
                        AgentImpl.setEnabled(manager, false);
                        AgentImpl.getLogger(manager).debug("Upload success , delete the last time upload info! ");
                        // Clearing the accepted batch keeps it out of failed on the next step.
                        list.clear();
                    }
                }
                // A rejected partial batch joins failed here.
                failed.addAll(list);
                if (responseCodeResult) {
                    CommonUtils.deleteFile(AgentImpl.getAgent(manager).getContext(), "exit_upload");
                }
                // Refused lines are written back only after the file has been deleted, so if every
                // batch is refused the original file stays as it was. Lines are written one per
                // line with a trailing newline.
                if (!file.exists() && failed.size() > 0) {
                    CommonUtils.writeFile(context, fileName, TextUtils.join("\n", failed) + "\n");
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                // The streams are closed on every path, including the swallowed failures.
                CommonUtils.closeAll(inputStream, reader, bufferedReader);
            }
        }
    }

    /**
     * 上传上次保存的缓存数据
     */
    public final int uploadSavedRecords(List<String> list) {
        // Parses each line as a JSON list of upload requests, builds entries with the recorder's
        // token into one queue, sends the whole queue at once and returns the response code. An
        // empty list or any throwable gives -1.
        if (list.size() > 0) {
            try {
                String token = AgentImpl.getAgent(manager).getSdkComm().getUploadStatus().getRecorder().getToken();
                Queue<UploadEntry> queue = new ConcurrentLinkedQueue<>();

                for (String str : list) {
                    AgentImpl.getLogger(manager).info("The last config failed upload info：" + str);
                    // Each line must hold a JSON array; one unparsable line makes the whole batch
                    // return -1.
                    List<UploadDataRequestBean> result = GsonHelper.getInstance().fromJson(str, new UploadRequestListToken().getType());
                    queue.addAll(AgentImpl.getAgent(manager).getSdkComm().getUploadManager().buildRequests(result, token));
                }

                SDKResponseBean response = AgentImpl.getAgent(manager).getSdkComm().getUploadStatus().getRequester().send(queue);
                AgentImpl.getLogger(manager).debug("Last time upload result Response : \n" + CommonUtils.formatJson(response.toString()));

                // If the response has no upload-data part, the access throws, is caught below and
                // gives -1.
                return response.mUploadDataResponse.mResponseCode;
            } catch (Throwable e) {
                AgentImpl.getLogger(manager).error("upload last time Exception: ", e);
            }
        }

        return -1;
    }

    /**
     * 阻塞式的等待自动配置的信息
     */
    public final boolean waitForConfig() {
        try {
            // elapsedRealtime keeps counting during deep sleep, so the 3600000 ms limit measures
            // elapsed real time.
            long waitStart = SystemClock.elapsedRealtime();
            // Polls until configured or until the agent stops; a stopped agent returns true, and
            // the caller then checks isStopped itself.
            while (!AgentImpl.getAgent(manager).isStopped() && !AgentImpl.getAgent(manager).getSettings().getConfigState().isConfigured()) {
                // The limit is checked before each 10000 ms sleep, so the wait can run up to 10000
                // ms past the hour.
                if (SystemClock.elapsedRealtime() - waitStart > 3600000L) {
                    return false;
                }
                Thread.sleep(10000L);
            }
        } catch (Exception e) {
            // An interrupted sleep, like any other exception, counts as a failed wait.
            AgentImpl.getLogger(manager).error("ConfigThread", e);
            return false;
        }

        return true;
    }
}
