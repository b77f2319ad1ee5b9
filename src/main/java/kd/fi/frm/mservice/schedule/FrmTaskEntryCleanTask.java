/*
 * Scheduled cleanup that deletes old rows from the task detail, task entry and task time-spent
 * tables. The execute method computes one cutoff date and passes it to three select statements in
 * turn. Each statement feeds selectAndDelete, which streams the matching primary keys and deletes
 * those rows in batches. The three cleanups share nothing but the cutoff and the fi database
 * route, so each one runs whether or not the others deleted anything.
 */
package kd.fi.frm.mservice.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskEntryCleanTask extends AbstractTask {

    /**
     * Retention in months, used when the schedule parameters carry no "month" entry.
     */
    private static final int DEFAULT_MONTH = 6;

    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        int month = DEFAULT_MONTH;
        // Any value is read through its string form, so both 3 and "3" give three months, while a
        // non-numeric value makes parseInt throw.
        Object monthParam = params.get("month");
        if (monthParam != null) {
            month = Integer.parseInt(String.valueOf(monthParam));
        }

        // For example, month 6 moves the cutoff back six months from now, and every row whose
        // begin time is on or before it is selected.
        Date date = DateUtil.addMonth(new Date(), -1 * month);

        // clean task detail data
        SqlBuilder detailSelectSql = new SqlBuilder();
        detailSelectSql.append("select fdetailid from t_frm_task_detail where fdetailbegin<=?", new Object[] { date });
        String deleteSql = "delete from t_frm_task_detail where fdetailid = ?";
        selectAndDelete("FrmTaskEntryCleanTask_detail", detailSelectSql, "fdetailid", deleteSql);

        // clean task entry data
        SqlBuilder entrySelectSql = new SqlBuilder();
        entrySelectSql.append("select fentryid from t_frm_task_entry where fentrybegin<=?", new Object[] { date });
        deleteSql = "delete from t_frm_task_entry where fentryid = ?";
        selectAndDelete("FrmTaskEntryCleanTask_entry", entrySelectSql, "fentryid", deleteSql);

        // clean task time spent data
        SqlBuilder timeEntrySelectSql = new SqlBuilder();
        timeEntrySelectSql.append("select fentryid from t_frm_task_timespent where fbegin<=?", new Object[] { date });
        deleteSql = "delete from t_frm_task_timespent where fentryid = ?";
        selectAndDelete("FrmTaskEntryCleanTask_timeEntry", timeEntrySelectSql, "fentryid", deleteSql);
    }

    /**
     * Runs the select, reads each row's key as a long and collects the keys as one-element
     * parameter arrays for the delete statement.
     */
    private void selectAndDelete(String algoKey, SqlBuilder selectSb, String primaryKeyField, String deleteSql) {
        try (DataSet dataSet = DB.queryDataSet(algoKey, DB_ROUTE, selectSb)) {
            // A null data set means there is nothing to delete, so no statement runs.
            if (dataSet == null) {
                return;
            }
            List<Object[]> pkIds = new ArrayList<>();
            for (Row row : dataSet) {
                pkIds.add(new Object[] { row.getLong(primaryKeyField) });

                // Flushes every 1999 keys so that no batch grows without limit, for example 4500 rows
                // give batches of 1999, 1999 and then 502.
                if (pkIds.size() == 1999) {
                    DB.executeBatch(DB_ROUTE, deleteSql, pkIds);
                    pkIds.clear();
                }
            }
            // Deletes the keys left over after the last full batch, and skips the call when the count
            // divides evenly or nothing matched.
            if (pkIds.size() > 0) {
                DB.executeBatch(DB_ROUTE, deleteSql, pkIds);
            }
        }
    }

}
