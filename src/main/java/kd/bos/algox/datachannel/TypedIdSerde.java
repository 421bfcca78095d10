/*
 * Adds or removes a "type:" prefix on ids, and reads the type out of a prefixed id.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.AlgoException;

public class TypedIdSerde implements IdSerde{
	
	private String type;
	
	public TypedIdSerde(String type) {
		this.type = type;
	}

	@Override
	public String encode(String id) {
		return type + ":" + id;
	}

	@Override
	public String decode(String id) {
		return id.substring(type.length()+1);
	}
	
	public static String decodeType(String id) {
		// Splits at the first colon, so "algox.cache:ab" gives "algox.cache". An id without a
		// colon throws.
		int pos = id.indexOf(":");
		if ( pos <0 ) {
			throw new AlgoException("Can't decode type of id:" + id);
		}
		return id.substring(0,pos);
	}

}
