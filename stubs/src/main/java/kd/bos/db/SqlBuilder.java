/* Stand-in for the host platform's SQL builder: SQL text with its values kept apart as parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends text + " in (?,...)"; no values give " in (null)", which matches no row.
     */
    public SqlBuilder appendIn(String text, List<?> values) {
        sql.append(text).append(" in (");
        sql.append(values.isEmpty() ? "null" : String.join(",", Collections.nCopies(values.size(), "?")));
        sql.append(")");
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
