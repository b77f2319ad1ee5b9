/*
 * Extension point of a plan detail's run: a customer's subclass, named in the plan detail, adjusts
 * the run's parameters before the business data is read.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public abstract class AbstractCustomParamService {

    public abstract void paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, Long orgId);
}
