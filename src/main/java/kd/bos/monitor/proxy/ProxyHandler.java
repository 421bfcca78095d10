/*
 * Relays a request from the monitor page to another node's monitor endpoint and returns that
 * node's reply as HTML. handle0 gathers the query parameters and context, lets process do the
 * relay into a buffer, then writes the buffer out. process accepts only urls under "/monitor/"
 * that isNodeUrl matches against the cluster node list or this server's own address. It forwards
 * GET as GET and any other method as a JSON post carrying the caller's headers and body, tagging
 * each relayed call with a fixed header pair.
 */
package kd.bos.monitor.proxy;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.cluster.NodeInfo;
import kd.bos.monitor.cluster.NodeListHandler;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UrlUtils;

public class ProxyHandler extends AbstractHttpHandler {

    public static final String PROXY_HEADER_KEY = "MSPTrOoNxEy";
    public static final String PROXY_HEADER_VALUE = "NSaAtRaAsShUaNNY";
    public static final String KEY = "proxyurl";

    /**
     * When true, process appends proxyurl=<context> to the target url before relaying.
     */
    private boolean appendProxyUrl;
    private static int readtimeout = 60;

    static{
        // Seconds; process multiplies by 1000, so the default 60 becomes 60000. A non-numeric
        // property makes parseInt throw while the class initializes.
        readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    }
    public ProxyHandler(boolean appendProxyUrl){
        this.appendProxyUrl = appendProxyUrl;
    }
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        Map<String, String> params = getParams(exchange, true);
        String context = UrlUtils.getContext(exchange);
        try {
            // Non-IO failures are wrapped in IOException to fit handle0's signature; failures of
            // the relay call itself are printed into the page by process instead.
            process(out, context, params, exchange);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
        out.flush();
        writeHtml(sw.toString(), exchange);
    }

    protected void process(PrintWriter out, String context, Map<String, String> params, HttpExchange exchange) throws Exception {
        String url = params.get("url");
        // Together with the "/" that isNodeUrl adds after each prefix, this keeps the relay to
        // monitor paths of known nodes; anything else gets a fixed reply.
        if (url == null || !url.contains("/monitor/") || !isNodeUrl(url, exchange)) {
            out.println("What do you want to do?");
            return;
        }

        if (appendProxyUrl){
            if (url.contains("?")){
                url = url + "&" + KEY + "=" + context;
            }else {
                url = url + "?" + KEY + "=" + context;
            }
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String method = exchange.getRequestMethod();
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        // GET forwards only the fixed header pair, with 5000 and the read timeout in milliseconds;
        // any failure's stack trace is written into the reply rather than thrown.
        if ("GET".equalsIgnoreCase(method)){
            try {
                String response = HttpClients.get(url, proxyHeader, 5000, readtimeout * 1000);
                pw.println(response);
            } catch (Exception e) {
                e.printStackTrace(pw);
            }
        }else {
            Map<String, List<String>> headers = exchange.getRequestHeaders();
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, List<String>> entry :headers.entrySet()){
                List<String> lv = entry.getValue();
                if (lv != null){
                    // Only the first value of a repeated header is kept.
                    map.put(entry.getKey(), lv.get(0));
                }
            }
            // the client sets these itself for the target and the body it sends
            map.keySet().removeIf(k -> "Content-Length".equalsIgnoreCase(k) || "Transfer-Encoding".equalsIgnoreCase(k) || "Host".equalsIgnoreCase(k));
            // Added last so the fixed pair replaces any same-named header the caller sent.
            map.putAll(proxyHeader);
            InputStream in = null;
            try {
                in = exchange.getRequestBody();
                // The whole body is read into memory as UTF-8 text before it is posted.
                String text = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
                String response = HttpClients.postjson(url, map, text, 5000, readtimeout * 1000);
                pw.println(response);
            } catch (Exception e) {
                e.printStackTrace(pw);
            }
        }
        pw.flush();
        out.println(sw.toString());
    }

    /**
     * Only the monitor of a node registered in the cluster (as the node list links it), or of this
     * node as the request reached it, is relayed to.
     */
    private static boolean isNodeUrl(String url, HttpExchange exchange) throws Exception {
        for (NodeInfo node : new NodeListHandler().getSortedNodeInfos()) {
            if (url.startsWith(node.getMonitorUrl(false) + "/") || url.startsWith(node.getMonitorUrl(true) + "/")) {
                return true;
            }
        }
        return url.startsWith("http:/" + exchange.getLocalAddress() + "/");
    }
}
