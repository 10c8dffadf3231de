/*
 * Spring MVC controller under /console/esbService that manages locally stored ESB service records:
 * it lists, edits, deletes and binds them to an application and form, and imports or resyncs them
 * from a remote ESB admin API. Every remote admin call first posts the username and password from
 * the "syscfg" configuration to esbApiCfg + /token/getToken. When the reply's status is 1, the
 * returned tokenId goes out as a "token" header on the later calls. Service messages are stored as
 * W3C XML documents: incoming JSON becomes XML through obj2xml, and for editing or invoking, the
 * XML is turned back into JSON through xml2json.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.EsbAdapterInfo;
import com.taldelor.smartforms.entity.EsbServiceInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.EsbAdapterService;
import com.taldelor.smartforms.service.EsbServiceService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.FormatStr;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/esbService")
public class EsbServiceController {

	private static final Logger LOG = LoggerFactory.getLogger(EsbServiceController.class);

	@Autowired
	private EsbAdapterService esbAdapterService;
	
	@Autowired
	private SysConfigurationService sysConfigurationService;
	
	@Autowired
	private EsbServiceService esbServiceService;
	
	@Autowired
	private DatApplicationService datApplicationService;
	
	@Autowired
	private DatDocumentService datDocumentService;
	
	/**
	 * Renders the service console page with every adapter loaded, so the view can offer them as
	 * choices.
	 */
	@RequestMapping("/index")
	public ModelAndView index() {
		List<EsbAdapterInfo> adapters = esbAdapterService.findAll();
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.addObject("adapters", adapters);
		modelAndView.setViewName("/console/esb/service/index");
		return modelAndView;
	}

	/**
	 * Opens the import page scoped to one adapter; the adapterId is only passed through to the
	 * view for its later subShows and imports calls.
	 */
	@RequestMapping("/openImports")
	public ModelAndView openImports(String adapterId) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.addObject("adapterId", adapterId);
		modelAndView.setViewName("/console/esb/service/serviceList/index");
		return modelAndView;
	}

	@RequestMapping("/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String serviceNameSearch, String adapterId) {
		return esbServiceService.getService(page, rows, serviceNameSearch, adapterId);
	}
	
	/**
	 * Each id is resolved to its entity first and the whole list is deleted in one call. Any
	 * exception, including one from a lookup, is reported as code -1 with the exception message.
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("serviceIds[]") List<String> serviceIds) {
		Map<String, Object> map = new HashMap<>();
		try {
			List<EsbServiceInfo> services = new ArrayList<>();
			EsbServiceInfo info;
			for (String id : serviceIds) {
				info = this.esbServiceService.findById(id);
				services.add(info);
			}
			this.esbServiceService.delete(services);
			map.put("code", 200);
			map.put("msg", "删除成功");
		} catch (Exception e) {
			LOG.error("删除本地服务信息失败", e);
			map.put("code", -1);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Prepares the stored XML message for the JSON editor. Newlines, tabs and carriage returns are
	 * removed, and the exact two-space gap ">  <" is collapsed, so the serializer sees tag content
	 * rather than layout. Only that two-space sequence is collapsed; other runs of spaces between
	 * tags stay.
	 */
	@RequestMapping("/openEditPage")
	public ModelAndView openEditPage(String serviceId) {
		ModelAndView mav = new ModelAndView();
		EsbServiceInfo info = this.esbServiceService.findById(serviceId);
		mav.addObject("serviceId", serviceId);
		String xml = XmlDataUtils.toString(info.getJsonMsg()).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replace(">  <", "><");
		String json = this.xml2json(xml);
		mav.addObject("json", formatJson(json));
		mav.setViewName("/console/esb/service/editJson");
		return mav;
	}
	
	/**
	 * Reverse of openEditPage: fastjson parses the edited text, obj2xml turns it into XML, and the
	 * result replaces the stored document. A missing service yields code -1 with a message instead
	 * of an exception.
	 */
	@RequestMapping("/saveEdit")
	@ResponseBody
	public Map<String, Object> saveEdit(String serviceId, String json) {
		Map<String, Object> map = new HashMap<>();
		try {
			EsbServiceInfo info = this.esbServiceService.findById(serviceId);
			if (info != null) {
				info.setJsonMsg(XmlDataUtils.toW3CDocument(this.obj2xml(JSONObject.parseObject(json))));
				this.esbServiceService.update(info);
				map.put("msg", "保存成功");
				map.put("code", 200);
			} else {
				map.put("code", -1);
				map.put("msg", "服务不存在");
			}
		} catch (Exception e) {
			LOG.error("保存编辑报文失败", e);
			map.put("msg", e.getMessage());
			map.put("code", -1);
		}
		return map;
	}

	/**
	 * Refreshes the chosen services from the remote ESB. The basic-auth flag, message, code,
	 * description, name and tag are all overwritten with the remote values. The batch update runs
	 * only after the loop, so an exception on any service leaves every selected record unchanged
	 * in storage.
	 */
	@RequestMapping("/synSelectService")
	@ResponseBody
	public Map<String, Object> synSelectService(@RequestParam("serviceIds[]") List<String> serviceIds) {
		Map<String, Object> map = new HashMap<>();
		try {
			List<EsbServiceInfo> esbServiceInfos = new ArrayList<>();
			Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
			// 获取token
			JSONObject reqJson = new JSONObject();
			reqJson.put("userName", config.get("esbApiUnameCfg"));
			reqJson.put("password", config.get("esbApiUpwdCfg"));
			Map<String, String> reqMap = new HashMap<>();
			reqMap.put("Content-Type", "application/json");
			List<Exception> exceptions = new ArrayList<>();

			HttpReturnStatus loginResult = HttpClientUtils.doPost(config.get("esbApiCfg").toString() +"/token/getToken",
					reqJson.toJSONString(), reqMap, exceptions);
			
			JSONObject result = JSONObject.parseObject(loginResult.getMsg());
			if (result.getInteger("status") == 1) {
				Map<String, String> header = new HashMap<>();
				header.put("token", result.getJSONObject("data").getString("tokenId"));
				header.put("Content-Type", "application/json");
				HttpReturnStatus serviceDetail = new HttpReturnStatus();
				reqJson = new JSONObject();
				// reqJson is reused across iterations; put replaces servId each time, so every
				// request carries only the current service's code.
				for(String id:serviceIds){
					EsbServiceInfo esbServiceInfo = this.esbServiceService.findById(id);
					reqJson.put("servId", esbServiceInfo.getServiceCode());
					serviceDetail = HttpClientUtils.doPost(config.get("esbApiCfg").toString() + "/_admin/getServiceDetail", reqJson.toJSONString(), header, exceptions);
					// Only the "data" object of the detail reply is kept; its resultJson field is
					// itself a JSON string and is parsed again before conversion to XML.
					result = JSONObject.parseObject(serviceDetail.getMsg()).getJSONObject("data");
					esbServiceInfo.setIsBasic(result.getString("basicAuth"));
					esbServiceInfo.setJsonMsg(XmlDataUtils.toW3CDocument(this.obj2xml(JSONObject.parseObject(result.getString("resultJson")))));
					esbServiceInfo.setServiceCode(result.getString("servId"));
					esbServiceInfo.setServiceDec(result.getString("servDesc"));
					esbServiceInfo.setServiceName(result.getString("servName"));
					esbServiceInfo.setTag(result.getString("tagText"));
					esbServiceInfos.add(esbServiceInfo);
				}
				
				this.esbServiceService.update(esbServiceInfos);
				map.put("success", true);
				map.put("msg", "同步成功");
			} else {
				map.put("success", false);
				map.put("msg", "esb 应用登录失败");
			}
		} catch (Exception e) {
			LOG.error("同步选中的服务器失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Same refresh as synSelectService, but over every service of one adapter.
	 * getServiceByAdapterId returns row maps keyed by the column names SERVICECODE and SERVICE_ID.
	 * The code is sent to the remote API, and the id loads the entity that gets updated.
	 */
	@RequestMapping("/synAllService")
	@ResponseBody
	public Map<String, Object> synAllService(String adapterId) {
		Map<String, Object> map = new HashMap<>();
		try {
			List<EsbServiceInfo> esbServiceInfos = new ArrayList<>();
			Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
			// 获取token
			JSONObject reqJson = new JSONObject();
			reqJson.put("userName", config.get("esbApiUnameCfg"));
			reqJson.put("password", config.get("esbApiUpwdCfg"));
			Map<String, String> reqMap = new HashMap<>();
			reqMap.put("Content-Type", "application/json");
			List<Exception> exceptions = new ArrayList<>();

			HttpReturnStatus loginResult = HttpClientUtils.doPost(config.get("esbApiCfg").toString() +"/token/getToken",
					reqJson.toJSONString(), reqMap, exceptions);
			
			JSONObject result = JSONObject.parseObject(loginResult.getMsg());
			if (result.getInteger("status") == 1) {
				Map<String, String> header = new HashMap<>();
				header.put("token", result.getJSONObject("data").getString("tokenId"));
				header.put("Content-Type", "application/json");
				List<Map<String, Object>> services = this.esbServiceService.getServiceByAdapterId(adapterId);
				HttpReturnStatus serviceDetail = new HttpReturnStatus();
				reqJson = new JSONObject();
				for(int i = 0; i<services.size();i++){
					reqJson.put("servId", services.get(i).get("SERVICECODE"));
					serviceDetail = HttpClientUtils.doPost(config.get("esbApiCfg").toString() + "/_admin/getServiceDetail", reqJson.toJSONString(), header, exceptions);
					result = JSONObject.parseObject(serviceDetail.getMsg()).getJSONObject("data");
					EsbServiceInfo esbServiceInfo = this.esbServiceService.findById(services.get(i).get("SERVICE_ID").toString());
					esbServiceInfo.setIsBasic(result.getString("basicAuth"));
					esbServiceInfo.setJsonMsg(XmlDataUtils.toW3CDocument(this.obj2xml(JSONObject.parseObject(result.getString("resultJson")))));
					esbServiceInfo.setServiceCode(result.getString("servId"));
					esbServiceInfo.setServiceDec(result.getString("servDesc"));
					esbServiceInfo.setServiceName(result.getString("servName"));
					esbServiceInfo.setTag(result.getString("tagText"));
					esbServiceInfos.add(esbServiceInfo);
				}
				
				this.esbServiceService.update(esbServiceInfos);
				map.put("success", true);
				map.put("msg", "同步成功");
			} else {
				map.put("success", false);
				map.put("msg", "esb 应用登录失败");
			}
		} catch (Exception e) {
			LOG.error("同个适配器下的服务失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Pretty-prints JSON text by tracking quote state and nesting depth rather than parsing it;
	 * null or empty input returns "". Brackets and commas outside strings start a new line
	 * indented with one tab per level. For example, {"a":[1,2]} becomes {, then tab "a":[, then
	 * two tabs 1, then two tabs 2, then tab ], then }, each on its own line.
	 */
	public static String formatJson(String jsonStr) {
        if (null == jsonStr || "".equals(jsonStr)) return "";
        StringBuilder sb = new StringBuilder();
        char last = '\0';
        char current = '\0';
        int indent = 0;
        boolean isInQuotationMarks = false;
        for (int i = 0; i < jsonStr.length(); i++) {
            last = current;
            current = jsonStr.charAt(i);
            switch (current) {
                case '"':
                    // A quote right after a backslash is an escaped quote inside a string, so it
                    // must not flip the in-string state.
                    if (last != '\\'){
                        isInQuotationMarks = !isInQuotationMarks;
                    }
                    sb.append(current);
                    break;
                case '{':
                case '[':
                    sb.append(current);
                    if (!isInQuotationMarks) {
                        sb.append('\n');
                        indent++;
                        addIndentBlank(sb, indent);
                    }
                    break;
                case '}':
                case ']':
                    if (!isInQuotationMarks) {
                        sb.append('\n');
                        // Depth is lowered before indenting so the closing bracket lines up with
                        // the line that opened it.
                        indent--;
                        addIndentBlank(sb, indent);
                    }
                    sb.append(current);
                    break;
                case ',':
                    sb.append(current);
                    if (last != '\\' && !isInQuotationMarks) {
                        sb.append('\n');
                        addIndentBlank(sb, indent);
                    }
                    break;
                default:
                    sb.append(current);
            }
        }

        return sb.toString();
    }

    private static void addIndentBlank(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
    }
	
    /**
     * Opens the page for choosing the application a service is bound to; serviceId is only handed
     * to the view.
     */
    @RequestMapping("/setAppId")
	public ModelAndView setAppId(String serviceId) throws Exception {
		ModelAndView mav = new ModelAndView();
		mav.addObject("serviceId", serviceId);
		mav.setViewName("/console/esb/service/app/index");
		return mav;
	}
	
	/**
	 * Builds a one-level tree: a single root with id "0" whose children are all applications. Each
	 * child carries its app id as id and its title as text.
	 */
	@RequestMapping("/orgAppTree")
	@ResponseBody
	public List<Map<String,Object>> orgAppTree() {
		List<DatApplication> datappList=datApplicationService.listAll();
		List<Map<String,Object>> results = new ArrayList<>();
		List<Map<String,Object>> root = new ArrayList<>();
		for(DatApplication app : datappList) {
			Map<String,Object> map = new HashMap<>();
			map.put("id", app.getAppId());
			map.put("text", app.getAppTitle());
			map.put("url", "children");
			map.put("state", "");
			results.add(map);
		}
		Map<String,Object> rootMap = new HashMap<>();
		rootMap.put("id","0");
		rootMap.put("text","应用库列表");
		rootMap.put("children",results);
		root.add(rootMap);
		return root;
	}
	
	@RequestMapping("/dataView")
	public ModelAndView dataView(String appid,String serviceId) {
		ModelAndView model = new ModelAndView("/console/esb/service/app/dataGrid");
		model.addObject("appid", appid);
		model.addObject("serviceId", serviceId);
		return model;
	}
	
	/**
	 * Binding stores the chosen application id and form name on the service record. The lookup
	 * sits outside the try, so an exception from findById is not turned into a failure map.
	 */
	@RequestMapping("/binding")
	@ResponseBody
	public Map<String, Object> binding(String serviceId, String appId, String formName) {
		Map<String,Object> map = new HashMap<>();
		EsbServiceInfo esbServiceInfo = this.esbServiceService.findById(serviceId);
		try {
			esbServiceInfo.setAppId(appId);
			esbServiceInfo.setFormName(formName);
			this.esbServiceService.update(esbServiceInfo);
			map.put("success", true);
		} catch (Exception e) {

			LOG.error("ESB绑定表单和应用库失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Pages through the remote ESB's service list for the import dialog. The page number goes in
	 * page.pageNO, and the adapterId and search text go in queryCondition as servId and servName.
	 * A failed login or list reply yields total 0 with empty rows. There is no try block here, so
	 * exceptions reach the caller.
	 */
	@RequestMapping("/subShows")
	@ResponseBody
	public Map<String, Object> subShows(Integer page, String adapterId, String serviceNameSearch) {
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
		JSONObject reqJson = new JSONObject();
		reqJson.put("userName", config.get("esbApiUnameCfg"));
		reqJson.put("password", config.get("esbApiUpwdCfg"));
		Map<String, String> reqMap = new HashMap<>();
		reqMap.put("Content-Type", "application/json");
		List<Exception> exceptions = new ArrayList<>();
		HttpReturnStatus loginResult = HttpClientUtils.doPost(config.get("esbApiCfg").toString() +"/token/getToken",
				reqJson.toJSONString(), reqMap, exceptions);
		
		JSONObject result = JSONObject.parseObject(loginResult.getMsg());
		if (result.getInteger("status") == 1) {
			Map<String, String> header = new HashMap<>();
			header.put("token", result.getJSONObject("data").getString("tokenId"));
			header.put("Content-Type", "application/json");
			reqJson = new JSONObject();
			JSONObject reqJson_ = new JSONObject();
			reqJson_.put("pageNO", page);
			reqJson.put("page", reqJson_);
			reqJson_ = new JSONObject();
			reqJson_.put("servId", adapterId);
			reqJson_.put("servName", serviceNameSearch);
			reqJson.put("queryCondition", reqJson_);
			HttpReturnStatus serviceListResult = HttpClientUtils.doPost(config.get("esbApiCfg").toString() +"/_admin/getServiceList", reqJson.toJSONString(), header, exceptions);
			result = JSONObject.parseObject(serviceListResult.getMsg());
			if(result.getInteger("status") == 1) {
				map.put("total", result.getInteger("total"));
				map.put("rows", result.getJSONArray("data"));
			} else {
				map.put("total", 0);
				map.put("rows","");
			}
		} else {
			map.put("total", 0);
			map.put("rows","");
		}

		return map;
	}
	
	/**
	 * Imports one remote service as a new local record with a random UUID as its id. servIds holds
	 * a single service code sent as servId. Unlike the sync methods, the name and description come
	 * from the request, not from the remote detail.
	 */
	@RequestMapping("/imports")
	@ResponseBody
	public Map<String, Object> imports(String servIds, String adapterId, String serviceName, String serviceDec) {

		Map<String, Object> map = new HashMap<>();
		try {
			List<EsbServiceInfo> esbServiceInfos = new ArrayList<>();
			Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
			// 获取token
			JSONObject reqJson = new JSONObject();
			reqJson.put("userName", config.get("esbApiUnameCfg"));
			reqJson.put("password", config.get("esbApiUpwdCfg"));
			Map<String, String> reqMap = new HashMap<>();
			reqMap.put("Content-Type", "application/json");
			List<Exception> exceptions = new ArrayList<>();
			HttpReturnStatus loginResult = HttpClientUtils.doPost(config.get("esbApiCfg").toString() +"/token/getToken",
					reqJson.toJSONString(), reqMap, exceptions);
			
			JSONObject result = JSONObject.parseObject(loginResult.getMsg());
			if (result.getInteger("status") == 1) {
				Map<String, String> header = new HashMap<>();
				header.put("token", result.getJSONObject("data").getString("tokenId"));
				header.put("Content-Type", "application/json");
				HttpReturnStatus serviceDetail = new HttpReturnStatus();
				reqJson = new JSONObject();
				reqJson.put("servId", servIds);
				serviceDetail = HttpClientUtils.doPost(config.get("esbApiCfg").toString() + "/_admin/getServiceDetail", reqJson.toJSONString(), header, exceptions);
				result = JSONObject.parseObject(serviceDetail.getMsg()).getJSONObject("data");
				EsbServiceInfo esbServiceInfo = new EsbServiceInfo();
				esbServiceInfo.setServiceId(UUID.randomUUID() + "");
				esbServiceInfo.setIsBasic(result.getString("basicAuth"));
				esbServiceInfo.setJsonMsg(XmlDataUtils.toW3CDocument(this.obj2xml(JSONObject.parseObject(result.getString("resultJson")))));
				esbServiceInfo.setServiceCode(result.getString("servId"));
				esbServiceInfo.setServiceDec(serviceDec);
				esbServiceInfo.setServiceName(serviceName);
				esbServiceInfo.setAdapterId(adapterId);
				esbServiceInfo.setTag(result.getString("tagText"));
				esbServiceInfos.add(esbServiceInfo);
				this.esbServiceService.save(esbServiceInfos);
				map.put("success", true);
				map.put("msg", "导入成功");
			} else {
				map.put("success", false);
				map.put("msg", "esb 应用登录失败");
			}
		} catch (Exception e) {
			LOG.error("ESB导入服务失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * servIds is used as the local service id; only name and description change, and other fields
	 * keep their stored values.
	 */
	@RequestMapping("/updateService")
	@ResponseBody
	public Map<String, Object> updateService(String servIds, String serviceName, String serviceDec) {

		Map<String, Object> map = new HashMap<>();
		try {
			EsbServiceInfo esbServiceInfo = this.esbServiceService.findById(servIds);
			esbServiceInfo.setServiceName(serviceName);
			esbServiceInfo.setServiceDec(serviceDec);
			esbServiceService.update(esbServiceInfo);
			map.put("success", true);
			map.put("msg", "更新成功");
		} catch (Exception e) {
			LOG.error("ESB服务更新失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Calls a live ESB service for a document. The stored XML message is turned into JSON, its
	 * ${key} placeholders are filled from the document's fields, and the result is posted as JSON
	 * to the URL of the adapter found through the service's adapter id. The remote response body
	 * is returned unchanged in msg.
	 */
	@RequestMapping("/esbAdapterService")
	@ResponseBody
	public Map<String, Object> esbAdapterService(String documentId, String esbServiceId) {
		Map<String, Object> map = new HashMap<>();
		try {
			EsbServiceInfo esbServiceInfo = this.esbServiceService.findById(esbServiceId);
			Map<String,Object> data = datDocumentService.getDocumentById(documentId);
			if(esbServiceInfo != null) {
				String reqJson = this.pasePlaceholder(this.xml2json(XmlDataUtils.toString(esbServiceInfo.getJsonMsg()).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replace(">  <", "><")), data);
				EsbAdapterInfo esbAdapterInfo = this.esbAdapterService.findByAdapterEsbId(esbServiceInfo.getAdapterId());
				List<Exception> exceptions = new ArrayList<>();
				HttpReturnStatus queryResult = HttpClientUtils.doPost(esbAdapterInfo.getAdapterUrl(), reqJson, HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
				map.put("success", true);
				map.put("msg", queryResult.getMsg());
			} else {
				map.put("success", false);
				map.put("msg", "esb 服务不存在");
			}
		} catch (Exception e) {
			LOG.error("esb 适配器请求失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}

	/**
	 * json-lib reads the XML text into a JSON structure and returns its string form; element names
	 * become keys.
	 */
	public static String xml2json(String xmlString) {
		XMLSerializer xmlSerializer = new XMLSerializer(); 
		JSON json = xmlSerializer.read(xmlString);
        return json.toString();
    }
	
	/**
	 * json-lib converts the object to its JSON model and writes it as XML text. Callers pass
	 * fastjson objects, whose toString gives JSON that json-lib can read.
	 */
	public static String obj2xml(Object obj) {
		XMLSerializer xmlSerializer = new XMLSerializer(); 
		return xmlSerializer.write(JSONSerializer.toJSON(obj));
	}

	/**
	 * Replaces each ${key} with the escaped string form of data.get(key), or an empty string when
	 * the key is absent or maps to null. Blank content or null data is returned unchanged. For
	 * example, {"n":"${title}"} with title mapped to 5 becomes {"n":"5"}.
	 */
	public String pasePlaceholder(String conent, Map<String, Object> data) {
		if (StringUtils.isNotBlank(conent) && data != null) {
			String regEx = "\\$\\{[^}]*\\}";
			Pattern pat = Pattern.compile(regEx);
			// The matcher walks the original text while conent is rewritten. Each match replaces
			// every occurrence of that key, so a repeated placeholder is filled at its first match
			// and its later matches change nothing.
			Matcher mat = pat.matcher(conent);
			while (mat.find()) {
				String tmp = mat.group(0);
				tmp = tmp.replaceAll("\\$\\{", "").replaceAll("\\}", "");
				Object raw = data.get(tmp);
				String value = FormatStr.escapeJson(raw == null ? "" : raw + "");
				// quoteReplacement keeps $ and backslash characters in the value literal instead
				// of letting replaceAll treat them as group references.
				conent = conent.replaceAll("\\$\\{" + tmp + "\\}", Matcher.quoteReplacement(value));
			}
			return conent;
		}
		return conent;
	}
}
