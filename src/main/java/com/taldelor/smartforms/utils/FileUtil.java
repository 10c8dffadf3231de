package com.taldelor.smartforms.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件与目录操作工具
 */
public class FileUtil {
	private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * 创建目录（含上级目录），已存在时不做处理
	 * @param path 目录路径
	 * @return 目录存在（或创建成功）时返回true
	 */
	public static boolean createDir(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			return true;
		}
		boolean created = dir.mkdirs();
		if (!created) {
			LOG.error("创建目录失败：" + path);
		}
		return created;
	}

	/**
	 * 复制文件，目标已存在时覆盖
	 * @param srcPath  源文件
	 * @param destPath 目标文件
	 * @throws IOException 源文件不存在或复制失败
	 */
	public static void copyFile(String srcPath, String destPath) throws IOException {
		File dest = new File(destPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		Files.copy(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 把源目录下的全部内容复制到目标目录（目标目录不存在时创建）；源目录不存在时不做处理
	 * @param srcPath  源目录
	 * @param destPath 目标目录
	 * @throws IOException 复制失败
	 */
	public static void copyFolder(String srcPath, String destPath) throws IOException {
		File src = new File(srcPath);
		if (!src.isDirectory()) {
			LOG.warn("源目录不存在，不复制：" + srcPath);
			return;
		}
		FileUtils.copyDirectory(src, new File(destPath));
	}

	/**
	 * 删除文件
	 * @param path 文件路径
	 * @return 删除成功返回true，文件不存在返回false
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		boolean deleted = file.delete();
		if (!deleted) {
			LOG.error("删除文件失败：" + path);
		}
		return deleted;
	}

	/**
	 * 把文本（UTF-8）写入文件，文件已存在时覆盖，上级目录不存在时创建
	 * @param path    文件路径
	 * @param message 文本内容
	 * @throws IOException 写入失败
	 */
	public void writeMessageToFile(String path, String message) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), (message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
	}
}
