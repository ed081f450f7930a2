// Stand-in for the neighbouring module kd.hr.hbp: an entity helper bound to one entity number; queries, loads,
// saves and deletes that entity's rows in the store through the host's data services.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Query;

/**
 * Binds one entity number and builds each query, load, save or delete from it, with single ids and
 * id arrays turned into "id" filters. Whole objects come from BusinessDataServiceHelper, plain
 * rows and existence checks from QueryServiceHelper, and writes go through SaveServiceHelper and
 * DeleteServiceHelper.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter idFilter(Object id) {
        return new QFilter("id", "=", id);
    }

    private static QFilter idsFilter(Object[] ids) {
        return new QFilter("id", "in", ids);
    }

    // ---- whole objects ----

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] query(Object[] ids) {
        return query("", new QFilter[]{idsFilter(ids)});
    }

    public DynamicObject[] query(String selectFields, Object[] ids) {
        return query(selectFields, new QFilter[]{idsFilter(ids)});
    }

    public DynamicObject queryOne(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public DynamicObject queryOne(String selectFields, Object id) {
        // This stub ignores selectFields and loads the whole object, whereas the hbp helper loads
        // only the listed fields.
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, "", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{idsFilter(ids)});
    }

    public DynamicObject loadSingle(Object id) {
        return queryOne(id);
    }

    // ---- plain rows ----

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object id) {
        return queryOriginalOne(selectFields, new QFilter[]{idFilter(id)});
    }

    // ---- counts ----

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean isExists(Object id) {
        return isExists(new QFilter[]{idFilter(id)});
    }

    /** The number of non-null values of the field over the query's rows, each value once when distinct. */
    public int count(String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        List<Query.Column> cols = Query.columns(EntityMetadataCache.getDataEntityType(entityName), field);
        List<Object> values = new ArrayList<>();
        for (Object[] row : Query.rows(entityName, cols, filters, null, 0, -1)) {
            if (row[0] != null && (distinct == null || !values.contains(row[0]))) {
                values.add(row[0]);
            }
        }
        return values.size();
    }

    // ---- changes ----

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** A new row of the entry, not yet added to the parent's rows. */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryKey) {
        EntryProp p = (EntryProp) parent.getDynamicObjectType().getProperty(entryKey);
        // A sub-entry's key is not a property of the header: its type is found among the entity's entries.
        DynamicObject row = new DynamicObject(p != null ? p.getItemType()
                : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryKey));
        row.setParent(parent);
        return row;
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        return save(new DynamicObject[]{obj})[0];
    }

    public void updateOne(DynamicObject obj) {
        SaveServiceHelper.update(obj);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /** The ids of the rows that pass the filters. */
    public List<Long> queryIds(QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : loadDynamicObjectArray(filters)) {
            ids.add((Long) obj.getPkValue());
        }
        return ids;
    }
}
