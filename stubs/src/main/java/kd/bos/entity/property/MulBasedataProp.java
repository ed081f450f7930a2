// Stand-in for the host platform: a multi base-data field; each row of its value holds fbasedataid (the referenced row).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType = new DynamicObjectType();
    private final BasedataProp refBaseProp = new BasedataProp();

    public MulBasedataProp(String name, String baseEntityId) {
        setName(name);
        setPropertyType(MulBasedataDynamicObjectCollection.class);
        itemType.setName(name);
        itemType.addProperty(new LongProp("pkid"));
        refBaseProp.setName("fbasedataid");
        refBaseProp.setBaseEntityId(baseEntityId);
        itemType.addProperty(refBaseProp);
        itemType.addProperty(new LongProp("fbasedataid_id"));
    }

    public BasedataProp getRefBaseProp() {
        return refBaseProp;
    }

    public String getBaseEntityId() {
        return refBaseProp.getBaseEntityId();
    }

    @Override
    public Object getDefaultValue() {
        return new MulBasedataDynamicObjectCollection(itemType, null);
    }
}
