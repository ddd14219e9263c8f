/*
 * Records method start and end events and CPU and memory samples on one worker looper thread.
 * Callers post timestamps through addMetaMethod and markMethod; InteractHandler then runs
 * startMetaMethod and endMetaMethodByKey on the worker, which move events from pendingMethods into
 * completedMethods until drainCompleted takes them. startHandlerThread has to run first, since
 * every posting method checks the handler and the thread and drops the work if either is missing.
 * Sampling is a chain of message-2 posts that handleSample renews every 100 ms for as long as the
 * Sampler reports it is still sampling.
 */
package app.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ixreza.agent.android.util.KyLooperThread;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.interact.MemoryCpuSample;
import com.ixreza.interact.MethodEvent;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class InteractManager {

	public Logger logger = null;
	public boolean stopped;
	public Handler handler = null;
	public LooperThread handlerThread = null;
	/**
	 * Keyed by "className_methodName". While a key is pending, a second start with the same key
	 * does not replace the stored event.
	 */
	public Map<String, MethodEvent> pendingMethods = null;
	public List<MethodEvent> completedMethods = null;
	public MethodEvent lastMethod = null;
	public Sampler sampler = null;

	public InteractManager() {
		this.logger = Log2.getInstance();
		handlerThread = new KyLooperThread("InteractWorker");
		pendingMethods = Collections.synchronizedMap(new LinkedHashMap<String, MethodEvent>());
		completedMethods = Collections.synchronizedList(new ArrayList<MethodEvent>());
		sampler = new Sampler();
	}

	/**
	 * Start interact manager
	 */
	public final void startHandlerThread() {
		// Locking on the thread object serializes starting the thread with stop and with every
		// method that posts messages.
		synchronized (handlerThread) {
			try {
				if (!handlerThread.isAlive()) {
					handlerThread.start();
					if (AgentConfig.getInstance().debugEnabled.get())
						logger.info("Interact started successed!");
				}
			} catch (Throwable er) {
				logger.exception("InteractHandler startHandlerThread", er);
			}
			// The handler is only built once the looper exists. If getLooper returns null, handler
			// stays as it was, and while it is null every post is skipped.
			if (handlerThread.getLooper() != null)
				handler = new InteractHandler(this, handlerThread.getLooper());
		}
	}

	/**
	 * Stop interact manager
	 */
	public final void stop() {
		// The flag is set before quitting so that isReady fails from now on and later posts are
		// dropped.
		stopped = true;
		if (handlerThread != null) {
			synchronized (handlerThread) {
				handlerThread.quitLooper();
			}
		}
		if (completedMethods != null && completedMethods.size() > 0)
			completedMethods.clear();
	}

	/**
	 * Returns a copy of the finished events and clears the shared list, or null when nothing has
	 * finished. If copying throws, the list is still cleared and the caller gets whatever was
	 * copied so far.
	 */
	public final List<MethodEvent> drainCompleted() {
		List<MethodEvent> completed;
		synchronized (completedMethods) {
			if (completedMethods.isEmpty()) {
				completed = null;
			} else {
				completed = new ArrayList<MethodEvent>(completedMethods.size());
				try {
					for (MethodEvent event : completedMethods)
						completed.add(event);
					completedMethods.clear();
				} catch (Throwable ex) {
					completedMethods.clear();
				}
			}
		}
		return completed;
	}

	// ---------------------- 取样 ----------------------
	public final void stopSampler() {
		if (handler != null && handlerThread != null && handlerThread.isAlive())
			synchronized (handlerThread) {
				sampler.stop();
				try {
					if (isReady())
						handler.sendEmptyMessage(3);
				} catch (Exception e) {
					logger.error("The stopSampler  has an exception!  " + e);
				}
			}
	}

	public final void startSampler() {
		if (handler != null && handlerThread != null && handlerThread.isAlive())
			synchronized (handlerThread) {
				sampler.start();
				try {
					if (isReady())
						handler.sendEmptyMessage(2);
				} catch (Exception e) {
					logger.error("The startSampler  has an exception!  " + e);
				}
			}
	}

	public final void handleSample() {
		if (handler != null && handlerThread != null && handlerThread.isAlive())
			synchronized (handlerThread) {
				// Removing the queued ticks first leaves at most one tick message pending, even
				// when startSampler has also posted one.
				handler.removeMessages(2);
				// A true result means the sampler is still in the sampling state, so the next tick
				// is posted 100 ms later.
				if (sampler.checkAndSample())
					try {
						if (isReady())
							handler.sendEmptyMessageDelayed(2, 100);
					} catch (Exception e) {
						logger.error("The handleSample  has an exception!  " + e);
					}
			}
	}

	public final long getSampleInterval() {
		return sampler.getIntervalMs();
	}

	public final void setSamplerEnabled(boolean enabled) {
		sampler.enabled = enabled;
	}

	public final Queue<MemoryCpuSample> getSamples() {
		return sampler.getSamples();
	}

	public final void resumeSampler() {
		sampler.resume();
	}

	public final void setSamplerTimestamp(long timestamp) {
		sampler.samplerTimestamp = timestamp;
	}

	public final boolean isSampling() {
		return sampler.isSampling();
	}

	/**
	 * 模块是否可用
	 */
	public final boolean isReady() {
		return handlerThread != null && handlerThread.isAlive() 
			&& handlerThread.getLooper() != null && handler != null
			&& handler.getLooper() != null && !stopped;
	}

	// ---------------------- 方法 ----------------------

	public final void addMetaMethod(MethodEvent metaMethod, long timestamp) {
		if (handler != null && handlerThread != null && handlerThread.isAlive())
			synchronized (handlerThread) {
				try {
					if (handlerThread.isAlive()) {
						Message msg = handler.obtainMessage(0);
						Bundle bundle = new Bundle();
						// A timestamp of zero means "now", taken from the uptime clock.
						if (timestamp == 0)
							timestamp = SystemClock.uptimeMillis();
						bundle.putLong("mmTimeMs", timestamp);
						bundle.putParcelable("metaMethod", metaMethod);
						msg.setData(bundle);
						if (isReady())
							handler.sendMessage(msg);
					} else {
						if (AgentConfig.getInstance().debugEnabled.get())
							logger.warn("Interect handler thread  is dead when add method");
					}
				} catch (Exception e) {
					logger.error("The addMetaMethod  has an exception!  " + e);
				}
			}
		else {
			if (AgentConfig.getInstance().debugEnabled.get())
				logger.warn("add method exception,handler:" + handler + ",mHandlerThread is dead:" + (handlerThread == null ? null : !handlerThread.isAlive()));
		}
	}

	/**
	 * Queues the end of a method as message 1 behind the start that addMetaMethod queued, so the
	 * worker always registers the start first. The key is built as in startMetaMethod.
	 */
	public final void markMethod(String className, String methodName, long timestamp) {
		if (handler != null && handlerThread != null && handlerThread.isAlive())
			synchronized (handlerThread) {
				try {
					Message msg = handler.obtainMessage(1);
					Bundle bundle = new Bundle();
					if (timestamp == 0)
						timestamp = SystemClock.uptimeMillis();
					bundle.putLong("mmTimeMs", timestamp);
					bundle.putString("mmKey", className + "_" + methodName);
					msg.setData(bundle);
					if (isReady())
						handler.sendMessage(msg);
				} catch (Exception e) {
					logger.error("The markMethod  has an exception!  " + e);
				}
			}
	}

	public final void endMetaMethod(String className, String methodName, long endTime) {
		try {
			// This key must match the "className_methodName" key that startMetaMethod stores
			// under, or the lookup finds nothing.
			String key = className + "_" + methodName;
			MethodEvent metaMethod = pendingMethods.get(key);
			if (metaMethod != null) {
				if (endTime <= 0) {
					endTime = SystemClock.uptimeMillis();
				}
				metaMethod.setEndTime(endTime);
				completedMethods.add(metaMethod);
				pendingMethods.remove(key);
				// When a nested (non-zero depth) method ends, the shared time base moves to its
				// end time. Sampler.checkAndSample measures its 500 ms limit from that base.
				if (metaMethod.getDepth() != 0) {
					MethodEvent.setTimeBase(endTime);
				}
			}
		} catch (Throwable er) {
			logger.error("updateMetaMethod:" + er.toString());
		}
	}

	public final void startMetaMethod(long startTime, MethodEvent metaMethod) {
		if (metaMethod == null) {
			return;
		}
		try {
			if (startTime <= 0) {
				startTime = SystemClock.uptimeMillis();
			}
			String key = metaMethod.getClassName() + "_" + metaMethod.getMethodName();
			// Only the first start for a key is registered. A top-level (depth 0) start takes a
			// sample, while a nested start moves the time base.
			if (!pendingMethods.containsKey(key)) {
				pendingMethods.put(key, metaMethod);
				if (metaMethod.getDepth() == 0) {
					// Two top-level starts at the same millisecond would give samples with equal
					// times. If the previous event started at 5000, this one is recorded at 5001.
					if (lastMethod != null && startTime == lastMethod.getStartTime()) {
						startTime = startTime + 1;
					}
					sampler.addSample(startTime);
				} else {
					MethodEvent.setTimeBase(startTime);
				}
			}
			// The start time is written even when the key was already pending, so a repeated start
			// overwrites the time on the event it carries.
			metaMethod.setStartTime(startTime);
			lastMethod = metaMethod;
		} catch (Throwable er) {
		}
	}

	public final void endMetaMethodByKey(long endTime, String key) {
		if (key == null) {
			return;
		}
		try {
			MethodEvent metaMethod = pendingMethods.get(key);
			if (metaMethod != null) {
				if (endTime <= 0) {
					endTime = SystemClock.uptimeMillis();
				}
				metaMethod.setEndTime(endTime);
				completedMethods.add(metaMethod);
				pendingMethods.remove(key);
				if (metaMethod.getDepth() != 0) {
					MethodEvent.setTimeBase(endTime);
				}
			}
		} catch (Throwable er) {
			logger.error("updateMetaMethod:" + er.toString());
		}
	}

}
