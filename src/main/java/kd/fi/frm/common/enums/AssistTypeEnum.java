/*
 * Tabs of a reconciliation plan, by the index a tab service reports.
 */
package kd.fi.frm.common.enums;

public enum AssistTypeEnum {
    /**
     * The account tab, compared without assist mapping.
     */
    Acct(1);

    private final int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
