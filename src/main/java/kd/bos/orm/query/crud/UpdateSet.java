/*
 * Collects property values for a conditional bulk update in first-set order; set returns this for
 * chaining, and setting a property again replaces its value but keeps its position.
 */
package kd.bos.orm.query.crud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按条件批量更新时要设置的属性及其值。
 */
public class UpdateSet {
    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    public UpdateSet set(String property, Object value) {
        values.put(property, value);
        return this;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public Set<String> properties() {
        // A live view of the map's keys, so removing a property here also drops its value.
        return values.keySet();
    }

    /**
     * The properties the set writes.
     */
    public Set<String> getReferencedProperties() {
        return values.keySet();
    }
}
