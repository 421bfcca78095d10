/*
 * Serves as both the full-text updater and the query for one Elasticsearch server per region,
 * caching each instance by region once it is built. Writes send one document per HTTP call with
 * refresh=true, so a query made later sees them; write failures are only logged. A query throws on
 * a transport error or on any status of 300 or more. Filters become nested bool should queries,
 * and each value becomes a wildcard clause with backslash, * and ? escaped. One HTTP client per
 * instance serves all requests to the url, from which trailing slashes are removed.
 */
package kd.bos.fulltext.storage.impl;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 一个全文服务器分组（region）的 Elasticsearch 存储，走 ES 的 HTTP 接口。分组的配置
 * fulltext.server.&lt;region&gt; 按 Properties 格式解析，url 为服务器地址（如 http://127.0.0.1:9200）。
 * 每个实体一个索引（实体名小写），文档以主键为 id；字段为属性名小写，多语言字段为“属性名_语言”。
 * 字段映射为 keyword，LIKE 以 *值* 的 wildcard 查询匹配；拼音值按原字段匹配（索引不另存拼音）。
 */
public class ESStorage implements FullTextUpdater, FullTextQuery {
	private static final Log log = LogFactory.getLog(ESStorage.class);
	/**
	 * The constructor puts itself in here, so any new ESStorage, even one built directly, replaces
	 * the cached instance for its region.
	 */
	private static final Map<String, ESStorage> storages = new ConcurrentHashMap<String, ESStorage>();
	/** 一次查询最多返回的主键数（ES 默认的 index.max_result_window）。 */
	private static final int maxHits = 10000;

	private final String url;
	/**
	 * One client per instance, shared by all of its requests.
	 */
	private final CloseableHttpClient client = HttpClients.createDefault();

	public ESStorage(String region) {
		String key = "fulltext.server." + region;
		Properties prop = new Properties();
		try {
			// With the default empty text the properties are empty, so url is missing and the
			// check below throws.
			prop.load(new StringReader(ConfigurationUtil.getString(key, "")));
		} catch (IOException e) {
			throw new IllegalArgumentException(key + " 配置解析错误：" + e.getMessage(), e);
		}
		String server = prop.getProperty("url");
		if (server == null || server.trim().isEmpty()) {
			throw new IllegalStateException(key + " 未配置全文服务器地址 url。");
		}
		// Trailing slashes are removed because every path starts with '/': "host:9200/" becomes
		// "host:9200".
		url = server.trim().replaceAll("/+$", "");
		storages.put(region, this);
	}

	/**
	 * 分组的存储：预热时已建立的，否则现在建立。
	 */
	public static ESStorage get(String region) {
		ESStorage storage = storages.get(region);
		// A miss builds a new storage, which the constructor caches; this throws when the region
		// has no url.
		return storage != null ? storage : new ESStorage(region);
	}

	@Override
	public void addProperty(String indexName, MatchProperty[] properties) {
		// Every property is mapped as an unanalysed keyword, so the wildcard queries match against
		// the whole stored value.
		JSONObject fields = new JSONObject();
		for (MatchProperty p : properties) {
			fields.put(field(p.getName(), p.getLang()), JSON.parseObject("{\"type\":\"keyword\"}"));
		}
		JSONObject mapping = new JSONObject();
		mapping.put("properties", fields);
		// 已有的索引只加字段，没有的连同字段一起建立
		if (write("PUT", index(indexName) + "/_mapping", mapping) == 404) {
			JSONObject create = new JSONObject();
			create.put("mappings", mapping);
			write("PUT", index(indexName), create);
		}
	}

	@Override
	public void insert(String indexName, BatchValue[] values) {
		for (BatchValue value : values) {
			// Writes the full document and replaces any earlier one with this key; the key's
			// string form becomes the document id.
			write("PUT", index(indexName) + "/_doc/" + value.getPk() + "?refresh=true", doc(value));
		}
	}

	@Override
	public void update(String indexName, BatchValue[] values) {
		// 只改给出的字段；文档还没有时按这些字段建立
		for (BatchValue value : values) {
			JSONObject body = new JSONObject();
			body.put("doc", doc(value));
			body.put("doc_as_upsert", true);
			// Each value is a separate request; if one fails it is logged and the loop goes on
			// with the rest.
			write("POST", index(indexName) + "/_update/" + value.getPk() + "?refresh=true", body);
		}
	}

	@Override
	public void delete(String indexName, Object[] pks) {
		for (Object pk : pks) {
			// Deleting a key that is not indexed answers 404, which write does not log.
			write("DELETE", index(indexName) + "/_doc/" + pk + "?refresh=true", null);
		}
	}

	@Override
	public String[] query(String entityName, FTFilter filter) {
		JSONObject request = new JSONObject();
		request.put("query", toQuery(filter));
		// Only the ids are needed, so the document source is not returned.
		request.put("_source", false);
		// At most maxHits ids come back; further matches are not returned.
		request.put("size", maxHits);
		StringBuilder answer = new StringBuilder();
		int status;
		try {
			// ignore_unavailable makes a search on an entity that has no index yet return no hits
			// instead of an error.
			status = send("POST", index(entityName) + "/_search?ignore_unavailable=true", request, answer);
		} catch (IOException e) {
			throw new IllegalStateException("全文检索失败：" + url + " " + e.getMessage(), e);
		}
		// Unlike writes, a failed search throws, so a failure cannot be mistaken for having no
		// matches.
		if (status >= 300) {
			throw new IllegalStateException("全文检索失败：" + status + " " + answer);
		}
		// Each hit's _id is the key its document was written under.
		JSONArray hits = JSON.parseObject(answer.toString()).getJSONObject("hits").getJSONArray("hits");
		String[] ids = new String[hits.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = hits.getJSONObject(i).getString("_id");
		}
		return ids;
	}

	/**
	 * 条件本身或其任一 or 条件匹配。
	 */
	private static JSONObject toQuery(FTFilter filter) {
		JSONArray should = new JSONArray();
		should.add(valueQuery(filter));
		for (FTFilter or : filter.getOrs()) {
			should.add(toQuery(or));
		}
		// Nesting example: f.or(a), where a.or(b), gives should[values(f), should[values(a),
		// should[values(b)]]], which matches when any one of them matches.
		return bool("should", should);
	}

	/**
	 * 各值 LIKE 匹配：默认都要匹配，setOr 后任一匹配即可。
	 */
	private static JSONObject valueQuery(FTFilter filter) {
		FTValue value = filter.getValue();
		// Pinyin values have no language, so they search the plain field.
		String field = field(filter.getProperty(), value.getLang());
		JSONArray clauses = new JSONArray();
		for (Object v : value.getValues()) {
			JSONObject pattern = new JSONObject();
			// Escapes backslash, * and ? so they match literally, then wraps the value in * for a
			// substring match: a*b becomes *a\*b*.
			pattern.put("value", '*' + String.valueOf(v).replaceAll("([\\\\*?])", "\\\\$1") + '*');
			JSONObject wildcard = new JSONObject();
			// Uses the same lower-cased field name that doc writes, so queries reach the stored
			// field.
			wildcard.put(field, pattern);
			JSONObject clause = new JSONObject();
			clause.put("wildcard", wildcard);
			clauses.add(clause);
		}
		return bool(value.isOr() ? "should" : "must", clauses);
	}

	private static JSONObject bool(String occur, JSONArray clauses) {
		JSONObject bool = new JSONObject();
		bool.put(occur, clauses);
		JSONObject query = new JSONObject();
		query.put("bool", bool);
		return query;
	}

	private static JSONObject doc(BatchValue value) {
		JSONObject doc = new JSONObject();
		for (PropertyValue pv : value.getValues()) {
			// Two values whose name and language lower-case alike land on one field, and the later
			// value wins.
			doc.put(field(pv.getName(), pv.getLang()), pv.getValue());
		}
		return doc;
	}

	private static String field(String name, Lang lang) {
		return (lang == null ? name : name + '_' + lang).toLowerCase();
	}

	private static String index(String name) {
		// Lower-cased because Elasticsearch index names must be lower case.
		return '/' + name.toLowerCase();
	}

	/**
	 * 写索引：失败只记日志，它所跟随的保存已经完成；找不到（404）不记。
	 */
	private int write(String method, String path, JSONObject body) {
		StringBuilder answer = new StringBuilder();
		try {
			int status = send(method, path, body, answer);
			// A 404 is left out of the log because addProperty uses it to detect a missing index
			// and delete gets it for keys that were never indexed.
			if (status >= 300 && status != 404) {
				log.error("全文索引写入失败：" + method + " " + path + " " + status + " " + answer);
			}
			return status;
		} catch (IOException e) {
			log.error("全文索引写入失败：" + method + " " + url + path + " " + e.getMessage(), e);
			// -1 means there was no HTTP reply; it differs from every status code.
			return -1;
		}
	}

	private int send(String method, String path, JSONObject body, StringBuilder answer) throws IOException {
		RequestBuilder request = RequestBuilder.create(method).setUri(url + path);
		if (body != null) {
			// Requests without a body, such as deletes, send no entity.
			request.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
		}
		// The body is read in full even on error statuses, so the reply can carry the server's
		// error text; try-with-resources then closes the response.
		try (CloseableHttpResponse response = client.execute(request.build())) {
			answer.append(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
			return response.getStatusLine().getStatusCode();
		}
	}
}
