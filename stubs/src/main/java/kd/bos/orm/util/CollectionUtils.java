/* Stand-in for the host platform's ORM collection helpers; the same checks as kd.bos.util.CollectionUtils. */
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
