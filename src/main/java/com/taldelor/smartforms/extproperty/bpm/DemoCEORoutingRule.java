/*
 * Routing rule that picks the next owner from a form field. It reads a field name from the JSON
 * rule parameters, reads that field's value from the document, and looks up an employee by that
 * value as a name. It returns a list holding that employee or nothing, and each failure is logged
 * rather than thrown.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * 演示角色路由
 *
 */
public class DemoCEORoutingRule implements IBpmRoutingRule {
	private static final Logger LOG = LoggerFactory.getLogger(DemoCEORoutingRule.class);

	@Override
	public List<OrgEmployee> execute(String customRuleParams, String documentId) {
		List<OrgEmployee> nextOwners = new ArrayList<OrgEmployee>();
		String fieldName = "";
		// customRuleParams是一串json字符串，该参数值是配置在路由规则明细里面的角色参数
		try {
			// Unparseable parameters are logged, and fieldName stays "", so no lookup is done.
			JSONObject jsoParams = new JSONObject(customRuleParams);
			// optString yields "" when the "userfield" key is absent, which also skips the lookup.
			fieldName = jsoParams.optString("userfield");
		}catch(Exception ex) {
			LOG.error("DemoCEO角色参数格式有误，无法完成数据解析！", ex);
		}
		if (StringUtils.isNotBlank(fieldName)) {
			// 从文档数据中获取用户，并将其转成OrgEmployee对象
			try {
				// The context is fetched statically because none is passed into execute.
				WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
				
				// 读取docuser的值
				DatDocumentService datDocumentService = webctx.getBean(DatDocumentService.class);
				// A field value that is not a String makes this cast throw; the catch below then
				// leaves the list empty.
				String docuser = (String) datDocumentService.getDocumentValue(documentId, fieldName);
				if(StringUtils.isNotBlank(docuser)) {
					OrgEmployeeService orgEmployeeService = webctx.getBean(OrgEmployeeService.class);
					OrgEmployee empuser = orgEmployeeService.getEmpByName(docuser);
					// Only an employee with a non-blank empNum is added, so the list holds zero or
					// one owner.
					if(empuser!=null && StringUtils.isNotBlank(empuser.getEmpNum())) {
						nextOwners.add(empuser);
					}
				}
			}catch(Exception ex) {
				LOG.error("获取DemoCEO角色成员时发生异常！", ex);
			}
		}
		return nextOwners;
	}

}
