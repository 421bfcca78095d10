/*
 * Caches one SequenceReader per database route, creating it on first request.
 */
package kd.bos.orm.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;

/**
 * 按route延迟创建SequenceReader的容器
 */
class SequenceReaderLazyHolder {
    private Map<String, SequenceReader> map = new HashMap<>();
    private SequenceReader sequenceReader;

    SequenceReader getSequenceReader(DBRoute dbRoute) {
        // Keys are trimmed and lowercased, so " Sys " and "sys" share one reader.
        String key = dbRoute.getRouteKey().trim().toLowerCase();
        sequenceReader = map.get(key);
        if (sequenceReader == null) {
            sequenceReader = new SequenceReader(dbRoute);
            map.put(key, sequenceReader);
        }
        return sequenceReader;
    }
}
