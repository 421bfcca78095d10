/*
 * Builds and caches a description of the running node for the monitor. It covers the cluster, app
 * and config-app names, the instance id, the local IP and host name, the monitor HTTP port, an
 * optional host-side IP and port, and the web and service ports. Values come from Instance, system
 * properties and network utilities, and are read once, on the first getNodeInfo call.
 */
package kd.bos.monitor.config;

import kd.bos.instance.Instance;
import kd.bos.monitor.cluster.NodeInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class MonitorConfig {
    /**
     * Filled on the first getNodeInfo call and returned unchanged afterwards, so later changes to
     * the underlying properties are not picked up.
     */
    private static NodeInfo nodeInfo;

    public static String getMonitorPort() {
        return SystemProperties.get(MonitorConfigKeys.KEY_HTTPSERVER_PORT);
    }

    public static NodeInfo getNodeInfo() {
        if (nodeInfo == null) {

            NodeInfo info = new NodeInfo();
            info.setClusterName(Instance.getClusterName());
            String appName = Instance.getAppName();
            info.setAppName(appName);

            // Puts a comma after each config app name, e.g. {"a","b"} gives "a,b,"; an empty array
            // gives an empty string.
            StringBuilder configAppName = new StringBuilder();
            String[] configAppNames = Instance.getConfigAppName();
            for (int i = 0; i < configAppNames.length; i++) {
                configAppName.append(configAppNames[i]).append(",");
            }
            info.setConfigAppName(configAppName.toString());

            info.setInstanceId(Instance.getInstanceId());

            String ip = NetAddressUtils.getLocalIpAddress();
            String monitorPort = getMonitorPort();
            info.setIp(ip);
            info.setMonitorPort(monitorPort);

            info.setHostIp(System.getProperty(MonitorConfigKeys.KEY_HTTPSERVER_HOST_IP));
            info.setHostMonitorPort(System.getProperty(MonitorConfigKeys.KEY_HTTPSERVER_HOST_PORT));

            // A failed host-name lookup leaves the host name unset instead of aborting the build.
            try {
                info.setHostName(NetAddressUtils.getLocalHostName());
            } catch (Exception ex) {
                // ignore
            }

            String port;
            port = WebPortUtil.getWebPort(null);
            if (port != null) {
                info.setWebPort(port);
            }

            // The Dubbo and MQ consumer flags are read only when SERVICE_PORT is set; otherwise
            // the microservice port and both flags keep whatever NodeInfo holds by default.
            port = System.getProperty("SERVICE_PORT");

            if (port != null) {
                info.setMservicePort(port);
                String s;
                s = System.getProperty("dubbo.registry.register");
                if (s != null) {
                    info.setDubboRegister(Boolean.parseBoolean(s));
                }
                s = System.getProperty("mq.consumer.register");
                if (s != null) {
                    info.setMqConsumerRegister(Boolean.parseBoolean(s));
                }
            }

            nodeInfo = info;
        }
        return nodeInfo;
    }
}
