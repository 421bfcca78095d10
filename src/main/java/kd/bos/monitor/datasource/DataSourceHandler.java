/*
 * Serves an HTML page with the data source pool status dump and the DataSourceMXBean state, headed
 * by a request counter, the current time and the page URL.
 */
package kd.bos.monitor.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class DataSourceHandler extends AbstractHttpHandler {
    /**
     * Counts requests served by this handler instance; the first page shows No.1.
     */
    private AtomicInteger seq = new AtomicInteger();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String baseUrl = "http:/" + exchange.getLocalAddress() + "/monitor/datasource";
        StringBuilder html = new StringBuilder(2048);
        html.append("<head><meta charset='utf-8'/><title>DataSource</title></hread>");
        html.append("<h1>DataSource</h1>");
        html.append("No." + seq.incrementAndGet());
        // SimpleDateFormat is not thread-safe, and this one instance is shared by every request on
        // the server's worker threads, so formatting runs under its lock.
        synchronized (sdf) {
            html.append("&nbsp;&nbsp;" + sdf.format(new Date()));
        }
        html.append("<br/>url=" + baseUrl + "<br/>");
        html.append("<pre>");

        String ds = DataSourceFactory.dumpStatus(true);
        html.append(ds);

        html.append("<br/>");
        html.append("<h3>DataSourceMXBean</h3>");
        html.append("<hr>");
        html.append(DataSourceMXBeanImpl.get().toString());
        
        html.append("</pre>");

        writeHtml(html.toString(), exchange);
    }
}
