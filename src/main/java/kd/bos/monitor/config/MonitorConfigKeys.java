/*
 * Holds the property names the monitor reads its settings from.
 */
package kd.bos.monitor.config;

public class MonitorConfigKeys {
    /**
     * The first three name the monitor HTTP port and the optional host-side IP and port that
     * MonitorConfig reads into NodeInfo.
     */
    public static final String KEY_HTTPSERVER_PORT = "MONITOR_HTTP_PORT";
    public static final String KEY_HTTPSERVER_HOST_IP = "MONITOR_HTTP_HOST_IP";
    public static final String KEY_HTTPSERVER_HOST_PORT = "MONITOR_HTTP_HOST_PORT";

    public static final String KEY_ES_URL = "monitor.es.url";
    public static final String KEY_ES_INDEX = "monitor.es.index";
    public static final String KEY_ZIPKIN_URL = "monitor.zipkin.url";

    public static final String KEY_USER = "monitor.user";
    public static final String KEY_PASSWORD = "monitor.password";

    public static final String KEY_URL = "monitor.url";
    public static final String KEY_URLCONTEXT = "monitor.urlcontext";

    public static final String KEY_CHARTCONFIG = "monitor.chartconfig";
}
