// Stand-in for the host platform: page caches that keep each value as JSON, written and read back by Jackson.
package kd.hr.hbp.common.cache;

import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HRAppCache implements IHRAppCache {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Map<String, HRAppCache> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static IHRAppCache get(String pageId) {
        return PAGES.computeIfAbsent(pageId, key -> new HRAppCache());
    }

    @Override
    public void put(String key, Object value) {
        try {
            values.put(key, MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lists come back as ArrayList and objects as LinkedHashMap.
     */
    @Override
    public <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
