package kd.bos.config.client.abc;

/**
 * The values one key has in each source of ABCConfiguration, by source index. A value set for the
 * key itself wins over one expanded from a ".properties" key of the same source, and the lowest
 * index holding a value gives the combined value.
 */
public class ArrayValue {

	private final String[] values;
	private final String[] propertiesValues;

	public ArrayValue(int n) {
		this.values = new String[n];
		this.propertiesValues = new String[n];
	}

	public String get() {
		for (int i = 0; i < values.length; i++) {
			String value = get(i);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public String get(int index) {
		return values[index] != null ? values[index] : propertiesValues[index];
	}

	public void set(int index, String value) {
		values[index] = value;
	}

	public void setInProperties(int index, String value) {
		propertiesValues[index] = value;
	}

	public boolean isEmpty() {
		return get() == null;
	}

}
