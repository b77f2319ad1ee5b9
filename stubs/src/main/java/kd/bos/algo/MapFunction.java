/* Stand-in for the host platform's kd.bos.algo: maps each row of a data set to a new row. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
