<#-- BpmExecutionInfoTag (sot:bpmexecinfo): 流程运行信息, 以及表单提交路由时需要的流程字段(隐藏域) -->
<div id="${id!}" class="bpmExecInfo">
<table border="1">
<tr><th>流程</th><td>${(workflowCataName!'')?html} / ${(bpdName!'')?html}</td><th>流程实例</th><td>${(instanceName!'')?html} ${(instanceStatus!'')?html}</td></tr>
<tr><th>当前任务</th><td>${(taskName!'')?html} ${(taskStatus!'')?html}</td><th>处理人</th><td>${(taskOwner!'')?html}</td></tr>
</table>
<input type="hidden" name="${sotBpmFlagField}" value="${sotBpmFlag}"/>
<input type="hidden" name="${taskIdField}" value="${(taskId!'')?html}"/>
<input type="hidden" name="${taskNameField}" value="${(taskName!'')?html}"/>
<input type="hidden" name="${taskStatusField}" value="${(taskStatus!'')?html}"/>
<input type="hidden" name="${taskNodeIdField}" value="${(taskNodeId!'')?html}"/>
<input type="hidden" name="${taskOwnerField}" value="${(taskOwner!'')?html}"/>
<input type="hidden" name="${instIdField}" value="${(instanceId!'')?html}"/>
<input type="hidden" name="${instNameField}" value="${(instanceName!'')?html}"/>
<input type="hidden" name="${instStatusField}" value="${(instanceStatus!'')?html}"/>
<input type="hidden" name="${instanceTasksField}" value="${(instanceTasks!'')?html}"/>
<input type="hidden" name="${stepIdField}" value="${(stepId!'')?html}"/>
<input type="hidden" name="${procAppIdField}" value="${(processAppId!'')?html}"/>
<input type="hidden" name="${bpdIdField}" value="${(bpdId!'')?html}"/>
<input type="hidden" name="${bpdNameField}" value="${(bpdName!'')?html}"/>
<input type="hidden" name="${snapshotIdField}" value="${(snapshotId!'')?html}"/>
<input type="hidden" name="${wfcodeField}" value="${(workflowCode!'')?html}"/>
<input type="hidden" name="${workflowIdField}" value="${(workflowId!'')?html}"/>
<input type="hidden" name="${wfcataIdField}" value="${(workflowCataId!'')?html}"/>
<input type="hidden" name="${wfcataNameField}" value="${(workflowCataName!'')?html}"/>
<input type="hidden" name="${rollbackField}" value="${(rollbackStatus!'')?html}"/>
<input type="hidden" name="${transferField}" value="${(transferStatus!'')?html}"/>
<input type="hidden" name="${oversignField}" value="${(oversignStatus!'')?html}"/>
<input type="hidden" name="${retakeField}" value="${(retakeStatus!'')?html}"/>
<input type="hidden" name="${cancelField}" value="${(cancelStatus!'')?html}"/>
<input type="hidden" name="${currDeptIdField}" value="${(currDeptId!'')?html}"/>
<input type="hidden" name="${currDeptNameField}" value="${(currDeptName!'')?html}"/>
</div>
