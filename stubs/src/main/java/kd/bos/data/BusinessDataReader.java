// Stand-in for the host platform: loads the base data that rows refer to (here each reference loads when first read).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p instanceof BasedataProp) {
                    obj.get(p);
                }
            }
        }
    }
}
