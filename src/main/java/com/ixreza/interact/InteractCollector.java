/*
 * Records app lifecycle events, method marks and URL or URI requests into the shared
 * InteractHolder, and later turns what was collected into one InteractResultBean report. Recording
 * is static: enqueueEvent adds a MethodEvent only when interact reporting is on and the holder is
 * ready, while recordEventAt only marks a method name and time. On the main thread, URL and URI
 * requests are posted as messages to ReportHolder; on other threads they are formatted and
 * recorded directly. buildInteractResult drains completed events and memory/CPU samples, and
 * returns a report only when the lag monitor has results. startCollecting, stopCollecting and the
 * foreground/background callbacks start and stop the holder's thread and sampler.
 */
package com.ixreza.interact;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.action.ActionCollector;
import com.ixreza.state.AppStateListener;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.url.UrlFormatter;

import app.interact.InteractHolder;
import app.interact.ReportHolder;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public final class InteractCollector extends MonitorBase implements AppStateListener {
	public static long getCollectorTime() {
		return InteractHolder.getInstance().getSampleInterval(); 
	}

	/**
	 * Joins a random UUID and the current activity name with an underscore, so each id is distinct
	 * and still shows which activity it came from.
	 */
	public static String newTraceId() {
		return UUID.randomUUID().toString() + "_" + ActivityHandler.getInstance().getActivityName();
	}

	/**
	 * 事件记录，不关联Url Request。
	 * @param interact
	 * @param method
	 * @param eventType
	 * @param timestamp
	 */
	public static void recordEvent(String interact, String method, int eventType, long timestamp) {
		enqueueEvent(interact, method, null, eventType, timestamp);
	}

	/**
	 * Each lifecycle recorder first stamps the sampler with the event time and passes false, which
	 * takes the resumeSampler branch of setCollectingState. It then queues a MethodEvent with type
	 * 0 through recordEvent.
	 */
	public static void recordStart(String interact, long timeStamp) {
		setCollectingState(timeStamp, false);
		recordEvent(interact, MethodEvent.EVENT_START, 0, timeStamp);
	}

	public static void recordResume(String interact, long timestamp) {
		setCollectingState(timestamp, false);
		recordEvent(interact, MethodEvent.EVENT_RESUME, 0, timestamp);
	}

	public static void recordCreateView(String interact, long timestamp) {
		setCollectingState(timestamp, false);
		recordEvent(interact, MethodEvent.EVENT_CREATE_VIEW, 0, timestamp);
	}

	public static void recordCreate(String interact, long timestamp) {
		setCollectingState(timestamp, false);
		recordEvent(interact, MethodEvent.EVENT_CREATE, 0, timestamp);
	}

	/**
	 * 事件记录，需要关联Url Request。
	 * @param interact
	 * @param method
	 * @param urlString
	 */
	public static void recordEventWithSource(String interact, String method, String urlString) {
		// Source events always carry type 1 and timestamp 0. The request is a point in time, so it
		// ends where it starts (the end queues behind the start).
		enqueueEvent(interact, method, urlString, 1, 0);
		// The second step only marks the method at time 0, and only when interact reporting is
		// enabled.
		recordEventAt(interact, method, 0);
	}

	/**
	 * Unlike the timestamp-taking variants, the Now variants never call enqueueEvent; they only
	 * mark the method through recordEventAt at the current uptime.
	 */
	public static void recordCreateViewNow(String interact) {
		long timestamp = SystemClock.uptimeMillis();
		setCollectingState(timestamp, false);
		recordEventAt(interact, MethodEvent.EVENT_CREATE_VIEW, timestamp);
	}

	public static void recordCreateNow(String interact) {
		long timestamp = SystemClock.uptimeMillis();
		setCollectingState(timestamp, false);
		recordEventAt(interact, MethodEvent.EVENT_CREATE, timestamp);
	}

	public static void recordStartNow(String interact) {
		long timestamp = SystemClock.uptimeMillis();
		setCollectingState(timestamp, false);
		recordEventAt(interact, MethodEvent.EVENT_START, timestamp);
	}

	/**
	 * Only caller that passes true, so the sampler is started rather than resumed.
	 */
	public static void recordResumeTime(String interact, long timestamp) {
		setCollectingState(timestamp, true);
		recordEventAt(interact, MethodEvent.EVENT_RESUME, timestamp);
	}

	public static void recordUrlRequest(String interact, String method, URL url) {
		// The time is relative to the agent's start, e.g. uptime 5000 ms with start 1200 ms gives
		// 3800.
		long timestamp = SystemClock.uptimeMillis() - AgentConfig.getInstance().getStartUptimeMs();

		// Off the main thread the URL is formatted and recorded right away. On the main thread the
		// raw URL is posted instead, with what = 1 so the receiver can tell it apart from the URI
		// case (2).
		if(Looper.myLooper() != Looper.getMainLooper()) {
			recordEventWithSource(interact, method, UrlFormatter.getInstance().format(url, timestamp));
			return;
		}
		sendEventMessage(1, url, interact, method, timestamp);
	}

	public static void recordUriRequest(String interact, String method, URI uri) {
		long timestamp = SystemClock.uptimeMillis() - AgentConfig.getInstance().getStartUptimeMs();

		if(Looper.myLooper() != Looper.getMainLooper()) {
			recordEventWithSource(interact, method, UrlFormatter.getInstance().format(uri, timestamp));
			return;
		}

		sendEventMessage(2, uri, interact, method, timestamp);
	}

	/**
	 * Ignores a null interact. Unlike enqueueEvent, there is no holder readiness check here.
	 */
	public static void recordEventAt(String interact, String method, long timestamp) {
		if(interact == null) {
			return;
		}

		AgentConfig config = AgentConfig.getInstance();
		if(config.getInteractReportEnabled()) {
			InteractHolder.getInstance().markMethod(interact, method, timestamp);
		}
	}

	public static void recordEventNow(String interact, String method) {
		recordEventAt(interact, method, 0);
	}

	/**
	 * The receiver must read the same bundle keys "interact", "method" and "time"; obj carries the
	 * unformatted URL or URI.
	 */
	public static void sendEventMessage(int what, Object obj, String interact, String method, long timestamp) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		Bundle bundle = new Bundle();
		bundle.putString("interact", interact);
		bundle.putString("method", method);
		bundle.putLong("time", timestamp);
		msg.setData(bundle);
		ReportHolder.getInstance().postMessage(msg);
	}

	/**
	 * 事件记录
	 * @param interact
	 * @param method
	 * @param source
	 * @param type
	 * @param timestamp
	 */
	public static void enqueueEvent(String interact, String method, String source, int type, long timestamp) {
		if(interact == null) {
			return;
		}

		boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
		AgentConfig config = AgentConfig.getInstance();

		// Events that arrive before the holder is ready, or while reporting is off, are dropped
		// rather than buffered.
		if(interact != null && config.getInteractReportEnabled() && InteractHolder.getInstance().isReady()) {
			String threadName = Thread.currentThread().getName();
			int threadId = android.os.Process.myTid();
			// 0 marks the main looper thread and 1 any other thread; collectPendingEvents later
			// groups threads by this value together with name and id.
			int threadType = uiThread ? 0 : 1;
			// Normalising to "" means MethodEvent.url is never null from this path, and
			// collectPendingEvents relies on that when it calls getUrl().length().
			if(source == null) {
				source = "";
			}
			// The event type is stored in the MethodEvent's depth slot.
			InteractHolder.getInstance().addMetaMethod(new MethodEvent(interact, method, threadName, source, threadId, threadType, type), timestamp);
		}
	}

	/**
	 * Stores the time and flag first, then false resumes the sampler and true starts it.
	 */
	public static void setCollectingState(long timestamp, boolean samplerEnabled) {
		InteractHolder.getInstance().setSamplerTimestamp(timestamp);
		InteractHolder.getInstance().setSamplerEnabled(samplerEnabled);
		if(!samplerEnabled) {
			InteractHolder.getInstance().resumeSampler();
		} else {
			InteractHolder.getInstance().startSampler();
		}
	}

	/**
	 * Returns null when the lag monitor reports nothing or when an exception occurs before the
	 * bean is created. An exception after creation returns the bean with only the fields set so
	 * far.
	 */
	public final InteractResultBean buildInteractResult(ActivityResultBean activityResultBean) {
		final AgentConfig config = AgentConfig.getInstance();
		final ArrayList<MethodInfoBean> methodInfoList = new ArrayList<MethodInfoBean>();
		final ArrayList<ThreadInfoBean> threadInfoList = new ArrayList<ThreadInfoBean>();

		InteractResultBean interactResultBean = null;
		try {
			// The network module is refreshed before the access mode and device state are read
			// further down.
			collectPendingEvents(methodInfoList, threadInfoList);
			agent.getNetworkModule().refresh();
			if(config.debugEnabled.get()) {
				logger.info("methodInfoList" + methodInfoList.size());
				logger.info("threadInfoList" + threadInfoList.size());
			}
			// The bean gets copies because the working lists are cleared below; without the clones
			// the report's lists would be emptied.
			ArrayList<MethodInfoBean> methodInfoListTmp = (ArrayList<MethodInfoBean>) methodInfoList.clone();
			ArrayList<ThreadInfoBean> threadInfoListTmp = (ArrayList<ThreadInfoBean>) threadInfoList.clone();
			List<LagResultBean> lagResultList = agent.getFpsLagMonitor().collectLagResults(activityResultBean);

			if(lagResultList.size() > 0) {
				interactResultBean = new InteractResultBean();
				interactResultBean.mLagResult = lagResultList;
				interactResultBean.mMethodInfo = methodInfoListTmp;
				interactResultBean.mThreadInfo = threadInfoListTmp;
				// Memory/CPU samples are drained only when there are lag results; otherwise they
				// stay queued for a later call.
				interactResultBean.mMemoryCpuInfo = collectMemoryCpuInfo();
				interactResultBean.mAccessMode = agent.getNetworkModule().getAccessMode();
				interactResultBean.mDeviceStateInfo = agent.getNetworkModule().getDeviceStateInfo();
				interactResultBean.mCrashTrail = ActivityTracer.getCrashTrail(AgentConfig.getUptimeMicros());
			}
		} catch (Exception ex) {
			logger.exception("WiseAPMSDK-IR", ex);
		}
		methodInfoList.clear();
		threadInfoList.clear();

		// The per-entry dump runs only when both interact reporting and debug logging are on.
		if(config.getInteractReportEnabled() && config.debugEnabled.get()) {
			if(interactResultBean != null) {
				for(MethodInfoBean methodInfo : interactResultBean.mMethodInfo) {
					logger.info(methodInfo.toString());
				}
				for(ThreadInfoBean threadInfo : interactResultBean.mThreadInfo) {
					logger.info(threadInfo.toString());
				}
			}
		}
		return interactResultBean;
	}

	/**
	 * Converts drained events into method beans and builds a list of distinct threads; a null or
	 * empty drain leaves both lists unchanged.
	 */
	private void collectPendingEvents(List<MethodInfoBean> methodInfoList, List<ThreadInfoBean> threadInfoList) {
		List<MethodEvent> pendingEvents = InteractHolder.getInstance().drainCompleted();
		if(pendingEvents == null) {
			return;
		}

		if(pendingEvents.size() <= 0) {
			return;
		}

		for(MethodEvent me : pendingEvents) {
			// Events that started before the agent's recorded start uptime are skipped.
			if(me.getStartTime() < AgentConfig.getInstance().getStartUptimeMs()) {
				continue;
			} else {
				MethodInfoBean mInfoBean = new MethodInfoBean();
				long startTimeUs = AgentConfig.toUptimeMicros(me.getStartTime());
				long endTimeUs = AgentConfig.toUptimeMicros(me.getEndTime());
				// A zero-length event is widened to just under 1 ms, e.g. 5000000 µs becomes
				// 5000999 µs.
				if (endTimeUs == startTimeUs) { // 判断结束时间与开始时间是否一致。
					endTimeUs = (endTimeUs + 999);
				} else if(startTimeUs == 0) {
					endTimeUs = 300000L; // 设置结束时间为300ms
				} else if (endTimeUs - startTimeUs > 10000000L) {
					endTimeUs = startTimeUs + 10000000L;
				}
				mInfoBean.mStartTimeUs = startTimeUs;
				mInfoBean.mEndTimeUs = endTimeUs;
				mInfoBean.mName = me.getDisplayName();
				mInfoBean.mThreadId = me.getThreadId();
				// Only events recorded with a request source carry a non-empty URL.
				if (me.getUrl().length() > 0) {
					mInfoBean.mRequestUrl = me.getUrl();
				}
				methodInfoList.add(mInfoBean);

				// A thread is listed once per name, id and type combination; the lookup is a
				// linear scan of the list for each event.
				boolean isExist = false;
				if(threadInfoList != null && me != null) {
					for(ThreadInfoBean tInfoBean : threadInfoList) {
						if(tInfoBean.mName != null
								&& tInfoBean.mName.equals(me.getThreadName())
								&& tInfoBean.mId == me.getThreadId()
								&& tInfoBean.mType == me.getThreadType()) {
							isExist = true;
							break;
						}
					}
				}

				if(!isExist) {
					ThreadInfoBean tInfoBean = new ThreadInfoBean();
					// Thread entries carry no timing, so both times are 0.
					tInfoBean.mStartTimeUs = 0;
					tInfoBean.mEndTimeUs = 0;
					tInfoBean.mName = me.getThreadName();
					tInfoBean.mId = me.getThreadId();
					tInfoBean.mType = me.getThreadType();
					threadInfoList.add(tInfoBean);
				}
			}
		}
	}

	/**
	 * Polls the holder's sample queue until it reports empty, turning each sample into a bean in
	 * poll order.
	 */
	public static List<MemoryCpuInfoBean> collectMemoryCpuInfo() {
		List<MemoryCpuInfoBean> memoryCpuInfoList = new ArrayList<MemoryCpuInfoBean>();
		Queue<MemoryCpuSample> queue = InteractHolder.getInstance().getSamples();
		MemoryCpuInfoBean mcInfoBean;
		while(!queue.isEmpty()) {
			MemoryCpuSample mcSample = queue.poll();
			mcInfoBean = new MemoryCpuInfoBean();
			mcInfoBean.mAppCpu = mcSample.cpu;
			mcInfoBean.mAppMemory = mcSample.memory;
			mcInfoBean.mStartTimeUs = mcSample.startTimeUs;
			memoryCpuInfoList.add(mcInfoBean);
		}
		return memoryCpuInfoList;
	}

	/**
	 * The lock makes sure the holder's handler thread is started only once, even if calls overlap.
	 * The listener is added on every call, outside the lock, and the method always returns true.
	 */
	public final boolean startCollecting() {
		if(AgentConfig.getInstance().debugEnabled.get()) {
			logger.info("Interact started... isCollectorStarted == " + running);
		}

		synchronized (this) {
			if(!running) {
				InteractHolder.getInstance().startHandlerThread();
				running = true;
			}
		}
		ActionCollector.addListener(this);
		return true;
	}

	/**
	 * Stops the sampler and listener first, then the holder and report threads, then resets the
	 * URL formatter. Clearing running lets a later startCollecting start the handler thread again.
	 */
	public final boolean stopCollecting() {
		if(AgentConfig.getInstance().debugEnabled.get()) {
			logger.info("Interact stopped...");
		}

		InteractHolder.getInstance().stopSampler();
		ActionCollector.removeListener(this);
		InteractHolder.getInstance().stop();
		ReportHolder.getInstance().stopThread();
		UrlFormatter.getInstance().reset();
		UrlFormatter.getInstance().clear();
		running = false;
		return true;
	}

	@Override
	public final void applicationForegrounded() {
		if(AgentConfig.getInstance().debugEnabled.get()) {
			logger.info("InteractCollector applicationForegrounded");
		}
		InteractHolder.getInstance().startSampler();
	}

	@Override
	public final void applicationBackgrounded() {
		if(AgentConfig.getInstance().debugEnabled.get()) {
			logger.info("InteractCollector applicationBackgrounded");
		}
		InteractHolder.getInstance().stopSampler();
	}

	public InteractCollector(AgentController controller) {
		super(controller);
	}
}
