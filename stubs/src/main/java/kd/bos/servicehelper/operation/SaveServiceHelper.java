// Stand-in for the host platform: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.get().save(dataEntity);
    }
}
