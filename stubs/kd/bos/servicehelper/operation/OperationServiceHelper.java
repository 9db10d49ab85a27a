/*
 * Stand-in for the platform's operation service: runs the operation plug-ins registered for the
 * entity (prepare properties, validators, beginOperationTransaction, the key's built-in effect,
 * afterExecuteOperationTransaction). Bills that fail validation are left out; a new bill gets its id
 * and, unless set, its creator (the current user) and createtime (now). The built-in effect
 * of save and of a key with a registered status stores the bills, of delete removes them; other keys
 * only run the plug-ins.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Out;
import host.Registry;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objects, OperateOption option) {
        return execute(key, entity, null, objects, option);
    }

    /** Runs an operation on stored bills by id, loading the fields its plug-ins prepare. */
    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        return execute(key, entity, pks, null, option);
    }

    private static OperationResult execute(String key, String entity, Object[] pks, DynamicObject[] given, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = Registry.plugins(entity, "opPlugins");
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(type, option == null ? OperateOption.create() : option);
            plugin.onPreparePropertys(prepare);
        }
        DynamicObject[] objects = given;
        if (objects == null) {
            String fields = prepare.getFieldKeys().isEmpty() ? null : "billno,billstatus," + String.join(",", prepare.getFieldKeys());
            objects = BusinessDataServiceHelper.load(entity, fields, new QFilter("id", "in", pks).toArray());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        OperationResult result = new OperationResult();
        Set<Object> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(key, extended);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getPkValue());
                Out.line("operation " + key + " " + entity + " #" + error.getPkValue() + ": " + error.getMessage());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if (!failed.contains(obj.getPkValue())) {
                if (obj.getPkValue() == null || Long.valueOf(0L).equals(Store.pk(obj.getPkValue()))) {
                    obj.setPkValue(Store.nextId());
                    if (obj.get("creator") == null) {
                        obj.set("creator", Store.resolve(new Store.Ref("bos_user", RequestContext.get().getCurrUserId())));
                    }
                    if (obj.get("createtime") == null) {
                        obj.set("createtime", new Date());
                    }
                }
                passed.add(obj);
            }
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        if (bills.length > 0) {
            // Unlike the platform, no database transaction wraps beginOperationTransaction and the
            // save or delete, so an exception thrown midway leaves the bills already written and
            // is not rolled back. Plug-ins also never get the platform's other operation events,
            // such as beforeExecuteOperationTransaction and endOperationTransaction.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, bills));
            }
            String status = Registry.status(entity, key);
            if ("delete".equals(key)) {
                for (DynamicObject bill : bills) {
                    Store.delete(entity, bill.getPkValue());
                }
            } else if ("save".equals(key) || status != null) {
                for (DynamicObject bill : bills) {
                    if (status != null) {
                        bill.set("billstatus", status);
                    }
                    Store.save(bill);
                }
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(key, bills));
            }
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(failed.isEmpty());
        Out.line("operation " + key + " " + entity + (failed.isEmpty() ? " done " : " stopped, done for ") + result.getSuccessPkIds());
        return result;
    }
}
