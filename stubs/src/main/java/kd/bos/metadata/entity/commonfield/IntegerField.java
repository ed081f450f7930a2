// Stand-in for the host platform: a integer field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.FieldProp;

public class IntegerField extends Field {
    @Override
    protected FieldProp newProperty() {
        return new IntegerProp();
    }
}
