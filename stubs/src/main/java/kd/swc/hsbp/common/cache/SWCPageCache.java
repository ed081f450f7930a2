// Stand-in for the neighbouring module kd.swc.hsbp: typed access to a form's page cache; texts are kept as they
// are, other values as JSON.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    /** A data entity goes into the cache as its field values, a reference as its id (not as a bean). */
    private static final com.alibaba.fastjson.serializer.ValueFilter DATA_ENTITY = (owner, name, value) -> {
        if (!(value instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return value;
        }
        kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) value;
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p);
            if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
                map.put(p.getName(), ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
            } else if (!(v instanceof java.util.Collection)) {
                map.put(p.getName(), v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v);
            }
        }
        return map;
    };

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value, DATA_ENTITY));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String s = pageCache.get(key);
        if (s == null || type == String.class) {
            return (T) s;
        }
        if (type == java.util.Map.class) {
            // a map comes back with its nested objects as LinkedHashMaps (the callers cast them so)
            return (T) plain(JSON.parseObject(s, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return JSON.parseObject(s, type);
    }

    private static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object o : (java.util.List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void saveChanges() {
        pageCache.saveChanges();
    }
}
