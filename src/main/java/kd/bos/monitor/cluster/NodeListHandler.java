/*
 * Renders an HTML page listing the cluster's monitored nodes, grouped by application, with
 * per-node links that route through a monitor proxy. getSortedNodeInfos reads one ZooKeeper child
 * per node under a cluster-specific path, parses its UTF-8 JSON into NodeInfo and sorts the list
 * by start timestamp. handle0 then groups nodes by app name in a TreeMap and renders one table per
 * application, each row built from the createXxxUrl helpers. Every per-node link wraps the node's
 * own monitor URL plus a sub-path into an encoded proxy query under the caller's monitor root. The
 * page is buffered in memory so its byte length is known before response headers are sent.
 */
package kd.bos.monitor.cluster;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.threadcpu.OSinfo;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class NodeListHandler extends AbstractHttpHandler {

    /**
     * Loaded once at class initialization and shared by all instances; the zipkin template must
     * contain the literal placeholder {zipkinUrl}, which renderTraceZipkinForm replaces.
     */
    private static String tracelogformTemplate = TemplateUtil.loadTemplate("/bos-monitor/log/tracelogform.template");
    private static String tracezipkinformTemplate = TemplateUtil.loadTemplate("/bos-monitor/log/tracezipkinform.template");

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // The page is built in memory rather than streamed because sendResponseHeaders needs the
        // exact byte count first; an exception while building is printed into this same buffer, so
        // the stack trace becomes the page body with status 200.
        StringWriter sw = new java.io.StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            try {
                // Nodes are fetched before any markup, so a ZooKeeper failure yields a page
                // holding only the stack trace.
                List<NodeInfo> serverNodes = getSortedNodeInfos();
                String clusterName = Instance.getClusterName();
                String urlHost = UrlUtils.getMonitorRootUrl(exchange);
                // With a cluster name the page gets a header, a cluster-wide log query link, tool
                // links and both trace forms; without one only the title and node tables appear,
                // and renderAppName and createActionHtml drop their log-query links because they
                // test clusterName too.
                if (clusterName != null) {
                    pw.println("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='pragma' content='no-cache'><meta http-equiv='cache-control' content='no-cache'><meta http-equiv='expires' content='0'><meta http-equiv='X-UA-Compatible' content='IE=EmulateIE9'/><title>集群监控</title></head></html>");
                    pw.println("<center><h1>集群监控(" + clusterName + ")</h1></center>");
                    pw.println("<div><h2 style='display : inline;'>Cluster Name:" + clusterName + " </h2>&nbsp;&nbsp;&nbsp;");
                    pw.println("<a href='" + createLogQueryUrl(clusterName,urlHost) + "' target='_blank'>日志查询(集群范围)</a>");
                    // The property only decides whether the call-chain link is shown; the link
                    // itself points to the relative path tc/.
                    String zipkinUrl = System.getProperty("monitor.zipkin.url");
                    if (zipkinUrl != null){
                        if (!zipkinUrl.endsWith("/")){
                            zipkinUrl += "/";
                        }
                        pw.println("<span>|</span> <a href='tc/' target='_blank'>查看调用链</a>");
                    }
                    pw.println("<span>|</span> <a href='rabbit' target='_blank'>MQ监控</a>");
                    pw.println("<span>|</span> <a href='redis' target='_blank'>redis监控</a>");
                    pw.println("</div>");
                    pw.println("<br/>");
                    // TreeMap orders the groups by app name, and since serverNodes is already
                    // sorted and nodes are appended in order, each group stays oldest-first.
                    // Example: sorted nodes (b, t=2), (b, t=5), (a, t=9) give a:[a9] then b:[b2,
                    // b5].
                    TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
                    for (NodeInfo nodeInfo : serverNodes) {
                        String appName = nodeInfo.getAppName();
                        // 没有 APPNAme 的，不监控
                        if (appName == null)
                            continue;
                        List<NodeInfo> list = map.get(appName);
                        if (list == null) {
                            list = new ArrayList<>();
                            map.put(appName, list);
                        }
                        list.add(nodeInfo);
                    }
                    for (String appName : map.keySet()) {
                        renderAppName(pw, clusterName, appName, map.get(appName),urlHost);
                    }
                    renderTraceLogForm(pw);
                    // The request path, not the zipkin property, becomes the form's URL base;
                    // renderTraceZipkinForm strips one trailing slash, so /monitor/ becomes
                    // /monitor.
                    String reqPath = exchange.getRequestURI().getPath();
                    renderTraceZipkinForm(pw,reqPath);
                } else {
                    pw.println("<title>集群监控</title>");
                    pw.println("<center><h1>集群监控</h1></center>");
                    pw.println("<br/>");
                    // Same grouping as the branch above; clusterName is null here, so the
                    // renderers leave out every log-query link.
                    TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
                    for (NodeInfo nodeInfo : serverNodes) {
                        String appName = nodeInfo.getAppName();
                        // 没有 APPNAme 的，不监控
                        if (appName == null)
                            continue;
                        List<NodeInfo> list = map.get(appName);
                        if (list == null) {
                            list = new ArrayList<>();
                            map.put(appName, list);
                        }
                        list.add(nodeInfo);
                    }
                    for (String appName : map.keySet()) {
                        renderAppName(pw, clusterName, appName, map.get(appName),urlHost);
                    }
                }
            } catch (Exception e) {
                // Markup already written stays in the buffer, followed by the trace text.
                e.printStackTrace(pw);
            }
            String str = sw.toString();
            // The encoding must match the charset declared in Content-Type, and the length is
            // counted in bytes, not chars, since each Chinese character here takes three bytes in
            // UTF-8.
            byte[] bytes = str.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // Sends status 200 with a fixed length, so exactly bytes.length bytes must follow.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        } finally {
            // Closing the PrintWriter also closes the StringWriter beneath it; this runs after the
            // buffer has already been copied out.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * The value comes from the request path and sits inside template markup, so it is HTML-escaped
     * before substitution. A null path prints a hint asking for monitor.zipkin.url to be
     * configured instead of the form.
     */
    private void renderTraceZipkinForm(PrintWriter pw,String contextPath) {
        String url = contextPath;
        if (url != null){
            if (url.endsWith("/")){
                url = url.substring(0,url.length()-1);
            }
            pw.println(tracezipkinformTemplate.replace("{zipkinUrl}",escapeHtml(url)));
        }else{
            String message = "<div>请配置monitor.zipkin.url以查看调用链</div>";
            pw.println(message);
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities so the text cannot open a tag or
     * close a quoted attribute. Example: a'b<c becomes a&#39;b&lt;c. A null argument throws
     * NullPointerException, so callers check for null first.
     */
    private static String escapeHtml(String s) {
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

    private void renderTraceLogForm(PrintWriter pw) {
        pw.println(tracelogformTemplate);
    }

    /**
     * Plain-text summary for the Detail column; the web port is added only when non-null, and the
     * Dubbo and MQ registration flags only when a service port exists.
     */
    private String createDetailHtml(NodeInfo nodeInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("startAt:").append(nodeInfo.getStartTime());
        sb.append(",hostIp:").append(nodeInfo.getHostIp());
        if (nodeInfo.getWebPort() != null)
            sb.append(",web port:").append(nodeInfo.getWebPort());
        if (nodeInfo.getMservicePort() != null) {
            sb.append(",service port:").append(nodeInfo.getMservicePort());
            sb.append(",registerDubboZk:").append(nodeInfo.isDubboRegister());
            sb.append(",registerMQConsumer:").append(nodeInfo.isMqConsumerRegister());
        }
        return sb.toString();
    }

    /**
     * The title is appended unencoded here; createProxyUrl encodes the whole target afterwards, so
     * the parentheses, slash and Chinese text survive as part of one url parameter.
     */
    private String createMetricUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/metric?title=指标监控(" + nodeInfo.getIp() + "/" + nodeInfo.getInstanceId() + ")";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createPoolUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/connectPool?title=连接池监控(" + nodeInfo.getIp() + "/" + nodeInfo.getInstanceId() + ")";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createElkUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor/elk?title=elk数据监控(" + nodeInfo.getIp() + "/" + nodeInfo.getInstanceId() + ")";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createDataSourceUrl(NodeInfo nodeInfo,String urlHost) {
        // Unlike the metric, pool, elk, top and meminfo targets, this and the datasource-like
        // targets below carry no title parameter.
        String url = "/monitor/datasource";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createThreadCpuThreadUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/top?title=cpu采集(" + nodeInfo.getIp() + "/" + nodeInfo.getInstanceId() + ")";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createMeminfoUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/meminfo?title=内存对象信息(" + nodeInfo.getIp() + "/" + nodeInfo.getInstanceId() + ")&live=0";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createSpeedTestUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/speedtest";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createDLockUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/dlock";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createThreaddumpUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/threaddump";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    /**
     * sName is the last path segment of the service endpoint; createActionHtml passes
     * servicestatus, pauseservice and resumeservice.
     */
    private String createServiceUrl(NodeInfo nodeInfo,String urlHost, String sName) {
        String url = "/monitor/service/" + sName;
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    private String createSystemPropertiesUrl(NodeInfo nodeInfo,String urlHost) {
        String url = "/monitor/systemproperties";
        return createProxyUrl(nodeInfo, url,urlHost);
    }

    /**
     * The overloads widen the query step by step: cluster only, then cluster and app, then
     * cluster, app and instance; a null argument drops its parameter.
     */
    private String createLogQueryUrl(String clusterName,String urlHost) {
        return createLogQueryUrl(clusterName, null,urlHost);
    }

    private String createLogQueryUrl(String clusterName, String appName,String urlHost) {
        return createLogQueryUrl(clusterName, appName, null,urlHost);
    }

    private String createLogQueryUrl(String clusterName, String appName, NodeInfo nodeInfo,String urlHost) {
        String url = urlHost +"monitor/logquery?clusterName=" + clusterName;
        if (appName != null) {
            url += "&appName=" + appName;
        }
        if (nodeInfo != null) {
            url += "&instanceId=" + nodeInfo.getInstanceId();
        }
        return url;
    }

    private String createProxyUrl(NodeInfo nodeInfo, String url,String urlHost) {
        StringBuilder sb = new StringBuilder(urlHost + "monitor/proxy?");
        try {
            String proxyurl = URLEncoder.encode(nodeInfo.getMonitorUrl(false) + url, "UTF-8");
            sb.append("url=" + proxyurl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private String createActionHtml(String clusterName,String appName, NodeInfo nodeInfo,String urlHost) {
        StringBuilder sb = new StringBuilder("<div>");
        // 如果有暂停服务的节点，则节点入口是灰色的
        if (Boolean.getBoolean("bos.monitor.serviceispaused.showblack")) {
            String proxyServicePausedUrl = nodeInfo.getMonitorUrl(false) + "/monitor/service/serviceispaused";
            HashMap<String, String> proxyHeader = new HashMap<>();
            proxyHeader.put(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
            try {
                String response = HttpClients.get(proxyServicePausedUrl, proxyHeader, 5000, 1000);
                if ("true".equals(response.trim())) {
                    // The builder is replaced before anything has been appended, so only the
                    // opening div's style changes.
                    sb = new StringBuilder("<div style=\"background:#888; color:#555\" >");
                }
            } catch (Exception ignored) {}
        }
        sb.append("<span><a href='" + createThreaddumpUrl(nodeInfo,urlHost) + "' target='_blank'>线程堆栈</a></span>");
        sb.append("|<span><a href='" + createSystemPropertiesUrl(nodeInfo,urlHost) + "' target='_blank'>系统属性</a></span>");
        if (clusterName != null) {
            sb.append("|<span><a href='" + createLogQueryUrl(clusterName, appName, nodeInfo,urlHost) + "' target='_blank'>节点日志查询</a></span>");
        }
        sb.append("|<span><a href='" + createMetricUrl(nodeInfo,urlHost) + "' target='_blank'>实时监控</a></span> ");
        sb.append("|<span><a href='" + createPoolUrl(nodeInfo,urlHost) + "' target='_blank'>连接池监控</a></span> ");
        sb.append("|<span><a href='" + createElkUrl(nodeInfo,urlHost) + "' target='_blank'>elk数据监控</a></span> ");
        sb.append("|<span><a href='" + createDataSourceUrl(nodeInfo,urlHost) + "' target='_blank'>数据源</a></span> ");
        sb.append("|<span><a href='" + createDLockUrl(nodeInfo,urlHost) + "' target='_blank'>分布式锁</a></span> ");
        // Evaluated in this process with no node argument, so the same choice applies to every row
        // on the page.
        if(OSinfo.isLinux()) {
            sb.append("|<span><a href='" + createThreadCpuThreadUrl(nodeInfo,urlHost) + "' target='_blank'>线程cpu采集</a></span> ");
        }
        sb.append("|<span><a href='" + createMeminfoUrl(nodeInfo,urlHost) + "' target='_blank'>内存对象信息</a></span> ");
        sb.append("|<span><a href='" + createSpeedTestUrl(nodeInfo,urlHost) + "' target='_blank'>测速</a></span> ");

        // The double bar separates the service-control links from the diagnostic ones before them.
        sb.append("||<span><a href='" + createServiceUrl(nodeInfo,urlHost, "servicestatus") + "' target='_blank'>服务状态</a></span>");
        sb.append("|<span><a href='" + createServiceUrl(nodeInfo,urlHost, "pauseservice") + "' target='_blank'>暂停服务</a></span>");
        sb.append("|<span><a href='" + createServiceUrl(nodeInfo,urlHost, "resumeservice") + "' target='_blank'>恢复服务</a></span>");
        sb.append("</div>");
        return sb.toString();
    }

    private void renderAppName(PrintWriter pw, String clusterName, String appName, List<NodeInfo> list,String urlHost) {
        pw.println("<div class='AppList' style='border:1;'>");
        // The application log link is added only when the cluster name is known; appName is
        // inserted unescaped.
        pw.println("<div><h2 style='display : inline;'>appName:" + appName + " </h2>&nbsp;&nbsp;&nbsp;" + (clusterName != null ? "<a href='" + createLogQueryUrl(clusterName, appName,urlHost) + "' target='_blank'>应用日志查询(" + appName + ")</a>" : "") + "</div>");
        pw.println("<table border=1>");
        pw.println("<tr><td align=middle style='width:20%'>Instance Id</td><td>IP</td><td align=middle>Detail</td><td align=middle style='width:40%'>Actions</td></tr>");
        for (NodeInfo nodeInfo : list) {
            pw.print("<tr>");
            // createActionHtml runs once per row, so with the paused-service check enabled,
            // rendering time grows with the number of nodes.
            pw.println("<td valign=top >" + nodeInfo.getInstanceId() + "</td><td valign=top>" + nodeInfo.getIp() + "</td><td valign=top>" + createDetailHtml(nodeInfo) + "</td><td valign=top >" + createActionHtml(clusterName, appName, nodeInfo,urlHost) + "</td>");
            pw.print("</tr>");
        }
        pw.println("</table>");
        pw.println("</div><br/>");
    }

    /**
     * Used to decode the raw bytes stored in each ZooKeeper node.
     */
    private final Charset charset = Charset.forName("UTF-8");

    /**
     * The path is the ZooKeeper root for configUrl, then the cluster name, then
     * /runtime/monitor/nodes; a null cluster name becomes the literal text null in the path.
     */
    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    /**
     * Each child is read with its own getData call, so a child removed between listing and
     * reading, or JSON that fails to parse, throws and aborts the whole list; handle0 then shows
     * the trace. Long.compare orders ascending, oldest start first, without subtraction overflow.
     */
    public ArrayList<NodeInfo> getSortedNodeInfos() throws Exception {
        String hosts = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String path = null;
        path = getRootPath();
        // Each child name under this path stands for one registered node whose data holds its JSON
        // record.
        List<String> child = client.getChildren().forPath(path);
        ArrayList<NodeInfo> list = new ArrayList<>();
        for (String hk : child) {
            String json = new String(client.getData().forPath(path + "/" + hk), charset);
            NodeInfo nodeInfo = JSONUtils.cast(json, NodeInfo.class, true);
            list.add(nodeInfo);
        }
        Collections.sort(list, new Comparator<NodeInfo>() {
            @Override
            public int compare(NodeInfo o1, NodeInfo o2) {
                return Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp());
            }
        });
        return list;
    }
}
