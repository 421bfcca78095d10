// Stand-in for the CA vendor SDK's com.itrus.util.Base64 (not on Maven Central), written from
// KSign's calls: Base64 decoding over java.util.Base64.
package com.itrus.util;

public class Base64 {

	/**
	 * Decodes Base64 text; line breaks and other MIME whitespace are skipped.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
