package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;

import java.util.List;

/**
 * 自定义路由接口
 * 
 * 注意：实现类需要在项目中的 /META-INF/services/ 建立以此类名为文件名的目录结构。比如该类名为"com.taldelor.smartforms.extproperty.bpm.IBpmRoutingRule"<br/>
 *      那么在classpath的头目录建立 "/META-INF/services/com.taldelor.smartforms.extproperty.bpm.IBpmRoutingRule"
 *      文本中逐行输入实现类全名，注意值支持utf-8。
 *
 *
 */
public interface IBpmRoutingRule {
	
	/**
	 * 执行自定义路由
	 * 
	 * @param customRuleParams
	 * @param documentId
	 * @return
	 */
	public List<OrgEmployee> execute(String customRuleParams, String documentId);

}
