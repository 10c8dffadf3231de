/*
 * Serializable snapshot of JVM heap usage, heap limit, live thread count and uptime, kept as plain
 * bean properties with no derived values.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;

/**
 * JVM运行信息
 */
public class JvmMonitorInfo implements Serializable {

	/** 已用堆内存（字节） */
	private long heapUsed;
	/** 最大堆内存（字节） */
	private long heapMax;
	/** 活动线程数 */
	private int threadCount;
	/** 运行时长（毫秒） */
	private long uptime;

	public long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapUsed(long heapUsed) {
		this.heapUsed = heapUsed;
	}

	/**
	 * The limit is stored exactly as the producer reports it and is not checked against heapUsed.
	 */
	public long getHeapMax() {
		return heapMax;
	}

	public void setHeapMax(long heapMax) {
		this.heapMax = heapMax;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

}
