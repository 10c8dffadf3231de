/*
 * Loads the control templates offered by the VUI designer from vuiregctrls.xml in the classpath
 * root directory. getVuiCtrls builds that file path, parses it with dom4j and maps each
 * /root/vuictrl element to a VuiCtrlTemplateProperty. It calls resolveType to turn the ctrltype
 * text into a VuiCtrlType. Nothing is cached, so each call rereads the file.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.exentity.VuiCtrlTemplateProperty;
import com.taldelor.smartforms.exentity.VuiCtrlTemplateProperty.VuiCtrlType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VuiDesignerCtrlTmplUtils {
	private static final Logger LOG = LoggerFactory.getLogger(VuiDesignerCtrlTmplUtils.class);
	private static final String VUI_CTRL_PATH = "/root/vuictrl";

	public static List<VuiCtrlTemplateProperty> getVuiCtrls() {
		List<VuiCtrlTemplateProperty> retPropList = new ArrayList<>();
		String path = VuiCtrlTemplateProperty.class.getResource("/").getPath();
		path = (path == null ? "" : path.trim());
		Properties sysprop = System.getProperties();
		String osname = sysprop.getProperty("os.name");
		LOG.debug("OS.NAME=" + osname);
		// On Windows the URL path takes the form /C:/..., so the leading slash is dropped before
		// the path is used for a File.
		if(osname.toLowerCase().contains("windows")) {
			//Windows系统路径可能以/开头，需要去除
			if(path.startsWith("/")) {
				path = path.substring(1);
			}
		}
		if(!path.endsWith("/")) {
			path += "/";
		}
		path += "vuiregctrls.xml";
		LOG.debug("VUI标准控件库文件：" + path);
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			// A parse failure is logged and leaves document null, so the method returns an empty
			// list rather than throwing.
			document = reader.read(new File(path));
		} catch (DocumentException e) {
			LOG.error("读取VUI控件注册文件失败！文件路径=" + path, e);
			document = null;
		}
		if(document != null) {
			LOG.debug(document.asXML());
			List<Element> vuictrlList = document.selectNodes(VUI_CTRL_PATH);
			for(Element vuictrl : vuictrlList) {
				VuiCtrlTemplateProperty tmprop = new VuiCtrlTemplateProperty();
				String tmplId = vuictrl.elementTextTrim("tmplid");
				tmprop.setTmplId(tmplId);
				tmprop.setCtrlName(vuictrl.elementTextTrim("ctrlname"));
				String ctrlType = vuictrl.elementTextTrim("ctrltype");
				Optional<VuiCtrlType> vctype = resolveType(ctrlType);
				// Unknown or missing ctrltype text leaves the control type null.
				tmprop.setCtrlType(vctype.isPresent() ? vctype.get() : null);
				tmprop.setIconCls(vuictrl.elementTextTrim("iconcls"));
				tmprop.setTmplCode(vuictrl.elementTextTrim("tmplcode"));
				String ctrlProps = vuictrl.elementTextTrim("props");
				// Only text wrapped in square brackets is kept; blank text or anything else, such
				// as "{a:1}", becomes "[]".
				if(StringUtils.isBlank(ctrlProps) || !ctrlProps.startsWith("[") || !ctrlProps.endsWith("]")) {
					ctrlProps = "[]";
				}
				tmprop.setCtrlProps(ctrlProps);
				tmprop.setCtXtype(vuictrl.elementTextTrim("ctxtype"));
				retPropList.add(tmprop);
			}
		}
		return retPropList;
	}
	
	/**
	 * Compares each constant's toString() with typeName exactly and case-sensitively. A null or
	 * unmatched name gives an empty Optional, and if several constants match, the last one wins.
	 */
	public static Optional<VuiCtrlType> resolveType(String typeName) {
		Optional<VuiCtrlType> optType = Optional.empty();
		for(VuiCtrlType ctype : VuiCtrlType.values()) {
			if(ctype.toString().equals(typeName)) {
				optType = Optional.of(ctype);
			}
		}
		return optType;
	}
}
