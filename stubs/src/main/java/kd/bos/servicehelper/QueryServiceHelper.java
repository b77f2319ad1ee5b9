/* Stand-in for the host platform's query service: flat rows of an entity through the ORM stand-in. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        DataSet dataSet = ORM.query(entityName, selectFields, filters);
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            DynamicObject object = rows.addNew();
            for (Field field : fields) {
                object.set(field.getName(), row.get(field.getName()));
            }
        }
        return rows;
    }

    /**
     * This stub ignores algoKey and orderBys, so rows come in no set order, unlike the platform,
     * which sorts by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.query(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.query(entityName, "id", filters).hasNext();
    }
}
