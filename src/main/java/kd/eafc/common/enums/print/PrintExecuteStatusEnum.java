/*
 * Codes for a print subtask's execution status; PrintTaskHelper sets each new subtask to PENDING's
 * code.
 */
package kd.eafc.common.enums.print;

/**
 * 打印子任务执行状态（eafc_print_subtask.executestatus）
 */
public enum PrintExecuteStatusEnum {
    /** 待执行 */
    PENDING("1"),
    /** 已执行 */
    EXECUTED("2");

    private final String code;

    PrintExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
