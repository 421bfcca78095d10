/*
 * Runs log searches against a search service configured through the system property
 * monitor.es.url. The public query builds a map of term filters and a time window, then hands them
 * to the private query. That method builds the body with ESQueryBuilder, posts it with
 * httpClientPost and maps each hit's _source into a LogObject. A response body longer than
 * MAX_CONTENT_LENGTH is instead written to a text file by createDownloadUrl, stored in the temp
 * file cache and returned as a download URL. The static SimpleDateFormat instances are shared, so
 * every use of them is synchronized on the class.
 */
package kd.bos.monitor.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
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

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpESLogQuery implements LogQuery {
	
	private static SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static SimpleDateFormat sdfUTCFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static SimpleDateFormat logFileNameTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
	
	/**
	 * 2*1024*1024 = 2,097,152 bytes; httpClientPost compares the response's declared content
	 * length against this.
	 */
	private static int MAX_CONTENT_LENGTH = 2*1024*1024;
	private static String slowLoggerClassName = "kd.bos.slowlog.SlowLogger";
	/**
	 * Filled once in the static block from default_columns and read by both hit-mapping loops.
	 * Names containing a dot address a field inside a nested object of _source.
	 */
	private static List<String> columns = new ArrayList<>();
	private static String default_columns = "appName,instanceId,level,line,className,methodName,message,message2,stacktrace,stacktrace2,time,logtags.traceId,logtags.tenantId,logtags.accountId,logtags.userId,logtags.userName";
	
	static{
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		String log_es_columns = default_columns;
		columns.addAll(Arrays.asList(log_es_columns.split(",")));
	}
	
	/**
	 * Parses a UTC timestamp with milliseconds and a trailing Z, then reformats it as "yyyy-MM-dd
	 * HH:mm:ss.SSS" in the JVM default zone, because sdfUTCFormat has no zone set.
	 * createDownloadUrl takes the same class lock, because SimpleDateFormat keeps mutable state.
	 */
	private static String formatUTC(String utc) throws ParseException {
		synchronized (HttpESLogQuery.class) {
			return sdfUTCFormat.format(sdfUTC.parse(utc));
		}
	}
	
	@Override
	public QueryResult query(String appName, String className, String methodName, String instanceId, String traceId,
			String userId, String userName, String tenantId, String accountId, String level, int size,
			int timeEndHourOffSet, int timeRangeMinutes, String keyword, String slowLogger) {
		
		String es_url = System.getProperty("monitor.es.url");
 		
		if(StringUtils.isEmpty(es_url)) return new QueryResult(-1, "monitor.es.url not configured.");
		
		// The slow-log class is used only when no class name was given and slowLogger parses as
		// true; Boolean.valueOf treats null or any other text as false.
		if(StringUtils.isEmpty(className) && Boolean.valueOf(slowLogger)){
			className = slowLoggerClassName;
		}
		
		Map<String, String> queryFields = new HashMap<>();
		
		if (!StringUtils.isEmpty(appName)) {
			queryFields.put("appName", appName);
		}
		if (!StringUtils.isEmpty(className)) {
			queryFields.put("className", className);
		}
		if (!StringUtils.isEmpty(methodName)) {
			queryFields.put("methodName", methodName);
		}
		if (!StringUtils.isEmpty(instanceId)) {
			queryFields.put("instanceId", instanceId);
		}
		if (!StringUtils.isEmpty(traceId)) {
			queryFields.put("logtags.traceId", traceId);
		}
		if (!StringUtils.isEmpty(userId)) {
			queryFields.put("logtags.userId", userId);
		}
		if (!StringUtils.isEmpty(userName)) {
			queryFields.put("logtags.userName", userName);
		}
		if (!StringUtils.isEmpty(tenantId)) {
			queryFields.put("logtags.tenantId", tenantId);
		}
		if (!StringUtils.isEmpty(accountId)) {
			queryFields.put("logtags.accountId", accountId);
		}
		// Unlike the other fields, level is checked only for null. An empty level is still put
		// into the map, but createFilterJson drops empty values.
		if (level != null) {
			queryFields.put("level", level);
		}
		// The calendar keeps the end time, so the range is subtracted from the end and not from
		// now. With an offset of 2 hours and a range of 30 minutes at 12:00, end is 10:00 and
		// begin is 09:30. A range of 0 or less leaves begin null.
		Date end = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(end);
		if (timeEndHourOffSet > 0) {
			calendar.add(Calendar.HOUR, -timeEndHourOffSet);
			end = calendar.getTime();
		}

		Date begin = null;
		if (timeRangeMinutes > 0) {
			calendar.add(Calendar.MINUTE, -timeRangeMinutes);
			begin = calendar.getTime();
		}
		
		// The private query turns its own failures into a QueryResult with code -1; anything
		// thrown outside that catch is printed and rethrown unchecked.
		try{
			return query(es_url, queryFields, keyword, begin,end, size, 0);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}		
	}
	
	private QueryResult query(String es_url, Map<String, String> queryFields, String keyword, Date startTime, Date endTime, int size,
			int from) throws Exception {

		List<LogObject> logList = new ArrayList<>();
		String[] keywordFields = { "message", "stacktrace" };
		String[] keywords = StringUtils.split(keyword, true, new char[] { ' ' });
		// The wildcard index pattern searches every index whose name starts with the cluster name
		// followed by "-log".
		String index = Instance.getClusterName()+"-log*";
		if(!es_url.endsWith("/"))
			es_url += "/";
		
		String url = es_url + index + "/_search";
 
		String query = ESQueryBuilder.build(keywords, keywordFields, queryFields, columns, startTime, endTime, size, from);
		
		try {
			PostResult postResult = httpClientPost(url, query);
			if (postResult != null) {
				// Oversized responses skip the list mapping entirely and come back as a
				// download-URL result.
				if (postResult.download) {
					return createDownloadUrl(postResult.content);
				} else {
					JSONObject js = JSONObject.parseObject(postResult.content);
					JSONArray hits = js.getJSONObject("hits").getJSONArray("hits");
					if (hits != null && !hits.isEmpty()) {
						for (Object obj : hits) {
							JSONObject hit = (JSONObject) obj;
							JSONObject o = hit.getJSONObject("_source");
							Map<String, Object> log = new HashMap<>();
							log.put("logid", hit.get("_id"));
							// A plain column is copied as is. A dotted column such as
							// "logtags.traceId" is read from the nested "logtags" object and
							// stored under "traceId", so BeanUtils can match it to a property. If
							// the nested object is missing, the value is "".
							for (String col : columns) {
								if (col.indexOf(".") < 0) {
									log.put(col, o.get(col));
								} else {
									String key = col.substring(0, col.indexOf("."));
									JSONObject json = o.getJSONObject(key);
									String tagkey = col.substring(col.indexOf(".") + 1);
									Object value = json != null ? json.get(tagkey) : "";
									log.put(tagkey, value);
								}
							}
							try {
								log.put("timestamp", formatUTC(o.get("@timestamp").toString()));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							LogObject logObj = new LogObject();
							// Unlike createDownloadUrl, failures from populate or from parsing
							// "time" are not caught here. They reach the outer catch, so a single
							// bad hit turns the whole query into a -1 result.
							BeanUtils.populate(logObj, log);
							logObj.setTime(formatUTC((String) log.get("time")));
							logList.add(logObj);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new QueryResult(-1, e.getMessage());
		}

		// The request URL and body are attached to the result so the caller can see the exact
		// query that was sent.
		QueryResult qr = new QueryResult(logList);
		qr.url = url;
		qr.postData = query;
		return qr;
	}
	
	/**
	 * Writes every hit to a UTF-8 text file, stores that file in the temp file cache and returns
	 * result code 1 with a URL for "/monitor/download". The key/value pairs returned by cache.save
	 * become the URL's query parameters.
	 */
	private QueryResult createDownloadUrl(String content) throws IOException {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		File file = File.createTempFile(Instance.getClusterName()+"_logquery",".log");
		
		FileOutputStream fos = null;
		FileInputStream fin = null;
		try{
			fos = new FileOutputStream(file);
			Date now = new Date();
			String time;
			String timeFileName;
			synchronized (HttpESLogQuery.class) {
				time = sdfUTCFormat.format(now);
				timeFileName = logFileNameTimeFormat.format(now);
			}
			OutputStreamWriter writer = new OutputStreamWriter(fos,"UTF-8");
			PrintWriter pw = new PrintWriter(writer);
			pw.println("Generated at "+time);		
			
			JSONObject js = JSONObject.parseObject(content);
			JSONArray hits = js.getJSONObject("hits").getJSONArray("hits");
			if (hits != null && !hits.isEmpty()) {
				for (Object obj : hits) {
					JSONObject hit = (JSONObject) obj;
					JSONObject o = hit.getJSONObject("_source");
					Map<String, Object> log = new HashMap<>();
					log.put("logid", hit.get("_id"));
					for (String col : columns) {
						if (col.indexOf(".") < 0) {
							log.put(col, o.get(col));
						} else {
							String key = col.substring(0, col.indexOf("."));
							JSONObject json = o.getJSONObject(key);
							String tagkey = col.substring(col.indexOf(".") + 1);
							Object value = json != null ? json.get(tagkey) : "";
							log.put(tagkey, value);
						}
					}
					try {
						log.put("timestamp", formatUTC(o.get("@timestamp").toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					LogObject logObj = new LogObject();
					// Here populate and time-parsing failures are swallowed or printed per hit, so
					// one malformed hit does not stop the file from being written.
					try {
						BeanUtils.populate(logObj, log);
					} catch (IllegalAccessException | InvocationTargetException e) {
					}
					try {
						logObj.setTime(formatUTC((String) log.get("time")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					printLogObject(pw,logObj);					
				}
			}		
			// The writer and the stream must be closed before the file is reopened for reading;
			// otherwise buffered text could be missing from what is cached.
			pw.flush();
			pw.close();
			fos.close();
			
			fin = new FileInputStream(file);
			Map<String,String> map = cache.save("logquery-"+timeFileName+".log", fin, 30*60*1000);
			URIBuilder builder = new URIBuilder();
			for(Map.Entry<String, String> entry : map.entrySet()){
				builder.addParameter(entry.getKey(), entry.getValue());
			}
			builder.setPath("/monitor/download");
			String url = builder.toString();
			fin.close();
			// Once the cache has read the file through fin, the local temp file is deleted.
			file.delete();
			return new QueryResult(1,url);
		}finally{
			if(fos != null){
				try{
					fos.close();
				}catch(Throwable ex){}
			}
			if(fin != null){
				try{
					fin.close();
				}catch(Throwable ex){}
			}
		}
	}
	
	/**
	 * Each entry is preceded by a blank line and laid out as time[level][appName], then an
	 * optional [traceId=...], then the class/method/line text, a colon and the message. A
	 * non-empty stack trace follows after CRLF.
	 */
	private void printLogObject(PrintWriter pw,LogObject log){		
		pw.println();
		StringBuilder sb = new StringBuilder();
		sb.append(log.getTime()).append("[").append(log.getLevel()).append("]")
		.append("[").append(log.getAppName()).append("]");
		if(StringUtils.isNotEmpty(log.getTraceId()))
			sb.append("[traceId="+log.getTraceId()+"]");
		sb.append(LogQueryHandler.getClassMethodLine(log)).append(":").append(LogQueryHandler.getMessage(log));
		if(StringUtils.isNotEmpty(log.getStacktrace()))
			sb.append("\r\n").append(log.getStacktrace());
		pw.println(sb.toString());
	}
	
	/**
	 * A new client is created for each call, with a 5000 ms connect timeout and a 10000 ms socket
	 * timeout. It is shut down in finally, so nothing is reused between queries. Any status other
	 * than 200 becomes an IOException.
	 */
	private PostResult httpClientPost(String url,String json) throws IOException{
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost post = new HttpPost(url);
		try{
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
			post.setEntity(se);
		
			HttpResponse response = client.execute(post);
		
			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
			{
				throw new IOException("es answered " + response.getStatusLine());
			}
		
			HttpEntity resEntity = response.getEntity();
			long length = resEntity.getContentLength();
			// large responses are offered as a download instead of being listed
			if(length > MAX_CONTENT_LENGTH){
				return new PostResult(true,asJson(resEntity));
			}else{
				return new PostResult(false,asJson(resEntity));
			}
						
		}finally{
			post.releaseConnection();
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Carries the response body text together with whether the caller should offer it as a
	 * download instead of a list.
	 */
	class PostResult{
		PostResult(boolean download,String content){
			this.download = download;
			this.content = content;
		}
		boolean download;
		String content;
	}
	
	/**
	 * Gzip or x-gzip bodies are decompressed and read through getContent; any other body is read
	 * by EntityUtils.toString using the entity's declared charset.
	 */
	private String asJson(HttpEntity resEntity) throws IOException{
		Header respHeader = resEntity.getContentEncoding();
		if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
			InputStream in = gzipEntity.getContent();
			return getContent(in);
		} else {
			return EntityUtils.toString(resEntity);
		}
	}
	
	private String asTempFile(HttpEntity resEntity) throws IOException{
		Header respHeader = resEntity.getContentEncoding();
		if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
			InputStream in = gzipEntity.getContent();
			return getContent(in);
		} else {
			InputStream in = resEntity.getContent();
			
			File file = File.createTempFile("logquerytempfile", ".tmp");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream out = new BufferedOutputStream(fos);
			
			ByteStreams.copy(in, out);
			
			out.close();
			fos.close();
			return file.getAbsolutePath();
		}
	}
	
	/**
	 * Reads UTF-8 text line by line and joins the lines without their terminators. This keeps JSON
	 * valid, because newlines inside JSON strings are always escaped.
	 */
	private static String getContent(InputStream in) throws IOException{
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try{
			String line = null;
			while((line = br.readLine()) != null){
				sb.append(line);
			}
		}finally{
			try{in.close();}catch(IOException e){}
		}
		return sb.toString();
	}
	
}
