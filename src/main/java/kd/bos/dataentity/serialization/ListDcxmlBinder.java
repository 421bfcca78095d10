/*
 * Binds an element name to the first type in the given list whose bound name matches, comparing
 * exactly or ignoring case as chosen at construction, and returns null when none does.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 按名称从给定的类型列表中绑定类型
 */
public final class ListDcxmlBinder extends DcBinder {
	private boolean ignoreCase;
	private Iterable<IDataEntityType> dts;

	public ListDcxmlBinder(boolean ignoreCase, Iterable<IDataEntityType> dts) {
		this.ignoreCase = ignoreCase;
		this.dts = dts;
	}

	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		// The list is walked from the start on every call, so earlier entries win over later ones
		// with the same name.
		for (IDataEntityType dt : dts) {
			// A null entry gets a null name, which equals and equalsIgnoreCase never match.
			String name = bindToName(dt);
			if (ignoreCase ? elementName.equalsIgnoreCase(name) : elementName.equals(name)) {
				return dt;
			}
		}
		return null;
	}

	@Override
	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
