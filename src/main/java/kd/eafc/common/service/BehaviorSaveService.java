/*
 * Creates one behavior log row per bill, recording the bill, its number, the behavior code, the
 * user and the current time, then saves every row in one call.
 */
package kd.eafc.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;

/**
 * 档案行为日志：每份档案一条
 */
public class BehaviorSaveService {

    public static void saveBehavior(DynamicObject[] bills, String behavior, Long userId) {
        // An empty array saves no rows; a null array throws here.
        DynamicObject[] logs = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject(FpyBehaviorLogConstant.ENTITY);
            logs[i].set("fpy_bill", bills[i]);
            logs[i].set("fpy_billno", bills[i].getString("billno"));
            logs[i].set("fpy_behavior", behavior);
            // The user is loaded again for every bill inside the loop, reading only the id field.
            logs[i].set("fpy_user", BusinessDataServiceHelper.loadSingle(userId, "bos_user", "id"));
            logs[i].set("fpy_time", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
