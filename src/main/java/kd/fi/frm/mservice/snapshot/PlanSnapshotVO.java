/*
 * Result object that pairs each plan detail id with a snapshot id for one plan.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * 方案快照VO
 */
public class PlanSnapshotVO {

    private List<SnapshotPair> pairs;

    public PlanSnapshotVO() {
        // Starts with an empty, mutable list, so the getter never returns null and callers add
        // pairs to it directly.
        this.pairs = new ArrayList<>(1);
    }

    public List<SnapshotPair> getPairs() {
        return pairs;
    }

    /**
     * Package-private and immutable, so only code in this package can create pairs, and the ids
     * cannot change after construction.
     */
    static class SnapshotPair {
        private long planDetailId;

        private long snapshotId;

        public SnapshotPair(long planDetailId, long snapshotId) {
            this.planDetailId = planDetailId;
            this.snapshotId = snapshotId;
        }

        public long getPlanDetailId() {
            return planDetailId;
        }

        public long getSnapshotId() {
            return snapshotId;
        }
    }
}
