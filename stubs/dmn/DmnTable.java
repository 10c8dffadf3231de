// Stand-in for the DMN decision service: a DMN decision table (dmn-js / Camunda XML) read and evaluated with FEEL simple unary tests.
package dmn;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONObject;

/**
 * Hit policies UNIQUE, FIRST, ANY, PRIORITY (taken as FIRST), RULE ORDER, OUTPUT ORDER (as RULE ORDER), COLLECT with SUM, MIN, MAX, COUNT.
 * Input entries: "-", literals ("text", numbers, true/false), comparisons (&lt; &lt;= &gt; &gt;=), ranges ([a..b], (a..b), ]a..b[), lists (a, b) and not(…).
 */
public class DmnTable {

	public static JSONObject evaluate(String xml, Map<String, Object> inputs, String decisionId) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element decision = null;
		for (Element d : children(doc.getDocumentElement(), "decision")) {
			if (!children(d, "decisionTable").isEmpty() && (decisionId == null || decisionId.equals(d.getAttribute("id")))) {
				decision = d;
				break;
			}
		}
		if (decision == null) {
			throw new IllegalArgumentException("no decision table" + (decisionId == null ? "" : " " + decisionId));
		}
		Element table = children(decision, "decisionTable").get(0);
		List<Object> inputValues = new ArrayList<>();
		for (Element input : children(table, "input")) {
			String expr = text(first(input, "inputExpression")).trim();
			// The input is looked up only by its expression text or inputVariable name and is
			// never evaluated, so an input expression that is not a plain variable name finds no
			// value, where a DMN engine evaluates it.
			inputValues.add(inputs.containsKey(expr) ? inputs.get(expr) : inputs.get(input.getAttribute("camunda:inputVariable")));
		}
		List<String> outputNames = new ArrayList<>();
		for (Element output : children(table, "output")) {
			String name = output.getAttribute("name");
			outputNames.add(!name.isEmpty() ? name : !output.getAttribute("label").isEmpty() ? output.getAttribute("label") : output.getAttribute("id"));
		}
		String hitPolicy = table.getAttribute("hitPolicy").isEmpty() ? "UNIQUE" : table.getAttribute("hitPolicy");
		List<Map<String, Object>> results = new ArrayList<>();
		for (Element rule : children(table, "rule")) {
			List<Element> entries = children(rule, "inputEntry");
			boolean hit = true;
			for (int i = 0; i < entries.size() && hit; i++) {
				hit = test(text(entries.get(i)).trim(), i < inputValues.size() ? inputValues.get(i) : null);
			}
			if (hit) {
				Map<String, Object> out = new LinkedHashMap<>();
				List<Element> outs = children(rule, "outputEntry");
				for (int i = 0; i < outs.size() && i < outputNames.size(); i++) {
					// Output entries are read only as literals or input names, so any other FEEL
					// expression comes back as its raw text, where a DMN engine evaluates it.
					out.put(outputNames.get(i), value(text(outs.get(i)).trim(), inputs));
				}
				results.add(out);
				// PRIORITY stops at the first match in rule order, whereas DMN picks the match
				// whose outputs rank highest in the output values' priority list; OUTPUT ORDER
				// likewise keeps rule order instead of sorting by that priority.
				if ("FIRST".equals(hitPolicy) || "PRIORITY".equals(hitPolicy)) {
					break;
				}
			}
		}
		// Only UNIQUE is checked for several matches; ANY keeps every match without checking that
		// their outputs agree, where DMN treats differing outputs as an error.
		if ("UNIQUE".equals(hitPolicy) && results.size() > 1) {
			throw new IllegalStateException("UNIQUE hit policy: " + results.size() + " rules match");
		}
		JSONObject reply = new JSONObject(true);
		reply.put("decisionId", decision.getAttribute("id"));
		reply.put("decisionName", decision.getAttribute("name"));
		reply.put("hitPolicy", hitPolicy);
		String aggregation = table.getAttribute("aggregation");
		reply.put("result", "COLLECT".equals(hitPolicy) && !aggregation.isEmpty() ? aggregate(aggregation, results, outputNames)
				: results.isEmpty() ? null : results.get(0));
		reply.put("results", results);
		return reply;
	}

	private static Map<String, Object> aggregate(String aggregation, List<Map<String, Object>> results, List<String> names) {
		Map<String, Object> out = new LinkedHashMap<>();
		String name = names.get(0);
		if ("COUNT".equals(aggregation)) {
			out.put(name, results.size());
			return out;
		}
		BigDecimal acc = null;
		for (Map<String, Object> r : results) {
			BigDecimal v = new BigDecimal(String.valueOf(r.get(name)));
			acc = acc == null ? v : "SUM".equals(aggregation) ? acc.add(v) : "MIN".equals(aggregation) ? acc.min(v) : acc.max(v);
		}
		out.put(name, acc);
		return out;
	}

	/** FEEL simple unary tests against one input value */
	static boolean test(String entry, Object input) {
		if (entry.isEmpty() || "-".equals(entry)) {
			return true;
		}
		if (entry.startsWith("not(") && entry.endsWith(")")) {
			return !test(entry.substring(4, entry.length() - 1).trim(), input);
		}
		List<String> parts = split(entry);
		if (parts.size() > 1) {
			for (String part : parts) {
				if (test(part, input)) {
					return true;
				}
			}
			return false;
		}
		char c = entry.charAt(0);
		if ((c == '[' || c == '(' || c == ']') && entry.contains("..")) {
			int dots = entry.indexOf("..");
			char end = entry.charAt(entry.length() - 1);
			Integer lo = compare(input, literal(entry.substring(1, dots).trim()));
			Integer hi = compare(input, literal(entry.substring(dots + 2, entry.length() - 1).trim()));
			return lo != null && hi != null && (c == '[' ? lo >= 0 : lo > 0) && (end == ']' ? hi <= 0 : hi < 0);
		}
		for (String op : new String[] { "<=", ">=", "<", ">", "=" }) {
			if (entry.startsWith(op)) {
				Integer cmp = compare(input, literal(entry.substring(op.length()).trim()));
				if (cmp == null) {
					return false;
				}
				switch (op) {
				case "<=": return cmp <= 0;
				case ">=": return cmp >= 0;
				case "<": return cmp < 0;
				case ">": return cmp > 0;
				default: return cmp == 0;
				}
			}
		}
		Integer cmp = compare(input, literal(entry));
		return cmp != null && cmp == 0;
	}

	/** splits "a", "b, c", [1..2] on the top-level commas */
	private static List<String> split(String entry) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < entry.length(); i++) {
			char c = entry.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '[' || c == '(')) {
				depth++;
			} else if (!quoted && (c == ']' || c == ')')) {
				depth--;
			} else if (!quoted && depth <= 0 && c == ',') {
				parts.add(entry.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(entry.substring(start).trim());
		return parts;
	}

	private static Object literal(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		if ("true".equals(s) || "false".equals(s)) {
			return Boolean.valueOf(s);
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/** an output entry: a literal, or the name of an input */
	private static Object value(String s, Map<String, Object> inputs) {
		if (s.isEmpty()) {
			return null;
		}
		Object v = literal(s);
		if (v instanceof String && !s.startsWith("\"") && inputs.containsKey(s)) {
			return inputs.get(s);
		}
		return v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0 ? (Object) ((BigDecimal) v).longValueExact() : v;
	}

	/** input against a literal: negative, 0, positive, or null where they can't be compared */
	private static Integer compare(Object input, Object expected) {
		if (input == null) {
			return null;
		}
		if (expected instanceof BigDecimal) {
			try {
				return new BigDecimal(String.valueOf(input).trim()).compareTo((BigDecimal) expected);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (expected instanceof Boolean) {
			return expected.toString().equals(String.valueOf(input)) ? 0 : null;
		}
		return Integer.signum(String.valueOf(input).compareTo(String.valueOf(expected)));
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element first(Element parent, String localName) {
		List<Element> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** the text of the element's &lt;text&gt; child */
	private static String text(Element e) {
		Element t = e == null ? null : first(e, "text");
		return t == null ? "" : t.getTextContent();
	}
}
