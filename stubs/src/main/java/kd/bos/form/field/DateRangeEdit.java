// Stand-in for the host platform: the edit control of a date range (a start and an end date field).
package kd.bos.form.field;

import java.util.Date;

import kd.bos.standin.Host;

public class DateRangeEdit extends FieldEdit {
    public void setMaxDate(Date maxDate) {
        view.updateControlState(key, "maxDate", Host.text(maxDate));
    }
}
