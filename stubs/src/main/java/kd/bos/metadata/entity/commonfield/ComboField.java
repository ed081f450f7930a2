// Stand-in for the host platform: a combo field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public class ComboField extends Field {
    @Override
    protected FieldProp newProperty() {
        return new ComboProp();
    }
}
