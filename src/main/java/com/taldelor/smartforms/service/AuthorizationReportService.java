/*
 * Builds views of what an employee may read or write in the forms system: application-to-form
 * trees for read and for write access, paged lists of permitted business panels, and paged lists
 * of workflow nodes where the employee holds tasks on running instances. Read access starts from
 * every panel business-control record and keeps the panels for which checkIfHadPermission passes
 * for the employee. It then maps those panels to their forms and the forms to their applications.
 * Write access starts from tasks on running instances assigned to the employee, loads their
 * documents in batches, and maps each form name to an application id. Every paged method takes
 * page and rows; when both are nonzero they select indexes (page-1)*rows up to page*rows, capped
 * at the total, and the result carries "total" and "rows".
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormPanelBizctrl;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;

@Service
public class AuthorizationReportService extends BaseDataService {

    /**
     * Records failures that the read-tree and panel-lookup methods catch and swallow instead of
     * rethrowing.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationReportService.class);
    @Autowired
    private DatDocumentRightService datDocumentRightService;
    @Autowired
    private DetFormPanelBizctrlService detFormPanelBizctrlService;
    @Autowired
    private DatRuleConditionService datRuleConditionService;
    @Autowired
    private DetFormBizPanelService detFormBizPanelService;
    @Autowired
    private DetFormDefineService detFormDefineService;
    @Autowired
    private DetBizPanelOwnerService detBizPanelOwnerService;
    @Autowired
    private DatDocumentService datDocumentService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    @Autowired
    private DatApplicationService datApplicationService;

    /**
     * 查询人拥有的模块的阅读权限
     *
     * @param empNum 查询人
     * @return
     */
    public List<Map<String, Object>> getByReadAuthorization(String empNum) {
        // Result tree: one map per application with id, text and children, where each child is a
        // form node with id and text.
        List<Map<String, Object>> treeData = new ArrayList<>();
        // Loaded before the try block, so a failure here is not caught by the handler below and
        // reaches the caller.
        List<DetFormPanelBizctrl> bizs = this.detFormPanelBizctrlService.listAll();
        try {
            Set<String> panelIds = new HashSet<>();
            if (bizs != null) {
                for (DetFormPanelBizctrl biz : bizs) {
                    // Permission is checked once per record; a set collects the ids, so a panel
                    // with several records counts once.
                    if (this.detFormPanelBizctrlService.checkIfHadPermission(empNum, biz.getBizpanelId())) {
                        panelIds.add(biz.getBizpanelId());
                    }
                }
            }
            // Several panels can belong to one form, so this set leaves one form node per form.
            Set<String> formIds = new HashSet<>();
            if (!panelIds.isEmpty()) {
                for (String bizpanelId : panelIds) {
                    DetFormBizPanel bizpanl = this.detFormBizPanelService.getById(bizpanelId);
                    if (bizpanl != null) {
                        formIds.add(bizpanl.getFormId());
                    }
                }
            }
            // No permitted panels, or none that resolve to a panel record, gives an empty tree.
            if (formIds.isEmpty()) {
                return treeData;
            } else {
                for (String formId : formIds) {
                    Map<String, Object> mianData = new HashMap<>();
                    DetFormDefine form = this.detFormDefineService.load(formId);
                    List<Map<String, Object>> children = new ArrayList<>();
                    Map<String, Object> childrenNode = new HashMap<>();
                    childrenNode.put("id", formId);
                    childrenNode.put("text", form.getFormTitle());
                    // Scans the application nodes built so far; on a match the form node joins
                    // that node's children, so each application appears once. Example: forms F1
                    // and F2 in application A1 yield one A1 node with two children.
                    Boolean isContain = false;
                    for (Map<String, Object> data : treeData) {
                        if (String.valueOf(data.get("id")).equals(form.getDatApplication().getAppId())) {
                            List<Map<String, Object>> tempChildren = (List<Map<String, Object>>) data.get("children");
                            tempChildren.add(childrenNode);
                            isContain = true;
                        }
                    }
                    if (!isContain) {
                        children.add(childrenNode);
                        mianData.put("id", form.getDatApplication().getAppId());
                        mianData.put("text", form.getDatApplication().getAppTitle());
                        mianData.put("children", children);
                        treeData.add(mianData);
                    }
                }
                // Application order follows the iteration order of the HashSet of form ids, so it
                // can differ between calls.
                return treeData;
            }
        } catch (Exception e) {
            LOG.error("通过区块规则匹配所查询人拥有查看权限的流程及对应的应用库失败", e);
        }
        return treeData;
    }

    /**
     * 查询人拥有的模块的写入权限
     *
     * @param empNum 查询人
     * @return
     */
    public List<Map<String, Object>> getByWriteAuthorization(String empNum) {
        // Same tree shape as the read tree, except that application nodes also carry state
        // "closed".
        List<Map<String, Object>> treeData = new ArrayList<>();
        // Keys are form names and values are application ids, taken from documents of running
        // instances where the employee holds a task.
        Map<String, Object> map = getWirteInFo(empNum);
        for (String formName : map.keySet()) {
            // The form is looked up by application id and form name together; a name with no
            // matching definition is skipped.
            DetFormDefine form = this.detFormDefineService.loadByName(String.valueOf(map.get(formName)), formName);
            List<Map<String, Object>> children = new ArrayList<>();
            Map<String, Object> temp = new HashMap<>();
            if (form != null) {
                temp.put("id", form.getFormId());
                temp.put("text", form.getFormTitle());

                // Merges into an existing application node in the same way as the read tree, so
                // forms of one application share one node.
                Boolean isContain = false;
                for (Map<String, Object> data : treeData) {
                    if (String.valueOf(data.get("id")).equals(form.getDatApplication().getAppId())) {
                        List<Map<String, Object>> tempChildren = (List<Map<String, Object>>) data.get("children");
                        tempChildren.add(temp);
                        isContain = true;
                    }
                }
                if (!isContain) {
                    children.add(temp);
                    Map<String, Object> mainNode = new HashMap<>();
                    mainNode.put("id", form.getDatApplication().getAppId());
                    mainNode.put("text", form.getDatApplication().getAppTitle());
                    mainNode.put("state", "closed");
                    mainNode.put("children", children);
                    treeData.add(mainNode);
                }
            }
        }
        return treeData;
    }

    /**
     * 通过应用库加载流程对应的模块
     *
     * @param appId
     * @param empNum
     * @return
     */
    public Map<String, Object> getBizPanelByAppId(String appId, String empNum, int page, int rows) {
        Map<String, Object> datas = new HashMap<>();
        List<Map<String, Object>> bizPanels = new ArrayList<>();
        // Map from each permitted panel id to the id of its form.
        Map<String, String> panelFrom = this.getByAllBizPanel(empNum);
        List<DetFormDefine> forms = this.detFormDefineService.listAll(appId);
        int total = 0;
        List<String> panelIds = new ArrayList<>();
        // Keeps the permitted panels whose form belongs to the application, with cost of forms
        // times panels; total counts these ids before paging.
        for (DetFormDefine form : forms) {
            for (String panelId : panelFrom.keySet()) {
                if (panelFrom.get(panelId).equals(form.getFormId())) {
                    panelIds.add(panelId);
                    total++;
                }
            }
        }

        // Rows for display come from matchName; total is counted from the ids passed in, not from
        // the returned list.
        List<Map<String, Object>> panels = this.detBizPanelOwnerService.matchName(panelIds);
        // Paging example: page 2 and rows 10 with total 15 give fromIndex 10 and toIndex 20 capped
        // to 15, so indexes 10 to 14. A zero page or rows returns every row. The result is a
        // subList view over the list it was cut from.
        if (page != 0 && rows != 0) {
            int fromIndex = (page - 1) * rows;
            int toIndex = page * rows;
            if (total < toIndex) {
                toIndex = total;
            }
            panels = panels.subList(fromIndex, toIndex);
        }
        datas.put("total", total);
        datas.put("rows", panels);
        return datas;
    }

    /**
     * 通过流程加载模块
     *
     * @param formId
     * @param empNum
     * @return
     */
    public Map<String, Object> getBizPanelByFormId(String formId, String empNum, int page, int rows) {
        Map<String, Object> datas = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        List<String> bizPanelIds = new ArrayList<>();
        // Keeps only the permitted panels whose form id equals formId.
        Map<String, String> panelFrom = this.getByAllBizPanel(empNum);
        for (String panelId : panelFrom.keySet()) {
            if (panelFrom.get(panelId).equals(formId)) {
                bizPanelIds.add(panelId);
            }
        }
        data = this.detBizPanelOwnerService.matchName(bizPanelIds);
        // Here total is the size of the matched list before paging.
        int total = data.size();
        if (page != 0 && rows != 0) {
            int fromIndex = (page - 1) * rows;
            int toIndex = page * rows;
            if (total < toIndex) {
                toIndex = total;
            }
            data = data.subList(fromIndex, toIndex);
        }
        datas.put("total", total);
        datas.put("rows", data);
        return datas;
    }

    /**
     * 通过应用库加载节点
     *
     * @param appId
     * @param empNum
     * @return
     */
    public Map<String, Object> getNodeByAppId(String appId, String empNum, int page, int rows) {
        Map<String, Object> datas = new HashMap<>();
        List<Map<String, Object>> nodeInfo = new ArrayList<>();
        // Concatenates nodes from every form in the application; getNode removes duplicate node
        // ids only within one form, so a node id shared by two forms appears twice.
        List<DetFormDefine> forms = this.detFormDefineService.listAll(appId);
        for (DetFormDefine form : forms) {
            nodeInfo.addAll(this.getNode(form.getFormId(), empNum));
        }
        int total = nodeInfo.size();
        if (page != 0 && rows != 0) {
            int fromIndex = (page - 1) * rows;
            int toIndex = page * rows;
            if (total < toIndex) {
                toIndex = total;
            }
            nodeInfo = nodeInfo.subList(fromIndex, toIndex);
        }
        datas.put("total", total);
        datas.put("rows", nodeInfo);
        return datas;
    }

    /**
     * 通过流程加载节点
     *
     * @param formId
     * @param empNum
     * @return
     */
    public Map<String, Object> getNodeByFormId(String formId, String empNum, int page, int rows) {
        Map<String, Object> datas = new HashMap<>();
        List<Map<String, Object>> nodeInfo = new ArrayList<>();
        // Unlike the application variant, only the one form's nodes are listed.
        nodeInfo = this.getNode(formId, empNum);
        int total = nodeInfo.size();
        if (page != 0 && rows != 0) {
            int fromIndex = (page - 1) * rows;
            int toIndex = page * rows;
            if (total < toIndex) {
                toIndex = total;
            }
            nodeInfo = nodeInfo.subList(fromIndex, toIndex);
        }
        datas.put("total", total);
        datas.put("rows", nodeInfo);
        return datas;
    }

    /**
     * Lists the distinct workflow nodes where the employee holds tasks on running instances of
     * documents with this form's name. An empty empNum is replaced by the "_currUserNum" attribute
     * of the current Shiro session.
     */
    private List<Map<String, Object>> getNode(String formId, String empNum) {
        List<Map<String, Object>> nodeInfo = new ArrayList<>();
        if (StringUtils.isEmpty(empNum)) {
            empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        }
        DetFormDefine form = this.detFormDefineService.load(formId);
        // Innermost query: ids of documents with this form name.
        String docHQL = "select documentId from DatDocument where formName = ? ";
        List<String> params = new ArrayList<>();
        // Narrows to documents whose workflow instance is in the running state.
        String documentHQL = new StringBuilder(" select documentId from BpmInstanceInfo where instanceState = ? and documentId in (").append(docHQL).append(") ").toString();
        // Outer query: tasks on those documents assigned to the employee.
        String nodeHQL = new StringBuilder("from BpmTaskInfo where documentId in (").append(documentHQL).append(") ").append(" and assignedTo = ? ").toString();
        // Positional parameters must follow the order of the ? marks in the final string: instance
        // state, then form name, then assignee.
        params.add("STATE_RUNNING");
        params.add(form.getFormName());
        params.add(empNum);
        List<BpmTaskInfo> infos = (List<BpmTaskInfo>) this.gdao.queryHQLByList(nodeHQL, params);
        // Keyed by node id, so several tasks at one node collapse into one row; the last task seen
        // sets appId and source.
        Map<String, Map<String, Object>> setNode = new HashMap<>();
        for (BpmTaskInfo info : infos) {
            Map<String, Object> docNode = new HashMap<>();
            DatDocument doc = this.datDocumentService.load(info.getDocumentId());
            docNode.put("nodeId", info.getNodeId());
            docNode.put("nodeName", info.getTaskName());
            docNode.put("formId", form.getFormId());
            docNode.put("formName", form.getFormName());
            // The application is taken from the task's document rather than from the form
            // definition.
            docNode.put("appId", doc.getDatApplication().getAppId());
            docNode.put("appName", doc.getDatApplication().getAppTitle());
            // Label describing how the node's owners are chosen, plus the owner names.
            docNode.put("source", this.getWirghtRightSource(info));
            setNode.put(info.getNodeId(), docNode);
        }
        // Node order follows HashMap iteration, not the order the query returned.
        for (String nodeId : setNode.keySet()) {
            nodeInfo.add(setNode.get(nodeId));
        }
        return nodeInfo;
    }


    /**
     * Repeats the permission pass of getByReadAuthorization but returns a map from panel id to
     * form id. Panels without a panel record are dropped. On a failure it logs and returns the
     * entries mapped up to that point.
     */
    private Map<String, String> getByAllBizPanel(String empNum) {
        Map<String, String> panelFrom = new HashMap<>();
        List<DetFormPanelBizctrl> bizs = this.detFormPanelBizctrlService.listAll();
        Set<String> panelIds = new HashSet<>();
        try {
            if (bizs != null) {
                for (DetFormPanelBizctrl biz : bizs) {
                    if (this.detFormPanelBizctrlService.checkIfHadPermission(empNum, biz.getBizpanelId())) {
                        panelIds.add(biz.getBizpanelId());
                    }
                }
            }
            Set<String> formIds = new HashSet<>();
            if (!panelIds.isEmpty()) {
                for (String bizpanelId : panelIds) {
                    DetFormBizPanel bizpanl = this.detFormBizPanelService.getById(bizpanelId);
                    if (bizpanl != null) {
                        formIds.add(bizpanl.getFormId());
                        panelFrom.put(bizpanelId, bizpanl.getFormId());
                    }
                }
                return panelFrom;
            } else {
                return panelFrom;
            }
        } catch (Exception e) {
            LOG.error("获取查询人的所有能查看的模块失败", e);
            return panelFrom;
        }
    }

    /**
     * Maps form name to application id for every document of a running instance where the employee
     * holds a task. When documents of one form name belong to different applications, the last
     * document loaded wins, because the form name is the key.
     */
    private Map<String, Object> getWirteInFo(String empNum) {
        Map<String, Object> map = new HashMap<>();
        List<String> params = new ArrayList<>();
        String documentHQL = " select documentId from BpmInstanceInfo where instanceState = ? ";
        // distinct keeps each document id once even when the employee holds several tasks on it.
        String nodeHQL = new StringBuilder("select distinct documentId from BpmTaskInfo where documentId in (").append(documentHQL).append(") ").append(" and assignedTo = ? ").toString();
        params.add("STATE_RUNNING");
        params.add(empNum);
        List<String> documentIds = (List<String>) this.gdao.queryHQLByList(nodeHQL, params);
        if (!documentIds.isEmpty()) {
            List<DatDocument> datDocuments = new ArrayList<>();
            int size = documentIds.size();
            // Splits the ids into batches of at most 900 per IN list. Example: 1950 ids give loop
            // = ceil(1950/900) = 3, with batches [0,900), [900,1800) and [1800,1950); the last
            // batch always ends at size.
            Double dsize = Double.valueOf(size);
            Double temp = Math.ceil(dsize / 900.0);
            int loop = temp.intValue();
            // 按每批900个文档ID分批查询
            for (int i = 0; i < loop; i++) {
                int index = i == 0 ? 0 : 900 * i;
                int end = (i + 1) == loop ? size : 900 * (i + 1);
                List<String> tmepDocIds = documentIds.subList(index, end);
                String formHQL = " from DatDocument where documentId in (:documentIds) ";
                // Uses the Hibernate session from gdao directly; setParameterList expands the
                // batch into the IN clause.
                Query queryform = this.gdao.getSession().createQuery(formHQL);
                queryform.setParameterList("documentIds", tmepDocIds);
                datDocuments.addAll(queryform.list());
            }
            for (DatDocument datDocument : datDocuments) {
                map.put(datDocument.getFormName(), datDocument.getDatApplication().getAppId());
            }
            return map;
        } else {
            return map;
        }
    }

    /**
     * Builds a label for the first activity meta record found by the task's node, snapshot and
     * process definition ids: a Chinese owner-type label followed by the owner names. If no record
     * is found the result is an empty string.
     */
    private String getWirghtRightSource(BpmTaskInfo info) {
        String source = "";
        List<String> owners = new ArrayList<>();
        List<BpmActivityMeta> bpmActivityMetas = null;
        bpmActivityMetas = this.bpmActivityMetaService.getBpmActivityMeta(info.getNodeId(), info.getSnapshotBpdId(), info.getBpdId());
        if (!bpmActivityMetas.isEmpty()) {
            BpmActivityMeta bpmActivityMeta = bpmActivityMetas.get(0);
            // Converts the default-owners XML document to a display string and stores it on the
            // meta object before it is read below; no document gives an empty string.
            Document defaultOwnerss = bpmActivityMeta.getDefaultOwners();
            if (defaultOwnerss != null) {
                String defaultOwnersName = this.bpmActivityMetaService.getDefaultOwners(defaultOwnerss);
                bpmActivityMeta.setDefaultOwnersName(defaultOwnersName);
            } else {
                bpmActivityMeta.setDefaultOwnersName("");
            }
            String type = bpmActivityMeta.getDefaultOwnerType();
            String defaultOwners = bpmActivityMeta.getDefaultOwnersName();
            if (defaultOwners != null && !"".equals(defaultOwners)) {
                // Two formats are handled: "X####A(1);B(2)", where only the part after "####" is
                // used, and "A(1);B(2)". Each entry is cut before its first "(", so both give
                // owners [A, B]. A string containing "####" more than once does not split into two
                // parts, so the whole string is split on ";".
                String[] tempOwners = defaultOwners.split("####");
                if (tempOwners.length == 2) {
                    String[] roleOwners = tempOwners[1].split(";");
                    for (String o : roleOwners) {
                        owners.add(o.substring(0, o.indexOf("(")));
                    }
                } else {
                    String[] roleOwners = defaultOwners.split(";");
                    for (String o : roleOwners) {
                        owners.add(o.substring(0, o.indexOf("(")));
                    }
                }
            }
            // Owner-type codes A to G each get their own label; any other nonempty code gives
            // "其它", and a null or empty code falls back to the same label as E.
            if ("A".equals(type)) {
                source = "固定人员";
            } else if ("B".equals(type)) {
                source = "按部门计算角色";
            } else if ("C".equals(type)) {
                source = "按人员查找层级批链";
            } else if ("D".equals(type)) {
                source = "角色";
            } else if ("E".equals(type)) {
                source = "用户选择";
            } else if ("F".equals(type)) {
                source = "启动者";
            } else if ("G".equals(type)) {
                source = "自定义选择";
            } else if (type != null && !"".equals(type)) {
                source = "其它";
            } else {
                source = "用户选择";
            }
        }
        // Appending the list uses its toString, so owners A and B give the label followed by "[A,
        // B]"; with no owners only the label is returned.
        return source + (owners.size() == 0 ? "" : owners);
    }

}
