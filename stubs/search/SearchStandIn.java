// Stand-in for Elasticsearch (5.x REST API): the paths smartforms calls, over an in-memory index.
package search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Elasticsearch的替身: 建索引(PUT /{index})、删索引(DELETE /{indexes})、GET /_stats、
 * POST /{index}/{type}/_bulk、POST /{index}/{type}/_delete_by_query、POST /{indexes}/_search 与 /_search。
 * 文档保存在内存中, 查询(bool/must/should/must_not/filter, query_string, multi_match, term, exists,
 * range, match_all)真正按文档字段匹配; 文本字段按小写分词(汉字单字成词), 字段名加 .keyword 按整值匹配。
 * 启动: java search.SearchStandIn [端口, 缺省9200] [MQTT代理地址: 同时收听表单代码, 见CodeSearchIndexer]
 */
public class SearchStandIn {

	/** 索引名 -> (类型/ID -> 文档) */
	final Map<String, Map<String, Doc>> indices = new LinkedHashMap<>();

	private HttpServer server;

	static class Doc {
		String index;
		String type;
		String id;
		JSONObject source;
		long version = 1;
	}

	static class EsError extends RuntimeException {
		final int status;
		final String type;
		final String index;

		EsError(int status, String type, String reason, String index) {
			super(reason);
			this.status = status;
			this.type = type;
			this.index = index;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
		SearchStandIn standIn = start(port);
		if (args.length > 1) {
			try {
				CodeSearchIndexer.start(args[1], standIn);
			} catch (Exception e) {
				System.out.println("MQTT broker " + args[1] + " not reached, codeinfo is fed by _bulk only: " + e);
			}
		}
		System.out.println("Elasticsearch stand-in on http://localhost:" + port);
	}

	/** 在本进程中启动(测试用), port为0时任选端口 */
	public static SearchStandIn start(int port) throws IOException {
		SearchStandIn standIn = new SearchStandIn();
		standIn.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		standIn.server.setExecutor(Executors.newFixedThreadPool(4));
		standIn.server.createContext("/", standIn::handle);
		standIn.server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object reply;
		try {
			String method = ex.getRequestMethod();
			String body = readBody(ex.getRequestBody());
			List<String> parts = new ArrayList<>();
			for (String p : ex.getRequestURI().getRawPath().split("/")) {
				if (!p.isEmpty()) {
					parts.add(URLDecoder.decode(p, "UTF-8"));
				}
			}
			synchronized (this) {
				reply = route(method, parts, body);
			}
			if (reply instanceof Object[]) {
				status = (Integer) ((Object[]) reply)[0];
				reply = ((Object[]) reply)[1];
			}
		} catch (EsError e) {
			status = e.status;
			reply = error(e);
		} catch (com.alibaba.fastjson.JSONException e) {
			status = 400;
			reply = error(new EsError(400, "parse_exception", "Failed to parse content: " + e.getMessage(), null));
		}
		byte[] out = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	Object route(String method, List<String> p, String body) {
		String last = p.isEmpty() ? "" : p.get(p.size() - 1);
		if ("_stats".equals(last) && "GET".equals(method)) {
			return stats(p.size() == 1 ? "_all" : p.get(0));
		}
		if ("_search".equals(last)) {
			return search(p.size() == 1 ? "_all" : p.get(0), p.size() == 3 ? p.get(1) : null, parse(body));
		}
		if ("_bulk".equals(last) && "POST".equals(method)) {
			return bulk(p.size() > 1 ? p.get(0) : null, p.size() > 2 ? p.get(1) : null, body);
		}
		if ("_delete_by_query".equals(last) && "POST".equals(method) && p.size() > 1) {
			return deleteByQuery(p.get(0), p.size() == 3 ? p.get(1) : null, parse(body));
		}
		if (p.size() == 1 && "PUT".equals(method)) {
			return createIndex(p.get(0));
		}
		if (p.size() == 1 && "DELETE".equals(method)) {
			return deleteIndex(p.get(0));
		}
		throw new EsError(400, "illegal_argument_exception",
				"no handler found for uri [/" + String.join("/", p) + "] and method [" + method + "]", null);
	}

	// ---------------------------------------------------------------- 索引

	private static final Pattern BAD_NAME = Pattern.compile("[\\\\/*?\"<>| ,#:]");

	/**
	 * The request body is ignored, so settings and mappings sent with PUT have no effect here,
	 * unlike in Elasticsearch.
	 */
	Object createIndex(String name) {
		if (!name.toLowerCase().equals(name)) {
			throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], must be lowercase", name);
		}
		if (BAD_NAME.matcher(name).find() || name.startsWith("_") || name.startsWith("-") || name.startsWith("+")) {
			throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "]", name);
		}
		if (indices.containsKey(name)) {
			throw new EsError(400, "index_already_exists_exception", "index [" + name + "] already exists", name);
		}
		indices.put(name, new LinkedHashMap<>());
		JSONObject r = new JSONObject(true);
		r.put("acknowledged", true);
		r.put("shards_acknowledged", true);
		return r;
	}

	Object deleteIndex(String names) {
		for (String n : resolve(names)) {
			indices.remove(n);
		}
		JSONObject r = new JSONObject();
		r.put("acknowledged", true);
		return r;
	}

	/** 逗号分隔的索引名, 可含通配符和_all; 具体名不存在时报index_not_found_exception */
	List<String> resolve(String names) {
		List<String> out = new ArrayList<>();
		for (String n : names.split(",")) {
			if ("_all".equals(n) || n.contains("*")) {
				for (String k : indices.keySet()) {
					if (("_all".equals(n) || glob(n, k)) && !out.contains(k)) {
						out.add(k);
					}
				}
			} else if (indices.containsKey(n)) {
				if (!out.contains(n)) {
					out.add(n);
				}
			} else {
				throw new EsError(404, "index_not_found_exception", "no such index", n);
			}
		}
		return out;
	}

	Object stats(String names) {
		JSONObject idx = new JSONObject(true);
		long all = 0;
		for (String n : resolve(names)) {
			int count = indices.get(n).size();
			all += count;
			idx.put(n, docsStats(count));
		}
		JSONObject r = new JSONObject(true);
		JSONObject shards = new JSONObject(true);
		// The shard totals here equal the number of indices matched; Elasticsearch reports the
		// actual shard copies, which by default are several per index.
		shards.put("total", idx.size());
		shards.put("successful", idx.size());
		shards.put("failed", 0);
		r.put("_shards", shards);
		r.put("_all", docsStats(all));
		r.put("indices", idx);
		return r;
	}

	private static JSONObject docsStats(long count) {
		JSONObject docs = new JSONObject(true);
		docs.put("count", count);
		docs.put("deleted", 0);
		JSONObject part = new JSONObject();
		part.put("docs", docs);
		JSONObject s = new JSONObject(true);
		s.put("primaries", part);
		s.put("total", part);
		return s;
	}

	// ---------------------------------------------------------------- 写入与删除

	Object bulk(String defIndex, String defType, String body) {
		JSONArray items = new JSONArray();
		boolean errors = false;
		String[] lines = body.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			JSONObject action = parse(lines[i]);
			String op = action.keySet().iterator().next();
			JSONObject meta = action.getJSONObject(op);
			String index = meta.getString("_index") != null ? meta.getString("_index") : defIndex;
			String type = meta.getString("_type") != null ? meta.getString("_type") : defType;
			String id = meta.getString("_id");
			JSONObject item = new JSONObject(true);
			item.put("_index", index);
			item.put("_type", type);
			if ("delete".equals(op)) {
				Map<String, Doc> docs = indices.get(index);
				Doc old = docs == null ? null : docs.remove(type + "/" + id);
				item.put("_id", id);
				item.put("result", old == null ? "not_found" : "deleted");
				item.put("status", old == null ? 404 : 200);
			} else if ("index".equals(op) || "create".equals(op)) {
				JSONObject source = parse(lines[++i]);
				if (id == null) {
					id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
				}
				item.put("_id", id);
				Map<String, Doc> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
				Doc old = docs.get(type + "/" + id);
				if (old != null && "create".equals(op)) {
					item.put("status", 409);
					item.put("error", error(new EsError(409, "version_conflict_engine_exception",
							"[" + type + "][" + id + "]: version conflict, document already exists", index)).get("error"));
					errors = true;
				} else {
					Doc d = new Doc();
					d.index = index;
					d.type = type;
					d.id = id;
					d.source = source;
					d.version = old == null ? 1 : old.version + 1;
					docs.put(type + "/" + id, d);
					item.put("_version", d.version);
					item.put("result", old == null ? "created" : "updated");
					item.put("status", old == null ? 201 : 200);
				}
			} else {
				// Elasticsearch bulk also accepts update actions; here any action other than
				// index, create or delete fails the whole request instead of a single item.
				throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + (i + 1) + "], expected one of [create, delete, index] but found [" + op + "]", null);
			}
			JSONObject wrap = new JSONObject();
			wrap.put(op, item);
			items.add(wrap);
		}
		JSONObject r = new JSONObject(true);
		// took is always 1 here, where Elasticsearch reports the elapsed milliseconds.
		r.put("took", 1);
		r.put("errors", errors);
		r.put("items", items);
		return r;
	}

	Object deleteByQuery(String names, String type, JSONObject body) {
		JSONObject query = body.getJSONObject("query");
		int deleted = 0;
		for (String n : resolve(names)) {
			for (Doc d : new ArrayList<>(indices.get(n).values())) {
				if ((type == null || type.equals(d.type)) && new Query(query).eval(d) != null) {
					indices.get(n).remove(d.type + "/" + d.id);
					deleted++;
				}
			}
		}
		JSONObject r = new JSONObject(true);
		r.put("took", 1);
		r.put("timed_out", false);
		r.put("total", deleted);
		r.put("deleted", deleted);
		r.put("batches", deleted > 0 ? 1 : 0);
		r.put("version_conflicts", 0);
		r.put("noops", 0);
		r.put("failures", new JSONArray());
		return r;
	}

	// ---------------------------------------------------------------- 查询

	Object search(String names, String type, JSONObject body) {
		Query query = new Query(body.getJSONObject("query"));
		List<Object[]> found = new ArrayList<>();
		for (String n : resolve(names)) {
			for (Doc d : indices.get(n).values()) {
				Double score = type == null || type.equals(d.type) ? query.eval(d) : null;
				if (score != null) {
					found.add(new Object[] {d, score});
				}
			}
		}
		List<Object[]> sort = sortSpec(body.get("sort"));
		found.sort((a, b) -> {
			for (Object[] s : sort) {
				int c = "_score".equals(s[0]) ? Double.compare((Double) a[1], (Double) b[1])
						: compareValues(first((Doc) a[0], (String) s[0]), first((Doc) b[0], (String) s[0]));
				if (c != 0) {
					return (Boolean) s[1] ? -c : c;
				}
			}
			return 0;
		});
		int from = body.getIntValue("from");
		int size = body.containsKey("size") ? body.getIntValue("size") : 10;
		JSONArray hits = new JSONArray();
		double max = 0;
		for (Object[] f : found) {
			max = Math.max(max, (Double) f[1]);
		}
		for (int i = Math.max(from, 0); i < found.size() && i < from + size; i++) {
			Doc d = (Doc) found.get(i)[0];
			JSONObject hit = new JSONObject(true);
			hit.put("_index", d.index);
			hit.put("_type", d.type);
			hit.put("_id", d.id);
			// Scores are filled in here even when sorting by a field; Elasticsearch then returns a
			// null _score and max_score unless track_scores is set.
			hit.put("_score", found.get(i)[1]);
			hit.put("_source", sourceFilter(d.source, body.get("_source")));
			// Every string field of the source is highlighted, each as one whole-text fragment,
			// and the fields, tags and fragment settings of the highlight body are ignored;
			// Elasticsearch highlights only the requested fields and cuts fragments, 100
			// characters by default.
			if (body.containsKey("highlight")) {
				JSONObject hl = highlight(d.source, query.words);
				if (!hl.isEmpty()) {
					hit.put("highlight", hl);
				}
			}
			hits.add(hit);
		}
		JSONObject h = new JSONObject(true);
		h.put("total", found.size());
		h.put("max_score", found.isEmpty() ? null : max);
		h.put("hits", hits);
		// The response has no _shards section and a fixed took of 1, unlike an Elasticsearch
		// search response.
		JSONObject r = new JSONObject(true);
		r.put("took", 1);
		r.put("timed_out", false);
		r.put("hits", h);
		return r;
	}

	/** sort: 字符串/数组/对象, 每项 [字段, 是否降序] */
	private List<Object[]> sortSpec(Object sort) {
		List<Object[]> out = new ArrayList<>();
		if (sort instanceof String && ((String) sort).trim().startsWith("[")) {
			sort = JSON.parseArray((String) sort);
		}
		List<Object> list = new ArrayList<>();
		if (sort instanceof JSONArray) {
			list.addAll((JSONArray) sort);
		} else if (sort != null) {
			list.add(sort);
		}
		for (Object s : list) {
			if (s instanceof String) {
				out.add(new Object[] {s, "_score".equals(s)});
			} else if (s instanceof JSONObject) {
				for (Map.Entry<String, Object> e : ((JSONObject) s).entrySet()) {
					Object o = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("order") : e.getValue();
					out.add(new Object[] {e.getKey(), o == null ? "_score".equals(e.getKey()) : "desc".equals(o)});
				}
			}
		}
		if (out.isEmpty()) {
			out.add(new Object[] {"_score", true});
		}
		return out;
	}

	private static Object first(Doc d, String field) {
		List<Object> v = values(d, field);
		return v.isEmpty() ? null : v.get(0);
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? 1 : -1);
		}
		Double x = number(a);
		Double y = number(b);
		if (x != null && y != null) {
			return Double.compare(x, y);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Double number(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return Double.valueOf(String.valueOf(o));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** _source: false / 路径数组 / 路径字符串 / {includes, excludes} */
	static Object sourceFilter(JSONObject src, Object spec) {
		if (spec == null || Boolean.TRUE.equals(spec)) {
			return src;
		}
		if (Boolean.FALSE.equals(spec)) {
			return null;
		}
		List<String> incl = new ArrayList<>();
		if (spec instanceof String) {
			incl.add((String) spec);
		} else if (spec instanceof JSONArray) {
			incl.addAll(((JSONArray) spec).toJavaList(String.class));
		} else if (spec instanceof JSONObject && ((JSONObject) spec).get("includes") != null) {
			Object i = ((JSONObject) spec).get("includes");
			incl.addAll(i instanceof JSONArray ? ((JSONArray) i).toJavaList(String.class) : List.of(String.valueOf(i)));
		} else {
			return src;
		}
		Object out = filter(src, "", incl);
		return out == null ? new JSONObject() : out;
	}

	private static Object filter(Object node, String path, List<String> incl) {
		if (node instanceof JSONArray) {
			JSONArray out = new JSONArray();
			for (Object o : (JSONArray) node) {
				Object f = filter(o, path, incl);
				if (f != null) {
					out.add(f);
				}
			}
			return out.isEmpty() ? null : out;
		}
		if (!(node instanceof JSONObject)) {
			return null;
		}
		JSONObject out = new JSONObject(true);
		for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
			String p = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
			boolean whole = false;
			boolean deeper = false;
			for (String i : incl) {
				whole |= glob(i, p);
				deeper |= i.startsWith(p + ".") || i.contains("*");
			}
			if (whole) {
				out.put(e.getKey(), e.getValue());
			} else if (deeper) {
				Object f = filter(e.getValue(), p, incl);
				if (f != null) {
					out.put(e.getKey(), f);
				}
			}
		}
		return out.isEmpty() ? null : out;
	}

	/** 命中词在各字符串字段中以 <em> 标出 */
	static JSONObject highlight(JSONObject src, List<String> words) {
		JSONObject out = new JSONObject(true);
		Map<String, Object> leaves = new LinkedHashMap<>();
		leaves(src, "", leaves);
		for (Map.Entry<String, Object> e : leaves.entrySet()) {
			if (!(e.getValue() instanceof String)) {
				continue;
			}
			String text = (String) e.getValue();
			StringBuilder sb = new StringBuilder();
			int pos = 0;
			boolean hit = false;
			for (int[] t : tokenSpans(text)) {
				String tok = text.substring(t[0], t[1]).toLowerCase();
				for (String w : words) {
					if (w.contains("*") || w.contains("?") ? glob(w, tok) : w.equals(tok)) {
						sb.append(text, pos, t[0]).append("<em>").append(text, t[0], t[1]).append("</em>");
						pos = t[1];
						hit = true;
						break;
					}
				}
			}
			if (hit) {
				sb.append(text.substring(pos));
				JSONArray frag = new JSONArray();
				frag.add(sb.toString());
				out.put(e.getKey(), frag);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- 字段与分词

	/** 字段路径的值(数组展开); _all为全部叶子值, _id/_type/_index为元数据 */
	static List<Object> values(Doc d, String field) {
		List<Object> out = new ArrayList<>();
		if ("_id".equals(field)) {
			out.add(d.id);
		} else if ("_type".equals(field)) {
			out.add(d.type);
		} else if ("_index".equals(field)) {
			out.add(d.index);
		} else if ("_all".equals(field) || "*".equals(field)) {
			Map<String, Object> leaves = new LinkedHashMap<>();
			leaves(d.source, "", leaves);
			for (Object v : leaves.values()) {
				if (v instanceof Collection) {
					out.addAll((Collection<?>) v);
				} else {
					out.add(v);
				}
			}
		} else {
			walk(d.source, field.split("\\."), 0, out);
		}
		return out;
	}

	private static void walk(Object node, String[] path, int i, List<Object> out) {
		if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				walk(o, path, i, out);
			}
		} else if (i == path.length) {
			if (node != null) {
				out.add(node);
			}
		} else if (node instanceof JSONObject) {
			walk(((JSONObject) node).get(path[i]), path, i + 1, out);
		}
	}

	private static void leaves(Object node, String path, Map<String, Object> out) {
		if (node instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
				leaves(e.getValue(), path.isEmpty() ? e.getKey() : path + "." + e.getKey(), out);
			}
		} else if (node instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object o : (JSONArray) node) {
				if (o instanceof JSONObject || o instanceof JSONArray) {
					leaves(o, path, out);
				} else if (o != null) {
					list.add(o);
				}
			}
			if (!list.isEmpty()) {
				out.put(path, list);
			}
		} else if (node != null) {
			out.put(path, node);
		}
	}

	/** 标准分词: 字母数字(及下划线)连续成词, 每个汉字单独成词 */
	static List<int[]> tokenSpans(String text) {
		List<int[]> spans = new ArrayList<>();
		int start = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
			boolean word = !cjk && (Character.isLetterOrDigit(c) || c == '_');
			if (start >= 0 && !word) {
				spans.add(new int[] {start, i});
				start = -1;
			}
			if (cjk) {
				spans.add(new int[] {i, i + 1});
			} else if (word && start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			spans.add(new int[] {start, text.length()});
		}
		return spans;
	}

	static List<String> tokens(String text) {
		List<String> out = new ArrayList<>();
		for (int[] s : tokenSpans(text)) {
			out.add(text.substring(s[0], s[1]).toLowerCase());
		}
		return out;
	}

	/** 通配符 * 和 ? */
	static boolean glob(String pattern, String text) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	static String str(Object o) {
		return o instanceof JSONObject || o instanceof JSONArray ? JSON.toJSONString(o) : String.valueOf(o);
	}

	// ---------------------------------------------------------------- 工具

	static JSONObject parse(String body) {
		if (body == null || body.trim().isEmpty()) {
			return new JSONObject();
		}
		return JSON.parseObject(body, Feature.OrderedField);
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		return bos.toString("UTF-8");
	}

	static JSONObject error(EsError e) {
		JSONObject cause = new JSONObject(true);
		cause.put("type", e.type);
		cause.put("reason", e.getMessage());
		if (e.index != null) {
			cause.put("index_uuid", "_na_");
			cause.put("index", e.index);
		}
		JSONObject err = new JSONObject(true);
		JSONArray root = new JSONArray();
		root.add(cause);
		err.put("root_cause", root);
		err.putAll(cause);
		JSONObject r = new JSONObject(true);
		r.put("error", err);
		r.put("status", e.status);
		return r;
	}
}
