/*
 * Serves the object-memory page. handle0 builds a CollectTask from the query (live flag, class
 * filter), from configuration (JAVA_HOME, row limit) and from the process id. It loads the
 * requested classpath resource, runs the collector and passes the bytes through replaceContent.
 * replaceContent fills the placeholders with escaped request values and, when a list came back,
 * adds a filtered, capped data array and a table header.
 */
package kd.bos.monitor.objmem;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.objmem.collector.OSMemInfoCollector;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class ObjMeminfoHandler extends AbstractHttpHandler {
    private final String path;
    private String context;
    /**
     * Always an OSMemInfoCollector, created once per handler and shared by every request.
     */
    private MemInfoCollector collector ;

    public ObjMeminfoHandler(String path, String context, Map<String,String> variables) {
        this.path = path;
        this.context = context;
        this.collector = new OSMemInfoCollector();
    }

    /**
     * Cached process id; -1 means it has not been looked up yet.
     */
    static int PID = -1;

    /**
     * Parses the id from the RuntimeMXBean name in the form pid@host, so "4242@app01" gives 4242.
     * On any failure PID becomes 0, which is not negative, so the lookup is never retried.
     */
    public static int getPid() {
        if (PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName();
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Throwable e) {
                PID = 0;
            }
        }
        return PID;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        OutputStream os = null;
        String httpRootUrl = UrlUtils.getMonitorRootUrl(exchange);
        if (httpRootUrl.endsWith("/")) {
            httpRootUrl = httpRootUrl.substring(0,httpRootUrl.length()-1);
        }

        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());

        final CollectTask task = new CollectTask();

        // Only the exact value "1" turns live on; any other value, or no value at all, leaves it
        // false.
        if("1".equals(params.get("live"))){
            task.live = true;
        }
        // The JAVA_HOME configuration property takes precedence over the environment variable, and
        // both may be null.
        task.cmdPath = ConfigurationUtil.getString("JAVA_HOME");
        if(task.cmdPath == null) {
            task.cmdPath = System.getenv("JAVA_HOME");
        }

        if(task.cmdPath!=null && task.cmdPath.indexOf(" ")>=0){
        }
        // Maximum number of rows placed in the page data; the default is 1000.
        task.number = ConfigurationUtil.getInteger("monitor.collectmem.number", 1000);
        // clsName is never left null: a missing or empty parameter becomes the empty string.
        if(!StringUtils.isEmpty(params.get("clsName"))){
            task.clsName = params.get("clsName");
        }else{
            task.clsName = "";
        }

        task.pid = getPid();

        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(context);

        // Context stripping and the parent-segment check work as in the RabbitMQ resource handler:
        // "/a/.." is padded to "/a/../" and refused with 404.
        reqPath = reqPath.substring(pos + context.length());
        if (!reqPath.startsWith("/")) {
            reqPath = "/" + reqPath;
        }
        if ((reqPath + "/").contains("/../")) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
            exchange.close();
            return;
        }

        if ("/".equals(reqPath)) {
            reqPath = "/index.html";
        }

        InputStream in = MetricHandler.class.getResourceAsStream(path + reqPath);
        if (in == null) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
            exchange.close();
            return;
        }

        // Every resource is labelled as HTML, whatever its extension.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");

        byte[] response = readBytes(in);
        // The memory collection runs once for each request that found a resource, before any
        // placeholder work.
        CollectResult result = collector.getMemInfo(task);
        if(reqPath.endsWith("/index.html")) {
        }

        // Replacement applies to every served resource, not only index.html, and the request
        // context is used as the base URL.
        response = replaceContent(response, UrlUtils.getContext(exchange), params, task, result);

        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length);

        os = exchange.getResponseBody();
        os.write(response);
        exchange.close();
    }

    private String encodeProxy(String uri,String proxyurl){
        return "" + UrlUtils.encodeProxy(uri,proxyurl) + "";
    }

    /**
     * Escapes the five HTML-special characters and maps null to the empty string. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private byte[] replaceContent(byte[] response, String httpRootUrl, Map<String, String> params,final CollectTask task,final CollectResult result) throws UnsupportedEncodingException {
        String proxyurl = params.get("proxyurl");
        String title = params.get("title");
        String text = new String(response,"UTF-8");

        try{
            // The title is appended to the URL as given; the whole URL is HTML-escaped only when
            // it is substituted below.
            String actionurl = encodeProxy(httpRootUrl+"?title="+title,proxyurl);
            String url = actionurl;
             
            text = text.replace("${action}",escapeHtml(proxyurl));
            text = text.replace("${url}",escapeHtml(url));
            text = text.replace("{title}",escapeHtml(title));

            text = text.replace("{jdk}", task.cmdPath!=null ? escapeHtml(task.cmdPath+"") : "");
            text = text.replace("{clsName}", task.clsName!=null ? escapeHtml(task.clsName+"") : "");
            text = text.replace("{cluster}",Instance.getClusterName());
            text = text.replace("{notice}",result.error!=null?escapeHtml(result.error):"");
            // {checked} becomes "checked" exactly when live was requested, by the same test that
            // sets task.live.
            text = text.replace("{checked}","1".equals(params.get("live"))?"checked":"");

            if(result.list!=null){
                StringBuilder builder = new StringBuilder();
                StringBuilder databuilder = new StringBuilder();
                databuilder.append("[");
                int number = task.number; int index = 0;
                for(Meminfo info : result.list){
                    // The filter is a case-insensitive substring test, so "map" keeps
                    // java.util.HashMap. It runs before the cap, so the limit counts only matching
                    // rows.
                    if(!StringUtils.isEmpty(params.get("clsName")) && info.clsName.toLowerCase().indexOf(params.get("clsName").toLowerCase())<0){
                        continue;
                    }
                    if(index>=number){
                        break;
                    }
                    // A length above 1 means at least one entry already follows the opening
                    // bracket, so a separating comma is needed.
                    if(databuilder.length()>1){
                        databuilder.append(",");
                    }
                    databuilder.append("{");
                    // Keys and values are single-quoted, so {data} is a JavaScript literal rather
                    // than strict JSON, such as
                    // {'clsName':'java.lang.String','instances':'12','bytes':'288'}.
                    databuilder.append("'").append("clsName").append("'").append(":").append("'").append(info.clsName).append("'");
                    databuilder.append(",");
                    databuilder.append("'").append("instances").append("'").append(":").append("'").append(info.instances).append("'");
                    databuilder.append(",");
                    databuilder.append("'").append("bytes").append("'").append(":").append("'").append(info.bytes).append("'");
                    databuilder.append("}");
                    index++;
                }

                databuilder.append("]");
                text = text.replace("{data}",databuilder.toString());

                // Only the header cells are built here; each header calls showorder with its
                // column key.
                builder.append("<table id=\"memtable\">");
                        	builder.append("<tr>");
                  builder.append("<th class='ascorder' style='width:50%' onclick=\"showorder('clsName')\">类名<span id='clsName_arrow'></span></th><th style='width:20%' class='ascorder' onclick=\"showorder('instances')\">实例数量<span id='instances_arrow'></span></th><th style='width:30%' class='ascorder' onclick=\"showorder('bytes')\">字节数<span id='bytes_arrow' class='arrow dsc'></span></th>");
                          		builder.append("</table>");
                text = text.replace("{result}",builder.toString());
            }else{
                // Without a list, both placeholders are still replaced, and {data} becomes an
                // empty array.
                text = text.replace("{result}","");
                text = text.replace("{data}","[]");
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return text.getBytes("UTF-8");
    }

    /**
     * The same byte-by-byte copy as in the RabbitMQ resource handler; here the input is closed
     * first, then the buffer.
     */
    private byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            int b;
            while ((b = in.read()) != -1) {
                bos.write(b);
            }
            bos.flush();
            return bos.toByteArray();
        } finally {
            in.close();
            if (bos != null) {
                bos.close();
            }
        }
    }
}
