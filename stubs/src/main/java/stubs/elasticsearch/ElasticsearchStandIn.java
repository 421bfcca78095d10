/*
 * Keeps each index as an in-memory list of hit objects (_index, _id, _source). A search scans
 * every document of the matching indices through matches(), then sorts and slices that list, so
 * nothing is analyzed or scored as in Elasticsearch.
 */
package stubs.elasticsearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an Elasticsearch server (no Elasticsearch runs on this machine): an in-memory document store over
 * HTTP. It indexes documents ({@code PUT|POST /<index>/_doc[/<id>]}), updates and deletes them by id
 * ({@code POST /<index>/_update/<id>} with doc and doc_as_upsert, {@code DELETE /<index>/_doc/<id>}), creates
 * indices ({@code PUT /<index>}, {@code PUT /<index>/_mapping}; mappings are not kept) and answers
 * {@code POST /<indices>/_search} with the parts of the query DSL the log queries and the full-text client send:
 * bool (must/filter/should/must_not), term, match, match_phrase, wildcard (with \ escapes), range on dates or
 * numbers, query_string (field:"value" and field:*value* joined by AND), size, from and a sort on one field.
 * A field name ending in ".keyword" reads the field itself.
 * Index names may be comma lists and may end in '*'. {@code GET /_nodes/stats} reports this one node, with the
 * documents indexed so far as its bulk thread pool's completed count. Run: {@code java stubs.elasticsearch.ElasticsearchStandIn [port]}.
 */
public class ElasticsearchStandIn {
	private final Map<String, List<JSONObject>> indices = new ConcurrentHashMap<>();
	private final AtomicLong indexed = new AtomicLong();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new ElasticsearchStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = read(ex.getRequestBody());
		String[] seg = path.substring(1).split("/");
		String answer;
		int status = 200;
		String method = ex.getRequestMethod();
		// A bare /_search with no index gives a single path segment and ends in the 404 branch,
		// whereas Elasticsearch searches all indices.
		if (seg.length >= 2 && "_search".equals(seg[1])) {
			answer = search(seg[0], body.isEmpty() ? new JSONObject() : JSON.parseObject(body)).toJSONString();
		} else if (seg.length == 3 && "_doc".equals(seg[1]) && "DELETE".equals(method)) {
			List<JSONObject> docs = indices.get(seg[0]);
			boolean found = docs != null && docs.removeIf(d -> seg[2].equals(d.getString("_id")));
			answer = "{\"_index\":\"" + seg[0] + "\",\"_id\":\"" + seg[2] + "\",\"result\":\"" + (found ? "deleted" : "not_found") + "\"}";
			status = found ? 200 : 404;
		} else if (seg.length == 3 && "_update".equals(seg[1])) {
			List<JSONObject> docs = indices.computeIfAbsent(seg[0], k -> new CopyOnWriteArrayList<>());
			JSONObject hit = docs.stream().filter(d -> seg[2].equals(d.getString("_id"))).findFirst().orElse(null);
			JSONObject request = JSON.parseObject(body);
			if (hit != null) {
				// The partial doc is merged one level deep, so a nested object in doc replaces the
				// stored one whole; Elasticsearch merges objects recursively.
				hit.getJSONObject("_source").putAll(request.getJSONObject("doc"));
				answer = "{\"_index\":\"" + seg[0] + "\",\"_id\":\"" + seg[2] + "\",\"result\":\"updated\"}";
			} else if (request.getBooleanValue("doc_as_upsert")) {
				hit = new JSONObject();
				hit.put("_index", seg[0]);
				hit.put("_id", seg[2]);
				hit.put("_source", request.getJSONObject("doc"));
				docs.add(hit);
				indexed.incrementAndGet();
				answer = "{\"_index\":\"" + seg[0] + "\",\"_id\":\"" + seg[2] + "\",\"result\":\"created\"}";
				status = 201;
			} else {
				answer = "{\"error\":{\"type\":\"document_missing_exception\"},\"status\":404}";
				status = 404;
			}
		} else if (seg.length == 2 && "_mapping".equals(seg[1]) && "PUT".equals(method)) {
			// fields are matched as the strings they hold, so the mapping itself is not kept
			status = indices.containsKey(seg[0]) ? 200 : 404;
			answer = status == 200 ? "{\"acknowledged\":true}" : "{\"error\":{\"type\":\"index_not_found_exception\"},\"status\":404}";
		} else if (seg.length == 1 && !seg[0].isEmpty() && "PUT".equals(method)) {
			status = indices.putIfAbsent(seg[0], new CopyOnWriteArrayList<>()) == null ? 200 : 400;
			answer = status == 200 ? "{\"acknowledged\":true,\"index\":\"" + seg[0] + "\"}"
					: "{\"error\":{\"type\":\"resource_already_exists_exception\"},\"status\":400}";
		} else if (seg.length >= 2 && "_doc".equals(seg[1])) {
			JSONObject doc = JSON.parseObject(body);
			String id = seg.length > 2 ? seg[2] : UUID.randomUUID().toString();
			List<JSONObject> docs = indices.computeIfAbsent(seg[0], k -> new CopyOnWriteArrayList<>());
			docs.removeIf(d -> id.equals(d.getString("_id")));
			JSONObject hit = new JSONObject();
			hit.put("_index", seg[0]);
			hit.put("_id", id);
			hit.put("_source", doc);
			docs.add(hit);
			indexed.incrementAndGet();
			// Replacing an existing id still answers created with 201 here, where Elasticsearch
			// answers updated with 200.
			answer = "{\"_index\":\"" + seg[0] + "\",\"_id\":\"" + id + "\",\"result\":\"created\"}";
			status = 201;
		} else if (seg.length >= 2 && "_nodes".equals(seg[0]) && "stats".equals(seg[1])) {
			answer = "{\"_nodes\":{\"total\":1,\"successful\":1,\"failed\":0},\"nodes\":{\"standin\":{\"ip\":\""
					+ server.getAddress().getAddress().getHostAddress() + "\",\"thread_pool\":{\"bulk\":{\"threads\":1,"
					+ "\"queue\":0,\"active\":0,\"rejected\":0,\"completed\":" + indexed.get() + "}}}}}";
		} else {
			status = 404;
			answer = "{\"error\":\"no handler for " + path + "\"}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject search(String indexExpr, JSONObject request) {
		List<JSONObject> hits = new ArrayList<>();
		for (Map.Entry<String, List<JSONObject>> e : indices.entrySet()) {
			if (indexMatches(indexExpr, e.getKey())) {
				for (JSONObject hit : e.getValue()) {
					if (matches(request.getJSONObject("query"), hit.getJSONObject("_source"))) {
						hits.add(hit);
					}
				}
			}
		}
		JSONArray sort = request.getJSONArray("sort");
		if (sort != null && !sort.isEmpty()) {
			JSONObject s = sort.getJSONObject(0);
			String field = s.keySet().iterator().next();
			Object o = s.get(field);
			boolean desc = o instanceof JSONObject ? "desc".equals(((JSONObject) o).getString("order")) : "desc".equals(o);
			// Sort keys are compared as strings, so numbers order by text (10 before 9), unlike
			// Elasticsearch's numeric sort; a hit without the field sorts under "null".
			Comparator<JSONObject> c = Comparator.comparing(h -> String.valueOf(value(h.getJSONObject("_source"), field)));
			hits.sort(desc ? c.reversed() : c);
		}
		int from = request.getIntValue("from");
		int size = request.containsKey("size") ? request.getIntValue("size") : 10;
		JSONObject total = new JSONObject();
		total.put("value", hits.size());
		JSONObject h = new JSONObject();
		h.put("total", total);
		h.put("hits", new JSONArray(new ArrayList<>(hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())))));
		JSONObject result = new JSONObject();
		result.put("hits", h);
		return result;
	}

	private static boolean indexMatches(String expr, String index) {
		for (String p : expr.split(",")) {
			if (p.equals(index) || (p.endsWith("*") && index.startsWith(p.substring(0, p.length() - 1)))) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(JSONObject query, JSONObject doc) {
		if (query == null || query.isEmpty()) {
			return true;
		}
		String kind = query.keySet().iterator().next();
		JSONObject q = query.getJSONObject(kind);
		switch (kind) {
		case "match_all":
			return true;
		case "bool":
			for (String occur : new String[] { "must", "filter" }) {
				for (JSONObject clause : clauses(q.get(occur))) {
					if (!matches(clause, doc)) {
						return false;
					}
				}
			}
			for (JSONObject clause : clauses(q.get("must_not"))) {
				if (matches(clause, doc)) {
					return false;
				}
			}
			// A non-empty should always needs one matching clause here, even beside must or
			// filter, where Elasticsearch by default makes should optional.
			List<JSONObject> should = clauses(q.get("should"));
			return should.isEmpty() || should.stream().anyMatch(c -> matches(c, doc));
		case "term":
		case "match":
		case "match_phrase": {
			String field = q.keySet().iterator().next();
			Object expected = q.get(field);
			if (expected instanceof JSONObject) {
				JSONObject eo = (JSONObject) expected;
				expected = eo.containsKey("value") ? eo.get("value") : eo.get("query");
			}
			Object actual = value(doc, field);
			if (actual == null) {
				return false;
			}
			// match and match_phrase test a case-insensitive substring of the whole value rather
			// than analyzed tokens, so match "err" hits "Error".
			return "term".equals(kind) ? String.valueOf(actual).equals(String.valueOf(expected))
					: String.valueOf(actual).toLowerCase().contains(String.valueOf(expected).toLowerCase());
		}
		case "wildcard": {
			String field = q.keySet().iterator().next();
			Object pattern = q.get(field);
			if (pattern instanceof JSONObject) {
				pattern = ((JSONObject) pattern).get("value");
			}
			Object actual = value(doc, field);
			return actual != null && wildcard(String.valueOf(pattern), String.valueOf(actual));
		}
		case "range": {
			String field = q.keySet().iterator().next();
			JSONObject r = q.getJSONObject(field);
			Object actual = value(doc, field);
			if (actual == null) {
				return false;
			}
			for (String op : new String[] { "gte", "gt", "lte", "lt" }) {
				if (r.containsKey(op)) {
					int cmp = compare(actual, r.get(op));
					if (("gte".equals(op) && cmp < 0) || ("gt".equals(op) && cmp <= 0) || ("lte".equals(op) && cmp > 0)
							|| ("lt".equals(op) && cmp >= 0)) {
						return false;
					}
				}
			}
			return true;
		}
		case "query_string":
			return queryString(q.getString("query"), doc);
		default:
			// Elasticsearch answers an unknown query with a 400 error; here handle() is left by
			// this exception before any JSON answer is written.
			throw new IllegalArgumentException("query kind not held by the stand-in: " + kind);
		}
	}

	private static final Pattern TERM = Pattern.compile("([\\w.@]+):(\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+))");

	private static boolean queryString(String query, JSONObject doc) {
		for (String part : query.split("\\s+AND\\s+")) {
			Matcher m = TERM.matcher(part.trim());
			if (!m.find()) {
				continue;
			}
			Object actual = value(doc, m.group(1));
			if (actual == null) {
				return false;
			}
			boolean ok = m.group(3) != null ? String.valueOf(actual).equals(m.group(3).replaceAll("\\\\(.)", "$1"))
					: wildcard(m.group(4), String.valueOf(actual));
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static List<JSONObject> clauses(Object o) {
		List<JSONObject> list = new ArrayList<>();
		if (o instanceof JSONObject) {
			list.add((JSONObject) o);
		} else if (o instanceof JSONArray) {
			for (Object c : (JSONArray) o) {
				list.add((JSONObject) c);
			}
		}
		return list;
	}

	private static Object value(JSONObject doc, String field) {
		if (field.endsWith(".keyword")) {
			field = field.substring(0, field.length() - ".keyword".length());
		}
		if (doc.containsKey(field)) {
			return doc.get(field);
		}
		int dot = field.indexOf('.');
		if (dot > 0 && doc.get(field.substring(0, dot)) instanceof JSONObject) {
			return value(doc.getJSONObject(field.substring(0, dot)), field.substring(dot + 1));
		}
		return null;
	}

	private static boolean wildcard(String pattern, String text) {
		StringBuilder re = new StringBuilder();
		char[] cs = pattern.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			char c = cs[i];
			if (c == '\\' && i + 1 < cs.length) {
				re.append(Pattern.quote(String.valueOf(cs[++i])));
			} else {
				re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	private static int compare(Object actual, Object bound) {
		if (actual instanceof Number && bound instanceof Number) {
			return Double.compare(((Number) actual).doubleValue(), ((Number) bound).doubleValue());
		}
		// A non-numeric bound must be an ISO date with an offset; date math such as now-1d, or
		// other formats Elasticsearch accepts, throw here.
		return Long.compare(instant(String.valueOf(actual)), instant(String.valueOf(bound)));
	}

	private static long instant(String s) {
		String t = s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
		return OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
}
