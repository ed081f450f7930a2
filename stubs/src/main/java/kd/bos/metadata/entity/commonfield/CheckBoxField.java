// Stand-in for the host platform: a check-box field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;

public class CheckBoxField extends Field {
    @Override
    protected FieldProp newProperty() {
        return new BooleanProp();
    }
}
