/*
 * Snapshot settings of a reconciliation run.
 */
package kd.fi.frm.common.model;

public class BizSnapshotConfig {

    /**
     * Whether a run whose amounts agree stores its business rows as a snapshot.
     */
    private boolean saveSnapshot;

    public boolean isSaveSnapshot() {
        return saveSnapshot;
    }

    public void setSaveSnapshot(boolean saveSnapshot) {
        this.saveSnapshot = saveSnapshot;
    }
}
