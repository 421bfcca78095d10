package kd.bos.logging;

/**
 * One name and value of LogTags.
 */
public class LogTag {

	private String name;
	private String value;

	public LogTag(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

}
