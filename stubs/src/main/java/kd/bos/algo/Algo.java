/* Stand-in for the host platform's kd.bos.algo: entry point creating data set builders. */
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
