/*
 * Stand-in for the platform's FormOperate: the operation a form is about to run, with the option
 * (variables) it will run with.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
