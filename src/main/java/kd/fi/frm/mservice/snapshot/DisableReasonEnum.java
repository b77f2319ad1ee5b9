/*
 * Reasons a snapshot was disabled. Each constant carries a fixed string code, read through
 * getValue, and is passed to the disable methods of ISnapshotService.
 */
package kd.fi.frm.mservice.snapshot;

/**
 * desc: 快照失效原因
 */
public enum DisableReasonEnum {
    ANTICLOSEPERIOD("1"),
    PLAN_MODIFY("2"),
    RULE_MODIFY("3"),
    COMMON_FILTER_MODIFY("4"),
    API("5"),
    DISABLE_NEXT_PERIODS("6");

    private final String value;

    DisableReasonEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
