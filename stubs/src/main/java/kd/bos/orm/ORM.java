// Stand-in for the host platform: the ORM entry point; DataSet queries and new ids over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

import java.util.List;

/**
 * Answers queries by reading the in-memory store rather than a database. algoKey is never used,
 * and every DataSet column gets the type AnyType whatever the field holds. The DataSet runs its
 * query lazily through the supplier, and genLongIds draws its ids from the store's counter.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        List<Query.Column> cols = Query.columns(EntityMetadataCache.getDataEntityType(entityName), selectFields);
        String[] names = new String[cols.size()];
        DataType[] types = new DataType[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).name;
            types[i] = DataType.AnyType;
        }
        return new DataSet(new RowMeta(names, types), () -> Query.rows(entityName, cols, filters, orderBys, from, length));
    }

    /** The number of rows the query gives (entry rows when an entry field is selected). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<Query.Column> cols = Query.columns(EntityMetadataCache.getDataEntityType(entityName), selectFields);
        return Query.rows(entityName, cols, filters, null, 0, -1).size();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return count(algoKey, entityName, "id", filters);
    }

    /** Reads the rest of the DataSet into plain rows named by its columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
