/*
 * Business data of a reconciliation run and its comparison with the ledger data.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;

public class ReconServiceHelper {

    private static final Set<String> FILTER_KEYWORDS = Set.of("and", "or", "not", "is", "null", "case", "when", "then", "else", "end", "concat");

    /**
     * Queries each parameter's business entity (org in the run's business orgs, period the run's;
     * the field "currency" is the currency), keeps the rows that its data filter accepts (an
     * expression over the entity's fields, each field it names queried too), puts the amount into
     * its column, and returns the union grouped by currency and assists in the business layout,
     * the rules column holding the rule entry ids distinct-concatenated.
     */
    public static DataSet getBizData(ReconciliationParamModel paramModel, List<BizDataParam> params, Long orgId, String appId, TaskInfo taskInfo,
                                     BizReconPlanDetailModel planDetailModel, AbstractCustomParamService customParamService,
                                     Boolean enablePlatformThreadPool, Map<String, Object> shardingInfo) {
        String[] layout = FRMDataSetModel.getBizRowMeta(paramModel.getDataType()).getFieldNames();
        String[] amounts = Arrays.copyOfRange(layout, 10, 14);
        DataSet bizData = Algo.create("ReconServiceHelper.getBizData")
                .createDataSetBuilder(FRMDataSetModel.getBizRowMeta(paramModel.getDataType())).build();
        for (BizDataParam param : params) {
            Set<String> fields = new LinkedHashSet<>();
            fields.add("currency");
            fields.add(param.getOrgField());
            fields.add(param.getPeriodField());
            List<String> select = new ArrayList<>();
            select.add("'" + param.getRuleEntryId() + "' rules");
            select.add("currency");
            for (int i = 0; i < 8; i++) {
                String assistField = param.getAssistFields()[i];
                if (StringUtils.isNotEmpty(assistField)) {
                    fields.add(assistField);
                }
                select.add((StringUtils.isEmpty(assistField) ? "0L" : assistField) + " assist" + (i + 1) + "_app");
            }
            fields.add(param.getAmountField());
            if (StringUtils.isNotEmpty(param.getDataFilter())) {
                // the fields that the data filter names: its words less string literals and expression keywords
                for (String word : param.getDataFilter().replaceAll("'[^']*'|\"[^\"]*\"", " ").split("[^\\w.]+")) {
                    if (word.matches("[A-Za-z_][\\w.]*") && !FILTER_KEYWORDS.contains(word.toLowerCase())) {
                        fields.add(word);
                    }
                }
            }
            for (String amount : amounts) {
                select.add((amount.equals(param.getAmountColumn()) ? param.getAmountField() : "0.0") + " " + amount);
            }
            QFilter[] filters = {new QFilter(param.getOrgField(), QCP.in, paramModel.getBizOrgIds()),
                    new QFilter(param.getPeriodField(), QCP.equals, paramModel.getPeriodId())};
            DataSet ds = QueryServiceHelper.queryDataSet("ReconServiceHelper.getBizData", param.getBizObj(), String.join(",", fields), filters, "");
            if (StringUtils.isNotEmpty(param.getDataFilter())) {
                ds = ds.filter(param.getDataFilter());
            }
            bizData = bizData.union(ds.select(select.toArray(new String[0])));
        }
        String[] groupFields = new String[9];
        System.arraycopy(layout, 1, groupFields, 0, 9);
        return bizData.groupBy(groupFields).agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rules", "rules")
                .sum(amounts[0]).sum(amounts[1]).sum(amounts[2]).sum(amounts[3]).finish().select(layout);
    }

    /**
     * Matches business (assistN_app) and ledger (assistN_gl) rows on currency and the eight assists,
     * null counting as 0, and tells whether the compared amounts agree for every key; a side with no
     * row for a key counts as zero.
     */
    public static boolean joinDataSet(ReconciliationParamModel paramModel, BizReconPlanModel planModel, BizReconPlanDetailModel planDetailModel,
                                      DataSet bizDataSet, DataSet glDataSet, int reconTabIndex) {
        Map<List<Long>, BigDecimal> differences = new HashMap<>();
        addAmounts(differences, bizDataSet, "_app", planModel.getReconAmountType(), false);
        addAmounts(differences, glDataSet, "_gl", planModel.getReconAmountType(), true);
        return differences.values().stream().allMatch(difference -> difference.signum() == 0);
    }

    private static void addAmounts(Map<List<Long>, BigDecimal> differences, DataSet dataSet, String suffix, String amountType, boolean negate) {
        for (Row row : dataSet) {
            List<Long> key = new ArrayList<>(9);
            key.add(row.getLong("currency"));
            for (int i = 1; i <= 8; i++) {
                Long assist = row.getLong("assist" + i + suffix);
                key.add(assist == null ? 0L : assist);
            }
            BigDecimal amount = row.getBigDecimal(amountType + suffix);
            amount = amount == null ? BigDecimal.ZERO : amount;
            differences.merge(key, negate ? amount.negate() : amount, BigDecimal::add);
        }
    }
}
