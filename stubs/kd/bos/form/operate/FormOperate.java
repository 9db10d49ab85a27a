/*
 * Stand-in for the platform's FormOperate: the operation a form is about to run, with the option
 * (variables) it will run with; on a list, the selected rows.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public OperateOption getOption() {
        return option;
    }
}
