// Stand-in for the host platform: a date-time field.
package kd.bos.entity.property;

import java.util.Date;
import java.util.TimeZone;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public String getDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public String getMask() {
        return getDateFormat();
    }

    public TimeZone getTimeZone(Object dataEntity) {
        return TimeZone.getDefault();
    }
}
