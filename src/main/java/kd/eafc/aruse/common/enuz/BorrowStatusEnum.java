/*
 * Maps each borrow-document state to a code string and a localized label; each label is loaded
 * through ResManager once, when the enum class is initialized.
 */
package kd.eafc.aruse.common.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Function 借阅来源单据状态 1-未提交 2-审批中 3-已审批/借阅中 4-已归还 5-已逾期 6-已驳回 7-即将到期 8-已终止
 */

public enum BorrowStatusEnum {
    UNSUBMIT("1", ResManager.loadKDString("未提交", "BorrowStatusEnum_0", "eafc-aruse", new Object[0])),
    PENDING_APPROVAL("2", ResManager.loadKDString("审批中", "BorrowStatusEnum_1", "eafc-aruse", new Object[0])),
    APPROVED("3", ResManager.loadKDString("已审批/借阅中", "BorrowStatusEnum_2", "eafc-aruse", new Object[0])),
    RETURNED("4", ResManager.loadKDString("已归还", "BorrowStatusEnum_3", "eafc-aruse", new Object[0])),
    OVERDUE("5", ResManager.loadKDString("已逾期", "BorrowStatusEnum_4", "eafc-aruse", new Object[0])),
    REJECTED("6", ResManager.loadKDString("已驳回", "BorrowStatusEnum_5", "eafc-aruse", new Object[0])),
    DUE("7", ResManager.loadKDString("即将到期", "BorrowStatusEnum_6", "eafc-aruse", new Object[0])),
    TERMINATED("8", ResManager.loadKDString("已终止", "BorrowStatusEnum_7", "eafc-aruse", new Object[0]));

    /**
     * Codes run from "1" to "8", one per constant, with no gaps.
     */
    private String status;
    private String desc;

    BorrowStatusEnum(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the code seen by every
     * caller for the rest of the run.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
