// Stand-in for the host platform: a base-data field in design-time metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected FieldProp newProperty() {
        BasedataProp p = new BasedataProp();
        p.setBaseEntityId(baseEntityId);
        return p;
    }
}
