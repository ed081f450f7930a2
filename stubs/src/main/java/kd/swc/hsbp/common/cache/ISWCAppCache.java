// Stand-in for the neighbouring module kd.swc.hsbp: the cache shared by every page of one app.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
