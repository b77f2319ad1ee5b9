/* Stand-in for the host platform's ORM string helpers; the same checks as kd.bos.dataentity.utils.StringUtils. */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
