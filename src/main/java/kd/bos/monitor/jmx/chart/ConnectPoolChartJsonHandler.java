/*
 * Serves the connection-pool chart configuration as JSON over HTTP. A valid JSON string in the
 * monitor.chartconfig system property is returned as is. Otherwise the connectpoolchartconfig.json
 * template has its {redis}, {dubbo} and {jetty} placeholders filled with chart fragments. Redis
 * fragments come from the cache and session server properties, and web nodes get the Jetty
 * fragment while other nodes get the Dubbo one. The filled text must pass JSONParser, or an
 * IOException is thrown.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.WebPortUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConnectPoolChartJsonHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        byte[] response = getJson();
        exchange.getResponseHeaders().set("Content-Type","application/json; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private byte[] getJson() throws IOException  {
        String json = System.getProperty("monitor.chartconfig");
        if (json != null){
            try {
                // Validation only: property JSON gets no placeholder substitution, and invalid
                // property JSON falls through to the template.
                new JSONParser().parse(json);
                return json.getBytes("UTF-8");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        json = TemplateUtil.loadTemplate("/bos-monitor/jmx/connectpoolchartconfig.json");
        try {
            String redisjson = appendRedisJson();
            // Each fragment is inserted with a leading comma so that it extends the surrounding
            // list; with no Redis configured, the placeholder is simply removed.
            if (redisjson.length() > 0){
                json = json.replaceAll("\\{redis\\}", "," + redisjson);
            } else {
                json = json.replaceAll("\\{redis\\}","");
            }

            if (WebPortUtil.isWebNode()){
                json = json.replaceAll("\\{dubbo\\}", "");
                json = json.replaceAll("\\{jetty\\}", "," + appendJettyJson());
            }
            else {
                json = json.replaceAll("\\{dubbo\\}", "," + appendDubboJson());
                json = json.replaceAll("\\{jetty\\}", "");
            }
        }
        catch (Exception ex){
            // Any failure while filling is printed, and the text keeps whatever substitutions were
            // already made, so the parse below decides the outcome.
            ex.printStackTrace();
        }

        try {
            new JSONParser().parse(json);
            return json.getBytes("UTF-8");
        } catch (ParseException e) {
            e.printStackTrace();
            // Parse errors reach the caller as IOException.
            throw new IOException(e);
        }
    }

    private String appendDubboJson(){
        return TemplateUtil.loadTemplate("/bos-monitor/jmx/dubbochart.json");
    }

    private String appendJettyJson(){
        return TemplateUtil.loadTemplate("/bos-monitor/jmx/jettychart.json");
    }

    // 按缓存和会话的redis配置生成图表，会话与缓存相同时不重复添加
    private String appendRedisJson(){
        // Builds comma-separated fragments with {url} replaced by a host-port form. For redis:,
        // sentinel: and shard:, the prefix is dropped and every colon becomes a dash, so
        // redis:host:6379 gives host-6379; cluster: yields one fragment per entry. An empty
        // property or an unknown prefix adds nothing.
        String redisjson = TemplateUtil.loadTemplate("/bos-monitor/jmx/redischart.json");
        String url = System.getProperty("redis.serversForCache", "");
        StringBuilder builder = new StringBuilder("");
        if (url.startsWith("redis:")) {
            url = url.substring("redis:".length());
            url = url.replaceAll(":","-");
            builder.append(redisjson.replaceAll("\\{url\\}",url));
        }
        else if (url.startsWith("sentinel:")) {
            url = url.substring("sentinel:".length());
            url = url.replaceAll(":","-");
            builder.append(redisjson.replaceAll("\\{url\\}",url));
        }
        else if (url.startsWith("cluster:")) {
            url = url.substring("cluster:".length());
            List<String> urls = parseClusterServer(url);
            urls.forEach(x->{
                // A comma goes only between fragments, never before the first one.
                if (builder.length() > 0){
                    builder.append(",");
                }
                builder.append(redisjson.replaceAll("\\{url\\}",x));
            });
        }
        else if (url.startsWith("shard:")) {
            url = url.substring("shard:".length());
            url = url.replaceAll(":","-");
            builder.append(redisjson.replaceAll("\\{url\\}",url));
        }

        // Session servers add fragments only when their text after the prefix differs from the
        // cache value as rewritten above, so the same servers are charted once. The comparison
        // ignores which prefix each property used.
        String url2 = System.getProperty("redis.serversForSession", "");
        if (url2.startsWith("redis:")) {
            url2 = url2.substring("redis:".length());
            url2 = url2.replaceAll(":","-");
            if (!url.equals(url2)){
                if (builder.length() > 0){
                    builder.append(",");
                }
                builder.append(redisjson.replaceAll("\\{url\\}",url2));
            }
        }
        else if (url2.startsWith("sentinel:")) {
            url2 = url2.substring("sentinel:".length());
            url2 = url2.replaceAll(":","-");
            if (!url.equals(url2)){
                if (builder.length() > 0){
                    builder.append(",");
                }
                builder.append(redisjson.replaceAll("\\{url\\}",url2));
            }
        }
        else if (url2.startsWith("cluster:")) {
            url2 = url2.substring("cluster:".length());
            if (!url.equals(url2)){
                List<String> urls = parseClusterServer(url2);
                urls.forEach(x->{
                    if (builder.length() > 0){
                        builder.append(",");
                    }
                    builder.append(redisjson.replaceAll("\\{url\\}",x));
                });
            }
        }
        else if (url2.startsWith("shard:")) {
            url2 = url2.substring("shard:".length());
            url2 = url2.replaceAll(":","-");
            if (!url.equals(url2)){
                if (builder.length() > 0){
                    builder.append(",");
                }
                builder.append(redisjson.replaceAll("\\{url\\}",url2));
            }
        }
        return builder.toString();
    }

    // 解析集群地址列表，返回 host-port 形式
    private List<String> parseClusterServer(String server){
        // When splitting on slashes gives exactly two parts, only the first is kept; otherwise the
        // whole string is used.
        String[] parts = server.split("/");
        if (parts.length == 2) {
            server = parts[0];
        }
        List<String> hosts = new ArrayList<>();

        // Entries are separated by semicolons or commas, and only entries in exact host:port form
        // are kept, so a:1;b:2,c gives a-1 and b-2.
        parts = server.split(";|,");
        try {
            for (int i = 0; i < parts.length; i++) {
                String[] hap = parts[i].split(":");
                if (hap.length == 2) {
                    hosts.add(hap[0] + "-" + hap[1]);
                }
            }
            return hosts;
        }
        catch (Throwable t){
            t.printStackTrace();
        }
        return  null;
    }

}
