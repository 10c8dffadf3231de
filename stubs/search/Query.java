// Stand-in for Elasticsearch: the query DSL smartforms sends, evaluated against one stored document.
package search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 查询: bool(must/filter/should/must_not/minimum_should_match), query_string(default_field/fields, 词、"短语"、
 * 通配符、+必含、-排除、字段:词), multi_match, term, exists, range, match_all。
 * eval返回得分(命中的词数), 不命中返回null。
 */
class Query {

	private final JSONObject query;

	/** 查询中的正向词(小写), 供高亮 */
	final List<String> words = new ArrayList<>();

	Query(JSONObject query) {
		this.query = query;
		if (query != null) {
			collect(query);
		}
	}

	/**
	 * The score is the number of matched terms, with a floor of 1 for a match; Elasticsearch
	 * computes a relevance score instead, so the order of hits can differ.
	 */
	Double eval(SearchStandIn.Doc d) {
		return query == null || query.isEmpty() ? Double.valueOf(1) : eval(query, d);
	}

	private Double eval(JSONObject q, SearchStandIn.Doc d) {
		if (q.size() != 1) {
			throw new SearchStandIn.EsError(400, "parsing_exception", "[query] malformed query, expected a single query", null);
		}
		Map.Entry<String, Object> e = q.entrySet().iterator().next();
		Object body = e.getValue();
		switch (e.getKey()) {
		case "match_all":
			return 1.0;
		case "bool":
			return bool((JSONObject) body, d);
		case "query_string":
			return queryString((JSONObject) body, d);
		case "multi_match":
			return multiMatch((JSONObject) body, d);
		case "term":
			return term((JSONObject) body, d);
		case "exists":
			return exists(((JSONObject) body).getString("field"), d) ? 1.0 : null;
		case "range":
			return range((JSONObject) body, d);
		default:
			throw new SearchStandIn.EsError(400, "parsing_exception", "no [query] registered for [" + e.getKey() + "]", null);
		}
	}

	private static List<JSONObject> clauses(Object o) {
		List<JSONObject> out = new ArrayList<>();
		if (o instanceof JSONArray) {
			for (Object c : (JSONArray) o) {
				out.add((JSONObject) c);
			}
		} else if (o instanceof JSONObject) {
			out.add((JSONObject) o);
		}
		return out;
	}

	private Double bool(JSONObject b, SearchStandIn.Doc d) {
		double score = 0;
		for (JSONObject c : clauses(b.get("must"))) {
			Double s = eval(c, d);
			if (s == null) {
				return null;
			}
			score += s;
		}
		for (JSONObject c : clauses(b.get("filter"))) {
			if (eval(c, d) == null) {
				return null;
			}
		}
		for (JSONObject c : clauses(b.get("must_not"))) {
			if (eval(c, d) != null) {
				return null;
			}
		}
		List<JSONObject> should = clauses(b.get("should"));
		// Only a plain integer is accepted here; Elasticsearch also accepts percentages such as
		// "75%", which make parseInt throw in this stub.
		int min = b.containsKey("minimum_should_match") ? Integer.parseInt(b.getString("minimum_should_match").trim())
				: (b.containsKey("must") || b.containsKey("filter") || should.isEmpty() ? 0 : 1);
		int matched = 0;
		for (JSONObject c : should) {
			Double s = eval(c, d);
			if (s != null) {
				matched++;
				score += s;
			}
		}
		if (matched < min) {
			return null;
		}
		return Math.max(score, 1.0);
	}

	private Double queryString(JSONObject qs, SearchStandIn.Doc d) {
		List<String> fields = new ArrayList<>();
		if (qs.get("fields") instanceof JSONArray) {
			fields.addAll(qs.getJSONArray("fields").toJavaList(String.class));
		} else {
			fields.add(qs.getString("default_field") == null ? "_all" : qs.getString("default_field"));
		}
		double score = 0;
		boolean anyOptional = false;
		boolean optionalHit = false;
		for (String part : split(qs.getString("query"))) {
			char sign = part.charAt(0) == '+' || part.charAt(0) == '-' ? part.charAt(0) : ' ';
			String term = sign == ' ' ? part : part.substring(1);
			// AND and OR are dropped, not applied, and parentheses and default_operator are not
			// handled, so "a AND b" needs only one of the two words here, while Elasticsearch
			// requires both.
			if (term.isEmpty() || "OR".equals(term) || "AND".equals(term)) {
				continue;
			}
			List<String> on = fields;
			int colon = term.indexOf(':');
			if (colon > 0 && !term.startsWith("\"") && !term.substring(0, colon).contains("*")) {
				on = List.of(term.substring(0, colon));
				term = term.substring(colon + 1);
			}
			boolean hit = false;
			for (String f : on) {
				hit |= matchTerm(term, f, d);
			}
			if (sign == '+' && !hit || sign == '-' && hit) {
				return null;
			}
			if (sign == ' ') {
				anyOptional = true;
				optionalHit |= hit;
			}
			if (hit && sign != '-') {
				score++;
			}
		}
		return anyOptional && !optionalHit || score == 0 && anyOptional ? null : Double.valueOf(Math.max(score, 1));
	}

	/** 按空白拆分查询串, 引号内的短语保持一体 */
	private static List<String> split(String q) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : (q == null ? "" : q).toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (Character.isWhitespace(c) && !quoted) {
				if (cur.length() > 0) {
					out.add(cur.toString());
					cur.setLength(0);
				}
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) {
			out.add(cur.toString());
		}
		return out;
	}

	/** 一个词(可带通配符或为"短语")是否命中字段; 字段以.keyword结尾时按整值比较 */
	private boolean matchTerm(String term, String field, SearchStandIn.Doc d) {
		boolean keyword = field.endsWith(".keyword");
		boolean phrase = term.length() > 1 && term.startsWith("\"") && term.endsWith("\"");
		if (phrase) {
			term = term.substring(1, term.length() - 1);
		}
		boolean wild = !phrase && (term.contains("*") || term.contains("?"));
		for (Object v : SearchStandIn.values(d, keyword ? field.substring(0, field.length() - 8) : field)) {
			String s = SearchStandIn.str(v);
			if (keyword) {
				if (wild ? SearchStandIn.glob(term, s) : term.equals(s)) {
					return true;
				}
			} else if (wild) {
				for (String t : SearchStandIn.tokens(s)) {
					if (SearchStandIn.glob(term.toLowerCase(), t)) {
						return true;
					}
				}
			} else {
				List<String> want = SearchStandIn.tokens(term);
				List<String> have = SearchStandIn.tokens(s);
				if (phrase ? !want.isEmpty() && java.util.Collections.indexOfSubList(have, want) >= 0 : containsAny(have, want)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean containsAny(List<String> have, List<String> want) {
		for (String w : want) {
			if (have.contains(w)) {
				return true;
			}
		}
		return false;
	}

	private Double multiMatch(JSONObject mm, SearchStandIn.Doc d) {
		List<String> fields = mm.get("fields") instanceof JSONArray ? mm.getJSONArray("fields").toJavaList(String.class) : List.of("_all");
		double score = 0;
		for (String w : SearchStandIn.tokens(mm.getString("query"))) {
			for (String f : fields) {
				if (matchTerm(w, f, d)) {
					score++;
					break;
				}
			}
		}
		return score > 0 ? Double.valueOf(score) : null;
	}

	private Double term(JSONObject t, SearchStandIn.Doc d) {
		Map.Entry<String, Object> e = t.entrySet().iterator().next();
		Object want = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("value") : e.getValue();
		String field = e.getKey();
		boolean keyword = field.endsWith(".keyword");
		for (Object v : SearchStandIn.values(d, keyword ? field.substring(0, field.length() - 8) : field)) {
			String s = SearchStandIn.str(v);
			if (s.equals(String.valueOf(want)) || !keyword && !field.startsWith("_") && SearchStandIn.tokens(s).contains(String.valueOf(want))) {
				return 1.0;
			}
		}
		return null;
	}

	private static boolean exists(String field, SearchStandIn.Doc d) {
		return !SearchStandIn.values(d, field.endsWith(".keyword") ? field.substring(0, field.length() - 8) : field).isEmpty();
	}

	private Double range(JSONObject r, SearchStandIn.Doc d) {
		Map.Entry<String, Object> e = r.entrySet().iterator().next();
		JSONObject b = (JSONObject) e.getValue();
		for (Object v : SearchStandIn.values(d, e.getKey())) {
			if (within(v, b)) {
				return 1.0;
			}
		}
		return null;
	}

	/**
	 * Bounds are compared as numbers, or else as strings; date math such as "now-1d" and the
	 * format parameter, which Elasticsearch range queries support, are not interpreted.
	 */
	private static boolean within(Object v, JSONObject b) {
		if (b.get("gt") != null && SearchStandIn.compareValues(v, b.get("gt")) <= 0) {
			return false;
		}
		if (b.get("gte") != null && SearchStandIn.compareValues(v, b.get("gte")) < 0) {
			return false;
		}
		if (b.get("lt") != null && SearchStandIn.compareValues(v, b.get("lt")) >= 0) {
			return false;
		}
		return b.get("lte") == null || SearchStandIn.compareValues(v, b.get("lte")) <= 0;
	}

	/** 收集正向词供高亮 */
	private void collect(Object node) {
		if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				collect(o);
			}
		} else if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			for (Map.Entry<String, Object> e : o.entrySet()) {
				if ("must_not".equals(e.getKey())) {
					continue;
				}
				if (("query_string".equals(e.getKey()) || "multi_match".equals(e.getKey())) && e.getValue() instanceof JSONObject) {
					for (String part : split(((JSONObject) e.getValue()).getString("query"))) {
						if (part.startsWith("-")) {
							continue;
						}
						part = part.replaceAll("^[+]|\"", "");
						part = part.substring(part.indexOf(':') + 1);
						if (part.contains("*") || part.contains("?")) {
							words.add(part.toLowerCase());
						} else {
							words.addAll(SearchStandIn.tokens(part));
						}
					}
				} else {
					collect(e.getValue());
				}
			}
		}
	}
}
