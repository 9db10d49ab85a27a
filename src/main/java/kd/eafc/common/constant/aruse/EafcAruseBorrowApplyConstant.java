/*
 * Groups the string codes the borrow application stores for borrow way, borrow type, borrow status
 * and bill status; each enum exposes its code through getValue and offers no lookup from code back
 * to constant.
 */
package kd.eafc.common.constant.aruse;

/**
 * 借阅申请单常量
 */
public class EafcAruseBorrowApplyConstant {

    /**
     * 借阅方式：1-按文件 2-按案卷 3-按分类
     */
    public enum BorrowWay {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        /**
         * Codes are strings, so compare them to stored field values with equals, not by ordinal.
         */
        private final String value;

        BorrowWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 借阅类型：2-出借（实物原件）
     */
    public enum BorrowType {
        VAR_2("2");

        private final String value;

        BorrowType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 借阅状态：1-未提交 2-审批中 3-已审批
     */
    public enum BorrowStatus {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        BorrowStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 单据状态：1-未提交 3-已审批 7-即将到期
     */
    public enum Billstatus {
        /**
         * Billstatus defines only the codes 1, 3 and 7; other stored codes have no constant here.
         */
        VAR_1("1"),
        VAR_3("3"),
        VAR_7("7");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
