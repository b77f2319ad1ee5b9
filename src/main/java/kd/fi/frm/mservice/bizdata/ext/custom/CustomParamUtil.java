/*
 * Runs the custom parameter extension configured for a plan detail.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class CustomParamUtil {

    /**
     * Creates the plan detail's extension, lets it convert the parameters and returns it; null when
     * the plan detail names none.
     */
    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, Long orgId) {
        String className = planDetailModel.getCustomParamService();
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        AbstractCustomParamService service;
        try {
            service = (AbstractCustomParamService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create custom param service " + className, e);
        }
        service.paramConversion(paramModel, planDetailModel, orgId);
        return service;
    }
}
