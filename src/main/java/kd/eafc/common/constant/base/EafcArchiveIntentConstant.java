/*
 * Codes for archive intent records: archive type (FILE "1", VOLUME "2"), operation type, and the
 * applying bill type, whose enum also carries a display name and a reverse lookup by code.
 */
package kd.eafc.common.constant.base;

/**
 * 档案意向（占用）常量
 */
public class EafcArchiveIntentConstant {

    /**
     * 档案类型
     */
    public enum ArchiveType {
        FILE("1"),
        VOLUME("2");

        private final String value;

        ArchiveType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 操作类型：使用（借阅）
     */
    public enum OpType {
        USE("1");

        private final String value;

        OpType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 申请单据类型
     */
    public enum ApplyBillType {
        BORROW("1", "借阅申请");

        private final String value;
        /**
         * Display text for the bill type, returned by getName.
         */
        private final String name;

        ApplyBillType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear scan over the constants; an unknown code or null returns null, because equals is
         * called on the constant's value rather than on the argument.
         */
        public static ApplyBillType getEnumByValue(String value) {
            for (ApplyBillType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
