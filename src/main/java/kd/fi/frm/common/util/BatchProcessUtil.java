/*
 * Runs a query per batch of ids and hands back one data set of all batches.
 */
package kd.fi.frm.common.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {

    /**
     * Splits the ids into batches of at most batchSize and unions the data sets that the query
     * returns for each batch. No ids run the query once with an empty batch.
     */
    public static <T> DataSet batchQueryDataSet(int batchSize, Collection<T> ids, Function<List<T>, DataSet> query) {
        List<List<T>> batches = ids.isEmpty() ? Collections.singletonList(Collections.emptyList())
                : Lists.partition(new ArrayList<>(ids), batchSize);
        DataSet result = query.apply(batches.get(0));
        for (int i = 1; i < batches.size(); i++) {
            result = result.union(query.apply(batches.get(i)));
        }
        return result;
    }
}
