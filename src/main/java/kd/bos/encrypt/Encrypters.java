package kd.bos.encrypt;

import kd.bos.encrypt.core.PrefixMatchableEncrypter;
import kd.bos.encrypt.impl.AbcEncrypter;
import kd.bos.encrypt.impl.DAbcEncrypter;
import kd.bos.encrypt.impl.NPEncrypter;

/**
 * Encodes with the default encrypter (DAbcEncrypter) and decodes any value by the encrypter whose
 * prefix it carries; a value no encrypter matches is plain text and is returned as is.
 */
public class Encrypters {

	private static final PrefixMatchableEncrypter[] encrypters = { new DAbcEncrypter(), new AbcEncrypter(),
			new NPEncrypter() };

	public static String encode(String str) {
		if (str == null) {
			return null;
		}
		return encrypters[0].encode(str);
	}

	public static String decode(String str) {
		for (PrefixMatchableEncrypter encrypter : encrypters) {
			if (encrypter.isMatch(str)) {
				return encrypter.decode(str);
			}
		}
		return str;
	}
}
