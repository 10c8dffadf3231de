package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.entity.OrgEmployee;

import java.util.List;

/**
 * IBpmRoutingRule
 *
 * 描述：提交流程时，如果下一节点是动态任务节点，需要通过规则获取到具体的处理人。
 */
public interface IBpmRoutingRule {

    /**
     * 获取审批任务的下一节点办理人列表
     * @param documentId    单据Id
     * @param userId        当前办理人
     * @return 下一节点办理人列表
     */
    List<OrgEmployee> execute(String documentId, String userId);
}
