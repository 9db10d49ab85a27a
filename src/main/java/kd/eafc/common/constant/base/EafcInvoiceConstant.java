/*
 * Holds the archived data status code "5" for invoices, shaped like the archive file constant.
 */
package kd.eafc.common.constant.base;

/**
 * 发票常量
 */
public class EafcInvoiceConstant {

    /**
     * 数据状态：5-已归档
     */
    public enum DataStauts {
        VAR_5("5");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
