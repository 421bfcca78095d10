/*
 * Contract for storing bytes or a stream as a temporary file with a suffix and a retention in
 * days, returning a URL or a map, then reading or removing it by URL.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCache {
    String saveAsUrl(String suffix, InputStream inputStream, int keepDays);

    String saveAsUrl(String suffix, byte[] bytes, int keepDays);

    String saveAsFullUrl(String suffix, InputStream inputStream, int keepDays);

    String saveAsFullUrl(String suffix, byte[] bytes, int keepDays);

    Map<String, String> save(String suffix, InputStream inputStream, int keepDays);

    Map<String, String> save(String suffix, byte[] bytes, int keepDays);

    InputStream getInputStream(String url);

    void remove(String url);
}
