/*
 * Holds the archived status code "8" for volumes, read through getValue as a string.
 */
package kd.eafc.common.constant.collect;

/**
 * 案卷常量
 */
public class EafcVolumeConstant {

    /**
     * 案卷状态：8-已归档
     */
    public enum VolumeStauts {
        VAR_8("8");

        private final String value;

        VolumeStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
