// Stand-in for the host platform: a decimal field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;

public class DecimalField extends Field {
    @Override
    protected FieldProp newProperty() {
        return new DecimalProp();
    }
}
