// Stand-in for the neighbouring module kd.swc.hsbp: app caches, one map per app name, kept for the process.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new SWCAppCache());
    }

    /** A value of another type than the one asked for is converted through JSON (as a serialising cache would). */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        if (v == null || type.isInstance(v)) {
            return (T) v;
        }
        return JSON.parseObject(v instanceof String ? (String) v : JSON.toJSONString(v), type);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
