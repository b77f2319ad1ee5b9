/*
 * Static helpers that move period snapshots between stored form and algo data sets.
 * querySnapshotIdMapByPlan asks the snapshot service for a plan's available snapshots and flattens
 * them into a plan detail id to snapshot id map. convertDataSetToSnapshot turns business balance
 * rows into snapshot details. buildSnapDataSet rebuilds rows from those details, so the two
 * methods must agree on the assist key format and on the assist index map.
 */
package kd.fi.frm.mservice.snapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.mservice.FrmServiceFactory;

public class BizPeriodSnapshotHelper {

    /**
     * Looks the service up through FrmServiceFactory on every call and keeps no cached instance.
     */
    public static ISnapshotService getSnapshotService() {
        return FrmServiceFactory.getService(ISnapshotService.class);
    }

    public static Map<Long, Long> querySnapshotIdMapByPlan(Long acctOrgId, Set<Long> bizOrgIds, Long periodId,
                                                           Long planId) {
        PlanSnapshotVO planSnapshotVO =
                getSnapshotService().queryAvailableSnapshotVOByPlan(planId, acctOrgId, periodId, bizOrgIds);
        // When there is no available snapshot, an empty map is returned rather than null, so
        // callers can look up keys directly.
        if (planSnapshotVO == null) {
            return MapUtil.newHashMap();
        }

        // planDetailId -> snapshotId
        Map<Long, Long> planEntrySnapshotMap = MapUtil.newHashMap(planSnapshotVO.getPairs().size());
        for (PlanSnapshotVO.SnapshotPair pair : planSnapshotVO.getPairs()) {
            // If two pairs share a plan detail id, the later pair's snapshot id replaces the
            // earlier one.
            planEntrySnapshotMap.put(pair.getPlanDetailId(), pair.getSnapshotId());
        }
        return planEntrySnapshotMap;
    }

    /**
     * Builds one row per snapshot detail against the row meta for the parameter's data type, and
     * fills only the currency, assist and ending balance positions.
     */
    public static DataSet buildSnapDataSet(ReconciliationParamModel paramModel, BizPeriodSnapshot snapshot,
                                           Map<String, Integer> assistIndexMap) {
        // bizdata rowmeta
        RowMeta bizRowMeta = FRMDataSetModel.getBizRowMeta(paramModel.getDataType());
        Algo algo = Algo.create("buildSnapDataSet");
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(bizRowMeta);
        for (BizPeriodSnapshotDetail detail : snapshot.getDetails()) {
            // Fourteen positional defaults are set, so every column that the snapshot does not
            // carry stays empty, zero or BigDecimal zero.
            Object[] values = new Object[] { "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
            values[1] = detail.getCurrencyId();
            // assist data, format "entityType:value,entityType:value,"
            String assistInfo = detail.getAssistInfo();
            if (StringUtils.isNotEmpty(assistInfo)) {
                // Splitting drops the trailing empty piece, so a stored value such as "a:5,b:7,"
                // yields exactly two items.
                String[] split = assistInfo.split(",");
                for (String assItem : split) {
                    String[] item = assItem.split(":");
                    String entityType = item[0];
                    String entityValue = item[1];
                    Integer assIdx = assistIndexMap.get(entityType);
                    // Assist ids are placed one slot after their index because slot 1 holds the
                    // currency. For example, with index map {a=1, b=2} the input "a:5,b:7," sets
                    // values[2]=5 and values[3]=7.
                    values[1 + assIdx] = Long.parseLong(entityValue);
                }
            }

            // balance closingbalance_app
            values[10] = detail.getEndBalance();
            dataSetBuilder.append(values);
        }
        return dataSetBuilder.build();
    }

    /**
     * Copies the accounting org, the period and the plan detail id into a new snapshot, then adds
     * one detail for each row of the data set.
     */
    public static BizPeriodSnapshot convertDataSetToSnapshot(DataSet dataSet, ReconciliationParamModel paramModel,
                                                             BizReconPlanDetailModel planDetailModel) {
        BizPeriodSnapshot snapshot = new BizPeriodSnapshot();
        snapshot.setAcctOrgId(paramModel.getTaskInfo().getOrgId());
        snapshot.setPeriodId(paramModel.getPeriodId());
        snapshot.setPlanDetailId(planDetailModel.getId());
        List<BizPeriodSnapshotDetail> details = new ArrayList<>();
        snapshot.setDetails(details);
        Map<String, Integer> assistIndexMap = planDetailModel.getBizAssistIndexMap();
        for (Row row : dataSet) {
            BizPeriodSnapshotDetail detail = new BizPeriodSnapshotDetail();
            // currency
            detail.setCurrencyId(row.getLong("currency"));

            // balance
            detail.setEndBalance(row.getBigDecimal("closingbalance_app"));

            // assist info
            StringBuilder assistInfo = new StringBuilder();
            // Reads the column "assist" plus the index plus "_app" for every configured dimension,
            // in the map's iteration order. For example, key a with index 1 reads assist1_app, and
            // a null value is written as a:0.
            for (Map.Entry<String, Integer> assIdxEntry : assistIndexMap.entrySet()) {
                String entityKey = assIdxEntry.getKey();
                Integer entityIdx = assIdxEntry.getValue();
                Long val = row.getLong("assist" + entityIdx + "_app");
                assistInfo.append(entityKey).append(":").append(val == null ? 0 : val).append(",");
            }

            detail.setAssistInfo(assistInfo.toString());
            details.add(detail);
        }
        return snapshot;
    }

}
