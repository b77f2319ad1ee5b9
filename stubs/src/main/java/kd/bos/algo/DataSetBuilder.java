/* Stand-in for the host platform's kd.bos.algo: collects rows into an in-memory data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.getFields().length) {
            throw new IllegalArgumentException("Expected " + meta.getFields().length + " values, got " + values.length);
        }
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
