/*
 * Stand-in for the host platform's query filter: property, comparison and value, turned into SQL by
 * the ORM stand-in (kd.bos.orm.ORM) with the value always as a parameter, so a compare with null
 * matches no row, as in SQL. An in-list without values matches no row. joinSQL gives a filter whose
 * SQL is joined to the entity's main table as written.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private static final List<String> COMPARES = Arrays.asList("=", "!=", ">=");

    private final String property;
    private final String cp;
    private final Object value;
    private final String joinSql;

    public QFilter(String property, String cp, Object value) {
        this(property, cp.trim().toLowerCase(), value, null);
    }

    private QFilter(String property, String cp, Object value, String joinSql) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.joinSql = joinSql;
    }

    public static QFilter joinSQL(String entityName, String sql, Object[] params) {
        return new QFilter(entityName, null, params, sql);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean isJoin() {
        return joinSql != null;
    }

    /**
     * The SQL of this filter, its values added to params; columnOf turns the property into its column.
     */
    public String toSQL(Function<String, String> columnOf, List<Object> params) {
        if (joinSql != null) {
            params.addAll(Arrays.asList((Object[]) value));
            return joinSql;
        }
        String column = columnOf.apply(property);
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return "1=0";
            }
            params.addAll(values);
            return column + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("unsupported compare " + cp);
        }
        params.add(value);
        return column + " " + cp + " ?";
    }
}
