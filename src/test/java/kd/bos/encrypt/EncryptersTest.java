/*
 * Checks that text encoded by the default Encrypters.encode, AbcEncrypter and NPEncrypter carries
 * each one's prefix, and that Encrypters.decode restores the original from all three.
 */
package kd.bos.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.encrypt.impl.AbcEncrypter;
import kd.bos.encrypt.impl.DAbcEncrypter;
import kd.bos.encrypt.impl.NPEncrypter;
import kd.bos.encrypt.impl.PrefixConstant;

public class EncryptersTest {

	private static final String SECRET = "jdbc:mysql://127.0.0.1:3306/test?user=root&pwd=密码1";

	@Test
	public void eachEncrypterRoundTripsThroughTheFacade() {
		String dabc = Encrypters.encode(SECRET);
		assertTrue(dabc.startsWith(PrefixConstant.Prefix_DAbcEncrypter));
		String abc = new AbcEncrypter().encode(SECRET);
		assertTrue(abc.startsWith(PrefixConstant.Prefix_AbcEncrypter));
		String np = new NPEncrypter().encode(SECRET);
		assertTrue(np.startsWith(PrefixConstant.Prefix_NPEncrypter));
		// Decoding all three through the facade shows it chooses the decoder from the encoded text
		// itself.
		for (String encoded : new String[] { dabc, abc, np }) {
			assertNotEquals(SECRET, encoded);
			assertEquals(SECRET, Encrypters.decode(encoded));
		}
		// DAbcEncrypter decodes the facade's output, matching the prefix Encrypters.encode
		// produced.
		assertEquals(SECRET, new DAbcEncrypter().decode(dabc));
		// Plain text and null pass through decode unchanged.
		assertEquals(SECRET, Encrypters.decode(SECRET));
		assertEquals(null, Encrypters.decode(null));
	}
}
