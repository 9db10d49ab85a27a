/*
 * Names the archive management status entity and lists status codes 2 to 4 with display names;
 * getEnumByValue maps a stored code back to its constant.
 */
package kd.eafc.common.constant.base;

/**
 * 档案管理状态常量
 */
public class EafcArchiveMgmtStatusConstant {

    /**
     * 管理状态实体：档案id、档案类型、借阅次数、管理状态
     */
    public static final String ENTITY = "eafc_archive_mgmt_status";

    public enum MgmtStatus {
        BORROWED("2", "借阅中"),
        APPRAISING("3", "鉴定中"),
        DESTROYING("4", "销毁中");

        private final String value;
        private final String name;

        MgmtStatus(String value, String name) {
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
         * A code with no constant, such as "1", gives null, so callers must check before calling
         * getName.
         */
        public static MgmtStatus getEnumByValue(String value) {
            for (MgmtStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
