/*
 * Enriches SQL result rows in place, keyed by their "DOCUMENTID" column. For each non-blank id it
 * loads the document and adds "APPID", "CREATORNAME" from the creator's employee record, and
 * "DOCTITLE". The services are fetched from the Spring context on every call, and the list passed
 * in is the one returned.
 */
package com.taldelor.smartforms.extproperty.sqlData;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.SpringContextUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SampleSot {
	public List<Map<String, Object>> execute(List<Map<String, Object>> source) {
		DatDocumentService datDocumentService=(DatDocumentService)SpringContextUtils.getBean("datDocumentService");
		OrgEmployeeService orgEmployeeService=(OrgEmployeeService)SpringContextUtils.getBean("orgEmployeeService");
		for(int i=0;i<source.size();i++){
			String docUid=(String)source.get(i).get("DOCUMENTID");
			if(StringUtils.isNotBlank(docUid)){
				DatDocument datdoc=datDocumentService.load(docUid);
				if(datdoc!=null){
					//查询应用表单Id
					source.get(i).put("APPID",datdoc.getDatApplication().getAppId());
					//查询创建人
					String empNum=datdoc.getCreator();
					if(StringUtils.isNotBlank(empNum)){
						OrgEmployee emp=orgEmployeeService.getUser(empNum);
						if(emp!=null)
							source.get(i).put("CREATORNAME", emp.getNickName());
					}
				}
				//查询docTitle
				String docTitle=datDocumentService.getDocumentValue(docUid, "docTitle")+"";
				docTitle=StringUtils.isBlank(docTitle)?"":"null".equalsIgnoreCase(docTitle)?"":docTitle;
				source.get(i).put("DOCTITLE",docTitle);
			}
		}
		return source;
	}
	
}
