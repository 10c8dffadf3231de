/*
 * Stores, lists, deletes and serves attachments that belong to documents, with file locations
 * built under the upload directory read from the "syscfg" configuration. A single upload writes
 * the bytes to disk and saves a record whose file path is relative to that directory. Download,
 * PDF viewing, Office preview and image display each load the record, require the owning document
 * to exist and the current user to pass the document service's right check, and then stream the
 * file. Chunked upload is a two-step protocol: breakpointUpload stores each piece as a file named
 * by its index inside a folder named by fileMd5 and saves a placeholder record with that value as
 * its id. mergeChunks with action=checkChunk tells the client whether a piece is already stored,
 * and with action=mergeChunks joins the pieces in numeric order and replaces the placeholder with
 * a complete record.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatAttachmentMimeType;
import com.taldelor.smartforms.entity.DatDocAttachment;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatAttachmentMimeTypeService;
import com.taldelor.smartforms.service.DatDocAttachmentService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpResponseUtils;
import com.taldelor.smartforms.utils.OfficeToPdfUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/file")
public class AttachmentFileController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(AttachmentFileController.class);

	@Autowired
	private DatDocAttachmentService datDocAttachmentService;

	@Autowired
	private SysConfigurationService sysConfigurationService;

	@Autowired
	private DatAttachmentMimeTypeService datAttachmentMimeTypeService;

	@Autowired
	private DatDocumentRightService datDocumentRightService;

	@Autowired
	private DatDocumentService datDocumentService;

	/**
	 * Answers with state true and the saved record, or state false with the exception message. An
	 * empty file skips every branch and returns a map with no state key at all.
	 */
	@ResponseBody
	@RequestMapping("/upload")
	public Map<String, Object> upload(@RequestParam("file") MultipartFile file, HttpServletRequest request,
			String docUid, String folder, String encrypt, Integer maxTotal) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// A literal "null" string is treated like a blank folder, so such requests share the
			// document's root folder in the count query and in the saved record.
			if (StringUtils.isBlank(folder) || folder.equalsIgnoreCase("null")) {
				folder = "";
			}
			// 验证可上传数量
			if (maxTotal != null && maxTotal > 0) {
				List<DatDocAttachment> datDocAttachments = datDocAttachmentService.getDownloadAttachment(docUid,
						folder);
				int count = datDocAttachments.size();
				if (count > maxTotal) {
					throw new Exception("已超过附件最大允许上传数量");
				}
			}
			if (!file.isEmpty()) {
				Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
				String basePath = config.get("uploadFileDir") + "";
				// 文件原名称
				String filename = file.getOriginalFilename();
				result.put("name", filename);
				String suffix = "";
				// The suffix keeps its dot and comes from the last dot, so "a.tar.gz" gives ".gz".
				// A name whose only dot is the first character, such as ".env", gets no suffix
				// because indexOf must be greater than zero.
				if (file.getOriginalFilename().indexOf(".") > 0) {
					suffix = file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf("."));
				}
				// 1.构建本地文件路径
				String path = File.separatorChar + docUid.replaceAll(":", "_");
				FileUtil.createDir(basePath + path);
				// 基础路径/随机文件夹
				path = File.separatorChar + UUID.randomUUID().toString();
				FileUtil.createDir(basePath + path);
				// 路径/随机名称
				// ====判断是否启动随机文件路径
				if ("enabled".equals(encrypt)) {
					// With encrypt set to "enabled" the file gets a random UUID name that keeps
					// the original suffix. Otherwise FilenameUtils.getName drops any directory
					// part of the client-supplied name, so "C:\\docs\\a.txt" is stored as "a.txt".
					path += File.separatorChar + UUID.randomUUID().toString() + suffix;
				} else {
					path += File.separatorChar + FilenameUtils.getName(filename);
				}
				// 构建文件输出流
				FileOutputStream outputStream = new FileOutputStream(basePath + path);
				// 2.将上传文件复制到指定文件夹
				InputStream inputStream = file.getInputStream();
				byte[] b = new byte[1024 * 1024];
				int bytesum = 0;
				int byteread = 0;
				while ((byteread = inputStream.read(b)) != -1) {
					bytesum += byteread;
					outputStream.write(b, 0, byteread);
					outputStream.flush();
				}
				inputStream.close();
				outputStream.close();
				// 3.将文件信息保存到数据库
				DatDocAttachment datDocAttachment = new DatDocAttachment();
				datDocAttachment.setAttachmentName(filename);
				datDocAttachment.setFileName(filename);
				datDocAttachment.setFileExt(suffix);
				datDocAttachment.setFileSize(file.getSize());
				datDocAttachment.setDocumentId(docUid);
				// ==使用相对于上传路径下的相对路径
				datDocAttachment.setFilePath(path);
				datDocAttachment.setAttachmentFolder(folder);
				datDocAttachment.setCreateTime(new Timestamp(System.currentTimeMillis()));
				datDocAttachment.setCreator(getEmployeeNum());
				datDocAttachment.setUpdateBy(getEmployeeNum());
				datDocAttachment.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				// 4.保存信息到数据库
				datDocAttachment = datDocAttachmentService.save(datDocAttachment);
				result.put("datDocAttachment", datDocAttachment);
				result.put("state", true);
				return result;
			}
		} catch (Exception e) {
			LOG.error("附件上传出现异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}

	/**
	 * Any exception from the service is swallowed, and the client then receives an empty list.
	 */
	@ResponseBody
	@RequestMapping("/getDownloadAttachment")
	public List<DatDocAttachment> getDownloadAttachment(String docUid, String folder) {
		List<DatDocAttachment> datDocAttachments = new ArrayList<DatDocAttachment>();
		try {
			datDocAttachments = datDocAttachmentService.getDownloadAttachment(docUid, folder);
		} catch (Exception e) {

		}
		return datDocAttachments;
	}

	/**
	 * Reports state and msg, plus the attachmentId on success. An unknown attachment id fails when
	 * reading its document id and lands in the outer catch with that exception's message.
	 */
	@ResponseBody
	@RequestMapping("/deleteAttachment")
	public Map<String, Object> deleteAttachment(String attachmentId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			DatDocAttachment datDocAttachment = datDocAttachmentService.getAttachmentById(attachmentId);
			// 获取对应的document
			DatDocument datdoc = datDocumentService.load(datDocAttachment.getDocumentId());
			if (datdoc == null) {
				String msg = "无法获取附件文档！documentId=" + datDocAttachment.getDocumentId();
				result.put("state", false);
				result.put("msg", msg);
			} else {
				// Both the right check and the deletion are in this inner try, so a failed
				// deletion is also reported with the permission message.
				try {
					// The right check signals denial by throwing, so the deletion runs only after
					// it returns normally.
					datDocumentService.valiateDataRight(datdoc.getDocumentId());
					datDocAttachmentService.deleteAttachment(attachmentId);
					result.put("attachmentId", attachmentId);
					result.put("state", true);
				} catch (Exception ex) {
					LOG.error("下载文件没有阅读权限异常！", ex);
					String msg = "当前用户无法获得文档读取权限赋权，无法删除附件！";
					result.put("state", false);
					result.put("msg", msg);
				}
			}

		} catch (Exception e) {
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}

	// 下载附件
	@RequestMapping("/download")
	public void download(String attachmentId, HttpServletRequest request, HttpServletResponse response,
			String fileOpen) {
		// 设置response 编码
		response.setCharacterEncoding("utf-8");
		// Streams the stored file to the response. Failures before streaming either write an HTML
		// redirect script or are only logged, leaving the response without a body.
		try {
			DatDocAttachment datDocAttachment = datDocAttachmentService.getAttachmentById(attachmentId);
			// 获取对应的document document为空，不处理。 不为空，验证权限。
			DatDocument datdoc = datDocumentService.load(datDocAttachment.getDocumentId());
			// A missing document or a failed right check writes a redirect script built by
			// HttpResponseUtils instead of file bytes, then returns.
			if (datdoc == null) {
				String urlMsg = "无法获取附件文档！documentId=" + datDocAttachment.getDocumentId();
				response.setHeader("Content-type", "text/html;charset=UTF-8");
				PrintWriter out = response.getWriter();
				String redirect = HttpResponseUtils.createRedirectErrorScript(request.getContextPath(), urlMsg);
				out.println(redirect);
				return;
			} else {
				try {
					datDocumentService.valiateDataRight(datdoc.getDocumentId());
				} catch (Exception ex) {
					LOG.error("下载文件没有阅读权限异常！", ex);
					String urlMsg = "当前用户无法获得文档读取权限赋权，附件下载失败！";
					response.setHeader("Content-type", "text/html;charset=UTF-8");
					PrintWriter out = response.getWriter();
					String redirect = HttpResponseUtils.createRedirectErrorScript(request.getContextPath(), urlMsg);
					out.println(redirect);
					return;
				}

			}

			response.setContentType("multipart/form-data");
			String contentAct = "attachment";
			// A non-blank fileOpen value switches the disposition to inline so the browser shows
			// the file instead of saving it.
			if (StringUtils.isNotBlank(fileOpen)) {
				contentAct = "inline";
			}
			response.setHeader("Content-Disposition", contentAct + ";fileName=''");
			// Uses the stored file path exactly as saved on the record. File.length returns 0 when
			// the file does not exist.
			long fileLength = new File(datDocAttachment.getFilePath()).length();
			String extName = FilenameUtils.getExtension(datDocAttachment.getAttachmentName());
			// The MIME type is looked up by the attachment name's extension in the mime-type
			// table. Extensions not found there fall back to application/octet-stream.
			DatAttachmentMimeType mimeType = datAttachmentMimeTypeService.loadByExtName(extName);
			String mimeTypeName = "";
			if (mimeType != null) {
				mimeTypeName = mimeType.getMimeType();
			} else {
				mimeTypeName = "application/octet-stream";
			}
			response.setContentType(mimeTypeName);
			// URLEncoder produces form encoding, so "my file.pdf" becomes "my+file.pdf" in the
			// header.
			String fileName = URLEncoder.encode(datDocAttachment.getAttachmentName(), "UTF-8");
			response.setHeader("Content-disposition", contentAct + "; filename=" + fileName);
			response.setHeader("Content-Length", String.valueOf(fileLength));
			// try-with-resources closes both streams. A failure while copying is only logged, so
			// the client may receive a truncated body.
			try (BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(datDocAttachment.getFilePath()));
					BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream())) {
				byte[] buff = new byte[2048];
				int bytesRead;
				while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
					bos.write(buff, 0, bytesRead);
				}
			} catch (Exception ex) {
				LOG.error("创建附件数据流文件时发生异常！", ex);
			}

		} catch (Exception e) {
			LOG.error("附件下载出现异常！", e);
		}

	}

	/**
	 * 校验当前用户对附件所属文档的阅读权限, 与下载相同
	 */
	private void validateDocumentRight(DatDocAttachment datDocAttachment) throws Exception {
		// Throws when the document cannot be loaded, so each caller handles a missing document in
		// its own catch block in the same way as a denied right.
		DatDocument datdoc = datDocumentService.load(datDocAttachment.getDocumentId());
		if (datdoc == null) {
			throw new Exception("无法获取附件文档！documentId=" + datDocAttachment.getDocumentId());
		}
		datDocumentService.valiateDataRight(datdoc.getDocumentId());
	}

	// Office文件在线预览
	@SuppressWarnings("resource")
	@RequestMapping("/officeView")
	public ModelAndView officeView(String attachmentId) {
		// Picks a view by the stored extension: PDFs and converted Office files go to the pdfIndex
		// view with the attachmentId, images redirect to showImage, and everything else, including
		// any exception, goes to the error view.
		ModelAndView mav = new ModelAndView();
		try {
			DatDocAttachment datDocAttachment = datDocAttachmentService.getAttachmentById(attachmentId);
			validateDocumentRight(datDocAttachment);
			// ===Office文件进行预览处理
			String filePath = datDocAttachment.getFilePath();
			// 获取文件扩展名
			String fileExt = datDocAttachment.getFileExt();
			File file = new File(filePath);
			// 根据扩展名区分文件类型，pdf文件直接在线打开，doc 进行转换
			if (".pdf".equalsIgnoreCase(fileExt)) {
				mav.addObject("attachmentId", attachmentId);
				mav.setViewName("/console/pdfIndex");
				return mav;
			} else if (".doc".equalsIgnoreCase(fileExt) || ".ppt".equalsIgnoreCase(fileExt)
					|| ".xls".equalsIgnoreCase(fileExt) || ".pptx".equalsIgnoreCase(fileExt)
					|| ".xlsx".equalsIgnoreCase(fileExt) || ".docx".equalsIgnoreCase(fileExt)) {
				// The PDF is written next to the source with the extension replaced, so
				// "/x/report.docx" becomes "/x/report.pdf". viewPdf derives the same path.
				String pdf = filePath.substring(0, filePath.lastIndexOf("."));
				String pdfFilePath = pdf + ".pdf";
				File outputFile = new File(pdfFilePath);
				File inputFile = new File(filePath);
				// 获取系统配置
				Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
				String openOfficeIp = (String) config.get("openOfficeIp");
				// A missing openOfficePort value concatenates to the string "null", which is not
				// blank, so parseInt throws and the error view shows that exception's message.
				Integer openOfficePort = 0;
				String port = config.get("openOfficePort") + "";
				if (StringUtils.isNotBlank(port)) {
					openOfficePort = Integer.parseInt(port.trim());
				}
				// Only a return code of 0 counts as success. Any other code shows the same fixed
				// error text.
				int code = OfficeToPdfUtil.office2PDF(inputFile, outputFile, openOfficeIp, openOfficePort);
				if (code == 0) {
					mav.addObject("attachmentId", attachmentId);
					mav.setViewName("/console/pdfIndex");
					return mav;
				} else {
					mav.addObject("error", "office 文件转pdf 出现异常，异常代码:1");
					mav.setViewName("/console/error");
				}
			} else if (isImage(file)) {
				mav.setViewName("redirect:/console/file/showImage/" + attachmentId + ".xsp");
			} else {
				mav.addObject("error", "抱歉，在线预览文档仅支持pdf和office文件");
				mav.setViewName("/console/error");
			}
		} catch (Exception e) {
			mav.addObject("error", e.getMessage());
			mav.setViewName("/console/error");
			LOG.error("pdf附件预览出现异常", e);
		}
		return mav;
	}

	@RequestMapping("/viewPdf/{attachmentId}")
	public void viewPdf(@PathVariable String attachmentId, HttpServletRequest request, HttpServletResponse response) {
		// Serves the stored path with its extension replaced by ".pdf". For a PDF attachment this
		// is the file itself, and for an Office attachment it is the file officeView converted.
		response.setCharacterEncoding("utf-8");
		response.setContentType("multipart/form-data");
		try {
			DatDocAttachment datDocAttachment = datDocAttachmentService.getAttachmentById(attachmentId);
			validateDocumentRight(datDocAttachment);
			// ===处理pdf文件读取
			String filePath = datDocAttachment.getFilePath();
			String pdf = filePath.substring(0, filePath.lastIndexOf("."));
			filePath = pdf + ".pdf";
			request.setCharacterEncoding("UTF-8");
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			long fileLength = new File(filePath).length();
			// The content type comes from the original attachment name's extension, not from
			// ".pdf", with application/octet-stream as the fallback.
			String extName = FilenameUtils.getExtension(datDocAttachment.getAttachmentName());
			DatAttachmentMimeType mimeType = datAttachmentMimeTypeService.loadByExtName(extName);
			String mimeTypeName = "";
			if (mimeType != null) {
				mimeTypeName = mimeType.getMimeType();
			} else {
				mimeTypeName = "application/octet-stream";
			}
			response.setContentType(mimeTypeName);
			String fileName = URLEncoder.encode(datDocAttachment.getAttachmentName(), "UTF-8");
			response.setHeader("Content-disposition", "attachment;filename=" + fileName);
			response.setHeader("Content-Length", String.valueOf(fileLength));
			// The streams are closed only when the copy finishes. Any exception is just logged,
			// and no error body is written.
			bis = new BufferedInputStream(new FileInputStream(filePath));
			bos = new BufferedOutputStream(response.getOutputStream());
			byte[] buff = new byte[2048];
			int bytesRead;
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
			bis.close();
			bos.close();
		} catch (Exception e) {
			LOG.error("pdf附件预览出现异常", e);
		}
	}

	/**
	 * Returns true when ImageIO can open an image input stream on the file. It does not read or
	 * decode any image data. A null stream or an exception gives false.
	 */
	boolean isImage(File file) {
		boolean flag = false;
		try {
			ImageInputStream imageInput = ImageIO.createImageInputStream(file);
			if (imageInput == null) {
				return flag;
			}
			imageInput.close();
			flag = true;
		} catch (Exception e) {
			LOG.error("附件预览判断图片出现异常", e);
		}
		return flag;
	}

	@RequestMapping("/showImage/{attachmentId}")
	@ResponseBody
	public void showImage(@PathVariable String attachmentId, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The second call replaces the first, so every file is sent as image/jpeg whatever its
		// actual format.
		response.setContentType("text/html; charset=UTF-8");
		response.setContentType("image/jpeg");
		// The output stream is taken before the right check. On any failure nothing is written,
		// and the finally block still closes both streams.
		OutputStream os = response.getOutputStream();
		FileInputStream fis = null;
		try {
			DatDocAttachment datDocAttachment = datDocAttachmentService.getAttachmentById(attachmentId);
			validateDocumentRight(datDocAttachment);
			String filePath = datDocAttachment.getFilePath();
			fis = new FileInputStream(filePath);
			int count = 0;
			byte[] buffer = new byte[1024 * 1024];
			while ((count = fis.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.flush();
		} catch (Exception e) {
			LOG.error("附件预览判断图片出现异常", e);
		} finally {
			if (os != null) {
				os.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	// ---------断点续传上传附件 开始------------
	@RequestMapping("/breakpoint/upload")
	public void breakpointUpload(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("file") MultipartFile file, String docUid, String folder, String encrypt, Integer maxTotal) {
		// Always answers with a JSON map written through HttpResponseUtils: state true with the
		// record, or state false with the message.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 文件夹为空处理
			if (StringUtils.isBlank(folder) || folder.equalsIgnoreCase("null")) {
				folder = "";
			}
			// 验证可上传数量
			if (maxTotal != null && maxTotal > 0) {
				List<DatDocAttachment> datDocAttachments = datDocAttachmentService.getDownloadAttachment(docUid,
						folder);
				int count = datDocAttachments.size();
				if (count > maxTotal) {
					throw new Exception("已超过附件最大允许上传数量");
				}
			}

			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload sfu = new ServletFileUpload(factory);
			// 避免中文不兼容
			sfu.setHeaderEncoding("utf-8");
			// ====断点续传处理
			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			String savePath = config.get("uploadFileDir") + "";
			// 保存在默认文件夹
			String path = File.separatorChar + docUid.replaceAll(":", "_");
			path = savePath + path;
			// 创建的文件夹放在临时文件夹里面
			FileUtil.createDir(path);
			// 获取当前分块数--默认为0
			String chunk = request.getParameter("chunk");
			// A request without a chunk parameter is stored as piece 0, so a file sent in one
			// piece still follows the merge path.
			if (StringUtils.isBlank(chunk)) {
				chunk = "0";
			}
			// 拿到当前临时文件夹名字
			String fileMd5 = request.getParameter("fileMd5");
			// fileMd5 must equal its own base name and must not be "..", so it cannot contain a
			// directory part. chunk must be all digits, which later lets mergeChunks sort pieces
			// with Integer.parseInt.
			if (!StringUtils.equals(FilenameUtils.getName(fileMd5), fileMd5) || "..".equals(fileMd5)
					|| !StringUtils.isNumeric(chunk)) {
				throw new Exception("分片参数不合法");
			}
			path += File.separatorChar + fileMd5;
			FileUtil.createDir(path);
			// 以当前分片的索引值为文件名称创建临时分片文件
			path += File.separator + chunk;
			File chunkFile = new File(path);
			// Overwrites any existing file for this index, so resending a piece replaces it
			// instead of duplicating it.
			FileUtils.copyInputStreamToFile(file.getInputStream(), chunkFile);
			// ====处理完成

			// 文件原名称
			String filename = file.getOriginalFilename();
			result.put("name", filename);
			String suffix = "";
			if (file.getOriginalFilename().indexOf(".") > 0) {
				suffix = file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf("."));
			}
			// Holds only the final file name, not a directory path. mergeChunks later places it
			// inside a random folder.
			String filePath = "";
			// ===判断是否启动随机文件路径
			if ("enabled".equals(encrypt)) {
				filePath += UUID.randomUUID().toString() + suffix;
			} else {
				filePath += FilenameUtils.getName(filename);
			}

			// 3.将文件信息保存到数据库
			DatDocAttachment datDocAttachment = new DatDocAttachment();
			// 以文件MD5作为附件ID
			datDocAttachment.setAttachmentId(fileMd5);
			// Each piece request builds and saves this record again under the fileMd5 id. The file
			// size is left unset until the merge.
			datDocAttachment.setAttachmentName(filename);
			datDocAttachment.setFileName(filename);
			datDocAttachment.setFileExt(suffix);
			datDocAttachment.setDocumentId(docUid);
			// ==使用相对于上传路径下的相对路径
			datDocAttachment.setFilePath(filePath);
			datDocAttachment.setAttachmentFolder(folder);
			datDocAttachment.setCreateTime(new Timestamp(System.currentTimeMillis()));
			datDocAttachment.setCreator(getEmployeeNum());
			datDocAttachment.setUpdateBy(getEmployeeNum());
			datDocAttachment.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			// 4.保存指定MD5比对
			datDocAttachment = datDocAttachmentService.saveById(datDocAttachment);
			result.put("datDocAttachment", datDocAttachment);
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("附件断点续传异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		// Written for both success and failure, because the catch only fills the map.
		HttpResponseUtils.output(response, JSON.toJSONString(result));
	}
	// ---------断点续传上传附件 结束------------

	// ---------断点续传上传合并分块 开始------------
	@RequestMapping("/breakpoint/merge")
	public void mergeChunks(HttpServletRequest request, HttpServletResponse response, String docUid) {
		// An invalid fileMd5 returns without writing any response body.
		String fileMd5 = request.getParameter("fileMd5");
		if (!StringUtils.equals(FilenameUtils.getName(fileMd5), fileMd5) || "..".equals(fileMd5)) {
			return;
		}
		// ====断点续传处理
		Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
		String savePath = config.get("uploadFileDir") + "";
		// 保存在默认文件夹
		String path = File.separatorChar + docUid.replaceAll(":", "_");
		path = savePath + path;
		// 创建的文件夹放在临时文件夹里面
		FileUtil.createDir(path);

		try {
			String action = request.getParameter("action");
			// A missing action parameter throws here and is only logged. An unrecognised action
			// does nothing.
			if (action.equals("mergeChunks")) {
				File f = new File(path + File.separatorChar + fileMd5);
				// Only regular files are merged. If the fileMd5 folder does not exist, listFiles
				// returns null, Arrays.asList then throws, and the error is logged.
				File[] fileArray = f.listFiles(new FileFilter() {
					// 过滤掉子文件夹
					@Override
					public boolean accept(File pathname) {
						if (pathname.isDirectory()) {
							return false;
						}
						return true;
					}
				});
				List<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
				// Sorts by numeric value, so piece "2" comes before "10", which a plain name sort
				// would reverse. The comparator never returns 0, which works because each index
				// names exactly one file.
				Collections.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName())) {
							return -1;
						}
						return 1;
					}
				});
				// 根据Id查询对应文件
				DatDocAttachment datDocAttachment = datDocAttachmentService.getNotSetFileById(fileMd5);

				// 创建随机文件夹
				String filePath = path + (File.separatorChar + UUID.randomUUID().toString());
				FileUtil.createDir(filePath);
				// 以原文件名
				filePath += (File.separatorChar + datDocAttachment.getFilePath());
				File outputFile = new File(filePath);
				// 副本
				DatDocAttachment tmp = new DatDocAttachment();
				BeanUtils.copyProperties(datDocAttachment, tmp);
				outputFile.createNewFile();
				// 输出文件流
				FileChannel outChnnel = new FileOutputStream(outputFile).getChannel();
				// transferTo appends each piece to the output channel in sorted order, and each
				// piece file is deleted once it has been copied.
				for (File file : fileList) {
					FileChannel inChannel = new FileInputStream(file).getChannel();
					inChannel.transferTo(0, inChannel.size(), outChnnel);
					inChannel.close();
					// 删除分片文件
					file.delete();
				}
				outChnnel.close();

				// 设置文件路径
				datDocAttachment.setFileSize(outputFile.length());
				// Removing the savePath prefix makes the path relative. For example, savePath
				// "/data/up" and "/data/up/doc_1/u/a.pdf" give "/doc_1/u/a.pdf".
				datDocAttachment.setFilePath(filePath.replace(savePath, ""));
				// 删除不完整的附件
				datDocAttachmentService.deleteAttachment(fileMd5);
				// 重新保存
				datDocAttachmentService.save(datDocAttachment);

				// 清除MD5文件夹
				File tempFile = new File(path + File.separator + fileMd5);
				// File.delete removes a directory only when it is empty, which depends on the
				// piece files having been deleted in the loop above.
				if (tempFile.isDirectory() && tempFile.exists()) {
					tempFile.delete();
				}
			} else if (action.equals("checkChunk")) {
				// 获取当前分块数--默认为0
				String chunk = request.getParameter("chunk");
				// Reports ifExist 1 only when the piece file exists and its length equals
				// chunkSize, letting the client skip resending it. A missing or non-numeric
				// chunkSize throws, is logged, and no body is written.
				if (StringUtils.isBlank(chunk)) {
					chunk = "0";
				}
				String chunkSize = request.getParameter("chunkSize");
				File checkFile = new File(path + File.separatorChar + fileMd5 + File.separatorChar + chunk);
				response.setContentType("text/html;charset=utf-8");
				// 检查文件是否存在，且大小是否一致
				if (checkFile.exists() && checkFile.length() == Integer.parseInt(chunkSize)) {
					// 上传过
					response.getWriter().write("{\"ifExist\":1}");
				} else {
					// 没有上传过
					response.getWriter().write("{\"ifExist\":0}");
				}
			}
		} catch (Exception e) {
			LOG.error("附件断点续传合并异常", e);
		}
	}
	// ---------断点续传上传合并分块 结束------------
}
