/*
 * A plan detail (one row of a plan tab) as a run uses it: its amount types and how business assist
 * dimensions meet the ledger's.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BizReconPlanDetailModel {

    private final Long id;

    private final List<Long> amountTypeList = new ArrayList<>();

    /**
     * business dimension -> its business data slot, 1 to 8 (column assistN_app)
     */
    private final Map<String, Integer> bizAssistIndexMap = new LinkedHashMap<>();

    /**
     * ledger dimension -> its zero-based index; index N fills slot N + 1
     */
    private final Map<String, Integer> glAssistIndexMap = new LinkedHashMap<>();

    /**
     * ledger dimension -> id of the assist mapping that feeds it; none or 0 means the business
     * dimension of the same name feeds it directly
     */
    private final Map<String, Long> assistDataMapping = new LinkedHashMap<>();

    /**
     * Class name of the custom parameter extension (an AbstractCustomParamService), or null.
     */
    private String customParamService;

    public BizReconPlanDetailModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<Long> getAmountTypeList() {
        return amountTypeList;
    }

    public Map<String, Integer> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    public Map<String, Integer> getGlAssistIndexMap() {
        return glAssistIndexMap;
    }

    public Map<String, Long> getAssistDataMapping() {
        return assistDataMapping;
    }

    public String getCustomParamService() {
        return customParamService;
    }

    public void setCustomParamService(String customParamService) {
        this.customParamService = customParamService;
    }
}
