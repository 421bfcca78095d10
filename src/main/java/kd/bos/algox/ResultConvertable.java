/*
 * Opt-in flag for row conversion; implementers that don't override it report false.
 */
package kd.bos.algox;

public interface ResultConvertable {
	default boolean needConvertRow() {
		return false;
	}
}
