/*
 * Serves static files for the RabbitMQ monitor page from the classpath. handle0 strips the handler
 * context from the request path, rejects parent-directory segments and maps the root to
 * /index.html. It then loads path plus that remainder as a resource and sets a content type for
 * .js, .css and .html. Only files ending in /index.html go through replaceIndex, which fills
 * {cluster} before the bytes are sent with an exact length.
 */
package kd.bos.monitor.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class RabbitmqResourceHandler extends AbstractHttpHandler {
    /**
     * Classpath prefix that is prepended to the request remainder when a resource is loaded.
     */
    private final String path;
    private String context;
    /**
     * Template values; replaceIndex reads only the apiUrl entry.
     */
    private Map<String,String> variables;

    public RabbitmqResourceHandler(String path, String context, Map<String,String> variables) {
        this.path = path;
        this.context = context;
        this.variables = variables;
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        OutputStream os = null;
        String httpRootUrl = UrlUtils.getMonitorRootUrl(exchange);
        if (httpRootUrl.endsWith("/")) {
            httpRootUrl = httpRootUrl.substring(0,httpRootUrl.length()-1);
        }

        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());

        String reqPath = uri.getPath();
        // Everything up to and including the first occurrence of context is dropped. For context
        // "/rabbit", the path "/monitor/rabbit/js/a.js" leaves "/js/a.js".
        int pos = reqPath.indexOf(context);

        reqPath = reqPath.substring(pos + context.length());
        if (!reqPath.startsWith("/")) {
            reqPath = "/" + reqPath;
        }
        // Appending a slash lets a trailing ".." match too: "/x/.." becomes "/x/../" and is
        // answered with 404 instead of being resolved.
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

        // Files with other extensions get no Content-Type header from this handler.
        if (reqPath.endsWith(".js")) {
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        } else if (reqPath.endsWith(".css")) {
            exchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
        } else if (reqPath.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        }

        byte[] response = readBytes(in);
        if(reqPath.endsWith("/index.html")){
            response = replaceIndex(response,httpRootUrl,params);
        }

        // The length is the final byte count, taken after any template replacement, so it matches
        // what is written.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length);

        os = exchange.getResponseBody();
        os.write(response);
        exchange.close();
    }

    private byte[] replaceIndex(byte[] response, String httpRootUrl, Map<String, String> params) throws UnsupportedEncodingException {
        String proxyurl = params.get("proxyurl");
        String title = params.get("title");
        String text = new String(response,"UTF-8");

        UrlUtils.encodeProxy0(httpRootUrl+variables.get("apiUrl"),proxyurl);

        try{
            // If the cluster name lookup fails, the stack trace is printed and the page is served
            // with the placeholder still in it.
            text = text.replace("{cluster}",Instance.getClusterName());
        }catch(Exception e) {
            e.printStackTrace();
        }

        return text.getBytes("UTF-8");
    }

    /**
     * Copies the stream into memory one byte at a time and closes the input in every case,
     * including a read error.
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
