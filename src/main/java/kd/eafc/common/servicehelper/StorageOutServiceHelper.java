/*
 * Turns one storage-out request model into three new bills that are saved together: the out bill
 * with one entry row per item, a storage management bill and a storage-in bill. All three carry
 * the apply number, and each bill number is that apply number after the prefix CK-, KG- or RK-.
 * All three are saved with billstatus "1".
 */
package kd.eafc.common.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;

/**
 * 实物出库：生成出库单，并登记库管记录（出库中）与待入库单，三者以申请单号关联
 */
public class StorageOutServiceHelper {

    public void storageOut(StorageOutModel model) {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("fpy_storage_out");
        out.set("billno", "CK-" + model.getApplyNo());
        out.set("fpy_store_out_no", "CK-" + model.getApplyNo());
        out.set("fpy_apply_no", model.getApplyNo());
        // Applicant and org are stored as user and org objects, loaded by the ids in the model.
        out.set("fpy_applicant", BusinessDataServiceHelper.loadSingle(model.getApplicant(), "bos_user"));
        out.set("fpy_apply_org", BusinessDataServiceHelper.loadSingle(model.getApplyOrg(), "bos_org"));
        out.set("fpy_apply_time", model.getApplyTime());
        out.set("fpy_store_type", model.getType());
        out.set("fpy_carrier_type", model.getCarrierType());
        out.set("fpy_manuscript", model.getManuscript());
        out.set("fpy_giveback", model.getGiveBack());
        out.set("fpy_giveback_date", model.getGiveBackDate());
        out.set("fpy_remark", model.getRemark());
        out.set("fpy_total_amount", model.getTotalAmount());
        out.set("billstatus", "1");
        DynamicObjectCollection entries = out.getDynamicObjectCollection("entryentity");
        // The item list must not be null; an empty list gives an out bill with no entry rows.
        for (StorageOutItemModel item : model.getItemList()) {
            DynamicObject entry = entries.addNew();
            entry.set("fpy_related_id", item.getRelatedId());
            entry.set("fpy_box_no", item.getBoxNo());
            entry.set("fpy_archivenum", item.getArchiveNum());
            entry.set("fpy_file_sign", item.getFileSign());
            entry.set("fpy_bill_amount", item.getBillAmount());
            entry.set("fpy_location", item.getLocationObj());
        }
        // The management and storage-in bills copy only the apply number and the giveback date
        // from the model.
        DynamicObject manage = register("fpy_storage_manage", "KG-", model);
        DynamicObject in = register("fpy_storage_in", "RK-", model);
        // One save call receives all three bills, after the entries and both registered bills are
        // built.
        SaveServiceHelper.save(new DynamicObject[]{out, manage, in});
    }

    private static DynamicObject register(String entity, String prefix, StorageOutModel model) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", prefix + model.getApplyNo());
        bill.set("fpy_apply_no", model.getApplyNo());
        bill.set("fpy_giveback_date", model.getGiveBackDate());
        bill.set("billstatus", "1");
        return bill;
    }
}
