package kd.bos.dataentity.resource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResManagerTest {

	/**
	 * D11: the default language is the one the descriptions are written in, so the text comes
	 * back unchanged without a lookup.
	 */
	@Test
	public void loadKDStringReturnsTheGivenTextForTheDefaultLanguage() {
		assertEquals("zh_CN", ResManager.getLanguage());
		assertEquals("实体类型%s中不存在名为%s的属性",
				ResManager.loadKDString("实体类型%s中不存在名为%s的属性", "014009000001647", SubSystemType.SL));
	}

	@Test
	public void loadResFormatFillsNumberedPlaceholders() {
		assertEquals("第3行，共5行", ResManager.loadResFormat("第%1行，共%2行", "014009000009999", SubSystemType.BOS, 3, "5"));
	}
}
