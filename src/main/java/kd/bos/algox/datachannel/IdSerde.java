/*
 * Converts an id to a wrapped form and back.
 */
package kd.bos.algox.datachannel;

public interface IdSerde {

	String encode(String id);

	String decode(String id);
}
