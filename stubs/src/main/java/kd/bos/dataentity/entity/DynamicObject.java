// Stand-in for the host platform: a data entity whose values are typed by its DynamicObjectType; reading or
// writing a property the type lacks fails, as on the real host. Dotted names read through references.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
        }
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        if (name.indexOf('.') > 0 && type.getProperty(name) == null) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                property(name.substring(0, dot));
                return null;
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " can't read " + name);
        }
        return get(property(name));
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        // On reading, this stub loads a reference that holds only its id and keeps it in the
        // entity. On the host, a DynamicObject's get only reads values already in memory;
        // references come filled by the load that built the object.
        if (v == null && p instanceof BasedataProp) {
            Object id = values.get(((BasedataProp) p).getRefIdPropName());
            if (id != null && !Values.isEmptyId(id)) {
                v = Values.loadReference((BasedataProp) p, id, this);
                values.put(name, v);
            }
        }
        if (v == null && values.containsKey(name)) {
            Object d = ((DynamicProperty) p).getDefaultValue();
            if (d instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) d;
                DynamicObjectCollection rows = c instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(c.getDynamicObjectType(), this)
                        : new DynamicObjectCollection(c.getDynamicObjectType(), this);
                values.put(name, rows);
                return rows;
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            if (value != null && !(value instanceof DynamicObject)) {
                value = Values.isEmptyId(value) ? null : Values.loadReference(bp, value, this);
            }
            values.put(p.getName(), value);
            if (type.getProperty(bp.getRefIdPropName()) != null) {
                values.put(bp.getRefIdPropName(), value == null ? 0L : ((DynamicObject) value).getPkValue());
            }
            return;
        }
        Object typed = Values.convert(p, value, this);
        values.put(p.getName(), typed);
        if (typed == null || !p.getName().endsWith("_id")) {
            return;
        }
        IDataEntityProperty ref = type.getProperty(p.getName().substring(0, p.getName().length() - 3));
        if (ref instanceof BasedataProp) {
            values.put(ref.getName(), null);
        }
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.convert(Boolean.class, get(name)));
    }

    public Date getDate(String name) {
        return (Date) Values.convert(Date.class, get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return (DynamicObject) get(p);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
