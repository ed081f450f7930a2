// Stand-in for the neighbouring module kd.swc.hsbp: field lists of an entity, for loading every field.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class SWCHisBaseDataHelper {
    /** The names of the main entity's fields (entries left out). */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.add(p.getName());
            }
        }
        return fields;
    }

    /** The properties of one entity of the form (the main one or an entry), entries left out. */
    public static List<IDataEntityProperty> getEntityPropeties(MainEntityType type, String entityName) {
        EntityType entity = type.getAllEntities().get(entityName);
        List<IDataEntityProperty> props = new ArrayList<>();
        if (entity == null) {
            return props;
        }
        for (IDataEntityProperty p : entity.getProperties()) {
            if (!(p instanceof EntryProp)) {
                props.add(p);
            }
        }
        return props;
    }

    /** Every field of the main entity, comma-joined, for a select list. */
    public static String getSelectProperties(String entityName) {
        return String.join(",", getFields(EntityMetadataCache.getDataEntityType(entityName)));
    }
}
