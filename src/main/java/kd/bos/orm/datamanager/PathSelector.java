package kd.bos.orm.datamanager;

import kd.bos.dataentity.RefObject;

/**
 * 沿属性路径（以点号分隔）逐段选择，得到路径末端对应的数据库结构（表或列）。
 */
public abstract class PathSelector {

	/**
	 * The selector for one path segment below this one, or null when there is none.
	 */
	protected abstract PathSelector select(String name);

	/**
	 * The database structure this selector stands for.
	 */
	protected abstract Object getMapping();

	public static boolean TryGetMaping(PathSelector start, String path, RefObject<Object> mapping,
			RefObject<String> errorMessage) {
		PathSelector current = start;
		if (path != null && path.length() > 0) {
			for (String name : path.split("\\.")) {
				current = current.select(name.trim());
				if (current == null) {
					mapping.argvalue = null;
					errorMessage.argvalue = "Property path " + path + " has no property " + name;
					return false;
				}
			}
		}
		mapping.argvalue = current.getMapping();
		return true;
	}
}
