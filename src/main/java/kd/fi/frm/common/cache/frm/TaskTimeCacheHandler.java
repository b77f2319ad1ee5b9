/*
 * Keeps the timing of each stage of a task's run, one row per stage in t_frm_task_timespent.
 */
package kd.fi.frm.common.cache.frm;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TaskTimeCacheHandler {

    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /**
     * Stores one stage row: the task, the stage, the plan detail and sub entry it ran for, and its
     * begin and end times in milliseconds.
     */
    public static void addTaskTimeCacheRow(Long taskId, String stage, Long detailId, Long subEntryId, long begin, long end) {
        DB.execute(DB_ROUTE, "insert into t_frm_task_timespent (fid, fstage, fdetailid, fsubentryid, fbegin, fend) values (?, ?, ?, ?, ?, ?)",
                new Object[] {taskId, stage, detailId, subEntryId, new Timestamp(begin), new Timestamp(end)});
    }
}
