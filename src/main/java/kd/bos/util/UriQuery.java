/*
 * Parses a query string such as "a=1&b=2" into a map of UTF-8 URL-decoded pairs and keeps the raw
 * string for toString; a null query gives an empty map and a null toString.
 */
package kd.bos.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UriQuery {

    private HashMap<String, String> map = new HashMap<String, String>(2);
    private String query;

    public UriQuery(String query) {
        if (query != null) {
            this.query = query;
            init(query);
        }
    }

    private void init(String query) {
        String[] parts = query.split("&");

        for (String part : parts) {
            String[] kv = part.split("=");
            // Only parts splitting into exactly two pieces are kept: "a=" and "a=b=c" are skipped,
            // and a repeated key keeps its last value.
            if (kv.length == 2 && kv[0] != null && kv[1] != null) {
                try {
                    String key = URLDecoder.decode(kv[0], "UTF-8");
                    String value = URLDecoder.decode(kv[1], "UTF-8");
                    map.put(key, value);
                } catch (UnsupportedEncodingException e) {
                    // Nothing to do.
                }
            }
        }
    }

    public Map<String, String> toMap() {
        return map;
    }

    @Override
    public String toString() {
        return query;
    }

    public static Map<String, String> toMap(String query) {
        return new UriQuery(query).toMap();
    }

}
