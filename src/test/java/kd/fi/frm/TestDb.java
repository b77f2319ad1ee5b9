package kd.fi.frm;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Raw SQL on the test database, for setting up and reading rows. */
public final class TestDb {
    private static final DBRoute ROUTE = DBRoute.of("fi");

    public static void exec(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    public static void clear(String... tables) {
        for (String table : tables) {
            exec("delete from " + table);
        }
    }

    public static DataSet query(String sql, Object... params) {
        return DB.queryDataSet("test", ROUTE, sql, params);
    }

    public static long count(String sql, Object... params) {
        return query("select count(*) c from " + sql, params).next().getLong("c");
    }
}
