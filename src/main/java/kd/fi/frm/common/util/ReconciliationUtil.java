/*
 * Helpers of a reconciliation run.
 */
package kd.fi.frm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class ReconciliationUtil {

    /**
     * Resolves the plan detail's assist dimensions for the org: a ledger dimension with no mapping
     * configured and no business dimension of its name is fed by the assist mapping that this org
     * set for it, when there is one.
     */
    public static void planDetailAssist(BizReconPlanDetailModel planDetailModel, Long orgId) {
        Map<String, Long> assistDataMapping = planDetailModel.getAssistDataMapping();
        for (String glDim : planDetailModel.getGlAssistIndexMap().keySet()) {
            Long mappingId = assistDataMapping.get(glDim);
            if ((mappingId == null || mappingId == 0L) && !planDetailModel.getBizAssistIndexMap().containsKey(glDim)) {
                DynamicObjectCollection mappings = QueryServiceHelper.query("frm_assist_mapping", "id",
                        new QFilter[] {new QFilter("gldim", "=", glDim), new QFilter("org", "=", orgId)});
                if (!mappings.isEmpty()) {
                    assistDataMapping.put(glDim, mappings.get(0).getLong("id"));
                }
            }
        }
    }
}
