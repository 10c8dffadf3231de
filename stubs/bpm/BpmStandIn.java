// Stand-in for the IBM BPM (Lombardi) server: the REST paths of rest/bpm/wle/v1 that the program's BPM client sends, ProcessPortal login and the BPBS services.
package bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * IBM BPM服务器替身。启动：java bpm.BpmStandIn 9080（数据库连接取自 -Djdbc.url 或 smartforms.properties）；
 * 测试中：BpmStandIn.start(port) / stop()
 */
public class BpmStandIn {

    private static final String API = "/rest/bpm/wle/v1/";

    private final HttpServer server;
    private final BpmDb db;
    final BpmEngine engine;

    private BpmStandIn(int port, BpmDb db) throws Exception {
        this.db = db;
        this.engine = new BpmEngine(BpmEngine.loadModel(), db);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static BpmStandIn start(int port) throws Exception {
        BpmStandIn standIn = new BpmStandIn(port, BpmDb.fromSettings());
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
        start(port);
        System.out.println("[bpm] IBM BPM stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if ("/ProcessPortal/j_security_check".equals(path)) {
                login(ex, p);
                return;
            }
            String user = user(ex);
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"defaultWIMFileBasedRealm\"");
                throw new BpmEngine.BpmError(401, "CWTBG0003E", "The user is not authenticated.");
            }
            // Any request to this path is answered with the instance diagram built from
            // tw.local.instanceId, whatever service name it carries. IBM BPM's
            // executeServiceByName runs the service the request names instead.
            if ("/teamworks/executeServiceByName".equals(path)) {
                instanceDiagram(ex, p);
                return;
            }
            if (!path.startsWith(API)) {
                throw new BpmEngine.BpmError(404, "CWTBG0001E", "The resource " + path + " does not exist.");
            }
            List<String> seg = new ArrayList<>();
            for (String s : path.substring(API.length()).split("/")) {
                seg.add(URLDecoder.decode(s, "UTF-8"));
            }
            reply(ex, 200, ok(route(method, seg, p, user)));
        } catch (BpmEngine.BpmError err) {
            JSONObject data = new JSONObject(true);
            data.put("status", "error");
            data.put("errorNumber", err.errorNumber);
            data.put("errorMessage", err.errorNumber + ": " + err.getMessage());
            data.put("errorMessageParameters", new JSONArray());
            JSONObject body = new JSONObject(true);
            body.put("status", "error");
            body.put("Data", data);
            reply(ex, err.httpCode, body);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject data = new JSONObject(true);
            data.put("status", "error");
            data.put("errorNumber", "CWTBG0000E");
            data.put("errorMessage", String.valueOf(e));
            JSONObject body = new JSONObject(true);
            body.put("status", "error");
            body.put("Data", data);
            reply(ex, 500, body);
        }
    }

    /** 按方法和路径分派，返回data部分 */
    private Object route(String method, List<String> seg, Map<String, String> p, String user) {
        String res = seg.get(0);
        String id = seg.size() > 1 ? seg.get(1) : null;
        BpmEngine e = engine;
        if ("GET".equals(method) && "user".equals(res) && "current".equals(id)) {
            return currentUser(user);
        }
        if ("GET".equals(method) && "group".equals(res) && id != null) {
            List<String> members = e.groups.get(id);
            if (members == null) {
                throw new BpmEngine.BpmError(404, "CWTBG0021E", "The group " + id + " does not exist.");
            }
            JSONObject data = new JSONObject(true);
            data.put("groupName", id);
            data.put("displayName", id);
            data.put("deleted", false);
            data.put("members", members);
            return data;
        }
        if ("GET".equals(method) && "exposed".equals(res) && "process".equals(id)) {
            return e.exposedProcesses();
        }
        if ("GET".equals(method) && "processModel".equals(res) && id != null) {
            e.checkModel(id, p.get("processAppId"), p.get("snapshotId"));
            return e.processModel();
        }
        if ("GET".equals(method) && "visual".equals(res) && "processModel".equals(id) && seg.size() > 2) {
            e.checkModel(seg.get(2), p.get("projectId"), p.get("snapshotId"));
            return e.visualModel();
        }
        if ("GET".equals(method) && "processes".equals(res) && "search".equals(id)) {
            return searchInstances(p.get("bpdName"));
        }
        if ("process".equals(res) && id == null && "POST".equals(method)) {
            if (!"start".equals(p.get("action"))) {
                throw new BpmEngine.BpmError(400, "CWTBG0004E", "The action " + p.get("action") + " is not supported.");
            }
            JSONObject params = p.get("params") == null ? null : JSON.parseObject(p.get("params"));
            synchronized (e) {
                return e.toJson(e.start(user, p.get("bpdId"), p.get("processAppId"), p.get("snapshotId"), params));
            }
        }
        if ("process".equals(res) && "errors".equals(id) && "GET".equals(method)) {
            JSONArray errors = new JSONArray();
            synchronized (e) {
                for (String piid : String.valueOf(p.get("instanceIds")).split(",")) {
                    BpmEngine.Inst inst = e.instances.get(piid.trim());
                    if (inst != null) {
                        errors.addAll(inst.errors);
                    }
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("runtimeErrors", errors);
            return data;
        }
        if ("process".equals(res) && id != null) {
            synchronized (e) {
                if ("GET".equals(method)) {
                    return e.toJson(e.instance(id));
                }
                if ("PUT".equals(method) || "POST".equals(method)) {
                    return e.toJson(e.instanceAction(user, id, p.get("action"), p));
                }
                if ("DELETE".equals(method)) {
                    e.deleteInstance(id);
                    JSONObject data = new JSONObject(true);
                    data.put("piid", id);
                    data.put("deleted", true);
                    return data;
                }
            }
        }
        if ("task".equals(res) && id != null) {
            synchronized (e) {
                if ("GET".equals(method) && "getData".equals(p.get("action"))) {
                    BpmEngine.Inst inst = e.instance(e.task(id).piid);
                    JSONObject resultMap = new JSONObject(true);
                    for (String field : String.valueOf(p.get("fields")).split(",")) {
                        resultMap.put(field.trim(), inst.variables.get(field.trim()));
                    }
                    JSONObject data = new JSONObject(true);
                    data.put("resultMap", resultMap);
                    return data;
                }
                if ("GET".equals(method)) {
                    return e.toJson(e.task(id));
                }
                if ("PUT".equals(method) || "POST".equals(method)) {
                    return e.toJson(e.taskAction(user, id, p.get("action"), p));
                }
            }
        }
        if ("service".equals(res) && id != null && "POST".equals(method)) {
            return service(id, p);
        }
        throw new BpmEngine.BpmError(404, "CWTBG0001E", "The resource " + method + " " + String.join("/", seg) + " does not exist.");
    }

    /** BPBS工具包的服务：queryInstanceExecutionInfo、createTwRole */
    private Object service(String name, Map<String, String> p) {
        // Only the two BPBS service names below are known here, and any other name gives a 404
        // CWTBG0019E. A real server runs whatever deployed service the name points to.
        JSONObject params = p.get("params") == null ? new JSONObject() : JSON.parseObject(p.get("params"));
        JSONObject out = new JSONObject(true);
        if ("BPBS@createTwRole".equals(name)) {
            List<String> members = params.getJSONArray("members") == null ? new ArrayList<>()
                    : params.getJSONArray("members").toJavaList(String.class);
            String roleName = params.getString("roleName");
            if (roleName == null || roleName.isEmpty()) {
                roleName = "sotwrole_" + System.currentTimeMillis();
            }
            engine.createGroup(roleName, members);
            out.put("roleName", roleName);
            out.put("members", members);
        } else if ("BPBS@queryInstanceExecutionInfo".equals(name)) {
            JSONArray items = new JSONArray();
            synchronized (engine) {
                JSONArray ids = params.getJSONArray("instanceIds");
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    BpmEngine.Inst inst = engine.instances.get(ids.getString(i));
                    if (inst == null) {
                        continue;
                    }
                    JSONArray taskItems = new JSONArray();
                    for (String tkiid : inst.taskIds) {
                        BpmEngine.Task task = engine.tasks.get(tkiid);
                        if ("Received".equals(task.status)) {
                            List<String> owners = "group".equals(task.assignedToType) && engine.groups.containsKey(task.assignedTo)
                                    ? engine.groups.get(task.assignedTo) : List.of(task.assignedTo);
                            JSONObject taskItem = new JSONObject(true);
                            taskItem.put("taskId", tkiid);
                            taskItem.put("taskName", task.name);
                            taskItem.put("currentOwner", String.join(",", owners) + ",");
                            taskItems.add(taskItem);
                        }
                    }
                    JSONObject tasks = new JSONObject(true);
                    tasks.put("items", taskItems);
                    JSONObject item = new JSONObject(true);
                    item.put("piid", inst.piid);
                    item.put("status", inst.executionState);
                    item.put("tasks", tasks);
                    items.add(item);
                }
            }
            JSONObject result = new JSONObject(true);
            result.put("items", items);
            out.put("result", result);
        } else {
            throw new BpmEngine.BpmError(404, "CWTBG0019E", "The service " + name + " was not found.");
        }
        JSONObject data = new JSONObject(true);
        data.put("serviceStatus", "end");
        data.put("key", UUID.randomUUID().toString());
        data.put("data", out);
        return data;
    }

    private JSONObject currentUser(String user) {
        JSONArray memberships = new JSONArray();
        synchronized (engine) {
            for (Map.Entry<String, List<String>> group : engine.groups.entrySet()) {
                if (group.getValue().contains(user)) {
                    memberships.add(group.getKey());
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("userName", user);
        data.put("fullName", user);
        data.put("isDisabled", false);
        data.put("memberships", memberships);
        return data;
    }

    private JSONObject searchInstances(String bpdName) {
        JSONArray list = new JSONArray();
        synchronized (engine) {
            for (BpmEngine.Inst inst : engine.instances.values()) {
                if (bpdName == null || bpdName.isEmpty() || bpdName.equals(inst.bpdName)) {
                    JSONObject item = new JSONObject(true);
                    item.put("piid", inst.piid);
                    item.put("name", inst.name);
                    item.put("bpdName", inst.bpdName);
                    item.put("processTemplateID", inst.bpdId);
                    item.put("snapshotID", inst.snapshotId);
                    item.put("executionState", inst.executionState);
                    item.put("state", BpmEngine.state(inst.executionState));
                    item.put("creationTime", BpmDb.iso(inst.creationTime));
                    list.add(item);
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("processes", list);
        return data;
    }

    /** ProcessPortal表单登录：帐号密码正确时返回LtpaToken2 Cookie */
    private void login(HttpExchange ex, Map<String, String> p) throws Exception {
        String name = p.get("j_username");
        if (!db.authenticate(name, p.get("j_password"))) {
            throw new BpmEngine.BpmError(401, "CWTBG0003E", "The user " + name + " could not be authenticated.");
        }
        ex.getResponseHeaders().add("Set-Cookie", "LtpaToken2=" + ltpaToken(name) + "; Path=/");
        // On success this stub answers 200 with a JSON body next to the cookie. WebSphere form
        // login answers j_security_check with a redirect instead.
        JSONObject data = new JSONObject(true);
        data.put("userName", name);
        reply(ex, 200, ok(data));
    }

    /** 登录Cookie：用户名和它的签名，像LTPA令牌一样自身带有用户，替身重启后仍然有效 */
    private static String ltpaToken(String name) throws Exception {
        // The cookie is the URL-safe Base64 user name, a dot, and an MD5 of the name with a fixed
        // suffix, and it holds no expiry time. WebSphere LTPA tokens carry an expiration time and
        // stop working after it.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "." + BpmDb.md5(name + "|smartforms-bpm-ltpa");
    }

    /** 请求的用户：LtpaToken2 Cookie或BASIC认证（按本程序的帐号核对密码） */
    private String user(HttpExchange ex) throws Exception {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].startsWith("LtpaToken") && kv[1].contains(".")) {
                    String name = new String(Base64.getUrlDecoder().decode(kv[1].substring(0, kv[1].indexOf('.'))), StandardCharsets.UTF_8);
                    if (ltpaToken(name).equals(kv[1])) {
                        return name;
                    }
                }
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (db.authenticate(up[0], up.length > 1 ? up[1] : "")) {
                return up[0];
            }
        }
        return null;
    }

    /** BPBS的InstanceDiagramService：实例所在环节的简单HTML */
    private void instanceDiagram(HttpExchange ex, Map<String, String> p) throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>InstanceDiagramService</title></head><body>");
        synchronized (engine) {
            BpmEngine.Inst inst = engine.instance(p.get("tw.local.instanceId"));
            html.append("<h3>").append(inst.name).append(" (").append(inst.executionState).append(")</h3><ol>");
            for (JSONObject node : engine.nodes.values()) {
                boolean here = inst.tokens.stream().anyMatch(t -> t.nodeId.equals(node.getString("id")));
                html.append("<li>").append(here ? "<b>" : "").append(node.getString("name")).append(here ? " ◀</b>" : "").append("</li>");
            }
        }
        html.append("</ol></body></html>");
        byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject body = new JSONObject(true);
        body.put("status", "200");
        body.put("data", data);
        return body;
    }

    /** 查询串和表单（x-www-form-urlencoded）中的参数 */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parse(body, p);
        return p;
    }

    private static void parse(String text, Map<String, String> p) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) {
        try {
            byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("[bpm] 发送回复失败：" + e);
        }
    }
}
