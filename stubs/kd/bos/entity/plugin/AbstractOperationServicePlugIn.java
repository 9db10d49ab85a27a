/*
 * Stand-in for the platform's AbstractOperationServicePlugIn: the hooks the operation service calls,
 * with the bill's type and the operation's option.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option;

    /** Stand-in internals: what the operation service hands the plug-in. */
    public void initialize(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
