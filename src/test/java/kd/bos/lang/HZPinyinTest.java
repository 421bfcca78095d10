/*
 * Checks pinyin conversion: full spelling, first letters, characters that are not hanzi kept as
 * they are, and a map overriding a character's reading.
 */
package kd.bos.lang;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HZPinyinTest {

	@Test
	public void givesPinyinAndFirstLetters() throws Exception {
		assertEquals("zhong guo ren", HZPinyin.getFullSpell("中国人"));
		assertEquals("zgr", HZPinyin.getFirstSpell("中国人"));
		assertEquals("zga1", HZPinyin.getFirstSpell("中国a1"));
		Map<Character, String> pinyinMap = new HashMap<>();
		pinyinMap.put('乐', "yue");
		assertEquals("zhang xiao yue", HZPinyin.getFullSpell("张小乐", pinyinMap));
		assertEquals("zxy", HZPinyin.getFirstSpell("张小乐", pinyinMap));
	}

	@Test
	public void keepsOtherCharactersWithALongerSeparator() throws Exception {
		// The separator comes only between two hanzi syllables, so the trailing a is joined to
		// guo.
		assertEquals("zhong, guoa", HZPinyin.getFullSpell("中国a", ", "));
	}
}
