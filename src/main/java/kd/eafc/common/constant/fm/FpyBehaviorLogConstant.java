/*
 * Names the entity BehaviorSaveService writes log rows to, and the behavior code "24", a string
 * like the behavior value it stores.
 */
package kd.eafc.common.constant.fm;

/**
 * 档案行为日志常量
 */
public class FpyBehaviorLogConstant {

    /**
     * 行为日志实体
     */
    public static final String ENTITY = "fpy_behavior_log";

    /**
     * 行为：24-借阅链接访问
     */
    public enum Behavior {
        VAR_24("24");

        private final String value;

        Behavior(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
