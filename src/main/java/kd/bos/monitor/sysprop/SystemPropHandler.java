/*
 * Renders every JVM system property as an HTML table titled with the instance id, leaving out any
 * key named in the comma-separated SystemPropertiesNotShow property. The page is built in a
 * StringWriter, encoded as UTF-8, and sent with its exact byte length before the exchange is
 * closed.
 */
package kd.bos.monitor.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.UriQuery;
import kd.bos.util.StringUtils;

public class SystemPropHandler extends AbstractHttpHandler {
    
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        URI uri = exchange.getRequestURI();
        UriQuery.toMap(uri.getQuery());
        Properties ps = System.getProperties();
        String notShow = ps.getProperty("SystemPropertiesNotShow");
        Map<String, String> notShowKeys = new HashMap<>();
        if(StringUtils.isNotEmpty(notShow)) {
            // The split does not trim, so "a, b" hides "a" and " b" but not "b".
            String[] ss = notShow.split(",");
            for(String s:ss) {
                // The map is used as a set; only its keys matter.
                notShowKeys.put(s, null);
            }
        }

        String info = Instance.getInstanceId();

        String title = "服务器系统属性" + escapeHtml(info);
        pw.println("<title>" + title + "</title>");
        pw.println("<center><h1>" + title + "</h1></center>");
        pw.println("<div width='100%'>");
        pw.println("<table border=1 width='100%'>");
        pw.println("<tr><th width='30%'>key</th><th width='70%'>value</th></tr>");

        // The cast assumes every key in the Properties object is a String.
        for (Object o : ps.keySet()) {
            String key = (String) o;
            if (!notShowKeys.containsKey(key)) {
                renderRow(pw, key, ps.getProperty(key.toString()));
            }
        }

        pw.println("</table>");
        pw.println("</div>");
        pw.flush();

        String str = sw.toString();
        // The length must count UTF-8 bytes, not characters, because the title contains multi-byte
        // characters.
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void renderRow(final PrintWriter pw, final String key, final String value) {
        pw.println("<tr><td>" + escapeHtml(key) + "</td><td>" + escapeHtml(value) + "</td></tr>");
    }

    /**
     * Escapes the five characters that are special in HTML, e.g. "a<b" becomes "a&lt;b". Null
     * returns null, which string concatenation prints as "null".
     */
    private static String escapeHtml(final String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
