/* Stand-in for the host platform's filter comparison names. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_than_or_equals = ">=";
}
