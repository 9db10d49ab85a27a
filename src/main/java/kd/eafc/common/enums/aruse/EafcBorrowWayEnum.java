/*
 * Borrow way codes as a standalone enum; the same codes also exist in
 * EafcAruseBorrowApplyConstant.BorrowWay.
 */
package kd.eafc.common.enums.aruse;

/**
 * 借阅方式：1-按文件 2-按案卷 3-按分类
 */
public enum EafcBorrowWayEnum {
    VAR_FILE("1"),
    VAR_VOLUME("2"),
    VAR_CATEGORY("3");

    private final String value;

    EafcBorrowWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
