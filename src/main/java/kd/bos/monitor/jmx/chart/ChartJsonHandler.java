/*
 * Serves the JVM chart configuration as JSON over HTTP. A JSON string in the monitor.chartconfig
 * system property takes priority; otherwise the chartconfig.json template is loaded. When the JVM
 * runs G1, either source first has its Parallel collector names swapped for G1 names, and it is
 * returned only once JSONParser accepts it.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChartJsonHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        byte[] response = getJson();
        exchange.getResponseHeaders().set("Content-Type","application/json; charset=UTF-8");
        // The length is needed before the body is written, because sendResponseHeaders fixes the
        // Content-Length.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private byte[] getJson() throws IOException  {
        String json = System.getProperty("monitor.chartconfig");
        if (json != null){
            json = replaceGCType(json);
            try {
                // The parse result is discarded: this only validates, and invalid property JSON
                // falls through to the template.
                new JSONParser().parse(json);
                return json.getBytes("UTF-8");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        json = TemplateUtil.loadTemplate("/bos-monitor/jmx/chartconfig.json");
        json = replaceGCType(json);
        try {
            new JSONParser().parse(json);
            return json.getBytes("UTF-8");
        } catch (ParseException e) {
            e.printStackTrace();
            return  null;
        }
    }

    // 使用G1时，把配置里的Parallel GC名称换成G1的名称
    private String replaceGCType(String json){
        if (json == null){
            return null;
        }
        String[] gcTypes = getGCTypes();
        if (gcTypes != null){
            // Both names are swapped only when "PS Scavenge" occurs. On G1, "PS Scavenge" becomes
            // "G1 Young Generation" and "PS MarkSweep" becomes "G1 Old Generation".
            if (json.contains("PS Scavenge")){
                json = json.replace("PS Scavenge", gcTypes[0]);
                json = json.replace("PS MarkSweep", gcTypes[1]);
            }
        }
        return json;
    }

    /**
     * Returns the G1 young and old names if any collector's name contains G1, else null, which
     * leaves the JSON unchanged.
     */
    private String[] getGCTypes(){
        List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
            if (gcMxBean.getName().contains("G1")){
                return new String[]{"G1 Young Generation", "G1 Old Generation"};
            }
        }
        return null;
    }
}
