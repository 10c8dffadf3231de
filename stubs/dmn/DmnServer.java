// Stand-in for the DMN and URule decision services (syscfg dmnCfg, uruleCfg): evaluates the posted decision table, or one it holds, against the posted inputs.
package dmn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /smartformsDMN/policy/getMayDecisionInfoById  {"dataXml": "&lt;definitions…&gt;", "reqValue": {…}}  (DmnInvokeService, DmnTextFileld(Tag))
 * POST /urule/execute  {"projectName": "p", "sourcsID": "t", "paramMap": "{…}"}: the table held in &lt;tables&gt;/p/t.dmn  (DmnTextFileld(Tag), type 2)
 * Reply: {"success": true, "decisionId", "hitPolicy", "result": outputs of the first matching rule (or the aggregate), "results": [outputs of every matching rule]}
 */
public class DmnServer {

	public static final String DMN_PATH = "/smartformsDMN/policy/getMayDecisionInfoById";
	public static final String URULE_PATH = "/urule/execute";

	/** java dmn.DmnServer [port] [folder of held tables] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9460;
		File tables = new File(args.length > 1 ? args[1] : "stubs/dmn/tables");
		start(port, tables);
		System.out.println("DMN/URule stand-in on http://localhost:" + port + DMN_PATH + " and " + URULE_PATH);
	}

	/** starts the server (tests start it in-process); stop with server.stop(0) */
	public static HttpServer start(int port, File tables) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(DMN_PATH, ex -> handle(ex, body -> {
			Object req = body.get("reqValue");
			return DmnTable.evaluate(body.getString("dataXml"), inputs(req), body.getString("decisionId"));
		}));
		server.createContext(URULE_PATH, ex -> handle(ex, body -> {
			File file = new File(new File(tables, body.getString("projectName")), body.getString("sourcsID") + ".dmn");
			if (!file.getCanonicalPath().startsWith(tables.getCanonicalPath() + File.separator) || !file.isFile()) {
				throw new IllegalArgumentException("no decision table " + body.getString("projectName") + "/" + body.getString("sourcsID"));
			}
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			return DmnTable.evaluate(xml, inputs(body.get("paramMap")), null);
		}));
		server.start();
		return server;
	}

	/** the inputs come as a JSON object or as a string holding one */
	private static Map<String, Object> inputs(Object value) {
		if (value == null) {
			return new JSONObject();
		}
		return value instanceof Map ? (JSONObject) JSON.toJSON(value) : JSON.parseObject(value.toString());
	}

	interface Evaluation {
		JSONObject run(JSONObject body) throws Exception;
	}

	private static void handle(HttpExchange ex, Evaluation evaluation) throws IOException {
		JSONObject reply;
		int status = 200;
		try {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				status = 405;
				throw new IllegalArgumentException("POST only");
			}
			reply = evaluation.run(JSON.parseObject(read(ex.getRequestBody())));
			reply.put("success", true);
		} catch (Exception e) {
			status = status == 200 ? 400 : status;
			reply = new JSONObject();
			reply.put("success", false);
			reply.put("msg", String.valueOf(e.getMessage()));
		}
		byte[] out = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
