/*
 * Serves an HTML page describing each configured Redis server: a form to look up one key, the INFO
 * fields, and the slowest recent slowlog entries. Servers come from monitor.redis, or from
 * redis.serversForCache when that is empty, as a comma list. Each server gets a client from
 * RedisFactory that is closed after its section is written. The key lookup runs only for the
 * server named in the server parameter and handles string and hash types. The page is buffered and
 * sent as one UTF-8 response.
 */
package kd.bos.monitor.redis;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.UriQuery;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import redis.clients.util.Slowlog;

public class RedisMrgHandler extends AbstractHttpHandler {
	private static String DEFAULT_HIGHTLIGHT_KEYS = "connected_clients,used_memory_human,rejected_connections";
	private static String[] highlightkeys = null;
	private SlowLogComparator comparator = new SlowLogComparator();
	static{
		// Split once when the class loads; highlight compares INFO field names against these
		// entries.
		String keys = System.getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHTLIGHT_KEYS);
		highlightkeys = keys.split(",");
	}
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        URI uri = exchange.getRequestURI();
        Map<String,String> params = UriQuery.toMap(uri.getQuery());
        String searchkey = params.get("key");
        String redisserver = params.get("server");
        String cacheredis = System.getProperty("redis.serversForCache");
        
        if (cacheredis != null){
        	// Drops everything up to the first ':', so "redis:h1:6379,h2:6379" becomes
        	// "h1:6379,h2:6379"; with no ':' indexOf gives -1 and the whole value is kept.
        	int ind = cacheredis.indexOf(":");
        	cacheredis = cacheredis.substring(ind + 1);
        }

        String rediss = System.getProperty("monitor.redis");
        Map<String, String> redismap = new HashMap<>();

        // monitor.redis wins whenever it is set; the cache list is only a fallback.
        if (StringUtils.isNotEmpty(cacheredis) && StringUtils.isEmpty(rediss))
        	rediss = cacheredis;
        
        if (StringUtils.isNotEmpty(rediss)){
        	String[] ss = rediss.split(",");
        	for (String s : ss){
        		// Each listed entry is passed to RedisFactory as "redis:" plus the entry, and this
        		// client is used for every read in the section.
        		JedisClient client = RedisFactory.getJedisClient("redis:" + s);
        		try {
        		Instance.getInstanceId();
                String title = "Redis:" + s + " runtime info";
                pw.println("<title>" + title + "</title>");
                pw.println("<center><h1>" + title + "</h1></center>");
                pw.println("<div width='100%'>");
                pw.println("<form action='redis'>");
                pw.println("get key value");
                pw.print("<br/>");
                pw.println("key: <input type='text' name='key' value='" + (searchkey != null ? escapeHtml(searchkey) : "") + "' style='width:300'/>");
                // The hidden field ties a submitted key to this server, so a search made from one
                // server's form is answered only in that server's section.
                pw.println("<input type='hidden' name='server' value='" + s + "'/>");
                if (s.equals(redisserver)){
                	if (searchkey != null && !"".equals(searchkey)){
                		// The type decides the read: string uses get, hash lists every field via
                		// hgetAll, and other types only print a notice.
                		String keytype = client.type(searchkey);
                		pw.print("<br/>");
                		pw.println("数据类型:" + keytype);
                		pw.print("<br/>");
                		if ("string".equals(keytype)){
                			String value = client.get(searchkey);
                			// String.valueOf turns a missing value into the text "null" before
                			// escaping.
                			pw.println("value:" + escapeHtml(String.valueOf(value)));
                			pw.print("<br/>");
                		}else if ("hash".equals(keytype)){
                			Map<String, String> datamap = client.hgetAll(searchkey);
                			Iterator<String> it = datamap.keySet().iterator();
                			String k;
                			while (it.hasNext()){
                				k = it.next();
                				pw.println("<font color='blue'>key</font>:" + escapeHtml(k) + " <font color='blue'>value</font>:" + escapeHtml(String.valueOf(datamap.get(k))));
                				pw.print("<br/>");
                			}
                		}else{
                			pw.println("暂不支持查询");
                			pw.print("<br/>");
                		}
                	}
                }
                pw.println("<input type='submit'>");
                pw.println("</form>");
                pw.println("<table border=1 width='100%'>");
                pw.println("<tr><th width='30%'>key</th><th width='70%'>value</th></tr>");
                // Each map from getRedisInfo becomes rows of the INFO table, one row per entry.
                List<Map> infos = client.getRedisInfo();
                for (Map o : infos){
                	Iterator it = o.keySet().iterator();
                	while(it.hasNext()){
                		String key = (String)it.next();
                		String value = (String)o.get(key);
                		renderRow(pw, key, value);
                	}
                }

                pw.println("</table>");
                pw.println("<center><h1>" + "top 20 slowlog" + "</h1></center>");
                // Fetches up to 20 entries, which are then re-sorted so the longest execution time
                // comes first.
                List<Slowlog> logs = client.getLogs(20L);
                pw.println("<table border=1 width='100%'>");
                pw.println("<tr><th width='70%'>log</th><th width='15%'>time</th><th width='15%'>cost time</th></tr>");
                Collections.sort(logs, comparator);
                for (Slowlog log : logs){
                	// Slowlog times follow Redis: the timestamp is Unix seconds, hence *1000 for
                	// Date, and execution time is microseconds, hence /1000 for ms; 2500 becomes 2
                	// ms after integer division.
                	pw.println("<tr><td>" + escapeHtml(JSON.toJSONString(log.getArgs())) + "</td><td>" + getDateStr(log.getTimeStamp() * 1000) + "</td><td>" + log.getExecutionTime() / 1000 + "ms </td></tr>");
                }

                pw.println("</table>");
                pw.println("</div>");
                pw.println("<br/><br/>");
        		} finally {
                // Close errors are swallowed so one server's cleanup does not stop the rest of the
                // page.
                try{
                	client.close();
                }catch(Exception e){}
        		}
        	}
        }else{
        	pw.println("<center><h1>没有配置监控redis, monitor.redis 为空</h1></center>");
        }
        
        pw.flush();

        String str = sw.toString();
        // The byte length, not the char count, is sent as the content length, since Chinese text
        // takes several bytes per character in UTF-8.
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
	}
	
	/**
	 * Orders slowlog entries by execution time, largest first; equal times compare as 0.
	 */
	class SlowLogComparator implements Comparator<Slowlog> {

		@Override
		public int compare(Slowlog o1, Slowlog o2) {
			if (o1.getExecutionTime() > o2.getExecutionTime())
				return -1;
			else if (o1.getExecutionTime() == o2.getExecutionTime())
				return 0;
			else
				return 1;
		}
		
	}
	
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Turns epoch milliseconds into yyyy-MM-dd HH:mm:ss in the default time zone.
	 */
	private String getDateStr(long timeStmp){
		return dateFormat.format(new Date(timeStmp));
	}
	
	// 转义请求参数，避免回显到页面时被当作HTML执行
	private static String escapeHtml(String text) {
		// '&' is replaced first so the entities added afterwards are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}
	
	private void renderRow(PrintWriter pw, String key, String value) {
		if (highlight(key))
			pw.println("<tr><td><span style='color:blue'>"+ key + "</span></td><td><span style='color:blue'>" + value + "</span></td></tr>");
		else
			pw.println("<tr><td>" + key + "</td><td>" + value + "</td></tr>");
	}
	/**
	 * A key is highlighted when it equals a configured key or starts with "db", so "db0" always
	 * is; the "db" test sits inside the loop but still runs, because split always yields at least
	 * one element.
	 */
	private boolean highlight(String key) {
		for (String hkey : highlightkeys){
			if (key.equals(hkey))
				return true;
			else{
				if (key.startsWith("db"))
					return true;
			}
		}
		
		return false;
	}
}
