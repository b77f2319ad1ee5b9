/* Stand-in for the host platform's kd.bos.algo: a single-use, in-memory data set; every operation
   consumes it and returns new data sets. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int state;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    private List<Object[]> take() {
        if (state != 0) {
            throw new IllegalStateException("DataSet has been used");
        }
        state = 2;
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        take();
        state = 1;
        return this;
    }

    @Override
    public boolean hasNext() {
        if (state != 1) {
            iterator();
        }
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    /**
     * Does nothing in this stub, unlike the platform's DataSet, whose close releases the data
     * set's resources.
     */
    @Override
    public void close() {
    }

    public DataSet copy() {
        List<Object[]> r = new ArrayList<>(take());
        state = 0;
        return new DataSet(meta, r);
    }

    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<Object[]> src = take();
        Expr[] e = new Expr[filters.length];
        List<List<Object[]>> out = new ArrayList<>();
        for (int i = 0; i <= e.length; i++) {
            out.add(new ArrayList<>());
            if (i < e.length) {
                e[i] = Expr.parse(filters[i], meta, false);
            }
        }
        for (Object[] r : src) {
            int i = 0;
            while (i < e.length && !e[i].test(r)) {
                i++;
            }
            out.get(i).add(r);
        }
        DataSet[] res = new DataSet[includeOther ? e.length + 1 : e.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = new DataSet(meta, out.get(i));
        }
        return res;
    }

    public DataSet filter(String expr) {
        return splitByFilter(new String[] {expr}, false)[0];
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> c = (a, b) -> 0;
        for (String s : fields) {
            String[] p = s.trim().split("\\s+");
            int i = meta.getFieldIndex(p[0]);
            Comparator<Object[]> k = Comparator.comparing((Object[] a) -> a[i], Comparator.nullsFirst(Expr::cmp));
            c = c.thenComparing(p.length > 1 && p[1].equalsIgnoreCase("desc") ? k.reversed() : k);
        }
        List<Object[]> out = new ArrayList<>(take());
        out.sort(c);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, take(), fields);
    }

    public DataSet select(String[] exprs) {
        Field[] f = new Field[exprs.length];
        Expr[] e = new Expr[exprs.length];
        for (int i = 0; i < e.length; i++) {
            e[i] = Expr.parse(exprs[i], meta, true);
            f[i] = e[i].out(exprs[i], meta);
        }
        return calc(new RowMeta(f), r -> {
            Object[] o = new Object[e.length];
            for (int i = 0; i < e.length; i++) {
                o[i] = e[i].eval(r);
            }
            return o;
        });
    }

    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta, false);
        return add(new Field[] {new Field(alias, e.type)}, e);
    }

    public DataSet addNullField(String... fields) {
        Field[] f = new Field[fields.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(fields[i], DataType.ObjectType);
        }
        return add(f);
    }

    public DataSet updateField(String field, String expr) {
        return updateFields(new String[] {field}, new String[] {expr});
    }

    public DataSet updateFields(String[] fields, String[] exprs) {
        int[] k = new int[fields.length];
        Expr[] e = new Expr[fields.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = meta.getFieldIndex(fields[i]);
            e[i] = Expr.parse(exprs[i], meta, false);
        }
        return calc(meta, r -> {
            Object[] o = r.clone();
            for (int i = 0; i < k.length; i++) {
                o[k[i]] = e[i].eval(r);
            }
            return o;
        });
    }

    public DataSet map(MapFunction fn) {
        return calc(fn.getResultRowMeta(), r -> fn.map(new Row(meta, r)));
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(take());
        for (DataSet d : others) {
            if (d.meta.getFields().length != meta.getFields().length) {
                throw new IllegalArgumentException("Union of data sets with different column counts");
            }
            out.addAll(d.take());
        }
        return new DataSet(meta, out);
    }

    private DataSet add(Field[] added, Expr... e) {
        int n = meta.getFields().length;
        Field[] f = Arrays.copyOf(meta.getFields(), n + added.length);
        System.arraycopy(added, 0, f, n, added.length);
        return calc(new RowMeta(f), r -> {
            Object[] o = Arrays.copyOf(r, f.length);
            for (int i = 0; i < e.length; i++) {
                o[n + i] = e[i].eval(r);
            }
            return o;
        });
    }

    private DataSet calc(RowMeta m, Function<Object[], Object[]> fn) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            out.add(fn.apply(r));
        }
        return new DataSet(m, out);
    }
}
