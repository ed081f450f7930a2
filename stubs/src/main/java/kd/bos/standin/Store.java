// Stand-in host: the in-memory store, one table of rows per entity, loaded from JSON data files
// ({"entity": [{row}, ...]}, references by id). Rows are kept raw and built into DynamicObjects on load.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Holds an in-memory table of raw rows per entity, keyed by id, fills it from JSON, and builds a
 * new typed object from a row on each load; saving turns objects back into raw rows and gives
 * id-less ones ids above the highest id yet seen, and reset replaces the whole store.
 */
public final class Store {
    private static Store instance = new Store();
    private final Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000000L);

    public static Store get() {
        return instance;
    }

    /** Empties the store (a new session). */
    public static void reset() {
        instance = new Store();
    }

    private final Map<String, Long> textKeys = new java.util.HashMap<>();

    /** The key a row with a text primary key (metadata "id": "text") is kept under; negative, one per text. */
    public synchronized long keyOf(String text) {
        return textKeys.computeIfAbsent(text, k -> -(textKeys.size() + 1L));
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    public void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Loads a JSON data file on the class path, named as {@code near.getResourceAsStream(name)} names it. */
    public void loadResource(Class<?> near, String name) {
        try (InputStream in = near.getResourceAsStream(name)) {
            loadJson(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void loadJson(String text) {
        JSONObject json = JSON.parseObject(text);
        for (String entity : json.keySet()) {
            JSONArray rows = json.getJSONArray(entity);
            Map<Long, Map<String, Object>> table = table(entity);
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> row = new LinkedHashMap<>(rows.getJSONObject(i));
                long id = Values.toLong(row.get("id"));
                if (id == 0L) {
                    id = newId();
                    row.put("id", id);
                }
                ids.set(Math.max(ids.get(), id));
                table.put(id, row);
            }
        }
    }

    private Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public synchronized List<Map<String, Object>> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public DynamicObject loadSingle(String entity, long id) {
        Map<String, Object> raw;
        synchronized (this) {
            raw = table(entity).get(id);
        }
        return raw == null ? null : build(EntityMetadataCache.getDataEntityType(entity), raw);
    }

    /** A row built with a given type of its entity (a form's type with fields added at run time). */
    public DynamicObject loadSingle(DynamicObjectType type, long id) {
        Map<String, Object> raw;
        synchronized (this) {
            raw = table(type.getName()).get(id);
        }
        return raw == null ? null : build(type, raw);
    }

    /**
     * A new object of the stored row's values and entry rows without their ids, business id (boid) or version (vid);
     * the given values replace the row's.
     */
    public DynamicObject copy(DynamicObjectType type, long id, Map<String, Object> values) {
        Map<String, Object> raw;
        synchronized (this) {
            raw = withoutIds(table(type.getName()).get(id));
        }
        raw.keySet().removeAll(Arrays.asList("boid", "vid"));
        raw.putAll(values);
        return build(type, raw);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> withoutIds(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>(raw);
        copy.remove("id");
        copy.replaceAll((k, v) -> v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map
                ? ((List<Map<String, Object>>) v).stream().map(Store::withoutIds).collect(java.util.stream.Collectors.toList()) : v);
        return copy;
    }

    /** The entity's rows that pass every filter, built into objects. */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : rows(entity)) {
            DynamicObject obj = build(type, raw);
            if (Filters.matches(obj, null, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    public boolean exists(String entity, long id) {
        synchronized (this) {
            return table(entity).containsKey(id);
        }
    }

    @SuppressWarnings("unchecked")
    private DynamicObject build(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!raw.containsKey(p.getName())) {
                continue;
            }
            Object v = raw.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (Collection<Object>) v) {
                    DynamicObject row = build(((EntryProp) p).getItemType(), (Map<String, Object>) r);
                    int seq = row.containsProperty("seq") ? row.getInt("seq") : 0;
                    rows.add(row);
                    if (seq != 0) {
                        row.set("seq", seq);
                    }
                }
            } else if (p instanceof BasedataProp) {
                if (v instanceof Map) {
                    v = ((Map<String, Object>) v).get("id");
                }
                obj.set(((BasedataProp) p).getRefIdPropName(), Values.toLong(v));
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (Collection<Object>) v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("fbasedataid_id", Values.toLong(id));
                    rows.add(row);
                }
            } else {
                obj.set(p, v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Saves the objects, giving new ids to those (and their rows) that have none; a new one's empty boid takes its id. */
    public synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            Map<String, Object> raw = toRaw(obj);
            table(obj.getDynamicObjectType().getName()).put((Long) raw.get("id"), raw);
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    private Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        if (obj.containsProperty("id") && Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
            if (obj.containsProperty("boid") && obj.getLong("boid") == 0L) {
                obj.set("boid", obj.getPkValue());
            }
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p);
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRaw(row));
                }
                v = rows;
            } else if (p instanceof MulBasedataProp) {
                List<Object> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refs.add(row.get("fbasedataid_id"));
                }
                v = refs;
            } else if (p instanceof BasedataProp) {
                v = v == null ? 0L : ((DynamicObject) v).getPkValue();
            } else if (p.getName().endsWith("_id") && obj.containsProperty(p.getName().substring(0, p.getName().length() - 3))) {
                continue;
            } else if (v instanceof LocaleString) {
                v = new LinkedHashMap<>((LocaleString) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            raw.put(p.getName(), v);
        }
        return raw;
    }

    public synchronized int delete(String entity, Collection<Long> ids) {
        int n = 0;
        for (Long id : ids) {
            if (table(entity).remove(id) != null) {
                n++;
            }
        }
        return n;
    }
}
