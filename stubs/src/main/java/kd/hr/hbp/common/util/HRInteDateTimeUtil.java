// Stand-in for the neighbouring module kd.hr.hbp: formats a date value of an entity field for display.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private HRInteDateTimeUtil() {
    }

    /**
     * Display text of a date held in the given field of the given entity, as "yyyy-MM-dd HH:mm:ss".
     * Every field shows in this one format here. A null date gives "".
     */
    public static String formatDate(String entityNumber, String fieldName, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }
}
