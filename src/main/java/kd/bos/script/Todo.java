package kd.bos.script;

/**
 * 待办标记。
 *
 */
public class Todo {

	/**
	 * Has no effect; msg is ignored.
	 */
	public static void todo(String msg) {
		// Nothing
	}

}
