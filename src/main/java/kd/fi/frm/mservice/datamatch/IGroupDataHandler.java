/*
 * Receives the rows that CollectionCompGroupEngine pairs: left and right rows of one group, or one
 * row of a side alone.
 */
package kd.fi.frm.mservice.datamatch;

import java.util.List;

import kd.bos.algo.Row;

public interface IGroupDataHandler {

    /**
     * @return false to stop the engine (honoured while rows are handed over alone)
     */
    boolean handle(List<Row> left, List<Row> right);
}
