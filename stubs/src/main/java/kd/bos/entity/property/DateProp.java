// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateProp extends DateTimeProp {
    @Override
    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
