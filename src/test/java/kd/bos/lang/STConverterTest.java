/*
 * Checks conversion from simplified to traditional characters and back, and that ASCII text passes
 * through unchanged.
 */
package kd.bos.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class STConverterTest {

	@Test
	public void convertsBothWays() {
		assertEquals("中國人民銀行開戶", STConverter.sc2tc("中国人民银行开户"));
		assertEquals("中国人民银行开户", STConverter.tc2sc("中國人民銀行開戶"));
		assertEquals("abc 123", STConverter.sc2tc("abc 123"));
	}
}
