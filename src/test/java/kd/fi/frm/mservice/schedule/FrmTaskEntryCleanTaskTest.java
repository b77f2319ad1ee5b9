/*
 * Tests the task that deletes rows begun more than a given number of months ago from three task
 * tables (detail, entry and time spent). Each test seeds rows with the same ids in all three
 * tables, begun some months back. It then runs the task through TaskRunner.main or execute and
 * checks what survives per id. remaining gives 3 for an untouched id and 0 for one deleted
 * everywhere.
 */
package kd.fi.frm.mservice.schedule;

import static kd.fi.frm.TestDb.count;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.frm.TestDb;

class FrmTaskEntryCleanTaskTest {

    @BeforeEach
    void clear() {
        TestDb.clear("t_frm_task_detail", "t_frm_task_entry", "t_frm_task_timespent");
    }

    private static Date monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** Rows with ids from, from+1, .. in each table, begun the given months ago. */
    private static void insert(long from, int rows, int months) {
        List<Object[]> params = new ArrayList<>();
        for (long id = from; id < from + rows; id++) {
            params.add(new Object[] {id, monthsAgo(months)});
        }
        DB.executeBatch(DBRoute.of("fi"), "insert into t_frm_task_detail (fdetailid, fdetailbegin) values (?, ?)", params);
        DB.executeBatch(DBRoute.of("fi"), "insert into t_frm_task_entry (fentryid, fentrybegin) values (?, ?)", params);
        DB.executeBatch(DBRoute.of("fi"), "insert into t_frm_task_timespent (fentryid, fbegin) values (?, ?)", params);
    }

    private static long remaining(long id) {
        return count("t_frm_task_detail where fdetailid = ?", id) + count("t_frm_task_entry where fentryid = ?", id)
                + count("t_frm_task_timespent where fentryid = ?", id);
    }

    @Test
    void runnerDeletesRowsBegunBeforeTheMonthsInBatches() throws Exception {
        // 4100 rows are four months old and one row is two months old; with month=3 only id 9001
        // is expected to survive, in every table.
        insert(1, 4100, 4);
        insert(9001, 1, 2);
        TaskRunner.main(new String[] {FrmTaskEntryCleanTask.class.getName(), "month=3"});
        assertEquals(1, count("t_frm_task_detail"));
        assertEquals(1, count("t_frm_task_entry"));
        assertEquals(1, count("t_frm_task_timespent"));
        assertEquals(3, remaining(9001));
    }

    @Test
    void withoutMonthSixMonthsAreKept() {
        // With no month parameter the seven-month row is deleted and the five-month row kept, so
        // the default cutoff lies between five and seven months.
        insert(1, 1, 7);
        insert(2, 1, 5);
        new FrmTaskEntryCleanTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(0, remaining(1));
        assertEquals(3, remaining(2));
    }

    @Test
    void nonNumericMonthFails() {
        insert(1, 1, 7);
        Map<String, Object> params = Map.of("month", "three");
        // A non-numeric month throws before anything is deleted, so all three rows of id 1 remain.
        assertThrows(NumberFormatException.class, () -> new FrmTaskEntryCleanTask().execute(RequestContext.get(), params));
        assertEquals(3, remaining(1));
    }
}
