/*
 * Lets an object report and switch its debug flag through an overloaded getter and setter.
 */
package kd.bos.script.util;

public interface Debuggable {
	
	boolean debug();
	void debug(boolean debug);

}
