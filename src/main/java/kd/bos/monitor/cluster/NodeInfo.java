package kd.bos.monitor.cluster;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A node as registered in ZooKeeper (JSON) by MonitorServerService and listed by NodeListHandler.
 */
public class NodeInfo {

	private String clusterName;
	private String appName;
	private String configAppName;
	private String instanceId;
	private String ip;
	private String monitorPort;
	private String hostIp;
	private String hostMonitorPort;
	private String hostName;
	private String webPort;
	private String mservicePort;
	private String nodePath;
	private boolean dubboRegister = true;
	private boolean mqConsumerRegister = true;
	private long startTimestamp = System.currentTimeMillis();

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getConfigAppName() {
		return configAppName;
	}

	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMonitorPort() {
		return monitorPort;
	}

	public void setMonitorPort(String monitorPort) {
		this.monitorPort = monitorPort;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getHostMonitorPort() {
		return hostMonitorPort;
	}

	public void setHostMonitorPort(String hostMonitorPort) {
		this.hostMonitorPort = hostMonitorPort;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getWebPort() {
		return webPort;
	}

	public void setWebPort(String webPort) {
		this.webPort = webPort;
	}

	public String getMservicePort() {
		return mservicePort;
	}

	public void setMservicePort(String mservicePort) {
		this.mservicePort = mservicePort;
	}

	public String getNodePath() {
		return nodePath;
	}

	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}

	public boolean isDubboRegister() {
		return dubboRegister;
	}

	public void setDubboRegister(boolean dubboRegister) {
		this.dubboRegister = dubboRegister;
	}

	public boolean isMqConsumerRegister() {
		return mqConsumerRegister;
	}

	public void setMqConsumerRegister(boolean mqConsumerRegister) {
		this.mqConsumerRegister = mqConsumerRegister;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getStartTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startTimestamp));
	}

	/**
	 * http://ip:monitorPort; when the node runs behind a host address (MONITOR_HTTP_HOST_IP and
	 * MONITOR_HTTP_HOST_PORT) that pair is what others reach, unless the local address is asked for.
	 */
	public String getMonitorUrl(boolean local) {
		if (!local && hostIp != null && hostMonitorPort != null) {
			return "http://" + hostIp + ":" + hostMonitorPort;
		}
		return "http://" + ip + ":" + monitorPort;
	}
}
