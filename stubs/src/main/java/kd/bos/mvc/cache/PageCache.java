// Stand-in for the host platform: the page cache of one form, a map kept for the form's life.
package kd.bos.mvc.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /**
     * Pages live only in this JVM's static map here, while the platform keeps page caches in its
     * distributed cache.
     */
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void batchRemove(List<String> keys) {
        for (String k : keys) {
            values.remove(k);
        }
    }

    public void saveChanges() {
    }
}
