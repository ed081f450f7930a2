// Stand-in host: evaluates QFilters on a row; dotted paths read through references, entries and multi base data
// (a condition on a collection holds when it holds for one of its rows).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilter conditions on a DynamicObject in memory. matches tests each filter, then folds
 * in its nested filters left to right with their and/or operators, without precedence. resolve
 * walks a dotted path through references, entry collections and multi base data rows, unwrapping
 * fbasedataid, and may reach several values. test passes when any reached value passes the
 * operator. The negated operators pass only when no value passes their positive form. A property
 * made only of digits is compared as a constant.
 */
public final class Filters {
    private Filters() {
    }

    /** True when the row passes every filter; row is the entry row being read, or null. */
    public static boolean matches(DynamicObject obj, Row row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !matches(obj, row, f)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, Row row, QFilter f) {
        boolean result = test(obj, row, f);
        for (int i = 0; i < f.getNests().size(); i++) {
            boolean next = matches(obj, row, f.getNests().get(i));
            result = "or".equals(f.getNestOps().get(i)) ? result || next : result && next;
        }
        return result;
    }

    /** An entry row being read in a query that expands an entry. */
    public static final class Row {
        final String entry;
        final DynamicObject data;

        public Row(String entry, DynamicObject data) {
            this.entry = entry;
            this.data = data;
        }
    }

    /** The values that a dotted path reaches from a row. */
    public static List<Object> resolve(DynamicObject obj, Row row, String path) {
        if (row != null && (path.equals(row.entry) || path.startsWith(row.entry + "."))) {
            return path.equals(row.entry) ? Collections.<Object>singletonList(row.data)
                    : resolve(row.data, null, path.substring(row.entry.length() + 1));
        }
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) o) {
                        next.add(step(r, parts[i]));
                    }
                } else if (o instanceof DynamicObject) {
                    next.add(step((DynamicObject) o, parts[i]));
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        List<Object> flat = new ArrayList<>();
        for (Object o : current) {
            if (o instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) o) {
                    flat.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r);
                }
            } else {
                flat.add(o);
            }
        }
        return flat;
    }

    private static Object step(DynamicObject o, String name) {
        if (!o.containsProperty(name)) {
            if (o.containsProperty("fbasedataid")) {
                DynamicObject ref = o.getDynamicObject("fbasedataid");
                return ref == null ? null : step(ref, name);
            }
            if ("id".equals(name)) {
                return o.getPkValue();
            }
            throw new IllegalArgumentException("Entity " + o.getDynamicObjectType().getName() + " has no property " + name);
        }
        return o.get(name);
    }

    private static boolean test(DynamicObject obj, Row row, QFilter f) {
        String p = f.getProperty();
        if (p.matches("\\d+")) {
            // a constant compared with a value (such as "1 != 1"): the operator decides
            boolean equal = Values.compare(p, f.getValue()) == 0;
            return "!=".equals(f.getCP()) || "<>".equals(f.getCP()) ? !equal : equal;
        }
        List<Object> values = resolve(obj, row, p);
        String cp = f.getCP();
        if ("!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp)) {
            String positive = "!=".equals(cp) || "<>".equals(cp) ? "=" : "not in".equals(cp) ? "in" : "is null";
            for (Object v : values) {
                if (test(v, positive, f.getValue())) {
                    return false;
                }
            }
            return true;
        }
        if (values.isEmpty() && "is null".equals(cp)) {
            return true;
        }
        for (Object v : values) {
            if (test(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
                return Values.compare(v, target) == 0 && (v != null || target == null);
            case ">":
                return v != null && Values.compare(v, target) > 0;
            case ">=":
                return v != null && Values.compare(v, target) >= 0;
            case "<":
                return v != null && Values.compare(v, target) < 0;
            case "<=":
                return v != null && Values.compare(v, target) <= 0;
            case "in":
                for (Object t : items(target)) {
                    if (v != null && Values.compare(v, t) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                String regex = Pattern.quote(String.valueOf(target)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(Values.plain(v))).matches();
            case "is null":
                Object plain = Values.plain(v);
                return plain == null || "".equals(plain) || (plain instanceof Number && ((Number) plain).longValue() == 0L && v instanceof DynamicObject);
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> items(Object target) {
        if (target instanceof Collection) {
            return (Collection<Object>) target;
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        if (target != null && target.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(target); i++) {
                list.add(java.lang.reflect.Array.get(target, i));
            }
            return list;
        }
        return Collections.singletonList(target);
    }
}
