package kd.bos.service;

/**
 * One health indicator, an item element of servicehealthindicator.xml: the JMX attribute
 * (objectName, attributeName, path inside a composite value) it measures, its weight in the health
 * value, the line (highlevelline) its value is measured against, and whether it counts as a
 * deterioration indicator when it passes that line.
 */
public class ServiceHealthIndicatorDef {

	private String objectName;
	private String attributeName;
	private String path;
	private int weight;
	private long highlevelline;
	private boolean deteriorationindicator;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public long getHighlevelline() {
		return highlevelline;
	}

	public void setHighlevelline(long highlevelline) {
		this.highlevelline = highlevelline;
	}

	public boolean isDeteriorationindicator() {
		return deteriorationindicator;
	}

	public void setDeteriorationindicator(boolean deteriorationindicator) {
		this.deteriorationindicator = deteriorationindicator;
	}
}
