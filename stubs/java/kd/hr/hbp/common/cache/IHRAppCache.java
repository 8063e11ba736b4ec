// Stand-in for the host platform: the cache of one page.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
