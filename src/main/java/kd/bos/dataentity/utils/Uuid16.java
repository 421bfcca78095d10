/*
 * Holds a string id generated by DB.genStringId at construction and obtainable only through
 * create(). hashCode and toString both come from that string.
 */
package kd.bos.dataentity.utils;

import java.io.Serializable;

import kd.bos.db.DB;

public class Uuid16 implements Serializable {
	private static final long serialVersionUID = -2669965391494374578L;
	private String str36 = DB.genStringId("");

	public static Uuid16 create() {
		return new Uuid16();
	}

	private Uuid16() {
	}

	@Override
	public int hashCode() {
		return str36.hashCode();
	}

	@Override
	public String toString() {
		return str36;
	}
}
