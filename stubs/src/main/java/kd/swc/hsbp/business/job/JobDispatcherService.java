// Stand-in for the neighbouring module kd.swc.hsbp: the job dispatcher's next execute times, computed from the
// schedules (sch_schedule: starttime, endtime, cycletype m/h/d/w/M, cycle) in the store.
package kd.swc.hsbp.business.job;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JobDispatcherService {
    private static final JobDispatcherService INSTANCE = new JobDispatcherService();

    public static JobDispatcherService getInstance() {
        return INSTANCE;
    }

    /** Schedule id -> its next run after now (UTC); schedules that never run again are left out. */
    public Map<String, ZonedDateTime> getExecuteTime(String[] scheduleIds) {
        Map<String, ZonedDateTime> times = new HashMap<>(scheduleIds.length);
        List<Long> ids = new ArrayList<>(scheduleIds.length);
        for (String id : scheduleIds) {
            ids.add(Long.valueOf(id));
        }
        if (ids.isEmpty()) {
            return times;
        }
        DynamicObject[] schedules = BusinessDataServiceHelper.load("sch_schedule", "id,starttime,endtime,cycletype,cycle",
                new QFilter[]{new QFilter("id", "in", ids)});
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        for (DynamicObject schedule : schedules) {
            ZonedDateTime next = nextTime(schedule, now);
            if (next != null) {
                times.put(String.valueOf(schedule.getLong("id")), next);
            }
        }
        return times;
    }

    private static ZonedDateTime nextTime(DynamicObject schedule, ZonedDateTime now) {
        if (schedule.getDate("starttime") == null) {
            return null;
        }
        ZonedDateTime next = schedule.getDate("starttime").toInstant().atZone(ZoneOffset.UTC);
        int cycle = Math.max(schedule.getInt("cycle"), 1);
        String type = schedule.getString("cycletype");
        while (!next.isAfter(now)) {
            if (type == null || type.isEmpty()) {
                return null;
            }
            switch (type) {
                case "m":
                    next = next.plusMinutes(cycle);
                    break;
                case "h":
                    next = next.plusHours(cycle);
                    break;
                case "d":
                    next = next.plusDays(cycle);
                    break;
                case "w":
                    next = next.plusWeeks(cycle);
                    break;
                case "M":
                    next = next.plusMonths(cycle);
                    break;
                default:
                    return null;
            }
        }
        if (schedule.getDate("endtime") != null && next.toInstant().isAfter(schedule.getDate("endtime").toInstant())) {
            return null;
        }
        return next;
    }
}
