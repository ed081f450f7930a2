// Stand-in host: converts values to the type a property holds, and loads referenced rows from the store.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {
    private Values() {
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)
                || "0".equals(id.toString());
    }

    /** The row a base-data field of the owner (the row or header holding it) refers to. */
    public static DynamicObject loadReference(BasedataProp p, Object id, DynamicObject owner) {
        return Store.get().loadSingle(entityOf(p, owner), toLong(id));
    }

    /** The entity a base-data field of the owner refers to: an item-class field's is the owner's type field. */
    public static String entityOf(BasedataProp p, DynamicObject owner) {
        Object type = p instanceof ItemClassProp && owner != null
                ? owner.get(((ItemClassProp) p).getTypePropName()) : null;
        return type == null || type.toString().isEmpty() ? p.getBaseEntityId() : type.toString();
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (!v.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
            // a text primary key (e.g. an entity object's number): the store's key for it
            return Store.get().keyOf(v.toString().trim());
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** Converts a value into what the property holds; collections and rows are taken as they are. */
    @SuppressWarnings("unchecked")
    public static Object convert(IDataEntityProperty p, Object value, DynamicObject owner) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
            if (value == rows) {
                return rows;
            }
            rows.clear();
            if (value instanceof Collection || value instanceof Object[]) {
                Collection<Object> items = value instanceof Collection ? (Collection<Object>) value
                        : java.util.Arrays.asList((Object[]) value);
                for (Object item : items) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        item = ((DynamicObject) item).get("fbasedataid");
                    }
                    row.set("fbasedataid", item);
                    rows.add(row);
                }
            }
            return rows;
        }
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        return convert(p.getPropertyType(), value);
    }

    @SuppressWarnings("unchecked")
    public static Object convert(Class<?> type, Object value) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
        if (type == Long.class) {
            return toLong(value);
        }
        if (type == Integer.class) {
            return (int) toLong(value);
        }
        if (type == BigDecimal.class) {
            return "".equals(value) ? null : new BigDecimal(value.toString().trim());
        }
        if (type == Boolean.class) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (type == Date.class) {
            return toDate(value);
        }
        if (type == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(value.toString());
        }
        return value;
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** Compares two values as numbers, dates or texts; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // a text primary key against a row's id: compare the store's keys
                return Long.compare(toLong(a), toLong(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Rows count as their id, multi-language texts as their current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }
}
