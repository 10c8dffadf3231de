/*
 * Converts an office document to PDF by connecting to an external office process that is already
 * running at the given host and port. The connection is stopped whatever the outcome. The result
 * is a status code, 0 on success and 1 on any failure, and the error is logged, not thrown.
 */
package com.taldelor.smartforms.utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.ExternalOfficeManager;
import org.jodconverter.local.task.LoadDocumentMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Office文件转PDF：连接已启动的 OpenOffice/LibreOffice 服务（soffice --headless --accept="socket,host=...,port=...;urp;"）进行转换
 */
public class OfficeToPdfUtil {

	private static final Logger LOG = LoggerFactory.getLogger(OfficeToPdfUtil.class);

	/**
	 * Office文件转换为PDF
	 *
	 * @param inputFile Office文件
	 * @param outputFile 输出的PDF文件
	 * @param host OpenOffice服务地址
	 * @param port OpenOffice服务端口
	 * @return 0：转换成功；1：转换失败
	 */
	public static int office2PDF(File inputFile, File outputFile, String host, Integer port) {
		ExternalOfficeManager officeManager = ExternalOfficeManager.builder()
				.hostName(StringUtils.trim(host))
				.portNumbers(port)
				// 启动时即连接，连不上10秒内失败返回（默认会等待约2分钟）
				.connectOnStart(true)
				.connectFailFast(true)
				.connectTimeout(10000L)
				.build();
		try {
			// start connects right away; with fail-fast and the 10000 ms timeout, an unreachable
			// service throws here within about ten seconds and the method returns 1.
			officeManager.start();
			// 以流的方式传送文档，OpenOffice服务不在本机时同样可用
			LocalConverter.builder()
					.officeManager(officeManager)
					.loadDocumentMode(LoadDocumentMode.REMOTE)
					.build()
					.convert(inputFile)
					.to(outputFile)
					.execute();
			return 0;
		} catch (Exception e) {
			LOG.error("Office文件转PDF失败！file=" + inputFile.getPath(), e);
			return 1;
		} finally {
			try {
				// Stopping runs in finally, so the connection is released on both return paths; a
				// failure while stopping is only logged and does not change the returned code.
				officeManager.stop();
			} catch (Exception e) {
				LOG.error("断开OpenOffice服务连接失败", e);
			}
		}
	}
}
