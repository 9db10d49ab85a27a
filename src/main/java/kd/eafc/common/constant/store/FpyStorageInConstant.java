/*
 * Holds the storage in/out type code "4" as a string, read through getValue.
 */
package kd.eafc.common.constant.store;

/**
 * 库房入库常量
 */
public class FpyStorageInConstant {

    /**
     * 出入库类型：4-借阅
     */
    public enum FpyStoreType {
        VAR_4("4");

        private final String value;

        FpyStoreType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
