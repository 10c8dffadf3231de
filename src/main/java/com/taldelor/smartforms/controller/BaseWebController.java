/*
 * Base for web controllers: reads the current user's number, name and department from the Shiro
 * session, writes operation logs through SysOptrLogService, and zips an export directory for
 * download. writeLog never lets a logging failure reach the caller. downLoadTypeFile first builds
 * the archive on disk, then streams it to the response, and in every case deletes the user's temp
 * directory afterwards.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 控制器基类: 当前用户信息、操作日志、文件打包下载
 */
public class BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(BaseWebController.class);

	@Autowired
	protected SysOptrLogService sysOptrLogService;

	/** 页面视图数据 */
	protected Map<String, Object> pageViewData = new HashMap<String, Object>();

	/**
	 * 当前用户的Shiro会话
	 */
	protected Session getSession() {
		// Shiro's getSession() creates a session when the subject has none.
		return SecurityUtils.getSubject().getSession();
	}

	/**
	 * 当前用户编号
	 */
	protected String getEmployeeNum() {
		// Null when the attribute is absent from the session, as for a user who has not logged in.
		return (String) getSession().getAttribute("_currUserNum");
	}

	/**
	 * 当前用户账号
	 */
	protected String getEmployeeName() {
		return (String) getSession().getAttribute("_currUserName");
	}

	/**
	 * 当前用户部门编号
	 */
	protected String getEmployeeDeptNum() {
		return (String) getSession().getAttribute("_currUserDeptNum");
	}

	/**
	 * 写操作日志
	 * @param request 请求
	 * @param logType 日志类型
	 * @param logmsg 日志内容
	 */
	public void writeLog(HttpServletRequest request, String logType, String logmsg) {
		try {
			// Unauthenticated requests are logged with an empty operator name.
			String optrMan = SecurityUtils.getSubject().isAuthenticated() ? getEmployeeName() : "";
			sysOptrLogService.create(logType, logmsg, HttpRequestUtils.getRemoteHost(request), optrMan);
		} catch (Exception e) {
			// Any exception is logged and swallowed so the calling action still completes.
			LOG.error("写操作日志失败", e);
		}
	}

	public void writeLog(HttpServletRequest request, String logmsg) {
		// Shorthand that uses the log type "sysact".
		writeLog(request, "sysact", logmsg);
	}

	/**
	 * 将导出目录打包为zip并下载, 完成后删除用户临时目录
	 */
	protected void downLoadFile(HttpServletRequest request, HttpServletResponse response, String downloadPath,
			String zipPath, String fileName, String userTmp) {
		downLoadTypeFile(request, response, downloadPath, zipPath, fileName, userTmp, ".zip");
	}

	/**
	 * 将导出目录打包为指定后缀的压缩包并下载, 完成后删除用户临时目录
	 * @param downloadPath 导出文件所在目录
	 * @param zipPath 压缩包存放目录
	 * @param fileName 压缩包文件名(不含后缀)
	 * @param userTmp 用户临时目录
	 * @param suffix 压缩包后缀, 如.zip、.war
	 */
	protected void downLoadTypeFile(HttpServletRequest request, HttpServletResponse response, String downloadPath,
			String zipPath, String fileName, String userTmp, String suffix) {
		// The archive is always ZIP-formatted whatever the suffix; e.g. fileName "report" and
		// suffix ".war" give zipPath/report.war.
		File zipFile = new File(zipPath, fileName + suffix);
		try {
			Path root = Paths.get(downloadPath);
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
					Stream<Path> files = Files.walk(root)) {
				// Files.walk also visits the root and every subdirectory, so only regular files
				// become entries.
				for (Path p : (Iterable<Path>) files::iterator) {
					if (Files.isRegularFile(p)) {
						// Entry names are relative to the root with '/' separators, e.g. root
						// /tmp/u1/out and file /tmp/u1/out/a/b.txt give "a/b.txt".
						zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
						Files.copy(p, zos);
						zos.closeEntry();
					}
				}
			}
			// The zip stream is closed by now, so the file length is final; reset drops any
			// buffered output and headers before the download headers are set.
			response.reset();
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition",
					"attachment;filename=" + URLEncoder.encode(zipFile.getName(), "UTF-8"));
			response.setContentLength((int) zipFile.length());
			try (InputStream in = new FileInputStream(zipFile); OutputStream out = response.getOutputStream()) {
				IOUtils.copy(in, out);
			}
		} catch (IOException e) {
			LOG.error("下载文件失败", e);
		} finally {
			// Runs on success and failure alike; the archive file itself is removed only when
			// zipPath lies under userTmp.
			FileUtils.deleteQuietly(new File(userTmp));
		}
	}
}
