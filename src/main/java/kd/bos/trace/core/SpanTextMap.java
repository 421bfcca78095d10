/*
 * Carrier of string key-value pairs for span data, iterable over its entries and writable with
 * put.
 */
package kd.bos.trace.core;

import java.util.Iterator;
import java.util.Map;

public interface SpanTextMap extends Iterable<Map.Entry<String, String>>{
    Iterator<Map.Entry<String, String>> iterator();

    void put(String key, String value);
}
