// Stand-in for the host platform: deletes rows of an entity from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : Query.load(entityName, filters, null, -1)) {
            ids.add(Values.toLong(obj.getPkValue()));
        }
        return Store.get().delete(entityName, ids);
    }
}
