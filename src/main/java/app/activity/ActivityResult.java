/*
 * Plain data holder for one activity load, with its name, start and end times and load duration,
 * and a toString that prints all four fields. The constructor ignores its monitor argument.
 */
package app.activity;

import com.ixreza.activity.ActivityHandler;

/**
 * 一次Activity载入事件描述，包含Activity名称、启动时间、结束时间，以及载入过程的耗时
 */
final public class ActivityResult {

	public ActivityResult(ActivityHandler monitor) {

	}

	/**
	 * 活动名称
	 */
	public String activityName;

	/**
	 * 活动载入开始时的系统时间
	 */
	public long startTimeUs;

	/**
	 * 活动载入结束时的系统时间
	 */
	public long endTimeUs;

	/**
	 * 载入用时，单位微秒（us）
	 */
	public long loadTimeUs;

	@Override
	public final String toString() {
		return "ActivityResult [activityName=" + activityName + ", startTimeUs="
				+ startTimeUs + ", endTimeUs=" + endTimeUs + ", loadTimeUs=" + loadTimeUs + "]";
	}
}
