/*
 * Stages of a reconciliation run whose timing is kept for the task.
 */
package kd.fi.frm.common.enums;

public enum FrmTaskStageEnum {
    DEAL_ASSIST("deal_assist"),
    CUSTOM_PARAM("custom_param"),
    BUILD_DATA_RULE_MODEL("build_rule"),
    QUERY_GL_DATA("query_gl"),
    BIZ_GL_COMPARE("compare");

    private final String value;

    FrmTaskStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
