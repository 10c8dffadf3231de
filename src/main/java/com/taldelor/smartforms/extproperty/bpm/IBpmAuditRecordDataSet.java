package com.taldelor.smartforms.extproperty.bpm;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

public interface IBpmAuditRecordDataSet {
	
	/**
	 * 审批意见列表数据集, <br/>
	 * 	数据结构：<br/>
	 * 		<pre>
	 *  	{@code
	 *  	//注意点：对于人录入的文本需要进行html转义，即"<"要转成"&lt;"; ">"转成"&gt;"，否则会导致页面被攻击！
	 *  	//例如，把提交人的名称投放到"actionUserName"，把备注输出到"note"，处理过程的结果输出到"resultType"
	 *  	Map<String, Object> kv = new HashMap<String, Object>();
	 *  	kv.put("actionUserName", actionUserName);
	 *  	kv.put("note", note);
	 *  	kv.put("resultType", resultType);
	 *  	}
	 *  	</pre>
	 *  	
	 *  	
	 * @param wac
	 * @param request
	 * @param documentId
	 * @return
	 */
	public List<Map<String, Object>> render(WebApplicationContext wac, HttpServletRequest request, String documentId);

}
