/*
 * Helpers of ReconConfigCheckServiceImpl: key information of plan details and data rule entries,
 * its comparison with the stored configuration, and the plan details that a changed rule reaches.
 * A plan detail's amount type field holds the ids of its amount types joined by ",".
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.mservice.FrmServiceFactory;

public class ReconConfigCheckHelper {

    private static final String PLAN_ENTITY = "frm_reconciliation_scheme";

    public static ISnapshotService getSnapshotService() {
        return FrmServiceFactory.getService(ISnapshotService.class);
    }

    /**
     * collectPlanDetailKeyInfo for the first tab (modularentryentity).
     */
    public static void collectFirstEntryKeyInfo(DynamicObject plan, Map<Long, Set<Long>> amountTypeMap, Map<Long, String> dataFilterMap,
                                                Map<Long, String> balanceDcMap, Set<Long> snapshotPlanDetailIds) {
        collectPlanDetailKeyInfo(plan, "modularentryentity", "amounttype", "assistfilterinfo_tag", "balancedc1",
                amountTypeMap, dataFilterMap, balanceDcMap, snapshotPlanDetailIds);
    }

    /**
     * Puts the amount types, filter text and balance direction of each row of the tab that a
     * snapshot refers to into the maps, keyed by the row id.
     */
    public static void collectPlanDetailKeyInfo(DynamicObject plan, String entryKey, String amountTypeKey, String dataFilterKey, String balanceDcKey,
                                                Map<Long, Set<Long>> amountTypeMap, Map<Long, String> dataFilterMap,
                                                Map<Long, String> balanceDcMap, Set<Long> snapshotPlanDetailIds) {
        for (DynamicObject row : plan.getDynamicObjectCollection(entryKey)) {
            long id = row.getLong("id");
            if (snapshotPlanDetailIds.contains(id)) {
                amountTypeMap.put(id, amountTypes(row.getString(amountTypeKey)));
                dataFilterMap.put(id, text(row.getString(dataFilterKey)));
                balanceDcMap.put(id, text(row.getString(balanceDcKey)));
            }
        }
    }

    /**
     * compareAndCollectInvalidatePlanDetailIds for the first tab (modularentryentity).
     */
    public static void compareAndCollectFirstEntryInvalidatePlanDetailIds(DynamicObject plan, Map<Long, Set<Long>> amountTypeMap,
                                                                          Map<Long, String> dataFilterMap, Map<Long, String> balanceDcMap,
                                                                          Set<Long> invalidatePlanDetailIds, Set<Long> snapshotPlanDetailIds) {
        compareAndCollectInvalidatePlanDetailIds(plan.getDynamicObjectCollection("modularentryentity"), "amounttype", "assistfilterinfo_tag",
                "balancedc1", amountTypeMap, dataFilterMap, balanceDcMap, invalidatePlanDetailIds, snapshotPlanDetailIds);
    }

    /**
     * Adds the id of each stored row that a snapshot refers to whose amount types, filter text or
     * balance direction differ from the collected ones (a row missing from the incoming plan differs).
     */
    public static void compareAndCollectInvalidatePlanDetailIds(DynamicObjectCollection entries, String amountTypeKey, String dataFilterKey,
                                                                String balanceDcKey, Map<Long, Set<Long>> amountTypeMap,
                                                                Map<Long, String> dataFilterMap, Map<Long, String> balanceDcMap,
                                                                Set<Long> invalidatePlanDetailIds, Set<Long> snapshotPlanDetailIds) {
        for (DynamicObject row : entries) {
            long id = row.getLong("id");
            if (snapshotPlanDetailIds.contains(id) && (!amountTypes(row.getString(amountTypeKey)).equals(amountTypeMap.get(id))
                    || !text(row.getString(dataFilterKey)).equals(dataFilterMap.get(id))
                    || !text(row.getString(balanceDcKey)).equals(balanceDcMap.get(id)))) {
                invalidatePlanDetailIds.add(id);
            }
        }
    }

    /**
     * Key information of each enabled incoming rule entry of a snapshot data type, keyed by the
     * entry id (a new entry, id 0, gets a key of its own below 0): the rule id, the amount type id
     * and the key string, built in the order checkRule builds the stored one.
     */
    public static Map<Long, ThreeTuple<Long, Long, String>> getRuleEntryKeyInfo(DynamicObject[] rules, Set<String> snapshotDataTypes) {
        Map<Long, ThreeTuple<Long, Long, String>> keyInfoMap = new HashMap<>();
        long newEntryKey = 0L;
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                String dataType = entry.getString("datatype");
                if (!snapshotDataTypes.contains(dataType) || !"0".equals(entry.getString("disable"))) {
                    continue;
                }
                Long amountTypeId = entry.getLong("amttype");
                String keyInfo = dataType + entry.getString("bizobj") + entry.getLong("commonfilter") + entry.getString("datafilter_tag")
                        + amountTypeId + entry.getString("amount_tag");
                long entryId = entry.getLong("id");
                keyInfoMap.put(entryId == 0L ? --newEntryKey : entryId, new ThreeTuple<>(rule.getLong("id"), amountTypeId, keyInfo));
            }
        }
        return keyInfoMap;
    }

    /**
     * The plan details, of the plans that use one of the rules, whose amount types include one of
     * that rule's amount types.
     */
    public static Set<Long> getPlanDetailByRuleAndAmountType(Map<Long, Set<Long>> ruleAmountTypeMap) {
        Set<Long> planDetailIds = new HashSet<>();
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(PLAN_ENTITY, "id,reconciliactionconfig,modularentryentity.amounttype,"
                + "assistentry.amounttype1,basedataentry.amounttype2", new QFilter("reconciliactionconfig", "in", ruleAmountTypeMap.keySet()).toArray());
        for (DynamicObject plan : plans.values()) {
            Set<Long> amountTypes = ruleAmountTypeMap.get(plan.getLong("reconciliactionconfig_id"));
            collectPlanDetails(plan.getDynamicObjectCollection("modularentryentity"), "amounttype", amountTypes, planDetailIds);
            collectPlanDetails(plan.getDynamicObjectCollection("assistentry"), "amounttype1", amountTypes, planDetailIds);
            collectPlanDetails(plan.getDynamicObjectCollection("basedataentry"), "amounttype2", amountTypes, planDetailIds);
        }
        return planDetailIds;
    }

    /**
     * Ids of the plans whose data rule is one of the rule ids.
     */
    public static Set<Long> getPlanIdByRuleId(Set<Long> ruleIds) {
        Set<Long> planIds = new HashSet<>();
        for (DynamicObject plan : QueryServiceHelper.query(PLAN_ENTITY, "id", new QFilter("reconciliactionconfig", "in", ruleIds).toArray())) {
            planIds.add(plan.getLong("id"));
        }
        return planIds;
    }

    private static void collectPlanDetails(DynamicObjectCollection rows, String amountTypeKey, Set<Long> amountTypes, Set<Long> planDetailIds) {
        for (DynamicObject row : rows) {
            if (!Collections.disjoint(amountTypes(row.getString(amountTypeKey)), amountTypes)) {
                planDetailIds.add(row.getLong("id"));
            }
        }
    }

    private static Set<Long> amountTypes(String value) {
        Set<Long> ids = new HashSet<>();
        if (StringUtils.isNotEmpty(value)) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        return ids;
    }

    private static String text(String value) {
        return Objects.toString(value, "");
    }
}
