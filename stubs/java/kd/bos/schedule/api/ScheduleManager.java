// Stand-in for the host platform: the schedule manager, over the host table of sch_schedule.
package kd.bos.schedule.api;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ScheduleManager {

    /** Status of a schedule that no longer runs; an enabled one has "1". */
    public static final String STATUS_DISABLED = "0";

    public void disableSchedule(String scheduleId) {
        DB.executeBatch(DBRoute.of("sch"), "UPDATE T_SCH_SCHEDULE SET FSTATUS = ? WHERE FID = ?",
                Collections.singletonList(new Object[]{STATUS_DISABLED, scheduleId}));
    }
}
