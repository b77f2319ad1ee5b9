/*
 * Decides which saved reconciliation configuration is out of step with stored snapshots, so the
 * dependent snapshot data can be treated as invalid. Each check first drops unsaved records (id 0)
 * and returns early when no snapshot refers to what is left. It then builds key information from
 * the incoming objects and compares it with the stored copy loaded from the database. Plan checks
 * compare directly through ReconConfigCheckHelper. Rule and common filter checks gather changed
 * amount types per rule and let the helper map them to plan detail ids.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * Holds no fields; every call builds its own maps, so separate checks share no state.
 */
public class ReconConfigCheckServiceImpl implements IReconConfigCheckService {
    @Override
    public Tuple<Set<Long>, Set<Long>> checkPlan(DynamicObject[] plans) {
        // 1. 过滤掉新增的对象
        Set<Long> planIds = removeNewRecord(plans);
        // An empty id set means every passed plan is unsaved, so no snapshot can refer to it; both
        // result sets are returned empty.
        if (planIds.size() == 0) {
            return new Tuple<>(new HashSet<>(0), new HashSet<>(0));
        }
        // 2. 查询快照中的对象
        Tuple<Set<Long>, Set<Long>> snapshotPlanAndPlanDetail = ReconConfigCheckHelper.getSnapshotService().querySnapshotPlanAndPlanDetail(planIds);
        Set<Long> snapshotPlanIds = snapshotPlanAndPlanDetail.item1;
        // Returns early when no snapshot refers to any passed plan, which also skips the database
        // load below.
        if (CollectionUtils.isEmpty(snapshotPlanIds)) {
            return new Tuple<>(new HashSet<>(0), new HashSet<>(0));
        }
        // Detail ids taken from snapshots; the helpers use them to limit collection and comparison
        // to rows that a snapshot depends on.
        Set<Long> snapshotPlanDetailIds = snapshotPlanAndPlanDetail.item2;
        // 3. 收集快照中对象的关键信息
        Map<Long, Long> planRuleMap = new HashMap<>(20);
        Set<Long> invalidatePlanIds = new HashSet<>(20);
        Set<Long> invalidatePlanDetailIds = new HashSet<>(100);
        Map<Long, Set<Long>> amountTypeMap = new HashMap<>(20);
        Map<Long, String> dataFilterMap = new HashMap<>(20);
        Map<Long, String> balanceDcMap = new HashMap<>(20);
        for (DynamicObject plan : plans) {
            long id = plan.getLong("id");
            // 只收集快照中对象的关键信息
            if (0 != id && snapshotPlanIds.contains(id)) {
                planRuleMap.put(id, plan.getLong("reconciliactionconfig_id"));
                // 收集第一页签信息
                ReconConfigCheckHelper.collectFirstEntryKeyInfo(plan, amountTypeMap, dataFilterMap, balanceDcMap, snapshotPlanDetailIds);
                // 收集第二页签信息
                ReconConfigCheckHelper.collectPlanDetailKeyInfo(plan, "assistentry", "amounttype1", "bizassistinfo_tag", "balancedc2", amountTypeMap, dataFilterMap, balanceDcMap, snapshotPlanDetailIds);
                // 收集第三页签信息
                ReconConfigCheckHelper.collectPlanDetailKeyInfo(plan, "basedataentry", "amounttype2", "bizassist2info_tag", "balancedc3", amountTypeMap, dataFilterMap, balanceDcMap, snapshotPlanDetailIds);
            }
        }
        // 注意查询条件为空的情况
        if (planRuleMap.size() == 0) {
            // Returns the still empty sets instead of running an IN query with no values.
            return new Tuple<>(invalidatePlanIds, invalidatePlanDetailIds) ;
        }
        // 4. 从数据库中查询DB中的方案信息
        QFilter planIdFilter = new QFilter("id", "in", planRuleMap.keySet());
        // Loads the rule reference and, for each of the three tabs, the entry id, amount type,
        // filter tag and balance direction fields that the compare helpers read.
        String selectProperties = "id," +
                "reconciliactionconfig,entityid,fieldkey,datatype,assistfield,modularentryentity.id,amounttype,assistfilterinfo_tag,balancedc1,"
                + "basedata0,basedata1,basedata2,basedata3,basedata4,basedata5,basedata6,basedata7,"
                + "assistentry.id,amounttype1,bizassistinfo_tag,balancedc2,"
                + "basedataentry.id,amounttype2,bizassist2info_tag,balancedc3";
        // The loaded objects are the stored state and the passed plans are the incoming state; the
        // loop below compares the two.
        Map<Object, DynamicObject> planIdMap = BusinessDataServiceHelper.loadFromCache("frm_reconciliation_scheme", selectProperties, new QFilter[]{planIdFilter});
        // 5. 对比方案信息，找出无效的方案
        for (DynamicObject plan : planIdMap.values()) {
            long planId = plan.getLong("id");
            long oldDataRuleId = plan.getLong("reconciliactionconfig_id");
            // 快照中不存在
            if (planRuleMap.get(planId) == null) {
                continue;
            }
            // 主表对比快照
            if (planRuleMap.get(planId) != null && oldDataRuleId != planRuleMap.get(planId)) {
                invalidatePlanIds.add(planId);
                continue;
            }
            // 收集第一页签无效的方案ID
            ReconConfigCheckHelper.compareAndCollectFirstEntryInvalidatePlanDetailIds(plan, amountTypeMap, dataFilterMap, balanceDcMap, invalidatePlanDetailIds, snapshotPlanDetailIds);
            // 收集第二页签无效的方案ID
            DynamicObjectCollection assistentry = plan.getDynamicObjectCollection("assistentry");
            ReconConfigCheckHelper.compareAndCollectInvalidatePlanDetailIds(assistentry,
                    "amounttype1", "bizassistinfo_tag", "balancedc2", amountTypeMap, dataFilterMap, balanceDcMap, invalidatePlanDetailIds, snapshotPlanDetailIds);
            // 收集第三页签无效的方案ID
            DynamicObjectCollection basedataentry = plan.getDynamicObjectCollection("basedataentry");
            ReconConfigCheckHelper.compareAndCollectInvalidatePlanDetailIds(basedataentry,
                    "amounttype2", "bizassist2info_tag", "balancedc3", amountTypeMap, dataFilterMap, balanceDcMap, invalidatePlanDetailIds, snapshotPlanDetailIds);
        }
        return new Tuple<>(invalidatePlanIds, invalidatePlanDetailIds);
    }

    @Override
    public Set<Long> checkRule(DynamicObject[] rules) {
        // 1. 过滤掉新增的对象
        Set<Long> ruleIds = removeNewRecord(rules);
        // Every passed rule is unsaved, so no snapshot can depend on it.
        if (ruleIds.size() == 0 ) {
            return new HashSet<>(0);
        }
        // 2. 查询关联快照
        Map<Long, Set<Long>> ruleSnapshotMap = ReconConfigCheckHelper.getSnapshotService().querySnapshotByRuleId(ruleIds);
        // No snapshot refers to any of the saved rules.
        if (ruleSnapshotMap.size() == 0) {
            return new HashSet<>(0);
        }
        // 过滤一下入参
        ruleIds = ruleSnapshotMap.keySet();
        // 3. 获取传入规则分录的关键信息
        // 关键信息包括数据类型，业务对象，通用条件，数据规则，金额类型，金额
        Set<String> snapShotDataType = BizDataTypeEnum.getSnapshotDataType();
        // Keyed by entry id; item1 is the rule id, item2 the incoming amount type id and item3 the
        // incoming key string, all read below.
        Map<Long, ThreeTuple<Long, Long, String>> newRuleEntryKeyInfoMap = ReconConfigCheckHelper.getRuleEntryKeyInfo(rules, snapShotDataType);
        // 按规则记录发生变更的金额类型
        Map<Long, Set<Long>> ruleAmountTypeMap = new HashMap<>(100);
        // 4. 查询数据库
        String selectProperties = "id,entryentity.id,entryentity.datatype,entryentity.bizobj,entryentity.commonfilter,"
                + "entryentity.datafilter_tag,entryentity.amttype,entryentity.amount_tag";
        QFilter idFilter = new QFilter("id", "in", ruleIds);
        QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", snapShotDataType);
        QFilter disableFilter = new QFilter("entryentity.disable", "=", "0");
        // Returns one flattened row per enabled stored entry whose data type is one of the
        // snapshot types, for rules that have snapshots.
        DynamicObjectCollection dbRules = QueryServiceHelper.query("frm_recdatarule", selectProperties, new QFilter[]{idFilter, dataTypeFilter, disableFilter});
        for (DynamicObject dbRule : dbRules) {
            Long ruleId = dbRule.getLong("id");
            long entryId = dbRule.getLong("entryentity.id");
            Long amountTypeId = dbRule.getLong("entryentity.amttype");
            ThreeTuple<Long, Long, String> tuple = newRuleEntryKeyInfoMap.get(entryId);
            // 传入的规则中已不存在该分录
            if (tuple == null) {
                ruleAmountTypeMap.computeIfAbsent(ruleId, k -> new HashSet<>(16)).add(amountTypeId);
                continue;
            }
            // 对比关键信息
            newRuleEntryKeyInfoMap.remove(entryId);
            String dataType = dbRule.getString("entryentity.datatype");
            String bizObjId = dbRule.getString("entryentity.bizobj");
            long commonFilterId = dbRule.getLong("entryentity.commonfilter");
            String dataFilterTag = dbRule.getString("entryentity.datafilter_tag");
            String amountTag = dbRule.getString("entryentity.amount_tag");
            // The concatenation order must match how item3 was built for the incoming entry, or
            // every entry would compare as changed.
            String keyInfo = dataType + bizObjId + commonFilterId + dataFilterTag + amountTypeId + amountTag;
            if (! tuple.item3.equals(keyInfo)) {
                // Marks both the stored and the incoming amount type. Example: an entry whose
                // amount type moved from 3 to 4 adds 3 and 4 to the rule's set, so plan details
                // using either type are found.
                ruleAmountTypeMap.computeIfAbsent(ruleId, k -> new HashSet<>(16)).add(amountTypeId);
                ruleAmountTypeMap.computeIfAbsent(ruleId, k -> new HashSet<>(16)).add(tuple.item2);
            }
        }
        // 新增的分录
        for (Map.Entry<Long, ThreeTuple<Long, Long, String>> entry : newRuleEntryKeyInfoMap.entrySet()) {
            ThreeTuple<Long, Long, String> value = entry.getValue();
            Long ruleId = value.item1;
            long amountTypeId = value.item2;
            // An incoming entry with no stored match adds its own amount type for its rule.
            ruleAmountTypeMap.computeIfAbsent(ruleId, k -> new HashSet<>(16)).add(amountTypeId);
        }

        // 5. 根据规则ＩＤ获取资源方案页签的设置
        return ReconConfigCheckHelper.getPlanDetailByRuleAndAmountType(ruleAmountTypeMap);
    }

    @Override
    public Set<Long> checkCommonFilter(DynamicObject[] commonFilters) {
        // 1. 过滤掉新增的对象
        Set<Long> commonFilterIds = removeNewRecord(commonFilters);
        if (commonFilterIds.size() == 0) {
            return new HashSet<>(0);
        }
        // 2. 查询是否存在快照
        if (!ReconConfigCheckHelper.getSnapshotService().existSnapshot()) {
            return new HashSet<>(0);
        }
        // 3. 获取通用过滤快照的关键点
        String selectProperties = "period,bizdate,bizorg,"
                + "entryentity.basedata0,entryentity.basedata1,entryentity.basedata2,entryentity.basedata3,entryentity.basedata4,"
                + "entryentity.basedata5,entryentity.basedata6,entryentity.basedata7";
        // Loads the stored version of each saved filter; ids missing from the database get no key
        // and are not compared below.
        Map<Object, DynamicObject> commonFilterMap = BusinessDataServiceHelper.loadFromCache("frm_rec_common_filter", selectProperties, new QFilter[]{new QFilter("id", "in", commonFilterIds)});
        // 暂时把对象组装为一个关键字
        Map<Long, String> existCommonFilterKeyInfoMap = new HashMap<>(commonFilterMap.size());
        for (Map.Entry<Object, DynamicObject> entry : commonFilterMap.entrySet()) {
            // The map key is the primary key, cast to Long to match the ids read from the incoming
            // objects.
            Long id = (Long) entry.getKey();
            DynamicObject commonFilter = entry.getValue();
            DynamicObjectCollection entryEntity = commonFilter.getDynamicObjectCollection("entryentity");
            // 目前取分录的第一行
            DynamicObject entryRow = entryEntity.get(0);
            String period = commonFilter.getString("period") == null ? "" : commonFilter.getString("period");
            String bizDate = commonFilter.getString("bizdate") == null ? "" : commonFilter.getString("bizdate");
            String bizOrg = commonFilter.getString("bizorg") == null ? "" : commonFilter.getString("bizorg");
            String keyInfo = period + bizDate + bizOrg
                    + entryRow.getString("basedata0") + entryRow.getString("basedata1") + entryRow.getString("basedata2")
                    + entryRow.getString("basedata3") + entryRow.getString("basedata4") + entryRow.getString("basedata5")
                    + entryRow.getString("basedata6") + entryRow.getString("basedata7");
            existCommonFilterKeyInfoMap.put(id, keyInfo);
        }
        // 4. 比较快照内容和传入的内容，找出无效的快照相关性
        Set<Long> invalidateCommonFilterIds = new HashSet<>(commonFilterIds.size());
        for (DynamicObject commonFilter : commonFilters) {
            long id = commonFilter.getLong("id");
            // 只需要校验快照中存在的
            String oldKeyInfo = existCommonFilterKeyInfoMap.get(id);
            // Only saved filters with a stored version are compared.
            if (0 != id && oldKeyInfo != null) {
                DynamicObjectCollection entryEntity = commonFilter.getDynamicObjectCollection("entryentity");
                // 目前只比较分录的第一行
                DynamicObject entryRow = entryEntity.get(0);
                String period = commonFilter.getString("period") == null ? "" : commonFilter.getString("period");
                String bizDate = commonFilter.getString("bizdate") == null ? "" : commonFilter.getString("bizdate");
                String bizOrg = commonFilter.getString("bizorg") == null ? "" : commonFilter.getString("bizorg");
                // Builds the incoming key with the same fields in the same order as the stored
                // key, so any single changed field makes the two strings differ.
                String keyInfo = period + bizDate + bizOrg
                        + entryRow.getString("basedata0") + entryRow.getString("basedata1") + entryRow.getString("basedata2")
                        + entryRow.getString("basedata3") + entryRow.getString("basedata4") + entryRow.getString("basedata5")
                        + entryRow.getString("basedata6") + entryRow.getString("basedata7");
                if (!oldKeyInfo.equals(keyInfo)) {
                    invalidateCommonFilterIds.add(id);
                }
            }
        }
        // 5. 找出无效的资源方案页签
        Map<Long, Set<Long>> ruleAmountTypeMap = new HashMap<>(16);
        String ruleSelectProperties = "id,entryentity.commonfilter,entryentity.amttype";
        Set<String> snapShotDataType = BizDataTypeEnum.getSnapshotDataType();
        QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", snapShotDataType);
        // Finds snapshot-type rule entries that use a changed filter; every amount type on such an
        // entry is marked changed for its rule.
        QFilter commonFilterFilter = new QFilter("entryentity.commonfilter", "in", invalidateCommonFilterIds.toArray(new Long[0]));
        DynamicObjectCollection dbRules = QueryServiceHelper.query("frm_recdatarule", ruleSelectProperties, new QFilter[]{dataTypeFilter, commonFilterFilter});
        for (DynamicObject dbRule : dbRules) {
            Long ruleId = dbRule.getLong("id");
            Long amountTypeId = dbRule.getLong("entryentity.amttype");
            ruleAmountTypeMap.computeIfAbsent(ruleId, k -> new HashSet<>(16)).add(amountTypeId);
        }
        // Resolves the affected rules and amount types to plan detail ids, as checkRule does.
        return ReconConfigCheckHelper.getPlanDetailByRuleAndAmountType(ruleAmountTypeMap);
    }

    /**
     * 去除入参中的新增单据
     * @param records 待去除的对象
     * @return 去除新增单据后的ＩＤ
     */
    private Set<Long> removeNewRecord(DynamicObject[] records) {
        // Null and empty arrays both give an empty set, and the callers treat that as nothing to
        // check.
        if (records == null || records.length == 0) {
            return new HashSet<>(0);
        }
        Set<Long> oldRecordIds = new HashSet<>(records.length);
        for (DynamicObject record : records) {
            long id = record.getLong("id");
            // 过滤掉新增的数据
            if (0 != id) {
                oldRecordIds.add(id);
            }
        }
        return oldRecordIds;
    }
}
