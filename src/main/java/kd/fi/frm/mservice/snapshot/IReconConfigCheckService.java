/*
 * Checks plans, rules and common filters, each given as an array of DynamicObject, and returns the
 * affected id sets.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

public interface IReconConfigCheckService {

    /**
     * 检查核对方案
     * {@link DisableReasonEnum}
     */
    Tuple<Set<Long>, Set<Long>> checkPlan(DynamicObject[] plans);

    Set<Long> checkRule(DynamicObject[] rules);

    Set<Long> checkCommonFilter(DynamicObject[] commonFilters);

}
