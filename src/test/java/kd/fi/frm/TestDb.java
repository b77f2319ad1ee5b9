/*
 * Gives the tests raw SQL on the "fi" database route and entity objects created, saved and loaded
 * through the platform's service helpers, so test data can be seeded and checked either way. The
 * SQL helpers share one route; the entity helpers go by entity name and id.
 */
package kd.fi.frm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: raw SQL on the test database, and entity objects stored and loaded as the app does. */
public final class TestDb {
    private static final DBRoute ROUTE = DBRoute.of("fi");

    public static void exec(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    public static void clear(String... tables) {
        for (String table : tables) {
            // The table name is joined into the SQL text with no parameter, so each name must be a
            // plain table name; the delete has no where clause and empties the table.
            exec("delete from " + table);
        }
    }

    public static DataSet query(String sql, Object... params) {
        return DB.queryDataSet("test", ROUTE, sql, params);
    }

    public static long count(String sql, Object... params) {
        // The argument is the rest of the statement after "from": "t_frm_task where fid = ?" runs
        // "select count(*) c from t_frm_task where fid = ?" and reads c from the first row.
        return query("select count(*) c from " + sql, params).next().getLong("c");
    }

    public static DynamicObject create(String entity) {
        return (DynamicObject) MetadataServiceHelper.getDataEntityType(entity).createInstance();
    }

    public static long save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        // The id is read from the object after the save, and callers use it as the stored row's
        // id.
        return object.getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        // Only the id field is loaded, and the result map is looked up by the boxed id.
        return BusinessDataServiceHelper.loadFromCache(entity, "id", new QFilter("id", "=", id).toArray()).get(id);
    }

    /** A data rule entry: data type, business entity, common filter, amount type and disable flag. */
    public static void ruleEntry(DynamicObject rule, String dataType, String bizObj, long filterId, long amountType, String disable) {
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("datatype", dataType);
        entry.set("bizobj", bizObj);
        entry.set("commonfilter", filterId);
        entry.set("amttype", amountType);
        // The data filter is not set here; a caller that needs one sets datafilter_tag on the
        // added entry afterwards.
        entry.set("amount_tag", "amount");
        entry.set("disable", disable);
    }
}
