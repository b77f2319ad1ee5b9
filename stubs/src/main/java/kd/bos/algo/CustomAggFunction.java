/* Stand-in for the host platform's kd.bos.algo: a user-defined aggregate applied per group. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class CustomAggFunction<T> implements Serializable {
    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.resultType = resultType;
    }

    public DataType getResultType() {
        return resultType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract Object getResult(T aggValue);
}
