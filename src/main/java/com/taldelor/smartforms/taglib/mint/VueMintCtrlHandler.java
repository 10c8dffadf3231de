/*
 * Base for handlers that turn a jsoup form element into a render result for the mint templates. A
 * subclass implements render and, as TextFieldHandler does, builds its data map with
 * putBaseDataMap, fills a FreeMarker template from the shared folder and passes the output to
 * wrap. The three option helpers each return label/value maps, read from the staticvalue
 * attribute, an SQL query in the data attribute, or system metadata named by bindingResource, and
 * give an empty list when that attribute is blank.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.service.DatSystemMetaResourceService;
import com.taldelor.smartforms.service.TagLibBoundDataService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public abstract class VueMintCtrlHandler {
	private static final Logger LOG = LoggerFactory.getLogger(CheckBoxHandler.class);
	protected FreeMarkUtil fmkUtils = new FreeMarkUtil("/com/taldelor/smartforms/templates/mint");
	/**
	 * Read once when the handler is constructed, so the services fetched below come from the
	 * context current at that moment.
	 */
	protected WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
	public abstract MintCtrlRenderResultVO render(String  appId,
			String formName, Element domElem);
	
	/**
	 * Puts the template output inside a new div; blank output returns null so callers can fall
	 * back to the original element.
	 */
	protected Element wrap(String elmhtml) {
		Element newElem = null;
		if(StringUtils.isNotBlank(elmhtml)) {
			newElem = new Element("div");
			newElem.html(elmhtml);
		}
		return newElem;
	}
	
	/**
	 * These keys are the names the templates read; the label comes from the mintLabel attribute,
	 * and a missing attribute becomes an empty string through jsoup's attr.
	 */
	protected Map<String, Object> putBaseDataMap(Element domElem) {
		Map<String, Object> baseMap = new HashMap<String, Object>();
		baseMap.put("tagName", domElem.tagName());
		baseMap.put("name", domElem.attr("name"));
		baseMap.put("value", domElem.attr("value"));
		baseMap.put("id", domElem.attr("id"));
		baseMap.put("label", domElem.attr("mintLabel"));
		return baseMap;
	}
	
	@SuppressWarnings("unchecked")
	protected List<Map<String, String>> parseStaticValue(Element domElem) {
		List<Map<String, String>> options = new ArrayList<Map<String, String>>();
		String name = domElem.attr("name"); 
		String staticValue = domElem.attr("staticvalue");
		if(StringUtils.isNotBlank(staticValue)) {
			// Items are comma-separated, each either "value" or "value|label": "a|Apple, b" yields
			// value a with label Apple and value b with label b; text after a second pipe is
			// ignored and items with a blank value are dropped.
			String[] staticValues = staticValue.split(",");
			for(String temp: staticValues) {
				try {
					String rs[] = temp.split("\\|");
					String label = "";
					String optval = "";
					if(rs.length > 0) {
						if(rs.length == 1) {
							label = rs[0].trim();
							optval = rs[0].trim(); 
						}else{
							label = rs[1].trim();
							optval = rs[0].trim(); 
						}
					}
					if(StringUtils.isNotBlank(optval)) {
						Map<String, String> opt = new HashMap<String, String>();
						opt.put("label", label);
						opt.put("value", optval);
						options.add(opt);
					}
				} catch (Exception e) {
					LOG.error("SOT复选框控件解析静态值发生异常！tagName=" + name + ", " + "staticvalue=" + staticValue, e);
				} 
			}
		}
		return options;
	}
	
	protected List<Map<String, String>> getSqlData(Element domElem) {
		List<Map<String, String>> options = new ArrayList<Map<String, String>>(); 
		String sql = domElem.attr("data");
		if(StringUtils.isNotBlank(sql)) {
			TagLibBoundDataService tagLibBoundDataService = webctx.getBean(TagLibBoundDataService.class);
			// 通过在绑定上编辑的sql语句获取绑定数据
			List<Map<String, Object>> comboDatas = tagLibBoundDataService.getDatas(sql);
			// Unlike parseStaticValue, rows with a blank VALUE are still added, with "" as the
			// value; columns are read by the upper-case keys TEXT and VALUE.
			for (Map<String, Object> comboData : comboDatas) {
				String label = Objects.toString(comboData.get("TEXT"), null);
				String optval = Objects.toString(comboData.get("VALUE"), null);
				Map<String, String> opt = new HashMap<String, String>();
				opt.put("label", StringUtils.isBlank(label) ? "" : label.trim());
				opt.put("value", StringUtils.isBlank(optval) ? "" : optval.trim());
				options.add(opt);
			}
		}
		return options;
	}
	
	protected List<Map<String, String>> getBindingResource(Element domElem) {
		List<Map<String, String>> options = new ArrayList<Map<String, String>>(); 
		String bindingResource = domElem.attr("bindingResource");
		if(StringUtils.isNotBlank(bindingResource)) {
			DatSystemMetaResourceService resourceService = webctx.getBean(DatSystemMetaResourceService.class);
			// 通过绑定的资源获取系统元数据
			List<DatSystemMeta> systemMetas = resourceService.getSystemMeta(bindingResource);
			// Each metadata entry becomes one option, metaName as label and metaValue as value,
			// both trimmed, with blank ones turned into "".
			for (DatSystemMeta meta : systemMetas) {
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				Map<String, String> opt = new HashMap<String, String>();
				opt.put("label", StringUtils.isBlank(metaName) ? "" : metaName.trim());
				opt.put("value", StringUtils.isBlank(metaValue) ? "" : metaValue.trim());
				options.add(opt);
			}
		}
		return options;
	}
	
}
