/*
 * Writes one borrow log per volume, and every log carries the batch number given at construction.
 */
package kd.eafc.common.util.archive;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷日志：记录案卷被借阅，批次号为借阅单号
 */
public class VolumeBackLogHelper {

    private final String batchNum;

    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    public void backVolume(List<Long> volumeIds) {
        DynamicObject[] logs = new DynamicObject[volumeIds.size()];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("eafc_volume_log");
            // Each log refers to the volume loaded by its id and to the current user from
            // RequestContext; the logs follow the order of volumeIds.
            logs[i].set("eafc_volume", BusinessDataServiceHelper.loadSingle(volumeIds.get(i), "eafc_volume", "id"));
            logs[i].set("eafc_batchnum", batchNum);
            logs[i].set("eafc_optype", "借阅");
            logs[i].set("eafc_operator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user", "id"));
            logs[i].set("eafc_opttime", new Date());
        }
        // All logs are saved in one call; an empty list builds no logs.
        SaveServiceHelper.save(logs);
    }
}
