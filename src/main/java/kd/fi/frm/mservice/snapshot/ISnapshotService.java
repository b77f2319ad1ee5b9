/*
 * Service contract for period snapshots, obtained through FrmServiceFactory as
 * BizPeriodSnapshotHelper.getSnapshotService shows. It covers reading a plan's available
 * snapshots, getting snapshots for the previous or current period, saving a snapshot with a
 * reason, disabling snapshots by plan, plan detail or id with a DisableReasonEnum, and enabling
 * them again by id.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;

public interface ISnapshotService {

    /**
     * 获取指定方案的可用快照数据
     */
    PlanSnapshotVO queryAvailableSnapshotVOByPlan(long planId, long acctOrgId, long periodId, Set<Long> bizOrgIds);

    /**
     * The result is an Optional, so callers must handle the case where no snapshot id is returned.
     */
    Optional<Long> checkOrGetPrePeriodSnapshot(long planDetId, long acctOrgId, long periodId, Set<Long> bizOrgIds);

    /**
     * Keyed by a plan detail id, like the previous-period method.
     */
    Optional<Long> checkOrGetCurPeriodSnapshot(long planDetId, long acctOrgId, long periodId, Set<Long> bizOrgIds);

    BizPeriodSnapshot getSnapshotById(long snapshotId);

    /**
     * Here the reason is a free string, while the disable methods take a DisableReasonEnum.
     */
    void saveSnapshot(BizPeriodSnapshot snapshot, String reason);

    /**
     * 按方案分录禁用快照
     */
    void disableSnapshotByPlanDetailIds(Set<Long> planDetailIds, DisableReasonEnum reason);

    /**
     * 按方案禁用快照
     */
    void disableSnapshotByPlanIds(Set<Long> planIds, DisableReasonEnum reason);

    /**
     * 通过快照id禁用快照
     */
    void disableSnapshotById(List<Long> snapshotId, DisableReasonEnum reason);

    Tuple<Set<Long>, Set<Long>> querySnapshotPlanAndPlanDetail(Set<Long> ruleIds);

    Map<Long, Set<Long>> querySnapshotByRuleId(Set<Long> ruleIds);

    /**
     * Returns ids in a list, which can then be passed to disableSnapshotById.
     */
    List<Long> querySnapshotIdToDisable(Long bizOrgId, String appId, Long periodId);

    /**
     * 启用传入的快照id
     */
    void enableSnapshotByIds(List<Long> toEnableSnapIds);

    /**
     * @return 是否存在快照：true表示有快照
     */
    boolean existSnapshot();

    /**
     * @return snapshot id set
     */
    Set<Long> querySnapshotIdToEnableByBizOrgIds(Long planId, Long acctOrgId, Long periodId, Set<Long> bizOrgIds);
}
