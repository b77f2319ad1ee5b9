/*
 * Builds the business data query parameters of a reconciliation run from its data rule.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class ReconciliationParmUtil {

    /**
     * One parameter per enabled entry (disable "0") of the data rule whose data type is the run's
     * and whose amount type is in the list: the entry's business entity, amount field and data
     * filter, and the period, org and assist fields of its common filter (assist N from the first
     * filter row's basedata N-1). The amount goes into the column of the compared amount type.
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel planDetailModel, DynamicObject dataRule, List<Long> amountTypeList,
                                                      ReconciliationParamModel paramModel, Long orgId, String reconAmountType) {
        List<BizDataParam> params = new ArrayList<>();
        Map<Long, DynamicObject> commonFilters = new HashMap<>();
        for (DynamicObject entry : dataRule.getDynamicObjectCollection("entryentity")) {
            if (!"0".equals(entry.getString("disable")) || !paramModel.getDataType().equals(entry.getString("datatype"))
                    || !amountTypeList.contains(entry.getLong("amttype"))) {
                continue;
            }
            long commonFilterId = entry.getLong("commonfilter");
            DynamicObject commonFilter = commonFilters.computeIfAbsent(commonFilterId, id -> BusinessDataServiceHelper
                    .loadFromCache("frm_rec_common_filter", "period,bizorg,entryentity", new QFilter("id", "=", id).toArray()).get(id));
            BizDataParam param = new BizDataParam();
            param.setRuleEntryId(entry.getLong("id"));
            param.setBizObj(entry.getString("bizobj"));
            param.setAmountField(entry.getString("amount_tag"));
            param.setDataFilter(entry.getString("datafilter_tag"));
            param.setAmountColumn(reconAmountType + "_app");
            param.setPeriodField(commonFilter.getString("period"));
            param.setOrgField(commonFilter.getString("bizorg"));
            DynamicObject filterRow = commonFilter.getDynamicObjectCollection("entryentity").get(0);
            for (int i = 0; i < 8; i++) {
                param.getAssistFields()[i] = filterRow.getString("basedata" + i);
            }
            params.add(param);
        }
        return params;
    }
}
