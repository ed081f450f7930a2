// Stand-in for the host platform: the main entity type of a form, with its entries and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A deep copy (entries' types included), so that properties added at run time leave this type unchanged. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
                MainEntityType copy = (MainEntityType) in.readObject();
                for (EntityType t : copy.getAllEntities().values()) {
                    for (IDataEntityProperty p : t.getProperties()) {
                        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) {
                            ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).setParent(t);
                        }
                    }
                }
                return copy;
            }
        } catch (java.io.IOException | ClassNotFoundException e) {
            CloneNotSupportedException c = new CloneNotSupportedException(e.toString());
            c.initCause(e);
            throw c;
        }
    }

    /** Every entity of the form, the main one first, then its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        all.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of the main entity (not its entries' fields, not the primary key), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            String name = p.getName();
            boolean refId = name.endsWith("_id") && getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp;
            if (!(p instanceof EntryProp) && p != getPrimaryKey() && !refId) {
                fields.put(name, p);
            }
        }
        return fields;
    }

    /** Every field of the form, entries' fields included, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /** A property of the main entity, typed as the host's entity types give it; null when none. */
    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String name) {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) super.getProperty(name);
    }

    /** The primary key "id" as a simple property. */
    @Override
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = super.getPrimaryKey();
        return pk instanceof kd.bos.dataentity.metadata.ISimpleProperty ? (kd.bos.dataentity.metadata.ISimpleProperty) pk : null;
    }

    /** Finds a field of the main entity or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        return p != null ? p : getAllFields().get(name);
    }
}
