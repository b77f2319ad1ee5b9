/* Stand-in for the host platform's kd.bos.algo: groups the rows of a data set and aggregates them. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Field> out = new ArrayList<>();
    private final List<Function<List<Object[]>, Object>> aggs = new ArrayList<>();
    private boolean done;

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        keys = new int[fields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(fields[i]);
            out.add(meta.getFields()[keys[i]]);
        }
    }

    public GroupbyDataSet sum(String field) {
        int i = meta.getFieldIndex(field);
        return add(field, meta.getFields()[i].getDataType(), g -> {
            BigDecimal s = null;
            boolean l = true;
            for (Object[] r : g) {
                if (r[i] != null) {
                    l &= r[i] instanceof Long || r[i] instanceof Integer;
                    s = s == null ? Row.dec(r[i]) : s.add(Row.dec(r[i]));
                }
            }
            return s == null || !l ? s : (Object) s.longValue();
        });
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        int i = meta.getFieldIndex(field);
        return add(alias, DataType.StringType, g -> {
            String s = null;
            for (Object[] r : g) {
                if (r[i] != null) {
                    s = (s == null ? "" : s + separator) + r[i];
                }
            }
            return s;
        });
    }

    public GroupbyDataSet agg(CustomAggFunction<?> fn, String field, String alias) {
        int i = meta.getFieldIndex(field);
        return add(alias, fn.getResultType(), g -> run(fn, g, i));
    }

    public DataSet finish() {
        if (done) {
            throw new IllegalStateException("GroupbyDataSet has been finished");
        }
        done = true;
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] k = new Object[keys.length];
            for (int j = 0; j < k.length; j++) {
                k[j] = r[keys[j]];
            }
            groups.computeIfAbsent(Arrays.asList(k), x -> new ArrayList<>()).add(r);
        }
        List<Object[]> res = new ArrayList<>();
        groups.forEach((k, g) -> {
            Object[] o = Arrays.copyOf(k.toArray(), out.size());
            for (int j = 0; j < aggs.size(); j++) {
                o[keys.length + j] = aggs.get(j).apply(g);
            }
            res.add(o);
        });
        return new DataSet(new RowMeta(out.toArray(new Field[0])), res);
    }

    private GroupbyDataSet add(String alias, DataType type, Function<List<Object[]>, Object> fn) {
        out.add(new Field(alias, type));
        aggs.add(fn);
        return this;
    }

    private static <T> Object run(CustomAggFunction<T> fn, List<Object[]> g, int i) {
        T a = fn.newAggValue();
        for (Object[] r : g) {
            a = fn.addValue(a, r[i]);
        }
        return fn.getResult(a);
    }
}
