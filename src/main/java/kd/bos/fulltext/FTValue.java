/*
 * Created only through the three factories: normal keeps the type it is given, while lang and
 * pinyin fix the type to STRING and set the language or the pinyin flag. The or flag starts false
 * and setOr can only turn it on; ESStorage reads it to require any one value to match instead of
 * all.
 */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * 全文检索的匹配值：普通值、某语言的值或拼音；多个值默认同时匹配（AND），setOr 后任一匹配即可。
 */
public class FTValue {
	private FTDataType dataType;
	/**
	 * Null except for lang values; ESStorage appends it to the field name.
	 */
	private Lang lang;
	private boolean pinyin;
	private Object[] values;
	private boolean or;

	private FTValue(FTDataType dataType, Lang lang, boolean pinyin, Object[] values) {
		this.dataType = dataType;
		this.lang = lang;
		this.pinyin = pinyin;
		this.values = values;
	}

	public static FTValue normal(FTDataType dataType, Object[] values) {
		return new FTValue(dataType, null, false, values);
	}

	public static FTValue lang(Lang lang, String[] values) {
		return new FTValue(FTDataType.STRING, lang, false, values);
	}

	public static FTValue pinyin(String[] values) {
		return new FTValue(FTDataType.STRING, null, true, values);
	}

	public void setOr() {
		this.or = true;
	}

	public FTDataType getDataType() {
		return dataType;
	}

	public Lang getLang() {
		return lang;
	}

	public boolean isPinyin() {
		return pinyin;
	}

	public Object[] getValues() {
		return values;
	}

	public boolean isOr() {
		return or;
	}
}
