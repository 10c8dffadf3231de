// Stand-in for IBM BPM's process engine: instances, tasks and tokens held in memory, moved through the process model of process-model.json.
package bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 流程引擎替身：流程实例、任务、标记（token）保存在内存中，按流程模型从开始事件经人工任务、网关走到结束事件
 */
public class BpmEngine {

    /** 标记：所在环节和在该环节产生的任务 */
    static class Token {
        String tokenId;
        String nodeId;
        List<String> createdTaskIDs = new ArrayList<>();
    }

    /** 人工任务 */
    static class Task {
        String tkiid, piid, nodeId, name;
        String status = "Received", state;
        String owner, assignedTo, assignedToType, origAssignedTo, origAssignedToType, closeByUser;
        Date startTime = new Date(), completionTime, lastModificationTime = new Date();
    }

    /** 流程实例 */
    static class Inst {
        String piid, name, bpdId, bpdName, processAppId, processAppName, processAppAcronym, snapshotId, snapshotName, starter;
        String executionState = "Active";
        Date creationTime = new Date(), lastModificationTime = new Date(), completionTime;
        JSONObject variables = new JSONObject(true);
        List<Token> tokens = new ArrayList<>();
        /** 标记ID在实例内编号（如BPM的执行树，程序按整数比较标记ID） */
        int tokenSeq;
        List<String> taskIds = new ArrayList<>();
        JSONArray comments = new JSONArray();
        JSONArray errors = new JSONArray();
    }

    /** 返回给客户端的BPM错误 */
    static class BpmError extends RuntimeException {
        final int httpCode;
        final String errorNumber;

        BpmError(int httpCode, String errorNumber, String message) {
            super(message);
            this.httpCode = httpCode;
            this.errorNumber = errorNumber;
        }
    }

    final JSONObject model;
    final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    /**
     * Instances and tasks live only in these maps, and the constructor reloads none of them, so
     * they are gone after a restart in this stub; the real BPM server keeps them in its database.
     */
    final Map<String, Inst> instances = new LinkedHashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final Map<String, List<String>> groups = new LinkedHashMap<>();
    /** 实例、任务、标记的ID；从启动时刻的毫秒数开始，重启后不会与本程序库中的旧实例ID重复 */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final BpmDb db;

    public BpmEngine(JSONObject model, BpmDb db) {
        this.model = model;
        this.db = db;
        for (Object obj : model.getJSONArray("nodes")) {
            JSONObject node = (JSONObject) obj;
            nodes.put(node.getString("id"), node);
        }
    }

    /** 读取classpath中的流程模型数据文件 bpm/process-model.json */
    public static JSONObject loadModel() {
        try (InputStream in = BpmEngine.class.getResourceAsStream("/bpm/process-model.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("无法读取流程模型 bpm/process-model.json", ex);
        }
    }

    // ---------------------------------------------------------------- 流程模型

    /** 检查流程ID、流程应用ID（或缩写）和快照ID是否是本模型的 */
    void checkModel(String bpdId, String processAppId, String snapshotId) {
        if (!model.getString("bpdId").equals(bpdId)) {
            throw new BpmError(404, "CWTBG0018E", "The process definition with ID " + bpdId + " was not found.");
        }
        if (processAppId != null && !processAppId.isEmpty() && !processAppId.equals(model.getString("processAppId"))
                && !processAppId.equals(model.getString("processAppAcronym"))) {
            throw new BpmError(404, "CWTBG0017E", "The process application with ID " + processAppId + " was not found.");
        }
        if (snapshotId != null && !snapshotId.isEmpty() && !snapshotId.equals(model.getString("snapshotId"))) {
            throw new BpmError(404, "CWTBG0019E", "The snapshot with ID " + snapshotId + " was not found.");
        }
    }

    /** processModel：流程图的环节（step）、流向（lines）和数据模型 */
    JSONObject processModel() {
        JSONArray steps = new JSONArray();
        for (JSONObject node : nodes.values()) {
            JSONObject step = new JSONObject(true);
            step.put("ID", node.getString("id"));
            step.put("name", node.getString("name"));
            step.put("type", node.getString("type"));
            step.put("activityType", "activity".equals(node.getString("type")) ? "task"
                    : "gateway".equals(node.getString("type")) ? "exclusiveGateway" : node.getString("eventType"));
            JSONArray lines = new JSONArray();
            for (Object obj : node.getJSONArray("lines")) {
                JSONObject line = (JSONObject) obj;
                JSONObject jsoLine = new JSONObject(true);
                jsoLine.put("to", line.getString("to"));
                jsoLine.put("name", line.getString("name"));
                lines.add(jsoLine);
            }
            step.put("lines", lines);
            steps.add(step);
        }
        JSONObject diagram = new JSONObject(true);
        diagram.put("step", steps);
        JSONObject data = new JSONObject(true);
        data.put("name", model.getString("bpdName"));
        data.put("processAppID", model.getString("processAppId"));
        data.put("snapshotID", model.getString("snapshotId"));
        data.put("DataModel", model.getJSONObject("dataModel"));
        data.put("Diagram", diagram);
        return data;
    }

    /** visual/processModel：各环节的图形位置、类型和流向 */
    JSONObject visualModel() {
        JSONArray items = new JSONArray();
        JSONArray links = new JSONArray();
        for (JSONObject node : nodes.values()) {
            String type = node.getString("type");
            JSONObject item = new JSONObject(true);
            item.put("id", node.getString("id"));
            item.put("name", node.getString("name"));
            item.put("type", "event".equals(type) ? node.getString("eventType") : type);
            if ("activity".equals(type)) {
                item.put("bpmn2TaskType", node.getString("taskType"));
                item.put("loopType", "none");
            }
            for (String key : Arrays.asList("x", "y", "width", "height")) {
                item.put(key, node.getInteger(key));
            }
            items.add(item);
            for (Object obj : node.getJSONArray("lines")) {
                JSONObject line = (JSONObject) obj;
                JSONObject link = new JSONObject(true);
                link.put("from", node.getString("id"));
                link.put("to", line.getString("to"));
                link.put("name", line.getString("name"));
                links.add(link);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("name", model.getString("bpdName"));
        data.put("items", items);
        data.put("links", links);
        return data;
    }

    /** exposed/process：可以启动的流程 */
    JSONObject exposedProcesses() {
        // exposedItemsList always holds the one loaded model here, whereas the real server lists
        // every exposed process the user may start.
        JSONObject item = new JSONObject(true);
        item.put("type", "process");
        item.put("itemID", model.getString("bpdId"));
        item.put("processAppID", model.getString("processAppId"));
        item.put("processAppName", model.getString("processAppName"));
        item.put("processAppAcronym", model.getString("processAppAcronym"));
        item.put("snapshotID", model.getString("snapshotId"));
        item.put("snapshotName", model.getString("snapshotName"));
        item.put("display", model.getString("bpdName"));
        item.put("startURL", "/rest/bpm/wle/v1/process?action=start&bpdId=" + model.getString("bpdId")
                + "&processAppId=" + model.getString("processAppId"));
        JSONObject data = new JSONObject(true);
        data.put("exposedItemsList", new JSONArray(Arrays.asList(item)));
        return data;
    }

    // ---------------------------------------------------------------- 流程实例

    synchronized Inst start(String user, String bpdId, String processAppId, String snapshotId, JSONObject params) {
        checkModel(bpdId, processAppId, snapshotId);
        Inst inst = new Inst();
        inst.piid = String.valueOf(ids.incrementAndGet());
        inst.bpdId = bpdId;
        inst.bpdName = model.getString("bpdName");
        inst.name = inst.bpdName + ":" + inst.piid;
        inst.processAppId = model.getString("processAppId");
        inst.processAppName = model.getString("processAppName");
        inst.processAppAcronym = model.getString("processAppAcronym");
        inst.snapshotId = model.getString("snapshotId");
        inst.snapshotName = model.getString("snapshotName");
        inst.starter = user;
        if (params != null) {
            inst.variables.putAll(params);
        }
        instances.put(inst.piid, inst);
        db.monitorEvent("bpmnx:PROCESS_STARTED", inst, null);
        Token token = new Token();
        token.tokenId = String.valueOf(++inst.tokenSeq);
        for (JSONObject node : nodes.values()) {
            if ("start".equals(node.getString("eventType"))) {
                token.nodeId = node.getString("id");
            }
        }
        inst.tokens.add(token);
        advance(inst, token);
        return inst;
    }

    Inst instance(String piid) {
        Inst inst = instances.get(piid);
        if (inst == null) {
            throw new BpmError(404, "CWTBG0059E", "The instance with the ID " + piid + " does not exist.");
        }
        return inst;
    }

    /** 实例操作：suspend、resume、terminate、retry、moveToken、deleteToken、addComment、setData */
    synchronized Inst instanceAction(String user, String piid, String action, Map<String, String> p) {
        Inst inst = instance(piid);
        switch (action == null ? "" : action) {
            case "suspend":
                requireState(inst, "Active");
                inst.executionState = "Suspended";
                break;
            case "resume":
                requireState(inst, "Suspended");
                inst.executionState = "Active";
                break;
            case "terminate":
                if ("Completed".equals(inst.executionState) || "Terminated".equals(inst.executionState)) {
                    throw new BpmError(409, "CWTBG0570E", "The instance " + piid + " is in the state " + inst.executionState + " and cannot be terminated.");
                }
                for (Token token : new ArrayList<>(inst.tokens)) {
                    dropToken(inst, token);
                }
                inst.executionState = "Terminated";
                inst.completionTime = new Date();
                db.monitorEvent("bpmnx:PROCESS_TERMINATED", inst, null);
                break;
            case "retry":
                requireState(inst, "Failed");
                inst.executionState = "Active";
                inst.errors.clear();
                for (Token token : new ArrayList<>(inst.tokens)) {
                    if (openTaskOf(token) == null) {
                        advance(inst, token);
                    }
                }
                break;
            case "moveToken": {
                Token token = token(inst, p.get("tokenId"));
                String target = p.get("target");
                if (!nodes.containsKey(target)) {
                    throw new BpmError(400, "CWTBG0614E", "The target " + target + " is not a flow object of the process " + inst.bpdId + ".");
                }
                closeTasks(inst, token);
                token.nodeId = target;
                token.createdTaskIDs.clear();
                if ("Suspended".equals(inst.executionState) && "true".equals(p.get("resume"))) {
                    inst.executionState = "Active";
                }
                advance(inst, token);
                break;
            }
            case "deleteToken": {
                Token token = token(inst, p.get("tokenId"));
                dropToken(inst, token);
                break;
            }
            case "addComment": {
                JSONObject comment = new JSONObject(true);
                comment.put("date", BpmDb.iso(new Date()));
                comment.put("who", user);
                comment.put("message", p.get("comment"));
                inst.comments.add(comment);
                break;
            }
            case "setData":
                setVariables(inst, p.get("params"));
                break;
            default:
                throw new BpmError(400, "CWTBG0004E", "The action " + action + " is not supported.");
        }
        inst.lastModificationTime = new Date();
        return inst;
    }

    synchronized void deleteInstance(String piid) {
        Inst inst = instance(piid);
        instances.remove(piid);
        for (String tkiid : inst.taskIds) {
            tasks.remove(tkiid);
        }
    }

    // ---------------------------------------------------------------- 任务

    Task task(String tkiid) {
        Task task = tasks.get(tkiid);
        if (task == null) {
            throw new BpmError(404, "CWTBG0020E", "The task with the ID " + tkiid + " does not exist.");
        }
        return task;
    }

    /** 任务操作：assign（toMe、back、toUser、toGroup）、finish、setData */
    synchronized Task taskAction(String user, String tkiid, String action, Map<String, String> p) {
        Task task = task(tkiid);
        Inst inst = instance(task.piid);
        if ("setData".equals(action)) {
            setVariables(inst, p.get("params"));
            return task;
        }
        if (!"Received".equals(task.status)) {
            throw new BpmError(409, "CWTBG0027E", "The task " + tkiid + " is closed.");
        }
        if ("assign".equals(action)) {
            if ("true".equals(p.get("toMe"))) {
                assign(task, user, "user");
                task.owner = user;
            } else if ("true".equals(p.get("back"))) {
                assign(task, task.origAssignedTo, task.origAssignedToType);
                task.owner = null;
            } else if (p.get("toUser") != null) {
                assign(task, p.get("toUser"), "user");
            } else if (p.get("toGroup") != null) {
                if (!groups.containsKey(p.get("toGroup"))) {
                    throw new BpmError(404, "CWTBG0021E", "The group " + p.get("toGroup") + " does not exist.");
                }
                assign(task, p.get("toGroup"), "group");
            } else {
                throw new BpmError(400, "CWTBG0004E", "No assignment target (toMe, back, toUser, toGroup) was given.");
            }
        } else if ("finish".equals(action)) {
            requireState(inst, "Active");
            checkNextAssignable(inst, task, p.get("params"));
            setVariables(inst, p.get("params"));
            task.status = "Closed";
            task.state = "STATE_FINISHED";
            task.closeByUser = user;
            task.completionTime = new Date();
            db.monitorEvent("bpmnx:ACTIVITY_COMPLETED", inst, task);
            for (Token token : new ArrayList<>(inst.tokens)) {
                if (token.createdTaskIDs.contains(tkiid) && openTaskOf(token) == null) {
                    token.nodeId = nodes.get(token.nodeId).getJSONArray("lines").getJSONObject(0).getString("to");
                    token.createdTaskIDs.clear();
                    advance(inst, token);
                }
            }
            inst.lastModificationTime = new Date();
        } else {
            throw new BpmError(400, "CWTBG0004E", "The action " + action + " is not supported.");
        }
        task.lastModificationTime = new Date();
        return task;
    }

    /** BPBS@createTwRole：建立一个团队（组） */
    synchronized void createGroup(String name, List<String> members) {
        groups.put(name, new ArrayList<>(members));
    }

    // ---------------------------------------------------------------- 流转

    /** 从标记所在环节往后走：开始事件、网关沿流向继续，人工任务产生任务，结束事件消去标记 */
    private void advance(Inst inst, Token token) {
        for (int guard = 0; guard < 100; guard++) {
            JSONObject node = nodes.get(token.nodeId);
            String type = node.getString("type");
            if ("activity".equals(type)) {
                createTask(inst, token, node);
                return;
            }
            if ("end".equals(node.getString("eventType"))) {
                inst.tokens.remove(token);
                if (inst.tokens.isEmpty()) {
                    inst.executionState = "Completed";
                    inst.completionTime = new Date();
                    db.monitorEvent("bpmnx:PROCESS_COMPLETED", inst, null);
                }
                return;
            }
            JSONObject line = chooseLine(inst.variables, node);
            if (line == null) {
                fail(inst, node, "No outgoing line of the gateway " + node.getString("name") + " (" + node.getString("id") + ") matches the routeBo values.");
                return;
            }
            token.nodeId = line.getString("to");
            token.createdTaskIDs.clear();
        }
    }

    /** 网关：第一条条件成立（routeBo中的变量等于给定值）的流向，都不成立时取没有条件的流向 */
    private JSONObject chooseLine(JSONObject variables, JSONObject node) {
        // A line is chosen when the routeBo property it names equals its value string, first match
        // winning, else the first line without a condition. The real server's decision gateways
        // instead evaluate the JavaScript condition on each line.
        JSONObject routeBo = variables.getJSONObject("routeBo");
        JSONObject otherwise = null;
        for (Object obj : node.getJSONArray("lines")) {
            JSONObject line = (JSONObject) obj;
            String var = line.getString("var");
            if (var == null) {
                otherwise = otherwise == null ? line : otherwise;
            } else if (routeBo != null && line.getString("value").equals(routeBo.getString(var))) {
                return line;
            }
        }
        return otherwise;
    }

    /** 产生人工任务，分配给发起人或pubBo变量中指定的用户（多个用户时为一个临时组） */
    private void createTask(Inst inst, Token token, JSONObject node) {
        // Owners come only from the starter or from the pubBo property named by the node's
        // assignVar, which may be a list or a comma-separated string; several names become a
        // generated adhoc_ group. The real server assigns through the activity's lane team and
        // assignment settings.
        List<String> owners = owners(inst, inst.variables, node);
        if (owners.isEmpty()) {
            fail(inst, node, "The activity " + node.getString("name") + " (" + node.getString("id")
                    + ") cannot be assigned: the variable pubBo." + node.getString("assignVar") + " names no user.");
            return;
        }
        Task task = new Task();
        task.tkiid = String.valueOf(ids.incrementAndGet());
        task.piid = inst.piid;
        task.nodeId = node.getString("id");
        task.name = node.getString("name");
        if (owners.size() == 1) {
            assign(task, owners.get(0), groups.containsKey(owners.get(0)) ? "group" : "user");
        } else {
            String group = "adhoc_" + task.tkiid;
            groups.put(group, owners);
            assign(task, group, "group");
        }
        task.origAssignedTo = task.assignedTo;
        task.origAssignedToType = task.assignedToType;
        tasks.put(task.tkiid, task);
        inst.taskIds.add(task.tkiid);
        token.createdTaskIDs.add(task.tkiid);
        db.monitorEvent("bpmnx:ACTIVITY_READY", inst, task);
    }

    /**
     * 完成任务前检查：标记将到达的下一个人工任务（经过网关）能否按流程变量分配；不能分配时拒绝完成任务，实例保持原状
     */
    private void checkNextAssignable(Inst inst, Task task, String params) {
        JSONObject variables = new JSONObject(true);
        variables.putAll(inst.variables);
        mergeVariables(variables, params);
        for (Token token : inst.tokens) {
            if (!token.createdTaskIDs.contains(task.tkiid)) {
                continue;
            }
            String next = nodes.get(token.nodeId).getJSONArray("lines").getJSONObject(0).getString("to");
            for (int guard = 0; guard < 100 && next != null; guard++) {
                JSONObject node = nodes.get(next);
                if ("activity".equals(node.getString("type"))) {
                    if (owners(inst, variables, node).isEmpty()) {
                        throw new BpmError(409, "CWLLG0204E", "The task " + task.tkiid + " cannot be completed: the next activity " + node.getString("name")
                                + " (" + node.getString("id") + ") cannot be assigned, the variable pubBo." + node.getString("assignVar") + " names no user.");
                    }
                    return;
                }
                JSONObject line = "gateway".equals(node.getString("type")) ? chooseLine(variables, node)
                        : node.getJSONArray("lines").isEmpty() ? null : node.getJSONArray("lines").getJSONObject(0);
                next = line == null ? null : line.getString("to");
            }
        }
    }

    /** 人工任务的处理人：发起人，或pubBo中assignVar变量列出的用户 */
    private List<String> owners(Inst inst, JSONObject variables, JSONObject node) {
        List<String> owners = new ArrayList<>();
        if ("initiator".equals(node.getString("assign"))) {
            owners.add(inst.starter);
        } else {
            JSONObject pubBo = variables.getJSONObject("pubBo");
            Object value = pubBo == null ? null : pubBo.get(node.getString("assignVar"));
            if (value instanceof List) {
                for (Object owner : (List<?>) value) {
                    if (owner != null && !String.valueOf(owner).trim().isEmpty()) {
                        owners.add(String.valueOf(owner).trim());
                    }
                }
            } else if (value != null && !String.valueOf(value).trim().isEmpty()) {
                owners.addAll(Arrays.asList(String.valueOf(value).trim().split("\\s*,\\s*")));
            }
        }
        return owners;
    }

    private void assign(Task task, String to, String type) {
        task.assignedTo = to;
        task.assignedToType = type;
        task.state = "user".equals(type) ? "STATE_CLAIMED" : "STATE_READY";
        task.owner = "user".equals(type) ? to : null;
    }

    private void fail(Inst inst, JSONObject node, String message) {
        inst.executionState = "Failed";
        JSONObject error = new JSONObject(true);
        error.put("instanceId", "BPDInstance." + inst.piid);
        error.put("errorNumber", "CWLLG0204E");
        error.put("errorMessage", message);
        error.put("stepId", node.getString("id"));
        inst.errors.add(error);
    }

    /** 设置流程变量：业务对象（pubBo、routeBo）按给出的属性更新，没有给出的属性保留原值 */
    private void setVariables(Inst inst, String params) {
        mergeVariables(inst.variables, params);
    }

    private static void mergeVariables(JSONObject variables, String params) {
        if (params != null && !params.trim().isEmpty()) {
            try {
                for (Map.Entry<String, Object> var : JSON.parseObject(params).entrySet()) {
                    Object old = variables.get(var.getKey());
                    if (old instanceof JSONObject && var.getValue() instanceof JSONObject) {
                        JSONObject merged = new JSONObject(true);
                        merged.putAll((JSONObject) old);
                        merged.putAll((JSONObject) var.getValue());
                        variables.put(var.getKey(), merged);
                    } else {
                        variables.put(var.getKey(), var.getValue());
                    }
                }
            } catch (Exception ex) {
                throw new BpmError(400, "CWTBG0006E", "The params are not valid JSON: " + ex.getMessage());
            }
        }
    }

    private void requireState(Inst inst, String state) {
        if (!state.equals(inst.executionState)) {
            throw new BpmError(409, "CWTBG0570E", "The instance " + inst.piid + " is in the state " + inst.executionState + ", not " + state + ".");
        }
    }

    private Token token(Inst inst, String tokenId) {
        for (Token token : inst.tokens) {
            if (token.tokenId.equals(tokenId)) {
                return token;
            }
        }
        throw new BpmError(404, "CWTBG0615E", "The token " + tokenId + " does not exist in the instance " + inst.piid + ".");
    }

    private Task openTaskOf(Token token) {
        for (String tkiid : token.createdTaskIDs) {
            Task task = tasks.get(tkiid);
            if (task != null && "Received".equals(task.status)) {
                return task;
            }
        }
        return null;
    }

    /** 关闭标记所在环节的未完成任务 */
    private void closeTasks(Inst inst, Token token) {
        for (String tkiid : token.createdTaskIDs) {
            Task task = tasks.get(tkiid);
            if (task != null && "Received".equals(task.status)) {
                task.status = "Closed";
                task.state = "STATE_TERMINATED";
                task.completionTime = new Date();
                db.monitorEvent("bpmnx:ACTIVITY_TERMINATED", inst, task);
            }
        }
    }

    private void dropToken(Inst inst, Token token) {
        closeTasks(inst, token);
        inst.tokens.remove(token);
    }

    // ---------------------------------------------------------------- 返回的JSON

    static String state(String executionState) {
        switch (executionState) {
            case "Completed": return "STATE_FINISHED";
            case "Suspended": return "STATE_SUSPENDED";
            case "Terminated": return "STATE_TERMINATED";
            case "Failed": return "STATE_FAILED";
            default: return "STATE_RUNNING";
        }
    }

    JSONObject toJson(Inst inst) {
        JSONObject data = new JSONObject(true);
        data.put("piid", inst.piid);
        data.put("name", inst.name);
        data.put("processTemplateID", inst.bpdId);
        data.put("processTemplateName", inst.bpdName);
        data.put("processAppID", inst.processAppId);
        data.put("processAppName", inst.processAppName);
        data.put("processAppAcronym", inst.processAppAcronym);
        data.put("snapshotID", inst.snapshotId);
        data.put("snapshotName", inst.snapshotName);
        data.put("executionState", inst.executionState);
        data.put("state", state(inst.executionState));
        data.put("starter", inst.starter);
        data.put("creationTime", BpmDb.iso(inst.creationTime));
        data.put("lastModificationTime", BpmDb.iso(inst.lastModificationTime));
        data.put("completionTime", BpmDb.iso(inst.completionTime));
        data.put("variables", new JSONObject(new LinkedHashMap<>(inst.variables)));
        JSONArray jayTasks = new JSONArray();
        for (String tkiid : inst.taskIds) {
            jayTasks.add(toJson(tasks.get(tkiid)));
        }
        data.put("tasks", jayTasks);
        JSONArray children = new JSONArray();
        for (Token token : inst.tokens) {
            JSONObject node = new JSONObject(true);
            node.put("tokenId", token.tokenId);
            node.put("flowObjectId", token.nodeId);
            node.put("name", nodes.get(token.nodeId).getString("name"));
            node.put("createdTaskIDs", new JSONArray(new ArrayList<>(token.createdTaskIDs)));
            node.put("children", new JSONArray());
            children.add(node);
        }
        JSONObject root = new JSONObject(true);
        root.put("name", inst.bpdName);
        root.put("children", children);
        JSONObject tree = new JSONObject(true);
        tree.put("executionTreeID", inst.piid);
        tree.put("root", root);
        data.put("executionTree", tree);
        data.put("comments", new JSONArray(new ArrayList<>(inst.comments)));
        data.put("runtimeErrors", new JSONArray(new ArrayList<>(inst.errors)));
        return data;
    }

    JSONObject toJson(Task task) {
        Inst inst = instances.get(task.piid);
        JSONObject data = new JSONObject(true);
        data.put("tkiid", task.tkiid);
        data.put("piid", task.piid);
        data.put("name", task.name);
        data.put("displayName", task.name);
        data.put("flowObjectID", task.nodeId);
        data.put("status", task.status);
        data.put("state", task.state);
        data.put("owner", task.owner);
        data.put("assignedTo", task.assignedTo);
        data.put("assignedToType", task.assignedToType);
        data.put("closeByUser", task.closeByUser);
        data.put("processInstanceName", inst == null ? null : inst.name);
        data.put("processAppID", inst == null ? null : inst.processAppId);
        data.put("snapshotID", inst == null ? null : inst.snapshotId);
        data.put("bpdName", inst == null ? null : inst.bpdName);
        // Priority is fixed at 30 for every task in this stub, while the real server takes it from
        // the activity's priority setting.
        data.put("priority", 30);
        data.put("startTime", BpmDb.iso(task.startTime));
        data.put("activationTime", BpmDb.iso(task.startTime));
        data.put("completionTime", BpmDb.iso(task.completionTime));
        data.put("lastModificationTime", BpmDb.iso(task.lastModificationTime));
        // The due time is always one day after the start time here, whereas the real server
        // derives it from the activity's due-date settings.
        data.put("dueTime", BpmDb.iso(new Date(task.startTime.getTime() + 24L * 3600 * 1000)));
        JSONObject taskData = new JSONObject(true);
        taskData.put("variables", inst == null ? new JSONObject() : new JSONObject(new LinkedHashMap<>(inst.variables)));
        data.put("data", taskData);
        return data;
    }
}
