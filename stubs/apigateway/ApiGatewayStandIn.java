// Stand-in for the product's API gateway (the token API the test line's steps call): it signs in to this program on a user's behalf, keeps that session's cookies under a token and relays each routing call to the program's own pages, translating their answers; it computes nothing itself.
package apigateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * 开放接口网关替身。启动：java apigateway.ApiGatewayStandIn 9480 http://localhost:8080/smartforms
 * 接口：POST /api/&lt;步骤&gt;（login, startProcess, transferTask, overSignTask, overSignSubmitTask, submitTask, retakeTask,
 * passbyTask, rollbackTask, cancelTask），参数同测试线（TestlineApiController）所发；
 * 回复 {"code":200,"result":{...}}，失败时 {"code":&lt;其它&gt;,"msg":"..."}
 */
public class ApiGatewayStandIn {

    private static final Pattern ERROR_MSG = Pattern.compile("errorMsg=([^'\"&]*)");

    private final HttpServer server;
    /** 本程序的地址，如 http://localhost:8080/smartforms */
    private final String base;
    /** 令牌 -> 该用户在本程序中的会话cookies */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    /** 文档ID -> 应用ID（启动流程时及带appId的调用中记下） */
    private final Map<String, String> docApps = new ConcurrentHashMap<>();

    private ApiGatewayStandIn(int port, String base) throws Exception {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static ApiGatewayStandIn start(int port, String base) throws Exception {
        ApiGatewayStandIn standIn = new ApiGatewayStandIn(port, base);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9480;
        start(port, args.length > 1 ? args[1] : "http://localhost:8080/smartforms");
        System.out.println("[apigateway] API gateway stand-in on http://localhost:" + port + "/api/");
    }

    private void handle(HttpExchange ex) {
        JSONObject body;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String step = path.substring(path.lastIndexOf('/') + 1);
            if ("login".equals(step)) {
                body = login(p.get("userName"), p.get("password"));
            } else {
                Map<String, String> cookies = sessions.get(String.valueOf(p.get("token")));
                if (cookies == null) {
                    body = fail(401, "令牌无效：" + p.get("token"));
                } else {
                    if (notBlank(p.get("appId")) && notBlank(p.get("documentId"))) {
                        docApps.put(p.get("documentId"), p.get("appId"));
                    }
                    body = relay(step, cookies, p);
                }
            }
        } catch (Exception e) {
            body = fail(500, String.valueOf(e));
        }
        System.out.println("[apigateway] " + ex.getRequestURI().getPath() + " -> " + body);
        reply(ex, body.getIntValue("code"), body);
    }

    private JSONObject relay(String step, Map<String, String> cookies, Map<String, String> p) throws Exception {
        switch (step) {
            case "startProcess":
                return startProcess(cookies, p);
            case "transferTask":
            case "overSignTask": {
                Map<String, String> form = openTask(cookies, p.get("documentId"), p.get("taskId"));
                form.put("__targetUserId", p.get("targetUser"));
                form.put("__yourNote", p.get("note"));
                return save(cookies, form, "transferTask".equals(step) ? "__transfertask" : "__oversigntask");
            }
            case "overSignSubmitTask":
            case "submitTask": {
                Map<String, String> form = openTask(cookies, p.get("documentId"), p.get("taskId"));
                form.put("__nextNodeId_0", p.get("nextNodes"));
                owners(form, p.get("nextOwners"), p.get("nextOwnerNames"));
                form.put("__yourNote", p.get("note"));
                putIfNotBlank(form, "__rollbackGroupType", p.get("rollbackGroupType"));
                putIfNotBlank(form, "_bpmparams", p.get("params"));
                return save(cookies, form, "__submittask");
            }
            case "rollbackTask": {
                Map<String, String> form = openTask(cookies, p.get("documentId"), p.get("taskId"));
                form.put("__targetNodeId", p.get("recordId"));
                form.put("__yourNote", p.get("note"));
                putIfNotBlank(form, "__rollbackGroupType", p.get("rollbackGroupType"));
                return save(cookies, form, "__rollbacktask");
            }
            case "retakeTask":
            case "passbyTask":
            case "cancelTask":
                return operation(cookies, step.substring(0, step.length() - "Task".length()), p);
            default:
                return fail(404, "没有这个接口：" + step);
        }
    }

    /** 以帐号密码登录本程序；成功时把会话cookies记在新令牌下 */
    private JSONObject login(String userName, String password) throws Exception {
        Map<String, String> cookies = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        form.put("username", userName == null ? "" : userName);
        form.put("password", password == null ? "" : password);
        Connection.Response res = call(cookies, "/console/user/login.xsp", form);
        if (res.statusCode() != 302) {
            String msg = Jsoup.parse(res.body()).select("#msg").text();
            return fail(401, msg.isEmpty() ? "登录失败，HTTP " + res.statusCode() : msg);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, cookies);
        JSONObject result = new JSONObject();
        result.put("token", token);
        return ok(result);
    }

    /** 启动流程：像用户一样打开应用中名为formName的表单（或currDocId文档），填入docsData，保存并提交到下一环节 */
    private JSONObject startProcess(Map<String, String> cookies, Map<String, String> p) throws Exception {
        String appId = p.get("appId");
        String page;
        if (notBlank(p.get("currDocId"))) {
            page = "/console/template/engine/opendocument/" + appId + "/" + p.get("currDocId") + ".xsp";
        } else {
            String formId = null;
            JSONObject forms = JSON.parseObject(call(cookies, "/console/detform/getforms/" + appId + ".xsp?page=1&rows=1000", null).body());
            for (Object row : forms.getJSONArray("rows")) {
                if (String.valueOf(p.get("formName")).equals(((JSONObject) row).getString("formName"))) {
                    formId = ((JSONObject) row).getString("formId");
                }
            }
            if (formId == null) {
                return fail(404, "应用中没有表单：" + p.get("formName"));
            }
            page = "/console/template/engine/openform/" + appId + "/" + formId + ".xsp";
        }
        Map<String, String> form = fields(call(cookies, page, null));
        putJson(form, p.get("docsData"));
        putJson(form, p.get("jsoRoutingParams"));
        putIfNotBlank(form, "_bpmparams", p.get("bpdparam"));
        form.put("__nextNodeId_0", p.get("pnextNodeId"));
        owners(form, p.get("pnextOwnerIds"), p.get("pnextOwners"));
        docApps.put(form.get("__docuid"), appId);
        JSONObject body = save(cookies, form, "__submittask");
        if (body.getIntValue("code") == 200) {
            JSONObject result = new JSONObject();
            result.put("docId", form.get("__docuid"));
            body.put("result", result);
        }
        return body;
    }

    /** 打开文档的待办任务（应用ID取自启动流程时或带appId的调用中记下的） */
    private Map<String, String> openTask(Map<String, String> cookies, String documentId, String taskId) throws Exception {
        return fields(call(cookies, "/console/template/engine/opendocument/" + docApps.get(String.valueOf(documentId)) + "/" + documentId
                + ".xsp?mode=edit&taskId=" + (taskId == null ? "" : taskId), null));
    }

    /** 表单保存（带路由工具栏的字段）；转到完成页为成功，否则取错误页的信息 */
    private JSONObject save(Map<String, String> cookies, Map<String, String> form, String routing) throws Exception {
        form.put("__bpmrouting", routing);
        form.put("authcode", UUID.randomUUID().toString());
        String appId = form.get("__appid");
        Connection.Response res = call(cookies, "/console/datdoc/save/" + appId + "/" + form.get("__docuid") + ".action", form);
        String location = String.valueOf(res.header("Location"));
        if (res.statusCode() == 302 && location.contains("/bpmportal/operation/actioncomplete")) {
            return ok(null);
        }
        Matcher m = ERROR_MSG.matcher(location + res.body());
        if (m.find()) {
            return fail(500, URLDecoder.decode(m.group(1), "UTF-8"));
        }
        return fail(500, "HTTP " + res.statusCode() + " " + location + " " + Jsoup.parse(res.body()).text());
    }

    /** 取回、传阅、取消：本程序的 /bpmportal/operation/{retake,passby,cancel}.xsp，回复 {"success","msg"} */
    private JSONObject operation(Map<String, String> cookies, String op, Map<String, String> p) throws Exception {
        Map<String, String> form = new HashMap<>(p);
        form.remove("token");
        putIfNotBlank(form, "appId", docApps.get(String.valueOf(p.get("documentId"))));
        Connection.Response res = call(cookies, "/bpmportal/operation/" + op + ".xsp", form);
        JSONObject answer = JSON.parseObject(res.body());
        return answer.getBooleanValue("success") ? ok(null) : fail(500, answer.getString("msg"));
    }

    /** 下一处理人：JSON对象时按其字段名（如 __nextOwner_0_num），否则为第一个环节的处理人 */
    private static void owners(Map<String, String> form, String ids, String names) {
        if (!putJson(form, ids)) {
            form.put("__nextOwner_0_num", ids);
        }
        if (!putJson(form, names)) {
            form.put("__nextOwner_0", names);
        }
    }

    private static boolean putJson(Map<String, String> form, String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return false;
        }
        JSONObject values = JSON.parseObject(json);
        for (String key : values.keySet()) {
            form.put(key, values.getString(key));
        }
        return true;
    }

    private static void putIfNotBlank(Map<String, String> form, String key, String value) {
        if (notBlank(value)) {
            form.put(key, value);
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** 页面上表单的字段：有名字的输入框（单选、复选取选中的）和文本区 */
    private static Map<String, String> fields(Connection.Response page) {
        Map<String, String> form = new LinkedHashMap<>();
        for (Element input : Jsoup.parse(page.body()).select("input[name], textarea[name]")) {
            String type = input.attr("type");
            if (("radio".equals(type) || "checkbox".equals(type)) && !input.hasAttr("checked")) {
                continue;
            }
            form.put(input.attr("name"), "textarea".equals(input.tagName()) ? input.text() : input.attr("value"));
        }
        return form;
    }

    /** 以会话cookies请求本程序（form为null时GET），不跟随重定向，并记下新的cookies */
    private Connection.Response call(Map<String, String> cookies, String path, Map<String, String> form) throws Exception {
        Connection conn = Jsoup.connect(base + path).cookies(cookies).followRedirects(false).ignoreContentType(true)
                .ignoreHttpErrors(true).timeout(120000).maxBodySize(0);
        if (form != null) {
            for (Map.Entry<String, String> kv : form.entrySet()) {
                conn.data(kv.getKey(), kv.getValue() == null ? "" : kv.getValue());
            }
        }
        Connection.Response res = conn.method(form == null ? Connection.Method.GET : Connection.Method.POST).execute();
        res.cookies().forEach((name, value) -> {
            if (!"deleteMe".equals(value)) {
                cookies.put(name, value);
            }
        });
        return res;
    }

    private static JSONObject ok(JSONObject result) {
        JSONObject body = new JSONObject(true);
        body.put("code", 200);
        if (result != null) {
            body.put("result", result);
        }
        return body;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("msg", msg);
        return body;
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> map = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    String[] kv = pair.split("=", 2);
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) {
        try {
            byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("[apigateway] 发送回复失败：" + e);
        }
    }
}
