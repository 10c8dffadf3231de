/*
 * Spring MVC controller under /console/bpm/defaultPassBy that shows and saves which employees,
 * departments and roles are notified by default for a workflow activity. The index page gets all
 * roles as an HTML option list, with role numbers and names HTML-escaped, plus the activity's
 * current settings from the service. On save, three recipient strings are parsed by
 * parseOrganizeData into records that share one content, title and dynamic value. The whole list
 * goes to the service with the activity id and the current employee number. Errors are logged, and
 * the save endpoint also reports them in its JSON result.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmActivityDefaultPassBy;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.bpm.BpmActivityDefaultPassByService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 环节元数据Controller
 * 
 */
@Controller
@RequestMapping(value="/console/bpm/defaultPassBy")
public class BpmActivityDefaultPassByController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(BpmActivityDefaultPassByController.class);
    @Autowired
    private OrgRoleService orgRoleService;
    @Autowired
    private BpmActivityDefaultPassByService bpmActivityDefaultPassByService;

    @RequestMapping(value="/index")
	public ModelAndView index(String activityId) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/console/bpm/activitymeta/defaultPassBy/index");
		modelAndView.addObject("activityId", activityId);
		// A failure while loading roles or settings is only logged and the view is still returned,
		// so the page may lack the roles or rights attributes.
		try {
			List<OrgRole> roles = orgRoleService.getAllRole();
			// With no roles the model gets an empty string, not a null.
			String roleOption = "";
			for (OrgRole role : roles) {
				roleOption += "<option value=\"" + StringEscapeUtils.escapeHtml4(String.valueOf(role.getRoleNum())) + "\">" + StringEscapeUtils.escapeHtml4(role.getRoleName()) + "</option>";
			}
			modelAndView.addObject("roles", roleOption);
			Map<String, String> rights = bpmActivityDefaultPassByService.shows(activityId);
			modelAndView.addObject("rights", rights);
		} catch (Exception e) {
			LOG.error("知会配置信息异常", e);
		}
		return modelAndView;
	}

    @RequestMapping(value="/saveDefaultPassBy")
	@ResponseBody
	public Map<String, Object> saveDefaultPassBy(String peopleRead, String deptRead, String roleRead, String content, String activityId,String title,String dynamic) {
    	Map<String, Object> result = new HashMap<String, Object>();
		try {
            List<BpmActivityDefaultPassBy> bpmActivityDefaultPassBys = new ArrayList();
            // Records are added in a fixed order: employees, then departments, then roles.
            bpmActivityDefaultPassBys.addAll(parseOrganizeData(peopleRead, "employee", content,title,dynamic));
            bpmActivityDefaultPassBys.addAll(parseOrganizeData(deptRead, "department", content,title,dynamic));
            bpmActivityDefaultPassBys.addAll(parseOrganizeData(roleRead, "role", content,title,dynamic));
            //如果获取到的数据为空，则处理为，当前环节的所有人均不接收知会信息
            if(bpmActivityDefaultPassBys.isEmpty()){
            	// A placeholder with an empty object id and type still carries content, title and
            	// dynamic, so the service always gets at least one record.
            	BpmActivityDefaultPassBy bpmActivityDefaultPassBy = new BpmActivityDefaultPassBy();
            	bpmActivityDefaultPassBy.setOrganizeObjId("");
    			bpmActivityDefaultPassBy.setOrganizeType("");
    			bpmActivityDefaultPassBy.setContent(content);
    			bpmActivityDefaultPassBy.setTitle(title);
    			bpmActivityDefaultPassBy.setDynamic(dynamic);
    			bpmActivityDefaultPassBys.add(bpmActivityDefaultPassBy);
            }

			bpmActivityDefaultPassByService.saveOrUpdate(bpmActivityDefaultPassBys, activityId, getEmployeeNum());
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("知会配置信息异常", e);
			result.put("state", false);
			// The message comes straight from the exception and may be null.
			result.put("msg", e.getMessage());
		}
		return result;
	}

    /**
     * Never returns null; blank input gives an empty list.
     */
    public List<BpmActivityDefaultPassBy> parseOrganizeData(String data, String organizeType, String content,String title,String dynamic) {
        List<BpmActivityDefaultPassBy> result = new ArrayList<BpmActivityDefaultPassBy>();
        if(StringUtils.isNotBlank(data))
        {
        	// Example: "Alice(E01);Bob(E02);" splits into "Alice(E01" and "Bob(E02", and split
        	// drops the trailing empty piece.
        	String [] dataArray = data.split("\\);");
        	for(String tmp:dataArray){
        		if(StringUtils.isNotBlank(tmp)){
        			String [] tmpArray = tmp.split("\\(");
        			// Only a token with exactly one "(" counts; only the text after it is kept as
        			// the object id, and other tokens are skipped silently.
        			if(tmpArray.length == 2){
    					BpmActivityDefaultPassBy bpmActivityDefaultPassBy = new BpmActivityDefaultPassBy();
    					bpmActivityDefaultPassBy.setOrganizeObjId(tmpArray[1]);
    					bpmActivityDefaultPassBy.setOrganizeType(organizeType);
    					bpmActivityDefaultPassBy.setContent(content);
    					bpmActivityDefaultPassBy.setTitle(title);
    					bpmActivityDefaultPassBy.setDynamic(dynamic);
    					result.add(bpmActivityDefaultPassBy);
        			}
        		}
        	}  	
        }
        return result;
    }
}
