// Stand-in for the host platform: a date-time field: its display format, optional mask and time zone.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeProp extends FieldProp {
    private String mask;

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public String getMask() {
        return mask;
    }

    /** The time zone the field shows its values in (the user's; the stand-in's is the machine's). */
    public FieldTimeZone getTimeZone(Object dataEntity) {
        return new FieldTimeZone(TimeZone.getDefault());
    }

    /** A field's time zone. */
    public static class FieldTimeZone {
        private final TimeZone timeZone;

        public FieldTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
