package kd.eafc.aruse.formplugin.borrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.StringUtil;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Runs only for BorrowType.VAR_2 and returns false for every other type. It returns true after
     * showing a message when any listed item is already out of storage (status "2"), which blocks
     * the application. Any borrow way other than VAR_1 or VAR_2, including an empty one, falls to
     * the category branch.
     */
    private boolean checkOutStorage() {
        if (EafcAruseBorrowApplyConstant.BorrowType.VAR_2.getValue().equals(getModel().getValue("eafc_borrow_type"))) {
            if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(getModel().getValue("eafc_borrow_way"))) {
                // 按文件借阅
                //校验文件的出库状态
                DynamicObjectCollection fileEntry = this.getModel().getEntryEntity("eafc_entryentity");
                // The file and volume branches read the status stored on the entry row itself. The
                // category branch instead loads the referenced base bills and reads their status.
                List<DynamicObject> stockFiles = Arrays.stream(fileEntry.toArray(new DynamicObject[0]))
                        .filter(item -> "2".equals(item.getString("eafc_stock_status1")))
                        .collect(Collectors.toList());
                if (!stockFiles.isEmpty()) {
                    // 文件存在已出库实物原件,需确认原件归还入库后才可提交该申请
                    this.showMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                            stockFiles, "eafc_base_bill");
                    return true;
                }
            } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(getModel().getValue("eafc_borrow_way"))) {
                // 案卷借阅
                //校验案卷的出库状态
                DynamicObjectCollection volumeEntity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
                List<DynamicObject> stockVolumes = Arrays.stream(volumeEntity.toArray(new DynamicObject[0]))
                        .filter(item -> "2".equals(item.getString("eafc_stock_status2")))
                        .collect(Collectors.toList());
                if (!stockVolumes.isEmpty()) {
                    this.showMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_20", "eafc-aruse"),
                            stockVolumes, "eafc_volume");
                    return true;
                }
            } else {
                // 按分类借阅
                //校验分类分录中文件的出库状态
                DynamicObjectCollection fileEntry = this.getModel().getEntryEntity("eafc_entry_cb");
                List<Long> categoryBillIds = Arrays.stream(fileEntry.toArray(new DynamicObject[0]))
                        .map(item -> item.getLong("eafc_relation_fid_cb"))
                        .collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", categoryBillIds);
                // This field list must cover everything showCategoryMessage reads from these
                // objects: id, eafc_file_code and eafc_file_sign.
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_file_code,eafc_file_sign,fpy_storage_status", qFilter.toArray());
                List<DynamicObject> storageBills = Arrays.stream(baseBills)
                        .filter(item -> "2".equals(item.getString("fpy_storage_status")))
                        .collect(Collectors.toList());
                if (!storageBills.isEmpty()) {
                    // 文件存在已出库实物原件,需确认原件归还入库后才可提交该申请
                    this.showCategoryMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                            storageBills, "eafc_base_bill");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true to block the application when the entry for the chosen borrow way is empty, or
     * when any referenced file or volume has a modifytime later than this application's
     * createtime. An unrecognised borrow way returns false.
     */
    private boolean checkIfFileModified() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        Date createtime = dataEntity.getDate("createtime");
        // Without a creation time there is nothing to compare against, so the check passes.
        if (createtime == null) return false;
        String billno = dataEntity.getString("billno");
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) { // 按文件借阅
            // 获取文件分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_entryentity");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("借阅申请单内没有文件", "BorrowApplyListPlugin_9", "eafc-aruse"));
                return true;
            }
            // 判断文件修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid1");
                // Rows without a related id are skipped rather than treated as modified.
                if (fid == null) {
                    continue;
                }
                // The comparison is strict, so a change stamped exactly at createtime does not
                // count. A related id that is not numeric makes Long.valueOf throw
                // NumberFormatException. One exists query is issued per row.
                boolean exists = ORM.create().exists(
                        "eafc_base_bill",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray()
                );
                // Stops at the first modified row, so only that row's archive number is reported.
                if (exists) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_10", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum1")
                            )
                    );
                    return true;
                }
            }
        }
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) { // 案卷借阅
            // 获取案卷分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("借阅申请单内没有案卷", "BorrowApplyListPlugin_11", "eafc-aruse")
                );
                return true;
            }
            // 判断案卷修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid2");
                if (fid == null) {
                    continue;
                }
                boolean exists = ORM.create().exists(
                        "eafc_volume",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray()
                );
                if (exists) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的案卷进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_12", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum2")
                            )
                    );
                    return true;
                }
            }
        }
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) { // 按分类借阅
            // 获取分类分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_entry_cb");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("借阅申请单内没有文件", "BorrowApplyListPlugin_9", "eafc-aruse")
                );
                return true;
            }
            // 判断文件修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid_cb");
                if (fid == null) {
                    continue;
                }
                boolean exists = ORM.create().exists("eafc_base_bill",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray());
                if (exists) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_10", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum_cb")
                            )
                    );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one line per out-of-storage row with the storage-in bill number awaiting return. The
     * candidate numbers are collected from borrow applications referencing the same item and from
     * storage-out bills for the item or its box. The first storage-in bill with status "1" or "3"
     * whose fpy_apply_no is among them is then taken.
     */
    private void showMessage(String title, String message, List<DynamicObject> stockObjs, String entityName) {
        // An empty list returns without showing any dialog.
        if (stockObjs.isEmpty()) {
            return;
        }
        StringBuilder resultMsg = new StringBuilder();
        // 查找每条已出库记录对应的待入库单号
        for (DynamicObject stockObj : stockObjs) {
            String billNo = "";
            List<String> billNos = new ArrayList<>();
            // 借阅申请单单号
            QFilter qFilter;
            if (entityName.equals("eafc_base_bill")) {
                // A base bill can be referenced from the file entry or the category entry of a
                // borrow application, so both are matched.
                qFilter = new QFilter("eafc_entryentity.eafc_relation_fid1", "=", stockObj.getString("eafc_relation_fid1"))
                        .or("eafc_entry_cb.eafc_relation_fid_cb", "=", stockObj.getString("eafc_relation_fid1"));
            } else {
                qFilter = new QFilter("eafc_eafc_entryentity.eafc_relation_fid2", "=", stockObj.getString("eafc_relation_fid2"));
            }
            DynamicObject[] borrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter.toArray());
            if (borrowBills.length > 0) {
                List<String> billNo1 = Arrays.stream(borrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 出库单单号
            QFilter qFilter1;
            if (entityName.equals("eafc_base_bill")) {
                // A storage-out entry may reference the file itself or the box holding it. Box ids
                // come from eafc_bill_box, so a box checkout also counts for this file.
                qFilter1 = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("eafc_relation_fid1"));
                QFilter boxQFilter = new QFilter("eafc_billid", "=", stockObj.getLong("eafc_relation_fid1"));
                DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_boxid", boxQFilter.toArray());
                if (relations.length > 0) {
                    List<Long> list = Arrays.stream(relations).map(item -> item.getLong("eafc_boxid")).collect(Collectors.toList());
                    qFilter1 = qFilter1.or("entryentity.fpy_related_id", "in", list);
                }
            } else {
                qFilter1 = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("eafc_relation_fid2"));
                QFilter boxQfilter = new QFilter("id", "=", stockObj.getLong("eafc_relation_fid2"));
                DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "eafc_box", boxQfilter.toArray());
                if (volumes.length > 0) {
                    // The volume is loaded by its own id, so only the first result is used. A box
                    // id of 0 is treated as no box and adds no condition.
                    if (volumes[0].getLong("eafc_box") != 0) {
                        qFilter1 = qFilter1.or("entryentity.fpy_related_id", "=", volumes[0].getLong("eafc_box"));
                    }
                }
            }
            DynamicObject[] storageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter1.toArray());
            if (storageOutBills.length > 0) {
                List<String> billNo1 = Arrays.stream(storageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 入库单单号
            List<QFilter> qFilters = new ArrayList<>();
            List<String> billStatusValues = Arrays.asList("1", "3");
            qFilters.add(new QFilter("billstatus", "in", billStatusValues));
            qFilters.add(new QFilter("fpy_apply_no", "in", billNos));
            DynamicObject[] load = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters.toArray(new QFilter[0]));
            if (load.length > 0) {
                // Only the first storage-in bill returned is shown. With several matches, which
                // one appears depends on load order. If none matches, the line shows an empty
                // number.
                billNo = load[0].getString("fpy_apply_no");
            }
            if (entityName.equals("eafc_base_bill")) {
                String fileCode = stockObj.getString("eafc_file_code1");
                String fileSign = stockObj.getString("eafc_file_sign1");
                // The label is code and sign joined by "_", left-aligned and padded to 20
                // characters by %-20s. For example, code "A01" and sign "X" give "A01_X" followed
                // by 15 spaces. A null part is printed as "null".
                String combined = fileCode + "_" + fileSign;
                resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
            } else {
                // When no pending storage-in bill is found for a volume, the volume line is
                // replaced by one line per file inside it that is still out of storage (status
                // "2", linked by eafc_volume_relationid), each with its own lookup. A volume with
                // no such files then adds nothing to the message.
                if (StringUtil.isEmpty(billNo)) {
                    // 获取案卷内已出库的文件
                    QFilter qFilter5 = new QFilter("fpy_storage_status", "=", "2");
                    QFilter qFilter9 = new QFilter("eafc_volume_relationid", "=", stockObj.getLong("eafc_relation_fid2"));
                    List<QFilter> qFilters2 = new ArrayList<>();
                    qFilters2.add(qFilter5);
                    qFilters2.add(qFilter9);
                    DynamicObject[] storageRelationFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_file_code,eafc_file_sign", qFilters2.toArray(new QFilter[0]));
                    for (DynamicObject storageRelationFile : storageRelationFiles) {
                        // 借阅申请单单号
                        QFilter qFilter10 = new QFilter("eafc_entryentity.eafc_relation_fid1", "=", storageRelationFile.getString("id"));
                        DynamicObject[] relationBorrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter10.toArray());
                        // Reset for each file so that application or storage-out numbers from the
                        // volume or from the previous file are not carried into this file's
                        // lookup.
                        billNos = new ArrayList<>();
                        billNo = "";
                        // Storage-out numbers are used here only when no borrow application
                        // references the file. The outer lookup combines both sources instead.
                        if (relationBorrowBills.length > 0) {
                            List<String> billNo1 = Arrays.stream(relationBorrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                            billNos.addAll(billNo1);
                        } else {
                            // 出库单单号
                            QFilter qFilter6 = new QFilter("entryentity.fpy_related_id", "=", storageRelationFile.getLong("id"));
                            DynamicObject[] relStorageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter6.toArray());
                            if (relStorageOutBills.length > 0) {
                                List<String> billNo1 = Arrays.stream(relStorageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                                billNos.addAll(billNo1);
                            }
                        }
                        // 入库单单号
                        List<QFilter> qFilters1 = new ArrayList<>();
                        // This lookup accepts only status "1", while the volume- and file-level
                        // lookups accept "1" and "3".
                        qFilters1.add(new QFilter("billstatus", "=", "1"));
                        qFilters1.add(new QFilter("fpy_apply_no", "in", billNos));
                        DynamicObject[] load1 = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters1.toArray(new QFilter[0]));
                        if (load1.length > 0) {
                            billNo = load1[0].getString("fpy_apply_no");
                        }
                        String fileCode = storageRelationFile.getString("eafc_file_code");
                        String fileSign = storageRelationFile.getString("eafc_file_sign");
                        String combined = fileCode + "_" + fileSign;
                        resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
                    }
                } else {
                    // Volume lines use the volume number and eafc_file_sign2 from the entry row
                    // rather than file fields.
                    String volumeNum = stockObj.getString("eafc_volume");
                    String volumeSign = stockObj.getString("eafc_file_sign2");
                    String combined = volumeNum + "_" + volumeSign;
                    resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
                }
            }

        }
        this.getView().showMessage(ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                resultMsg.toString(), MessageTypes.Default);
    }

    /**
     * Same lookup as the file branch of showMessage, but the inputs are loaded base bills. Their
     * own id, eafc_file_code and eafc_file_sign are therefore read directly instead of entry-row
     * columns.
     */
    private void showCategoryMessage(String title, String message, List<DynamicObject> categoryBills, String entityName) {
        // An empty list returns without showing any dialog.
        if (categoryBills.isEmpty()) {
            return;
        }
        StringBuilder resultMsg = new StringBuilder();
        // 查找每个已出库文件对应的待入库单号
        for (DynamicObject bills : categoryBills) {
            String billNo = "";
            List<String> billNos = new ArrayList<>();
            // 借阅申请单单号
            QFilter qFilter = new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "=", bills.getString("id"))
                    .or("eafc_entryentity.eafc_relation_fid1", "=", bills.getString("id"));
            DynamicObject[] borrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter.toArray());
            if (borrowBills.length > 0) {
                List<String> billNo1 = Arrays.stream(borrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 出库单的单据号
            QFilter qFilter1 = new QFilter("entryentity.fpy_related_id", "=", bills.getLong("id"));
            QFilter boxQfiler = new QFilter("eafc_billid", "=", bills.getLong("id"));
            DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_boxid", boxQfiler.toArray());
            if (relations.length > 0) {
                List<Long> collect = Arrays.stream(relations).map(obj -> obj.getLong("eafc_boxid")).collect(Collectors.toList());
                qFilter1 = qFilter1.or("entryentity.fpy_related_id", "in", collect);
            }
            DynamicObject[] storageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter1.toArray());
            if (storageOutBills.length > 0) {
                List<String> billNo1 = Arrays.stream(storageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 入库单单号
            List<QFilter> qFilters = new ArrayList<>();
            List<String> billStatusValues = Arrays.asList("1", "3");
            qFilters.add(new QFilter("billstatus", "in", billStatusValues));
            qFilters.add(new QFilter("fpy_apply_no", "in", billNos));
            DynamicObject[] load = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters.toArray(new QFilter[0]));
            if (load.length > 0) {
                billNo = load[0].getString("fpy_apply_no");
            }

            String fileCode = bills.getString("eafc_file_code");
            String fileSign = bills.getString("eafc_file_sign");
            String combined = fileCode + "_" + fileSign;
            resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
        }
        this.getView().showMessage(ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                resultMsg.toString(), MessageTypes.Default);

    }

}
