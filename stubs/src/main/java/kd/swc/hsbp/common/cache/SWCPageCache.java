// Stand-in for the neighbouring module kd.swc.hsbp: typed access to a form's page cache; texts are kept as they
// are, other values as JSON.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String s = pageCache.get(key);
        if (s == null || type == String.class) {
            return (T) s;
        }
        return JSON.parseObject(s, type);
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void saveChanges() {
        pageCache.saveChanges();
    }
}
