/*
 * Stand-in for the platform's AbstractValidator: the operation service hands it the operation key
 * and the bills, calls validate and collects the messages it adds.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Stand-in internals: what the operation service hands the validator. */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Error);
        error.setMessage(message);
        error.setPkValue(entity.getDataEntity().getPkValue());
        errors.add(error);
    }
}
