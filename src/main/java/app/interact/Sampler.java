/*
 * A small state machine plus a queue of CPU and memory samples. start and resume switch sampling
 * on and stop switches it off. On each tick, checkAndSample compares the uptime clock with the
 * method time base and with samplerTimestamp, and either appends a sample or moves to the
 * need-stop state.
 */
package app.interact;

import android.os.SystemClock;

import com.ixreza.config.AgentConfig;
import com.ixreza.device.AppInfo;
import com.ixreza.interact.MemoryCpuSample;
import com.ixreza.interact.MethodEvent;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Sampler {

	public Sampler() {
		logger = Log2.getInstance();
		samples = new ConcurrentLinkedQueue<MemoryCpuSample>();
	}

	private static final char STATE_INVALID = 0x00;
	private static final char STATE_STOP = 0x01;
	private static final char STATE_START = 0x02;
	private static final char STATE_NEEDSTOP = 0x03;

	/**
	 * Only STATE_START counts as sampling. checkAndSample is the only method that sets
	 * STATE_NEEDSTOP.
	 */
	public char state = STATE_INVALID;

	/**
	 * 采样的间隔时间（毫秒）
	 */
	public long intervalMs = 60 * 1000;

	public Logger logger = null;

	/**
	 * 架构侧采样弗总开关
	 */
	public boolean enabled = false;

	/**
	 * The queue is concurrent so callers of getSamples can read it while the worker appends to it.
	 */
	public Queue<MemoryCpuSample> samples;

	public long samplerTimestamp;

	public final long getIntervalMs() {
		return intervalMs;
	}

	public final Queue<MemoryCpuSample> getSamples() {
		return samples;
	}

	/**
	 * 当前时间戳如果大于最后执行方法的开始时间戳，从开始时间戳算 如果小于，算作被嵌套的方法，从结束时间戳算
	 */
	public final boolean checkAndSample() {
		// When sampling is disabled, or no time base is set yet, the state is left unchanged, so
		// the return value repeats the last state. After start() that is true, and ticks keep
		// coming.
		if (enabled) {
			long methodTms = MethodEvent.getTimeBase();
			long current = SystemClock.uptimeMillis();
			if (methodTms > 0) {
				// Example with a base of 1000, samplerTimestamp 900 and current 1400: the else
				// branch applies, 400 is within 500 and 500 is within intervalMs, so a sample is
				// added.
				if (samplerTimestamp > methodTms) {
					if (current - samplerTimestamp > 500) {
						logger.error("current - PTstamp > 500");
						state = STATE_NEEDSTOP;
					}
				} else {
					if (current - methodTms > 500) {// 方法持续时间大于500ms不采样

						logger.error("current - MTstamp > 500");
						state = STATE_NEEDSTOP;
					} else {
						// Here intervalMs is compared directly against millisecond
						// differences.
						if (current - samplerTimestamp > intervalMs) {// 采样间隔
							logger.error("current - PTstamp > " + intervalMs);
							state = STATE_NEEDSTOP;
						} else {
							addSample(SystemClock.uptimeMillis());
							state = STATE_START;
						}
					}
				}
			}
		}
		return (state == STATE_START);
	}

	public final boolean isSampling() {
		return (state == STATE_START);
	}

	public final void resume() {
		state = STATE_START;
	}

	public final void start() {
		state = STATE_START;
	}

	public final void stop() {
		state = STATE_STOP;
	}

	public final void addSample(long tstamp) {
		samples.add(createSample(tstamp));
	}

	public final MemoryCpuSample createSample(long timeStamp) {
		MemoryCpuSample sample = new MemoryCpuSample(this);
		sample.cpu = AppInfo.getCpuUsage();
		sample.memory = AppInfo.getMemoryUsage();
		// Sample times are stored in microseconds, converted from the uptime milliseconds.
		sample.startTimeUs = AgentConfig.toUptimeMicros(timeStamp);
		return sample;
	}

}
