/*
 * Data types of reconciliation data: balances, whose closing balance a snapshot keeps, and amounts
 * of the period.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashSet;
import java.util.Set;

public enum BizDataTypeEnum {
    BALANCE("1", true),
    AMOUNT("2", false);

    private final String value;

    private final boolean snapshot;

    BizDataTypeEnum(String value, boolean snapshot) {
        this.value = value;
        this.snapshot = snapshot;
    }

    /**
     * The values of the data types that snapshots are kept for.
     */
    public static Set<String> getSnapshotDataType() {
        Set<String> types = new HashSet<>();
        for (BizDataTypeEnum type : values()) {
            if (type.snapshot) {
                types.add(type.value);
            }
        }
        return types;
    }
}
