// Stand-in for the host platform: a date field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;

public class DateField extends Field {
    @Override
    protected FieldProp newProperty() {
        return new DateProp();
    }
}
