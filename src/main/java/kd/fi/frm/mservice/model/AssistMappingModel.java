/*
 * An assist mapping as a reconciliation run uses it: the business dimensions it combines and its
 * data rows.
 */
package kd.fi.frm.mservice.model;

import java.util.List;

import kd.bos.dataentity.Tuple;

public class AssistMappingModel {

    /**
     * business dimension -> its position in the mapping, for the dimensions in the plan
     */
    private final List<Tuple<String, Integer>> bizAssistIndexMap;

    /**
     * business values (in the plan's business order) -> ledger value id
     */
    private final List<Tuple<String[], Long>> mappingData;

    public AssistMappingModel(List<Tuple<String, Integer>> bizAssistIndexMap, List<Tuple<String[], Long>> mappingData) {
        this.bizAssistIndexMap = bizAssistIndexMap;
        this.mappingData = mappingData;
    }

    public List<Tuple<String, Integer>> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    public List<Tuple<String[], Long>> getMappingData() {
        return mappingData;
    }
}
