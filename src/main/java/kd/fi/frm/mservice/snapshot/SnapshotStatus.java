/*
 * Status of a snapshot: temp when saved, enable once the period's reconciliation is confirmed,
 * disable when it no longer holds. getValue is the stored code.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SnapshotStatus {
    temp("0"),
    enable("1"),
    disable("2");

    private final String value;

    SnapshotStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Every status but the given ones.
     */
    public static List<SnapshotStatus> exclude(SnapshotStatus... excluded) {
        List<SnapshotStatus> statuses = new ArrayList<>(Arrays.asList(values()));
        statuses.removeAll(Arrays.asList(excluded));
        return statuses;
    }
}
