/*
 * Holds the voucher draft status code "1" as a string, read through getValue.
 */
package kd.eafc.common.constant.aruse;

/**
 * 凭证底稿常量
 */
public class EafcVoucherPilotConstant {

    /**
     * 状态：1-已下载
     */
    public enum Status {
        VAR_1("1");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
