/* Stand-in for the host platform's kd.bos.algo: one row of a data set, with converting getters. */
package kd.bos.algo;

import java.math.BigDecimal;

public final class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    static BigDecimal dec(Object v) {
        return v == null ? null : v instanceof BigDecimal d ? d : new BigDecimal(String.valueOf(v).trim());
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal d = getBigDecimal(field);
        return d == null ? null : d.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return dec(get(field));
    }
}
