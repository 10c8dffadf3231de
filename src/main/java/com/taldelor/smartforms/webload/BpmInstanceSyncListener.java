/*
 * Polls in the background to keep BPM process-instance state in sync while the web application
 * runs. Startup schedules a one-thread executor that fetches the sync signal service from the
 * Spring web context and calls its update, storing the executor as the "signalExecutor" context
 * attribute; shutdown stops any executor under "signalExecutor" or "pushMsgResolver".
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.service.bpm.BpmInstanceSyncSignalService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class BpmInstanceSyncListener implements ServletContextListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceSyncListener.class);
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Object signalExecutor = event.getServletContext().getAttribute("signalExecutor");
		// A missing or differently typed attribute is skipped; shutdownNow interrupts a running
		// update and drops pending runs.
		if (signalExecutor instanceof ScheduledExecutorService) {
			((ScheduledExecutorService) signalExecutor).shutdownNow();
		}
		Object pushMsgResolver = event.getServletContext().getAttribute("pushMsgResolver");
		if (pushMsgResolver instanceof ScheduledExecutorService) {
			((ScheduledExecutorService) pushMsgResolver).shutdownNow();
		}
		LOG.info("BpmInstanceSyncListener has been destroyed...");
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			ServletContext servletContext = event.getServletContext();
			ScheduledExecutorService signalExecutor = Executors.newScheduledThreadPool(1);
			// First run starts at once, then each next run starts 2000 ms after the previous one
			// ends, so runs never overlap.
			signalExecutor.scheduleWithFixedDelay(
					new Runnable() {
						
						@Override
						public void run() {
							// The bean is looked up on every run, so the Spring root context must
							// already be loaded when a run starts.
							WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
							BpmInstanceSyncSignalService bpmInstanceSyncSignalService = context.getBean(BpmInstanceSyncSignalService.class);
							try {
								// Caught here so a failed update does not cancel all later
								// scheduled runs.
								bpmInstanceSyncSignalService.updateSyncInstance(true);
							} catch (Exception ex) {
								LOG.error("同步BPM流程实例状态信号线程发生异常！", ex);
							}
						}
						
					}, 0, 2000, TimeUnit.MILLISECONDS);
			//以后用到的时候，这个servletContext对象是共享的，只要调用下面的语句，就可以得到了。这个map是context级别的。
			servletContext.setAttribute("signalExecutor", signalExecutor);
		} catch (Exception ex) {
			LOG.error("BPM流程实例同步信号发生器初始化异常！", ex);
		}
	}
	

	
	
}
