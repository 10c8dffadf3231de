// Stand-in for the ESB: its admin API (token, service list, service detail) and adapters, the REST (Swagger 2) and SOAP (WSDL) calculator it publishes, and a webhook target.
package esb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * ESB替身: 服务列表来自 services.json; 适配器 /adapter/{适配器ESB编码} 按报文中的 servId 调用服务;
 * /api/calc/* (Swagger文档 /api/swagger.json) 与 /soap/calculator (WSDL: ?wsdl) 做真实计算;
 * /webhook/* 收下推送并打印
 */
public class EsbStandIn {

	private static final int PAGE_SIZE = 10;
	private static final String DOC_HOST = "localhost:9500";
	private static final String CALC_NS = "urn:esb:calculator";

	private final HttpServer server;
	private final String userName;
	private final String password;
	private final Path dir;
	private final JSONArray services;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<String> webhookPosts = new CopyOnWriteArrayList<>();

	private EsbStandIn(int port, String userName, String password, Path dir) throws IOException {
		this.userName = userName;
		this.password = password;
		this.dir = dir;
		this.services = JSON.parseArray(new String(Files.readAllBytes(dir.resolve("services.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/token/getToken", ex -> reply(ex, 200, "application/json", getToken(body(ex))));
		server.createContext("/_admin/", this::admin);
		server.createContext("/adapter/", this::adapter);
		server.createContext("/api/", this::rest);
		server.createContext("/soap/calculator", this::soap);
		server.createContext("/webhook/", this::webhook);
	}

	/** 启动替身(测试在进程内调用) */
	public static EsbStandIn start(int port, String userName, String password, Path dir) throws IOException {
		EsbStandIn esb = new EsbStandIn(port, userName, password, dir);
		esb.server.start();
		return esb;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** webhook目标收到的推送: "路径 Content-Type 报文" */
	public List<String> webhookPosts() {
		return webhookPosts;
	}

	/** 参数: 端口 用户名 密码 [文档目录, 缺省 stubs/esb] */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args.length > 3 ? args[3] : "stubs/esb"));
		System.out.println("[esb] ESB stand-in on http://localhost:" + args[0]);
	}

	private String getToken(String body) {
		JSONObject req = JSON.parseObject(body);
		JSONObject res = new JSONObject();
		if (req != null && userName.equals(req.getString("userName")) && password.equals(req.getString("password"))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			res.put("status", 1);
			res.put("data", new JSONObject().fluentPut("tokenId", token));
		} else {
			res.put("status", 0);
			res.put("msg", "用户名或密码错误");
		}
		return res.toJSONString();
	}

	private void admin(HttpExchange ex) throws IOException {
		JSONObject req = JSON.parseObject(body(ex));
		JSONObject res = new JSONObject();
		String path = ex.getRequestURI().getPath();
		if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("token")))) {
			res.put("status", 0);
			res.put("msg", "token无效");
		} else if (path.endsWith("/getServiceList")) {
			JSONObject cond = req.getJSONObject("queryCondition") == null ? new JSONObject() : req.getJSONObject("queryCondition");
			Integer pageNo = req.getJSONObject("page") == null ? null : req.getJSONObject("page").getInteger("pageNO");
			int from = ((pageNo == null || pageNo < 1) ? 0 : pageNo - 1) * PAGE_SIZE;
			JSONArray found = new JSONArray();
			for (Object o : services) {
				JSONObject s = (JSONObject) o;
				if (contains(s.getString("servId"), cond.getString("servId")) && contains(s.getString("servName"), cond.getString("servName"))) {
					JSONObject row = new JSONObject(new TreeMap<>(s));
					row.remove("resultJson");
					row.remove("operation");
					found.add(row);
				}
			}
			res.put("status", 1);
			res.put("total", found.size());
			res.put("data", new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))));
		} else if (path.endsWith("/getServiceDetail")) {
			JSONObject s = service(req.getString("servId"));
			if (s == null) {
				res.put("status", 0);
				res.put("msg", "服务不存在: " + req.getString("servId"));
			} else {
				JSONObject data = new JSONObject(new TreeMap<>(s));
				data.remove("operation");
				data.put("resultJson", s.getJSONObject("resultJson").toJSONString());
				res.put("status", 1);
				res.put("data", data);
			}
		} else {
			reply(ex, 404, "application/json", "{\"status\":0,\"msg\":\"no such path\"}");
			return;
		}
		reply(ex, 200, "application/json", res.toJSONString());
	}

	/** 适配器: 报文的 servId 须是该适配器下的服务, 服务按其 operation 用报文的 a、b 计算 */
	private void adapter(HttpExchange ex) throws IOException {
		String adapterId = ex.getRequestURI().getPath().substring("/adapter/".length());
		JSONObject req = JSON.parseObject(body(ex));
		JSONObject s = req == null ? null : service(req.getString("servId"));
		JSONObject res = new JSONObject();
		if (s == null || !s.getString("servId").startsWith(adapterId + ".")) {
			res.put("status", 0);
			res.put("msg", "适配器" + adapterId + "下没有服务" + (req == null ? "" : req.getString("servId")));
			reply(ex, 404, "application/json", res.toJSONString());
			return;
		}
		try {
			res.put("result", calc(s.getString("operation"), req.getString("a"), req.getString("b")).toPlainString());
			res.put("status", 1);
			res.put("servId", s.getString("servId"));
			reply(ex, 200, "application/json", res.toJSONString());
		} catch (RuntimeException e) {
			res.put("status", 0);
			res.put("msg", "服务调用失败: " + e);
			reply(ex, 500, "application/json", res.toJSONString());
		}
	}

	/** REST: GET /api/swagger.json 与 POST /api/calc/{add|subtract|multiply|divide} (表单参数 a、b) */
	private void rest(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/api/swagger.json")) {
			reply(ex, 200, "application/json", document(ex, "calculator-swagger.json"));
			return;
		}
		if (!path.startsWith("/api/calc/") || !"POST".equals(ex.getRequestMethod())) {
			reply(ex, 404, "application/json", "{\"error\":\"no such API: " + path + "\"}");
			return;
		}
		Map<String, String> form = form(body(ex));
		try {
			reply(ex, 200, "application/json", new JSONObject().fluentPut("result",
					calc(path.substring("/api/calc/".length()), form.get("a"), form.get("b")).toPlainString()).toJSONString());
		} catch (NumberFormatException e) {
			reply(ex, 400, "application/json", new JSONObject().fluentPut("error", "a、b须为数字").toJSONString());
		} catch (RuntimeException e) {
			reply(ex, 500, "application/json", new JSONObject().fluentPut("error", e.toString()).toJSONString());
		}
	}

	/** SOAP: GET ?wsdl 给出WSDL; POST 一个操作元素(Add/Subtract/Multiply/Divide, 子元素 intA、intB) */
	private void soap(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod())) {
			reply(ex, 200, "text/xml;charset=UTF-8", document(ex, "calculator.wsdl"));
			return;
		}
		String op = "";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body(ex).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			Element opElem = firstChild(child(env, "Body"), null);
			op = opElem.getLocalName();
			if (!CALC_NS.equals(opElem.getNamespaceURI())) {
				throw new IllegalArgumentException("operation not in namespace " + CALC_NS);
			}
			BigDecimal result = calc(op.toLowerCase(), child(opElem, "intA").getTextContent(), child(opElem, "intB").getTextContent());
			reply(ex, 200, "text/xml;charset=UTF-8", envelope("<" + op + "Response xmlns=\"" + CALC_NS + "\"><" + op + "Result>"
					+ result.setScale(0, RoundingMode.DOWN).toPlainString() + "</" + op + "Result></" + op + "Response>"));
		} catch (Exception e) {
			reply(ex, 500, "text/xml;charset=UTF-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ (op + " " + e).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>"));
		}
	}

	private void webhook(HttpExchange ex) throws IOException {
		String post = ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body(ex);
		webhookPosts.add(post);
		System.out.println("[esb] webhook received: " + post);
		reply(ex, 200, "application/json", "{\"errcode\":0,\"errmsg\":\"ok\"}");
	}

	private static BigDecimal calc(String op, String a, String b) {
		BigDecimal x = new BigDecimal(a.trim());
		BigDecimal y = new BigDecimal(b.trim());
		switch (op) {
		case "add": return x.add(y);
		case "subtract": return x.subtract(y);
		case "multiply": return x.multiply(y);
		case "divide": return x.divide(y, MathContext.DECIMAL64).stripTrailingZeros();
		default: throw new IllegalArgumentException("no such operation: " + op);
		}
	}

	private JSONObject service(String servId) {
		for (Object o : services) {
			if (((JSONObject) o).getString("servId").equals(servId)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static boolean contains(String value, String part) {
		return part == null || part.isEmpty() || value.contains(part);
	}

	/** stubs中的文档, 其中的主机名换成请求所用的主机名 */
	private String document(HttpExchange ex, String name) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8).replace(DOC_HOST, host == null ? DOC_HOST : host);
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	private static Element child(Element parent, String localName) {
		Element e = firstChild(parent, localName);
		if (e == null) {
			throw new IllegalArgumentException("missing element " + localName);
		}
		return e;
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new TreeMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + ";charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
