/*
 * Spring MVC controller under /console/detformfield that lists, creates, updates and deletes the
 * fields of a form definition. Every handler returns JSON. The list handler returns "rows" and
 * "total", and each write handler reports its outcome in a boolean "success" and a "msg". Listing
 * enriches each field with the description of its business panel, fetched through
 * DetFormBizPanelService. Creation and update hand the bound field to DetFormFieldService together
 * with the current employee number and the app id taken from the path.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgRoleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/detformfield")
public class DetFormFieldController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(DetFormFieldController.class);
	
	@Autowired
	private DetFormFieldService detFormFieldService;
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	
	/**
	 * 获取表单详细字段信息
	 * @param formId
	 * @return
	 */
	@RequestMapping("/getfields/{datAppId}/{formId}")
	@ResponseBody
    public Map<String, Object> getFormFields(@PathVariable String datAppId, @PathVariable String formId){
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		List<DetFormField> fields = detFormFieldService.listAll(formId);
		// Each field with a non-blank panel id costs one panel lookup, so a form with many fields
		// makes many getById calls.
		for(DetFormField detFormField : fields){
			//获取对应的业务块
			String bizpanelId = detFormField.getBizpanelId();
			if(StringUtils.isNotBlank(bizpanelId)){
				DetFormBizPanel detFormBizPanel = detFormBizPanelService.getById(bizpanelId);
				// When the referenced panel no longer exists, bizpanelName is left unset instead
				// of failing the whole list.
				if(detFormBizPanel != null){
					detFormField.setBizpanelName(detFormBizPanel.getDescription());
				}
			}
		}
		retDataMap.put("rows", fields);
		// The total equals the number of rows, because listAll returns every field of the form
		// without paging.
		retDataMap.put("total", fields.size());
		return retDataMap;
	}
	
	/**
	 * 创建字段
	 * @param formId
	 * @return
	 */
	@RequestMapping(value = "/createfield/{datAppId}/{formId}", method = RequestMethod.POST)
	@ResponseBody
    public Map<String, Object> creatField(@PathVariable String datAppId, @PathVariable String formId, DetFormField field){
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try{
			//获取当前用户
			String curUser = this.getSession().getAttribute("_currUserNum")== null? "" : this.getSession().getAttribute("_currUserNum").toString();
			// The field is bound from the request parameters, and the service gets the current
			// employee number and the app id from the path.
			detFormFieldService.create(field, this.getEmployeeNum(), datAppId);
			retDataMap.put("success", true);
			retDataMap.put("msg", "");
		} catch (Exception ex) {
			// Failures are not logged here; the client receives the exception class and message
			// through ex.toString().
			retDataMap.put("success", false);
			retDataMap.put("msg", "创建字段失败！原因：" + ex.toString());
		}
		return retDataMap;
	}
	
	@RequestMapping(value = "/updatefield/{datAppId}/{formId}", method = RequestMethod.POST)
	@ResponseBody
    public Map<String, Object> updateField(@PathVariable String datAppId,@PathVariable String formId, DetFormField field){
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try{
			//获取当前用户
			String curUser = this.getSession().getAttribute("_currUserNum")== null? "" : this.getSession().getAttribute("_currUserNum").toString();
			// The update follows the same pattern as creation, with the current employee number
			// passed as the updater.
			detFormFieldService.update(field, this.getEmployeeNum(), datAppId);
			retDataMap.put("success", true);
			retDataMap.put("msg", "");
		} catch (Exception ex){
			retDataMap.put("success", false);
			retDataMap.put("msg", "更新字段失败！原因：" + ex.toString());
		}
		return retDataMap;
	}
	
	@RequestMapping(value = "/deletefield/{datAppId}/{formId}", method = RequestMethod.POST)
	@ResponseBody
    public Map<String, Object> deleteColumn(@PathVariable String datAppId,@PathVariable String formId,
                                            @RequestParam(required = true, value="fieldIds[]") String[] fieldIds) {
		Map<String, Object> retDataMap = new HashMap<>();
		// The builder is passed into the delete so the service can append a message, which is
		// returned as "msg" on success.
		StringBuilder delmsg = new StringBuilder();
		String curUser = this.getSession().getAttribute("_currUserNum")== null? "" : this.getSession().getAttribute("_currUserNum").toString();
		try {
			// The ids come from the required "fieldIds[]" parameter, so a request without it fails
			// before this handler runs.
			detFormFieldService.delete(fieldIds, delmsg);
			retDataMap.put("success", true);
			retDataMap.put("msg", delmsg.toString());
		} catch (Exception ex) {
			retDataMap.put("success", false);
			// On failure the client gets a fixed message, and the exception is only written to the
			// log.
			retDataMap.put("msg", "删除字段失败！");
			LOG.error("删除字段失败！", ex);
		}
        return retDataMap;
    }

}
