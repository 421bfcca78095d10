/*
 * Holds, for one locale id, the style elements keyed by style name; the map is stored as given, so
 * later changes to it show through getStyles.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import org.dom4j.Element;

/**
 * XML 样式模板：某语言下按样式名取样式节点
 */
public class XMLTemplate {
	private String localeId;
	private Map<String, Element> styles;

	public XMLTemplate(String localeId, Map<String, Element> styles) {
		this.localeId = localeId;
		this.styles = styles;
	}

	public String getLocaleId() {
		return localeId;
	}

	public Map<String, Element> getStyles() {
		return styles;
	}
}
