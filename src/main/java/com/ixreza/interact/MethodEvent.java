/*
 * Holds one traced method call as a Parcelable: class and method names, thread name, id and type,
 * an optional request URL, start and end times, and a depth value. InteractCollector creates these
 * with the lifecycle name constants, and later reads their times, thread identity and display name
 * to build report beans. A static time base is shared by all instances.
 */
package com.ixreza.interact;

import android.os.Parcel;
import android.os.Parcelable;

public final class MethodEvent implements Parcelable {
	public String className = "";
	public String methodName = "";
	public String threadName = "";
	public String url = "";
	/**
	 * Times stay 0 until set through the setters; the constructor never sets them.
	 */
	public long startTime = 0l;
	public long endTime = 0l;
	public int threadId = 0;
	public int threadType = 0;
	public int depth = 0;
	/**
	 * Method names used when recording activity and fragment lifecycle events.
	 */
	public static String EVENT_CREATE = "onCreate";
	public static String EVENT_START = "onStart";
	public static String EVENT_RESUME = "onResume";
	public static String EVENT_CREATE_VIEW = "onCreateView";
	public static long timeBase;

	public static long getTimeBase() {
		return timeBase;
	}

	public final String getClassName() {
		return this.className;
	}

	public final int getDepth() {
		return this.depth;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	public final String getMethodName() {
		return this.methodName;
	}

	public final String getThreadName() {
		return this.threadName;
	}

	public final int getThreadId() {
		return this.threadId;
	}

	public final int getThreadType() {
		return this.threadType;
	}

	public final String getUrl() {
		return this.url;
	}

	/**
	 * Builds the reported name: "com.app.Main" with "onCreate" gives "Main/onCreate", "Main" gives
	 * "Main/onCreate", and a class name with a dash but no dot gives just "onCreate".
	 */
	public final String getDisplayName() {
		String displayName = "";
		if (!(this.className.contains("."))) {
			if (!(this.className.contains("-"))) {
				displayName = this.className + "/" + this.methodName;
			} else {
				displayName = this.methodName;
			}
		} else {
			// The dot is escaped because split takes a regular expression; the last segment is the
			// simple class name.
			String splitStr[] = this.className.split("\\.");
			displayName = splitStr[splitStr.length - 1] + "/" + this.methodName;
		}
		return displayName;
	}

	public static void setTimeBase(long timeBase) {
		MethodEvent.timeBase = timeBase;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		out.writeString(className);
		out.writeString(methodName);
		out.writeString(threadName);
		out.writeString(url);
		out.writeLong(startTime);
		out.writeLong(endTime);
		out.writeInt(threadId);
		out.writeInt(threadType);
		out.writeInt(depth);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final String toString() {
		return MethodEvent.class.getSimpleName() + "{" + className + "_" + methodName + "_" + threadName + "_" + threadId + "_" + threadType + "_" + startTime + "_" + endTime + "}";
	}

	public MethodEvent(String className, String methodName, String threadName, String url, int threadId, int threadType, int depth) {
		super();
		this.className = className;
		this.methodName = methodName;
		this.threadName = threadName;
		this.url = url;
		this.threadId = threadId;
		this.threadType = threadType;
		this.depth = depth;
	}

}
