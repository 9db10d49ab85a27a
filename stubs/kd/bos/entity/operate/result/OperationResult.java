/*
 * Stand-in for the platform's OperationResult: whether an operation went through, the bills it
 * went through for, and its messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * This setter and the four after it keep nothing in this stub, so the values can never be read
     * back, while the platform's OperationResult stores these flags and counts.
     */
    public void setShowMessage(boolean showMessage) {
    }

    public void setMessageType(int messageType) {
    }

    public void setNeedSign(boolean needSign) {
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
    }

    public void setBillCount(int billCount) {
    }
}
