/*
 * The "distinctGroupConcat" aggregate: the distinct non-null values of a group, in order of first
 * appearance, joined by ",". A value that is itself a ","-joined list counts as its parts, so
 * concatenating results again stays distinct.
 */
package kd.fi.frm.mservice.algo;

import java.util.LinkedHashSet;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class DistinctConcatAggFunction extends CustomAggFunction<LinkedHashSet<String>> {

    private static final long serialVersionUID = 1L;

    public DistinctConcatAggFunction(String name, DataType resultType) {
        super(name, resultType);
    }

    @Override
    public LinkedHashSet<String> newAggValue() {
        return new LinkedHashSet<>();
    }

    @Override
    public LinkedHashSet<String> addValue(LinkedHashSet<String> aggValue, Object value) {
        if (value != null) {
            for (String part : String.valueOf(value).split(",")) {
                if (!part.isEmpty()) {
                    aggValue.add(part);
                }
            }
        }
        return aggValue;
    }

    @Override
    public Object getResult(LinkedHashSet<String> aggValue) {
        return aggValue.isEmpty() ? null : String.join(",", aggValue);
    }
}
