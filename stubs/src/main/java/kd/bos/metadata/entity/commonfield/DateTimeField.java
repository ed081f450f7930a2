// Stand-in for the host platform: a date-time field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;

public class DateTimeField extends Field {
    private boolean useRegion;

    public void setUseRegion(boolean useRegion) {
        this.useRegion = useRegion;
    }

    @Override
    protected FieldProp newProperty() {
        return new DateTimeProp();
    }
}
