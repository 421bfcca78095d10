/*
 * Serves the Elasticsearch chart configuration as JSON over HTTP. A valid JSON string in the
 * monitor.chartconfig property wins. Otherwise the elkchartconfig.json template gets its {es}
 * placeholder replaced by one eschart.json fragment per thread pool known to ThreadPoolBulkStats.
 * Text that fails JSONParser yields null.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.postfunction.es.ThreadPoolBulkStats;
import kd.bos.monitor.util.TemplateUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ElkChartJsonHandler extends AbstractHttpHandler {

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
                // Validation only: invalid property JSON falls through to the template.
                new JSONParser().parse(json);
                return json.getBytes("UTF-8");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        json = TemplateUtil.loadTemplate("/bos-monitor/jmx/elkchartconfig.json");
        try {
            String esjson = appendESJson();
            if (esjson.length() > 0){
                // The leading comma appends the fragments to the enclosing list; with no pools,
                // the placeholder is just removed.
                json = json.replaceAll("\\{es\\}", "," + esjson);
            } else {
                json = json.replaceAll("\\{es\\}","");
            }
        }
        catch (Exception ex){
            // If building the fragments fails, the trace is printed and the template is validated
            // with {es} still in place.
            ex.printStackTrace();
        }

        try {
            new JSONParser().parse(json);
            return json.getBytes("UTF-8");
        } catch (ParseException e) {
            e.printStackTrace();
            return  null;
        }
    }

    // 每个ES线程池生成一个图表
    private String appendESJson(){
        String esjson = TemplateUtil.loadTemplate("/bos-monitor/jmx/eschart.json");
        StringBuilder builder = new StringBuilder("");
        // Fragments follow the key order of the pools map, each key replacing {url}, with commas
        // only between them.
        ThreadPoolBulkStats.getPools().keySet().forEach(x->{
            if (builder.length() > 0){
                builder.append(",");
            }
            builder.append(esjson.replaceAll("\\{url\\}",x));
        });
        return builder.toString();
    }
}
