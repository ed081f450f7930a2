// Stand-in host: the query engine behind the data service helpers; selects dotted paths ("org.name", "a.b as c")
// from the store's rows into plain rows, one per entry row when an entry field is selected (left join), with order by and top.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** A selected column: the path read and the name it gets in the result. */
    public static final class Column {
        public final String path;
        public final String name;

        Column(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    /** Parses "a, b.c as d" into columns; an empty list or "*" selects the main entity's plain fields. */
    public static List<Column> columns(MainEntityType type, String select) {
        List<Column> cols = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                    cols.add(new Column(p.getName(), p.getName()));
                }
            }
            return cols;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            String path = qualify(type, parts[0].trim());
            cols.add(new Column(path, parts.length > 1 ? parts[1].trim() : parts[0].trim()));
        }
        return cols;
    }

    /** A field of an entry may be named without its entry: "bizitem" -> "entryentity.bizitem". */
    public static String qualify(MainEntityType type, String path) {
        String head = path.split("\\.")[0];
        if (type.getProperty(head) != null || "id".equals(head)) {
            return path;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(head) != null) {
                return p.getName() + "." + path;
            }
        }
        return path;
    }

    /** The entry whose rows a query over these paths expands, or null. */
    private static String entryOf(MainEntityType type, List<String> paths) {
        for (String path : paths) {
            IDataEntityProperty p = type.getProperty(path.split("\\.")[0]);
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** One result row before projection: the object and, when expanded, its entry row. */
    private static final class Source {
        final DynamicObject obj;
        final Filters.Row row;

        Source(DynamicObject obj, Filters.Row row) {
            this.obj = obj;
            this.row = row;
        }
    }

    private static List<Source> sources(String entity, List<String> paths, QFilter[] filters, String orderBy, int start, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> all = new ArrayList<>(paths);
        List<String[]> orders = orders(type, orderBy);
        for (String[] o : orders) {
            all.add(o[0]);
        }
        String entry = entryOf(type, all);
        List<Source> list = new ArrayList<>();
        for (DynamicObject obj : Store.get().load(entity, null)) {
            if (entry == null) {
                if (Filters.matches(obj, null, filters)) {
                    list.add(new Source(obj, null));
                }
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            // Entries are left-joined: an object without entry rows gives one row whose entry fields are empty.
            List<DynamicObject> entryRows = rows.isEmpty()
                    ? java.util.Collections.singletonList(new DynamicObject(rows.getDynamicObjectType())) : rows;
            for (DynamicObject r : entryRows) {
                Filters.Row row = new Filters.Row(entry, r);
                if (Filters.matches(obj, row, filters)) {
                    list.add(new Source(obj, row));
                }
            }
        }
        sort(list, orders);
        int from = Math.max(start, 0);
        int to = top > 0 ? Math.min(list.size(), from + top) : list.size();
        return from >= to ? new ArrayList<Source>() : new ArrayList<>(list.subList(from, to));
    }

    /** "a desc, b" -> [["a", "desc"], ["b", "asc"]]. */
    private static List<String[]> orders(MainEntityType type, String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                orders.add(new String[]{qualify(type, parts[0]), parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        return orders;
    }

    private static void sort(List<Source> list, List<String[]> orders) {
        if (!orders.isEmpty()) {
            list.sort(byOrders(orders, (s, path) -> value(s.obj, s.row, path)));
        }
    }

    /** Compares by the value each order's path reaches, in turn ("desc" reverses one). */
    private static <T> Comparator<T> byOrders(List<String[]> orders, BiFunction<T, String, Object> value) {
        return (a, b) -> {
            for (String[] o : orders) {
                int c = Values.compare(value.apply(a, o[0]), value.apply(b, o[0]));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** The plain value a path reaches: a referenced row as its id, a multi-language text as its text. */
    public static Object value(DynamicObject obj, Filters.Row row, String path) {
        List<Object> values = Filters.resolve(obj, row, path);
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** The plain rows of a query, as the query helpers return them. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, select, filters, orderBy, 0, top);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int start, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Column> cols = columns(type, select);
        DynamicObjectType rowType = rowType(entity, cols);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Source s : sources(entity, paths(cols), filters, orderBy, start, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (Column c : cols) {
                row.set(c.name, value(s.obj, s.row, c.path));
            }
            result.add(row);
        }
        return result;
    }

    /** The same rows as arrays of values, in column order (for DataSets). */
    public static List<Object[]> rows(String entity, List<Column> cols, QFilter[] filters, String orderBy, int start, int top) {
        List<Object[]> rows = new ArrayList<>();
        for (Source s : sources(entity, paths(cols), filters, orderBy, start, top)) {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                values[i] = value(s.obj, s.row, cols.get(i).path);
            }
            rows.add(values);
        }
        return rows;
    }

    /** Whole objects of the entity that pass the filters, ordered, at most top (top <= 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = Store.get().load(entity, filters);
        List<String[]> orders = orders(type, orderBy);
        if (!orders.isEmpty()) {
            list.sort(byOrders(orders, (o, path) -> value(o, null, path)));
        }
        return top > 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
    }

    private static List<String> paths(List<Column> cols) {
        List<String> paths = new ArrayList<>();
        for (Column c : cols) {
            paths.add(c.path);
        }
        return paths;
    }

    private static DynamicObjectType rowType(String entity, List<Column> cols) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (Column c : cols) {
            rowType.addProperty(new DynamicSimpleProperty(c.name, Object.class));
        }
        return rowType;
    }
}
