package com.taldelor.smartforms.extproperty.bpm;

import java.util.List;
import java.util.Map;

/**
 * 退回列表过滤接口
 * 
 * 注意：实现类需要在项目中的 /META-INF/services/ 建立以此类名为文件名的目录结构。比如该类名为"com.taldelor.smartforms.extproperty.bpm.IRollbackListFilter"<br/>
 *      那么在classpath的头目录建立 "/META-INF/services/com.taldelor.smartforms.extproperty.bpm.IRollbackListFilter"
 *      文本中逐行输入实现类全名，注意值支持utf-8。
 *
 *
 */
public interface IRollbackListFilter {
	/**
	 * 过滤退回列表
	 * @param taskId 待退回的任务id
	 * @param documentId 文档的id
	 * @param rollbackList 原始的退回列表
	 * @return
	 */
	public List<Map<String, Object>> execute(String taskId, String documentId, List<Map<String, Object>> rollbackList);
}
