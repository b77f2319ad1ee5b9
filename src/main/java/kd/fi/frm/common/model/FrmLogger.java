/*
 * Logger of a reconciliation run's data sets.
 */
package kd.fi.frm.common.model;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FrmLogger {

    private static final Log logger = LogFactory.getLog(FrmLogger.class);

    /**
     * Logs the title, the columns and each row at debug level from a copy, so the given data set
     * stays usable.
     */
    public void logDataSet(String title, DataSet dataSet) {
        DataSet copy = dataSet.copy();
        logger.debug("{}: {}", title, String.join(",", copy.getRowMeta().getFieldNames()));
        for (Row row : copy) {
            Object[] values = new Object[copy.getRowMeta().getFields().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            logger.debug("{}: {}", title, java.util.Arrays.toString(values));
        }
    }
}
