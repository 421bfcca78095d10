/*
 * Serves files from the classpath under a fixed resource prefix for HTTP requests under a context
 * path, and fills placeholders in index pages before sending them. handle0 cuts the request path
 * after the context, refuses parent-directory segments, maps the root to index.html, loads the
 * resource, sets a content type by extension and writes the bytes with status 200. For index
 * pages, replaceIndex puts in two URLs built from the monitor root URL, the variables map and the
 * proxyurl query parameter, plus the escaped title parameter.
 */
package kd.bos.monitor.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class MetricHandler extends AbstractHttpHandler {

    /**
     * Classpath prefix put in front of the request path to locate a resource.
     */
    private final String path;
    private String context;
    /**
     * Supplies the chartJsonUrl and jmxapiUrl paths that are appended to the root URL when an
     * index page is served.
     */
    private Map<String, String> variables;
    public MetricHandler(String path, String context, Map<String, String> variables) {
        this.path = path;
        this.context = context;
        this.variables = variables;
    }

    public void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        OutputStream os = null;
        String httpRootUrl = UrlUtils.getMonitorRootUrl(exchange);
        // Dropping the trailing slash keeps the joined URL from having a doubled slash when a
        // variable path begins with one.
        if (httpRootUrl.endsWith("/")){
            httpRootUrl = httpRootUrl.substring(0, httpRootUrl.length()-1);
        }
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());

        String reqPath = uri.getPath();
        // Everything up to and including the first occurrence of the context is removed; for
        // example, context /metric and path /monitor/metric/app.js leave /app.js.
        int pos = reqPath.indexOf(context);
        reqPath = reqPath.substring(pos + context.length());
        if (!reqPath.startsWith("/")) reqPath = "/" + reqPath;
        // Appending a slash lets a trailing .. segment match too, so /a/.. is refused as well as
        // /../b, with a 404 and no resource read.
        if ((reqPath + "/").contains("/../")) {
            exchange.sendResponseHeaders(404, 0);
            exchange.close();
            return;
        }
        // A bare root, including an empty remainder turned into a slash above, serves the index
        // page.
        if ("/".equals(reqPath)) {
            reqPath = "/index.html";
        }

        // The name is prefix plus path, for example /web with /index.html gives /web/index.html,
        // resolved relative to this class's package unless the prefix starts with a slash.
        InputStream in = MetricHandler.class.getResourceAsStream(path + reqPath);

        if (in == null) {
            exchange.sendResponseHeaders(404, 0);
            exchange.close();
            return;
        } else {
            // Any other extension gets no Content-Type header from this code.
            if (reqPath.endsWith(".js")) {
                exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
            } else if (reqPath.endsWith(".css")) {
                exchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
            } else if (reqPath.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            }
            byte[] response = readBytes(in);

            // Substitution applies to every name ending in /index.html, in subdirectories as well
            // as at the root.
            if (reqPath.endsWith("/index.html")) {
                response = replaceIndex(response, httpRootUrl, params);
            }

            // The exact length is known because the whole resource was buffered first.
            exchange.sendResponseHeaders(200, response.length);
            os = exchange.getResponseBody();
            os.write(response);
            exchange.close();
        }

    }

    /**
     * Decodes the page as UTF-8, replaces every occurrence of the three placeholders, and encodes
     * it back; proxyurl and title may be absent from the query, and a missing title becomes an
     * empty string.
     */
    private byte[] replaceIndex(byte[] response, String httpRootUrl, Map<String,String> params) {
        String proxyurl = params.get("proxyurl");
        String title = params.get("title");
        String text = null;
        try {
            text = new String(response, "UTF-8");
        } catch(UnsupportedEncodingException e) {

        }

        String chartJsonUrl = UrlUtils.encodeProxy(httpRootUrl + variables.get("chartJsonUrl"), proxyurl);
        String jmxapiUrl = UrlUtils.encodeProxy0(httpRootUrl + variables.get("jmxapiUrl"), proxyurl);

        text = text.replace("{chartJsonUrl}", chartJsonUrl);
        text = text.replace("{jmxapiUrl}", jmxapiUrl);
        try {
            // The title comes from the request, so it is escaped before insertion; if this step
            // throws, the error is printed and the placeholder stays.
            text = text.replace("{title}", escapeHtml(title));
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            return text.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {

        }

        // Reached only if UTF-8 encoding failed, and every Java platform is required to support
        // UTF-8.
        throw new RuntimeException("can't go here.");
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;; null yields an empty string.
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

    /**
     * Copies the stream into memory one byte at a time and closes it in the finally block, so it
     * is closed even when a read throws.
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
            if (bos != null) {
                bos.close();
            }
            in.close();
        }
    }
}
