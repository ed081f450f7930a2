// Stand-in for the neighbouring module kd.swc.hsbp: column filters on dates ("today", "this month", a day...) as
// QFilter ranges.
package kd.swc.hsbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.orm.query.QFilter;

public final class SWCDateQFilterParserUtil {
    /** Compare types of dates: a given day, today, yesterday, this month. */
    private static final String DAY = "14";
    private static final String TODAY = "24";
    private static final String YESTERDAY = "25";
    private static final String THIS_MONTH = "44";

    private SWCDateQFilterParserUtil() {
    }

    public static boolean isDateQFilter(String compareType) {
        return DAY.equals(compareType) || TODAY.equals(compareType) || YESTERDAY.equals(compareType)
            || THIS_MONTH.equals(compareType);
    }

    /** The range [start, end) of the filter's day or month on its property. */
    public static QFilter buildQFilterByFilterItem(EntryFilterItemInfo item) {
        LocalDate today = LocalDate.now();
        LocalDate start;
        LocalDate end;
        switch (item.getCompareType()) {
            case TODAY:
                start = today;
                end = today.plusDays(1);
                break;
            case YESTERDAY:
                start = today.minusDays(1);
                end = today;
                break;
            case THIS_MONTH:
                start = today.withDayOfMonth(1);
                end = start.plusMonths(1);
                break;
            default:
                start = LocalDate.parse(String.valueOf(item.getValue()).substring(0, 10));
                end = start.plusDays(1);
                break;
        }
        return new QFilter(item.getPropName(), ">=", toDate(start)).and(new QFilter(item.getPropName(), "<", toDate(end)));
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
