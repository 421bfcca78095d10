package kd.bos.ksql.dom;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every syntax tree node; carries extended attributes that formatters pass between steps.
 */
public class SqlObject {
    private Map<String, Object> extAttrs;
    public void addExtAttr(String name, Object value) {
    if (extAttrs == null) {
    extAttrs = new HashMap<String, Object>();
    }
    extAttrs.put(name, value);
    }
    public Map<String, Object> extendedAttributes() {
    if (extAttrs == null) {
    extAttrs = new HashMap<String, Object>();
    }
    return extAttrs;
    }
}
