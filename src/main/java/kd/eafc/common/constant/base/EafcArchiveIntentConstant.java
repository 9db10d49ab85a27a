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
}
