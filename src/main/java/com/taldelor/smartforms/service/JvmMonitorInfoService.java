/*
 * Fills a new JvmMonitorInfo from the platform MXBeans on each call: heap used and max come from
 * the memory bean, the live thread count from the thread bean and the uptime from the runtime
 * bean.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.exentity.JvmMonitorInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.springframework.stereotype.Service;

/**
 * JVM运行信息
 */
@Service
public class JvmMonitorInfoService {

	/**
	 * 获取当前JVM的堆内存、线程数和运行时长
	 *
	 * @return JVM运行信息
	 */
	public JvmMonitorInfo getRuntimeInfo() {
		JvmMonitorInfo info = new JvmMonitorInfo();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		info.setHeapUsed(heap.getUsed());
		// getMax returns -1 when the heap has no defined limit, and that value is copied
		// unchanged.
		info.setHeapMax(heap.getMax());
		info.setThreadCount(ManagementFactory.getThreadMXBean().getThreadCount());
		info.setUptime(ManagementFactory.getRuntimeMXBean().getUptime());
		return info;
	}
}
