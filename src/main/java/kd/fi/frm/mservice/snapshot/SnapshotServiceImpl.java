/*
 * Reads, creates, enables and disables business opening-balance snapshots stored as
 * frm_snapshot_result records, using ISnapshotDAO for queries and status updates. Lookups build a
 * QFilter list (accounting org, period, plan or plan detail, status) and then match each
 * SnapshotVO's business-org set, where an empty requested set matches every snapshot. saveSnapshot
 * first disables the non-disabled snapshots of the same plan detail, org and business-org set from
 * the saved period onward, then stores the new record in temp status. Bulk disabling splits ids
 * into batches of 1000 for the query and 2000 for each status update.
 */
package kd.fi.frm.mservice.snapshot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.frm.mservice.FrmServiceFactory;

/**
 * 业务期初快照服务实现
 */
public class SnapshotServiceImpl implements ISnapshotService {

    /**
     * Route for the "fi" database.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");
    private static final Log logger = LogFactory.getLog(SnapshotServiceImpl.class);
    /**
     * Assigned once per instance from FrmServiceFactory; every query and status change in this
     * class goes through it.
     */
    private ISnapshotDAO snapshotDao = FrmServiceFactory.getService(ISnapshotDAO.class);

    /**
     * Entity whose metadata saveSnapshot uses to build the new snapshot record.
     */
    private static final String BIZ_SNAPSHOT_ENTITY = "frm_snapshot_result";

    /**
     * Matches every status except disable. Lookups that must ignore disabled snapshots share this
     * filter, and the disable paths use it so that already-disabled rows are not updated again.
     */
    private static final QFilter EFFECTS_STATUS_FILTER = new QFilter("status", QCP.in, SnapshotStatus.exclude(SnapshotStatus.disable).stream().map(SnapshotStatus::getValue).collect(Collectors.toList()));


    /**
     * 查询可用的业务期初快照
     *
     * @param planId     方案id
     * @param acctOrgId  核算组织id
     * @param periodId   当前期间
     * @param bizOrgIds  业务组织; 一对多时,为空
     * @return 上期可用的业务期初快照的方案明细vo
     */
    @Override
    public PlanSnapshotVO queryAvailableSnapshotVOByPlan(long planId, long acctOrgId, long periodId, Set<Long> bizOrgIds) {

        // The snapshot is read from the period before periodId. With no earlier period there is
        // nothing to use, so the method returns null.
        DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(periodId, false);
        if (prePeriod == null) {
            return null;
        }

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("org", QCP.equals, acctOrgId));
        qFilters.add(new QFilter("period", QCP.equals, prePeriod.getLong("id")));   // 上期
        qFilters.add(new QFilter("reconscheme", QCP.equals, planId));   // 对账方案
        // Only enabled snapshots count here, unlike existsPeriodSnapshot, which also accepts temp
        // ones.
        qFilters.add(new QFilter("status", QCP.equals, SnapshotStatus.enable.getValue()));  //  已启用

        // An empty bizOrgIds keeps every snapshot the filters return, so a one-to-many plan gets
        // all its plan details.
        List<SnapshotVO> availableVOs = querySnapShotMatchBizOrgIds(qFilters, bizOrgIds);
        if (availableVOs.isEmpty()) {
            return null;
        }
        PlanSnapshotVO planSnapshotVO = new PlanSnapshotVO();
        // One pair per matching snapshot, keyed by the snapshot's plan detail id.
        for (SnapshotVO snapshotVO : availableVOs) {
            planSnapshotVO.getPairs().add(new PlanSnapshotVO.SnapshotPair(snapshotVO.getPlanDetailId(), snapshotVO.getId()));
        }

        return planSnapshotVO;
    }

    /**
     * 查询单个快照id
     *
     * @param qFilters  查询条件
     * @param bizOrgIds 业务组织列表(匹配用)
     * @return 快照id; 一对多的情况下,bizOrgIds是空的, 取第一个快照
     */
    private Optional<SnapshotVO> queryOneSnapShot(List<QFilter> qFilters, Set<Long> bizOrgIds) {
        List<SnapshotVO> snapshotVOS = snapshotDao.querySnapshots(qFilters);
        if (snapshotVOS.isEmpty()) {
            return Optional.empty();
        }
        // Set.equals ignores order, so {1,2} matches {2,1}. An empty bizOrgIds disables the check
        // and the first row in DAO order wins.
        return snapshotVOS.stream().filter(x -> bizOrgIds.isEmpty() || x.getBizOrgIds().equals(bizOrgIds)).findFirst();
    }


    /**
     * 查询多个快照id
     *
     * @param qFilters  查询条件
     * @param bizOrgIds 业务组织列表(匹配用)
     * @return 匹配业务组织的快照; 一对多的情况下,bizOrgIds是空的, 返回全部快照
     */
    private List<SnapshotVO> querySnapShotMatchBizOrgIds(List<QFilter> qFilters, Set<Long> bizOrgIds) {
        List<SnapshotVO> snapshotVOS = snapshotDao.querySnapshots(qFilters);
        if (snapshotVOS.isEmpty()) {
            return Collections.emptyList();
        }
        // Same matching rule as queryOneSnapShot, but every match is kept.
        return snapshotVOS.stream().filter(x -> bizOrgIds.isEmpty() || x.getBizOrgIds().equals(bizOrgIds)).collect(Collectors.toList());
    }

    @Override
    public Optional<Long> checkOrGetPrePeriodSnapshot(long planDetailId, long acctOrgId, long periodId, Set<Long> bizOrgIds) {
        // The helper returns 0 when nothing matches, so any positive id counts as found.
        long snapshot = existsPeriodSnapshot(acctOrgId, bizOrgIds, planDetailId, periodId, true);
        if (snapshot > 0) {
            return Optional.of(snapshot);
        }
        return Optional.empty();
    }


    @Override
    public Optional<Long> checkOrGetCurPeriodSnapshot(long planDetailId, long acctOrgId, long periodId, Set<Long> bizOrgIds) {
        // Same as the previous-period check, but against periodId itself.
        long snapshot = existsPeriodSnapshot(acctOrgId, bizOrgIds, planDetailId, periodId, false);
        if (snapshot > 0) {
            return Optional.of(snapshot);
        }
        return Optional.empty();
    }


    /**
     * 根据id查询业务期初快照
     *
     * @param snapshotId 快照ID
     * @return 业务期初快照DTO
     */
    @Override
    public BizPeriodSnapshot getSnapshotById(long snapshotId) {
        BizPeriodSnapshot snapshot = new BizPeriodSnapshot();
        // The id filter alone selects the row; the empty set switches off business-org matching.
        Optional<SnapshotVO> voOptional = queryOneSnapShot(Arrays.asList(new QFilter("id", "=", snapshotId).toArray()), Collections.emptySet());
        if (!voOptional.isPresent()) {
            // A missing id is an error here rather than an empty result.
            throw new RuntimeException("No snapshot found for id " + snapshotId);
        }
        snapshot.setAcctOrgId(voOptional.get().getAcctOrgId());
        snapshot.setPeriodId(voOptional.get().getPeriodId());
        snapshot.setPlanDetailId(voOptional.get().getPlanDetailId());
        // Detail rows come from a separate DAO call, not from the header query.
        List<BizPeriodSnapshotDetail> details = snapshotDao.queryBizEntry(snapshotId);
        snapshot.setDetails(details);
        return snapshot;
    }

    /**
     * 保存业务期初快照
     *
     * @param snapshot 业务期初快照
     */
    @Override
    public void saveSnapshot(BizPeriodSnapshot snapshot, String reasonMsg) {

        // 快照对象
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(BIZ_SNAPSHOT_ENTITY);
        DynamicObject snapshotDyn = (DynamicObject) entityType.createInstance();

        // 快照头信息
        snapshotDyn.set("org", snapshot.getAcctOrgId());
        snapshotDyn.set("period", snapshot.getPeriodId());
        snapshotDyn.set("reconscheme_id", snapshot.getPlanId());
        snapshotDyn.set("plandetailid", snapshot.getPlanDetailId());
        snapshotDyn.set("ruleid", snapshot.getRuleId());
        snapshotDyn.set("bizapp_id", snapshot.getAppId());

        // 业务组织信息; 如果是一对多,则没有
        DynamicObjectCollection bizorgentry = snapshotDyn.getDynamicObjectCollection("bizorgentry");
        // The entry collections are cleared before filling so that they hold exactly the DTO's
        // business orgs and details.
        bizorgentry.clear();
        for (Long bizOrgId : snapshot.getBizOrgIds()) {
            DynamicObject entry = bizorgentry.addNew();
            entry.set("bizorg", bizOrgId);
        }

        // 快照明细
        DynamicObjectCollection dataentry = snapshotDyn.getDynamicObjectCollection("dataentry");
        dataentry.clear();
        // Sequence numbers start at 1 and follow the order of getDetails(); three details get 1, 2
        // and 3.
        int seq = 1;
        for (BizPeriodSnapshotDetail detail : snapshot.getDetails()) {
            DynamicObject entry = dataentry.addNew();
            entry.set("seq", seq++);
            entry.set("currency", detail.getCurrencyId());
            entry.set("assistinfo", detail.getAssistInfo());
            entry.set("app_end", detail.getEndBalance());
        }

        // 保存时,默认临时态
        snapshotDyn.set("status", SnapshotStatus.temp.getValue());
        // 创建人及创建时间
        snapshotDyn.set("creater", RequestContext.get().getCurrUserId());
        snapshotDyn.set("createtime", new Date());

        // 禁用后面期间的快照
        List<QFilter> filters = Arrays.asList(
                new QFilter("plandetailid", QCP.equals, snapshot.getPlanDetailId()),
                new QFilter("period", QCP.large_than_or_equals, snapshot.getPeriodId()),
                EFFECTS_STATUS_FILTER,
                new QFilter("org", QCP.equals, snapshot.getAcctOrgId()));    // 限定核算组织
        // Finds the non-disabled snapshots of this plan detail and org whose period is the saved
        // period or later. Saving period P therefore retires the snapshots of P and of every later
        // period.
        List<SnapshotVO> snapshotVOs = snapshotDao.querySnapshots(filters);
        // Only snapshots with the same business-org set are disabled, so those of other
        // business-org combinations under the same plan detail stay as they are.
        List<Long> disablePks = snapshotVOs.stream().filter(vo ->
                        vo.getBizOrgIds().equals(snapshot.getBizOrgIds()))  // 限定业务组织范围
                .map(SnapshotVO::getId).collect(Collectors.toList());
        // The update and the save run in one new transaction. A failure is logged, the
        // transaction is rolled back, so the disabled snapshots stay as they were, and the
        // exception reaches the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                disableSnapshotById(disablePks, DisableReasonEnum.DISABLE_NEXT_PERIODS);
                // 数据保存
                SaveServiceHelper.save(new DynamicObject[]{snapshotDyn});
            } catch (Exception ex) {
                logger.error("保存对账快照失败", ex);
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 禁用方案明细下的业务期初快照
     *
     * @param planDetailIds 方案明细id
     * @param reason        禁用原因
     */
    @Override
    public void disableSnapshotByPlanDetailIds(Set<Long> planDetailIds, DisableReasonEnum reason) {

        // A null or empty set changes nothing.
        if (CollectionUtils.isEmpty(planDetailIds)) {
            return;
        }
        // Ids go into the IN filter at most 1000 at a time; 2500 plan detail ids give batches of
        // 1000, 1000 and 500.
        for (List<Long> batchDetailIds : Lists.partition(new ArrayList<>(planDetailIds), 1000)) {
            batchUpdateSnapshotStatus(Arrays.asList(
                            new QFilter("plandetailid", QCP.in, batchDetailIds),
                            EFFECTS_STATUS_FILTER),
                    SnapshotStatus.disable,
                    reason.getValue());

        }

    }

    /**
     * Streams the matching snapshot ids and writes the new status every 2000 ids. After the
     * DataSet is closed the remainder is flushed, so 4500 ids give updates of 2000, 2000 and 500.
     * The current user and reasonMsg are recorded with each batch.
     */
    private void batchUpdateSnapshotStatus(List<QFilter> qFilters, SnapshotStatus status, String reasonMsg) {

        // 每轮更新的快照id
        List<Long> batchIds = new ArrayList<>();

        // 分批更新快照状态
        try (DataSet idDS = snapshotDao.querySnapshotIdDataSet(qFilters)) {
            while (idDS.hasNext()) {
                Row row = idDS.next();
                batchIds.add(row.getLong("id"));
                if (batchIds.size() >= 2000) {
                    snapshotDao.updateSnapshotStatus(batchIds, status,
                            RequestContext.getOrCreate().getCurrUserId(), reasonMsg);
                    batchIds.clear();
                }
            }
        }
        if (!batchIds.isEmpty()) {
            snapshotDao.updateSnapshotStatus(batchIds, status,
                    RequestContext.getOrCreate().getCurrUserId(), reasonMsg);
        }
    }


    /**
     * 禁用方案下所有业务期初快照
     *
     * @param planIds 方案id集合
     * @param reason  禁用原因
     */
    @Override
    public void disableSnapshotByPlanIds(Set<Long> planIds, DisableReasonEnum reason) {
        if (CollectionUtils.isEmpty(planIds)) {
            return;
        }
        // Same batching as disableSnapshotByPlanDetailIds, keyed by plan id.
        for (List<Long> batchPlanIds : Lists.partition(new ArrayList<>(planIds), 1000)) {
            batchUpdateSnapshotStatus(Arrays.asList(
                            new QFilter("reconscheme", QCP.in, batchPlanIds),
                            EFFECTS_STATUS_FILTER),
                    SnapshotStatus.disable,
                    reason.getValue());
        }
    }

    @Override
    public void disableSnapshotById(List<Long> snapshotIds, DisableReasonEnum reason) {
        // An empty list skips the DAO call. The list is passed as given, with no batching or
        // status check.
        if (!snapshotIds.isEmpty()) {
            snapshotDao.updateSnapshotStatus(snapshotIds, SnapshotStatus.disable,
                    RequestContext.getOrCreate().getCurrUserId(), reason.getValue());
        }
    }

    /**
     * 查询上期或本期的有效期初快照
     *
     * @param acctOrgId   核算组织ID
     * @param bizOrgIds   扫描的业务组织ID
     * @param planDetailId 当前执行的方案明细id
     * @param periodId    期间Id
     * @param isPrePeriod true-检查上期快照有无; false-检验本期快照有无
     * @return 快照id; 不存在期初快照时为0
     */
    private long existsPeriodSnapshot(Long acctOrgId, Set<Long> bizOrgIds, Long planDetailId, Long periodId, boolean isPrePeriod) {

        // Starts from the given period and moves one period back only for the previous-period
        // check.
        long queryPeriodId = periodId;
        // 查上期快照
        if (isPrePeriod) {
            DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(periodId, false);
            if (prePeriod == null) {
                // No previous period means no snapshot, reported as 0.
                return 0;
            }
            queryPeriodId = prePeriod.getLong("id");
        }

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("org", QCP.equals, acctOrgId));
        qFilters.add(new QFilter("plandetailid", QCP.equals, planDetailId));
        qFilters.add(new QFilter("period", QCP.equals, queryPeriodId));   // 期间
        qFilters.add(EFFECTS_STATUS_FILTER);  //  非禁用
        List<SnapshotVO> snapshotVOS = querySnapShotMatchBizOrgIds(qFilters, bizOrgIds);
        if (snapshotVOS.isEmpty()) {
            return 0;
        }
        // With several matches, the first in DAO order is returned.
        return snapshotVOS.get(0).getId();
    }

    @Override
    public Tuple<Set<Long>, Set<Long>> querySnapshotPlanAndPlanDetail(Set<Long> planIds) {
        // planIds is used as given, without an empty check.
        QFilter planIdFilter = new QFilter("reconscheme", QCP.in, planIds);
        List<QFilter> qFilters = Arrays.asList(planIdFilter, EFFECTS_STATUS_FILTER);
        return snapshotDao.querySnapshotPlanAndPlanDetail(qFilters);
    }

    /**
     * 根据规则id查询对账快照
     *
     * @param ruleIds 规则id
     * @return Map<Long, Set<Long>> key-方案id, value-方案明细id集合
     */
    @Override
    public Map<Long, Set<Long>> querySnapshotByRuleId(Set<Long> ruleIds) {
        // 根据规则id，查询关联的方案id
        if (CollectionUtils.isEmpty(ruleIds)) {
            return new HashMap<>(0);
        }

        // Rules reach snapshots only through their plans, so rule ids are first resolved to plan
        // ids.
        Set<Long> planIds = ReconConfigCheckHelper.getPlanIdByRuleId(ruleIds);
        if (planIds.size() == 0) {
            return new HashMap<>(0);
        }

        QFilter planIdFilter = new QFilter("reconscheme", QCP.in, planIds);
        List<QFilter> qFilters = Arrays.asList(planIdFilter, EFFECTS_STATUS_FILTER);
        return snapshotDao.querySnapshotByRuleId(qFilters);
    }

    @Override
    public List<Long> querySnapshotIdToDisable(Long bizOrgId, String appId, Long periodId) {

        List<QFilter> qFilters = new ArrayList<>(8);
        // Selects non-disabled snapshots of this app from periodId onward. The DAO applies the
        // business-org restriction.
        qFilters.add(new QFilter("bizapp", QCP.equals, appId));
        qFilters.add(new QFilter("period", QCP.large_than_or_equals, periodId));
        qFilters.add(EFFECTS_STATUS_FILTER);  //  非禁用
        return snapshotDao.querySnapshotsByBizOrgId(qFilters, bizOrgId);

    }

    @Override
    public void enableSnapshotByIds(List<Long> snapshotIds) {
        if (!snapshotIds.isEmpty()) {
            // Enabling stores a single space as the reason.
            snapshotDao.updateSnapshotStatus(snapshotIds, SnapshotStatus.enable,
                    RequestContext.getOrCreate().getCurrUserId(), " ");
        }
    }

    @Override
    public boolean existSnapshot() {
        return snapshotDao.existSnapshot();
    }

    /**
     * 根据业务组织ID, 查询对应的快照id
     *
     * @param planId     对账方案id
     * @param acctOrgId  核算组织
     * @param periodId   当期期间
     * @param bizOrgIds  业务组织, 对账方案配置的业务组织必须是实体1对1
     * @return 快照id
     */
    @Override
    public Set<Long> querySnapshotIdToEnableByBizOrgIds(Long planId, Long acctOrgId, Long periodId, Set<Long> bizOrgIds) {
        // Looks only at temp snapshots, which saveSnapshot creates.
        List<QFilter> qFilters = new ArrayList<>(3);
        QFilter planFilter = new QFilter("reconscheme", QCP.equals, planId);
        qFilters.add(planFilter);
        QFilter acctOrgFilter = new QFilter("org", QCP.equals, acctOrgId);
        qFilters.add(acctOrgFilter);
        QFilter periodFilter = new QFilter("period", QCP.equals, periodId);
        qFilters.add(periodFilter);
        QFilter statusFilter = new QFilter("status", QCP.equals, SnapshotStatus.temp.getValue());
        qFilters.add(statusFilter);
        List<SnapshotVO> snapshotVOs = snapshotDao.querySnapshots(qFilters);
        if (snapshotVOs.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> snapshotIds = new HashSet<>(snapshotVOs.size());
        for (SnapshotVO snapshotVO : snapshotVOs) {
            // Unlike querySnapShotMatchBizOrgIds, an empty bizOrgIds is not a wildcard here. It
            // matches only snapshots that have no business orgs.
            if (snapshotVO.getBizOrgIds().equals(bizOrgIds)) {
                snapshotIds.add(snapshotVO.getId());
            }
        }
        return snapshotIds;
    }


}
