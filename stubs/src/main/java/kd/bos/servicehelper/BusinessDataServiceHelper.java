/* Stand-in for the host platform's business data service: whole objects through the ORM stand-in. */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * Every matching object whole (header fields and entry rows), keyed by its Long id; the
     * selected properties are all part of the whole object.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(entityName, filters);
    }
}
