/*
 * Reads the task table t_frm_task.
 */
package kd.fi.frm.common.task;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class TaskDao {

    /**
     * Status of a task that ran to its end.
     */
    public static final String STATUS_FINISHED = "finished";

    /**
     * Status of a task that was cancelled.
     */
    public static final String STATUS_CANCELLED = "cancelled";

    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /**
     * True when the task's row says it is finished or cancelled; a task without a row is not over.
     */
    public static boolean isTaskOver(TaskInfo taskInfo) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fstatus from t_frm_task where fid = ?", taskInfo.getId());
        try (DataSet ds = DB.queryDataSet("TaskDao.isTaskOver", DB_ROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                String status = ds.next().getString("fstatus");
                if (STATUS_FINISHED.equals(status) || STATUS_CANCELLED.equals(status)) {
                    return true;
                }
            }
        }
        return false;
    }
}
