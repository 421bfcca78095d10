/*
 * Searches Elasticsearch over HTTP for log entries that carry one trace id, optionally filtered by
 * level, and maps each hit into a LogObject. queryByTraceId checks settings and input, fixes a
 * seven-day window and hands a field map to query. query asks buildQueryCriteria for the JSON
 * body, posts it to the seven daily indices named by getIndexRange, and flattens the hits. The
 * URL, index prefix, columns and default window come from system properties read once at class
 * load into static fields shared by all instances. The date formats are static too, and each use
 * works on a copy made through copyOf.
 */
package kd.tools.log.query.es;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.tools.log.query.LogObject;
import kd.tools.log.query.LogQuery;
import kd.tools.log.query.QueryResult;

import org.apache.commons.beanutils.BeanUtils;

public class HttpESLogQuery implements LogQuery {
	private static SimpleDateFormat sdfUTC = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
	private static SimpleDateFormat sdfUTCFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
	private static SimpleDateFormat sdfToFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Produces the offset-bearing timestamps sent in the range filter.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat indexSdf = new SimpleDateFormat( "yyyy-MM-dd" );
	private static String log_es_url = "";
	private static int default_log_query_hour = 1;
	/**
	 * Field names copied from each hit and treated as exact-match query keys; a dotted name reads
	 * one level into a nested object.
	 */
	private static List<String> columns = new ArrayList<String>();
	private static String default_columns = "appName,className,exceptionClass,exceptionMessage,hostName,ip,level,line,message,methodName,stacktrace,type,logtags.traceId,logtags.client,logtags.nodeName,logtags.orgId,logtags.requestId,logtags.serviceIp,logtags.spanId,logtags.tenantId,logtags.userAgent,logtags.userId,logtags.userName";
	private static String logIndex = null;
	static {
		sdfUTC.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		// Read once at class load, so later property changes have no effect; a non-numeric hour
		// fails class initialisation, and a missing log.es.url or log.es.index stays null and is
		// reported by queryByTraceId.
		String defaulthour = System.getProperty("default.log.query.hour","1");
		default_log_query_hour = Integer.parseInt(defaulthour);
		log_es_url = System.getProperty("log.es.url");
		String log_es_columns =System.getProperty("log.es.columns",default_columns);
		// Split on commas without trimming, so spaces around names become part of the column
		// names.
		columns.addAll(Arrays.asList(log_es_columns.split(",")));
		logIndex = System.getProperty("log.es.index");
	}
	@Override
	public QueryResult queryByTraceId(String traceId,String level,int size,int from) {
		if (traceId!=null){
			if (log_es_url!=null&&log_es_url.startsWith("http://")){
				if(logIndex!=null&&logIndex.length()!=0){
					Map<String, String> queryFields = new HashMap<String, String>();
					queryFields.put("logtags.traceId", traceId);
					if (level!=null){
						queryFields.put("level", level);
					}
					
					Date now = new Date();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(now);
					// Seven days back, matching the seven daily indices searched by getIndexRange.
					calendar.add(Calendar.DAY_OF_YEAR, -7);
					Date start = calendar.getTime();
					// Passed as yyyy-MM-dd HH:mm:ss strings; buildQueryCriteria reparses them into
					// offset form.
					queryFields.put("start_time",copyOf(sdfToFormat).format(start));
					queryFields.put("end_time", copyOf(sdfToFormat).format(now));
					try {
						return query("javalog",queryFields, size, from);
					} catch (Exception ex) {
						// IO failures are already turned into results inside query; other checked
						// or runtime errors, such as JSON parsing or bean population, land here
						// and are rethrown unchecked.
						ex.printStackTrace();
						throw new RuntimeException(ex);
					}
				}else{
					return new QueryResult(1,"log.es.index can not be null,such as ierp_java_log-");
				}
				
			}else{
				return new QueryResult(1,"es url "+log_es_url+ " invalid.");
			}			
		}else{
			return new QueryResult(1,"traceId can not be null");
		}
	}
	private QueryResult query(String type, Map<String, String> queryFields, int size, int from) throws Exception {
		QueryResult result = new QueryResult();
		List<LogObject> logList = new ArrayList<LogObject>();
		String query = buildQueryCriteria(type, queryFields, size, from);
		System.out.println("es request:" + query);
		URL url;
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			String esURL = log_es_url;
			// The index list is appended directly, so the configured URL must end where an index
			// name can begin; ignore_unavailable lets days without an index be skipped.
			esURL+=getIndexRange()+"/_search?ignore_unavailable";
			System.out.println("es request url:" + esURL);
			url = new URL(esURL);
			connection = (HttpURLConnection)url.openConnection();
			// Output must be enabled before connect so the JSON body can be written as the POST
			// payload.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type","application/json");
			connection.connect();
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(query);
			out.flush();
			out.close();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String lines;
			StringBuffer sb = new StringBuffer("");
			while ((lines = reader.readLine()) != null) {
				lines = new String(lines.getBytes(), "utf-8");
				sb.append(lines);
			}
			System.out.println("es response:" + sb.toString());
			JSONObject js = JSONObject.parseObject(sb.toString());
			JSONArray hits = js.getJSONObject("hits").getJSONArray("hits");
			// A missing or empty hits array leaves the data list empty.
			if (hits != null && !hits.isEmpty()) {
				for (Object obj : hits) {
					JSONObject hit = (JSONObject) obj;
					JSONObject o = hit.getJSONObject("_source");
					Map<String, Object> log = new HashMap<String, Object>();
					log.put("logid", hit.get("_id"));
					for (String col : columns) {
						// For a dotted column such as logtags.traceId, the part before the first
						// dot names the nested object and the rest is the key, stored under the
						// short name traceId; a missing nested object gives an empty string, while
						// a missing top-level field gives null.
						if(col.indexOf(".")<0){
							log.put(col, o.get(col));
						}else{
							String key = col.substring(0,col.indexOf("."));
							JSONObject json = o.getJSONObject(key);
							String tagkey = col.substring(col.indexOf(".")+1);
							Object value = json!=null?json.get(tagkey):"";
							log.put(tagkey, value);
						}
					}

					try {
						// Converts the ISO UTC form into yyyy-MM-dd HH:mm:ss.SSS; a parse failure
						// is only logged and leaves timestamp unset.
						log.put("timestamp", copyOf(sdfUTCFormat).format(copyOf(sdfUTC).parse(o.get("@timestamp").toString())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					LogObject logObj = new LogObject();
					// Copies map entries onto LogObject properties by name; time is then set
					// explicitly from the timestamp entry.
					BeanUtils.populate(logObj, log);
					logObj.setTime((String)log.get("timestamp"));
					logList.add(logObj);
				}
			}
		} catch (MalformedURLException e) {
			// Transport and encoding failures become a result with code 1 and the exception
			// message, the same form as the validation failures.
			e.printStackTrace();
			return new QueryResult(1, "es query failed: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new QueryResult(1, "es query failed: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return new QueryResult(1, "es query failed: " + e.getMessage());
		} finally {
			// Runs on every path, including the early error returns.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		} 
		result.setData(logList);
		return result;
	}
	private String buildQueryCriteria(String type, Map<String, String> queryFields, int size, int from) throws Exception {
		// MessageFormat templates: '{' yields a literal brace, closing braces need no quoting, and
		// {0} and {1} are the substituted parts.
		String queryStringTmp = "'{'\"query_string\":'{'\"query\":\"{0}\",\"analyze_wildcard\":true}}";
		String queryTimeRangeTmp = "'{'\"range\":'{'\"@timestamp\":'{'\"gte\":\"{0}\",\"lte\":\"{1}\",\"format\":\"date_time_no_millis\"}}}";
		// size and from are concatenated directly; hits come newest first, and unmapped_type lets
		// indices without @timestamp sort without error.
		String queryTmp = "'{'\"query\":'{'\"bool\":'{'\"must\":[{0} , {1}]}},\"size\":"+size+",\"from\":"+from+",\"sort\":['{'\"@timestamp\":'{'\"order\":\"desc\",\"unmapped_type\":\"boolean\"}}]}";
		//拼接query_string 参数
		StringBuilder qsBuilder = new StringBuilder(" type:\\\"").append(type).append("\\\" ");
		//拼接查询时间范围参数
		String startTime = "", endTime = "";
		// Quotes inside the query string are written as \\\" because the string sits inside JSON.
		// Each key is matched case-insensitively against columns, giving an exact phrase clause
		// once per matching entry, otherwise a *value* wildcard clause. With the default columns,
		// traceId abc and level ERROR give type:\"javalog\" AND logtags.traceId:\"abc\" AND
		// level:\"ERROR\", in the map's iteration order.
		if(queryFields != null && queryFields.size() > 0){
			for(String key:queryFields.keySet()){
				if(equalsIgnoreCase("start_time", key)){
					startTime = queryFields.get("start_time");
				}else if(equalsIgnoreCase("end_time", key)){
					endTime = queryFields.get("end_time");
				}else{
					boolean incolumn = false;
					for(String col : columns){
						if(equalsIgnoreCase(col, key)){
							incolumn = true;
							qsBuilder.append(" AND " + key + ":\\\"").append(escapeQueryValue(queryFields.get(key))).append("\\\" ");
						}
					}
					if(!incolumn){
						qsBuilder.append(" AND ").append(key).append(":*").append(escapeQueryValue(queryFields.get(key))).append("* ");
					}
					
				}
			}
		}
		String queryString = MessageFormat.format(queryStringTmp, qsBuilder.toString());
		
		//空传查询最近一个小时
		if(endTime == null || endTime.length() == 0){
			// An empty end means now; a given end is reparsed from yyyy-MM-dd HH:mm:ss into sdf
			// form, and on a parse error the raw text is kept.
			endTime = copyOf(sdf).format(new Date());
		}else{
			try {
				endTime = copyOf(sdf).format(copyOf(sdfToFormat).parse(endTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(startTime == null || startTime.length() == 0){
			// Default start is end minus default_log_query_hour hours: with 1 that is 60 * 1000 *
			// 1 * 60 = 3,600,000 ms. queryByTraceId always supplies both times, so these defaults
			// apply only when the map lacks them.
			startTime = copyOf(sdf).format(new Date(copyOf(sdf).parse(endTime).getTime() - 60 * 1000L * default_log_query_hour * 60L));
		}else{
			try {
				startTime = copyOf(sdf).format(copyOf(sdfToFormat).parse(startTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The range filter goes first in must, then the query_string clause.
		String queryTimeRange = MessageFormat.format(queryTimeRangeTmp, startTime, endTime);
		return MessageFormat.format(queryTmp, queryTimeRange, queryString);
	}
	//转义查询值中的反斜杠和双引号：先按 query_string 语法，再按 JSON 字符串
	private static String escapeQueryValue(String value){
		if(value == null){
			return null;
		}
		String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
		// Example: a"b becomes a\"b for query_string, then a\\\"b once escaped again for the JSON
		// body; a null value stays null.
		return escaped.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	public String getIndexRange(){
		StringBuilder indexSb = new StringBuilder("");
		String indexPrefix = logIndex;
		indexSb.append(indexPrefix).append(copyOf(indexSdf).format(new Date()));//当前日期索引
		Calendar cale = Calendar.getInstance();
		// Yields the prefix plus today's yyyy-MM-dd, then six earlier days, seven names joined by
		// commas; i only counts passes while the calendar steps back one day each time.
		for(int i =-1; i > -7;i--){
			cale.add(Calendar.DATE, -1);
			Date day = cale.getTime();
			indexSb.append(",").append(indexPrefix).append(copyOf(indexSdf).format(day));
		}
		return indexSb.toString();
	}
	private static SimpleDateFormat copyOf(SimpleDateFormat f){
		// SimpleDateFormat keeps mutable parse state, so each use works on its own clone of the
		// shared static pattern.
		return (SimpleDateFormat) f.clone();
	}
	public boolean equalsIgnoreCase(String source,String dst){
	  // Lowercases both sides; a null argument throws NullPointerException.
	  if(source.toLowerCase().equals(dst.toLowerCase())){
		  return true;
	  }
		return false;
	}
}
