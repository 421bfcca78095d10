package kd.bos.monitor.jmx.chart;

/**
 * One value read through the Jolokia API: an MBean, its attribute and, for composite values, the
 * inner path (null for a plain value).
 */
public class Jmx {

	private String mbean;
	private String attribute;
	private String path;

	public Jmx() {

	}

	public Jmx(String mbean, String attribute, String path) {
		this.mbean = mbean;
		this.attribute = attribute;
		this.path = path;
	}

	public String getMbean() {
		return mbean;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getPath() {
		return path;
	}
}
