/*
 * Stand-in for the platform's OperateErrorInfo: one message of an operation, with its bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private ErrorLevel level;
    private String message;
    private Object pkValue;

    /**
     * This stub keeps the level with no getter, while the platform's OperateErrorInfo also has
     * getLevel.
     */
    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
