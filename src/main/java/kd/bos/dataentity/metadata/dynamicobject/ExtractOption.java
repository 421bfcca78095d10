package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.Set;

/**
 * 按实体类型名称选出要保留的属性，用于从实体类型裁剪出子集
 */
public class ExtractOption {
	private Map<String, Set<String>> extractedProperties;

	public ExtractOption(Map<String, Set<String>> extractedProperties) {
		this.extractedProperties = extractedProperties;
	}

	/**
	 * Null when nothing is selected for the type, which keeps the type whole.
	 */
	public Set<String> GetExtractedProperties(String typeName) {
		return extractedProperties.get(typeName);
	}
}
