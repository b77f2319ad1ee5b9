/*
 * Read-only view of one snapshot header that SnapshotServiceImpl uses to match snapshots by
 * period, plan detail and business-org set.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.HashSet;
import java.util.Set;

/**
 * 对账快照视图对象
 *
 */
public class SnapshotVO {

    /**
     * 快照id
     */
    private long id;

    /**
     * 方案明细id
     */
    private long planDetailId;

    /**
     * 核算组织id
     */
    private long acctOrgId;
    /**
     * 期间id
     */
    private long periodId;
    /**
     * 业务组织集合; 一对多时, 为空
     */
    private Set<Long> bizOrgIds;

    public SnapshotVO(long id, long planDetailId, long acctOrgId, long periodId, Set<Long> bizOrgIds) {
        this.id = id;
        this.planDetailId = planDetailId;
        this.acctOrgId = acctOrgId;
        // The business-org set is copied into the object's own HashSet, and a null argument leaves
        // it empty. Callers can therefore compare it with equals without a null check.
        this.bizOrgIds = new HashSet<>();
        this.periodId = periodId;
        if (bizOrgIds != null) {
            this.bizOrgIds.addAll(bizOrgIds);
        }
    }

    public long getId() {
        return id;
    }

    public long getPlanDetailId() {
        return planDetailId;
    }

    public long getAcctOrgId() {
        return acctOrgId;
    }

    /**
     * Returns the internal set itself, so changes made to it affect later matching.
     */
    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public long getPeriodId() {
        return periodId;
    }
}
