package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for borrow applications: fills bank receipt rows, builds renewal bills from an
 * earlier application and opens selected rows for batch viewing.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private void addBankItem(Object[] pkArray) {
        // Converts String keys to Long so every key passed to load is numeric; a non-numeric
        // string throws NumberFormatException.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
        // Nothing loaded means no rows are created and eafc_relation_fid_lists keeps its old
        // value.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        // Creates all rows in one batch; index[i] is the new row for the i-th loaded receipt, so i
        // must advance exactly once per receipt.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhhd", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_yhhd", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_org_yhhd", value.get("org"), index[i]);
            getModel().setValue("eafc_book_type_yhhd", value.get("eafc_book_type"), index[i]);
            getModel().setValue("eafc_bank_no_yhhd", value.get("eafc_bank_no"), index[i]);
            getModel().setValue("eafc_tradeid_yhhd", value.get("eafc_tradeid"), index[i]);
            getModel().setValue("eafc_tradedate_yhhd", value.get("eafc_tradedate"), index[i]);
            getModel().setValue("eafc_amount_yhhd", value.get("eafc_amount"), index[i]);
            getModel().setValue("eafc_tradetype_yhhd", value.get("eafc_tradetype"), index[i]);
            getModel().setValue("eafc_paymentaccount_yhhd", value.get("eafc_paymentaccount"), index[i]);
            getModel().setValue("eafc_paymentname_yhhd", value.get("eafc_paymentname"), index[i]);
            getModel().setValue("eafc_paymentbank_yhhd", value.get("eafc_paymentbank"), index[i]);
            getModel().setValue("eafc_payeeaccount_yhhd", value.get("eafc_payeeaccount"), index[i]);
            getModel().setValue("eafc_payeename_yhhd", value.get("eafc_payeename"), index[i]);
            getModel().setValue("eeafc_payeebank_yhhd", value.get("eafc_payeebank"), index[i]);
            getModel().setValue("eafc_abstract_yhhd", value.get("eafc_abstract"), index[i]);
            getModel().setValue("eafc_register_yhhd", value.get("eafc_register"), index[i]);
            getModel().setValue("eafc_register_time_yhhd", value.getDate("eafc_register_time"), index[i]);
            // The receipt id goes into both the relation id and the uuid column of the row.
            getModel().setValue("eafc_relation_fid_yhhd", value.get("id"), index[i]);
            getModel().setValue("eafc_uuid_yhhd", value.get("id"), index[i]);
            // 获取档号信息设置
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                // 获取货位信息
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    // 设置档号位置
                    getModel().setValue("eafc_location_bank", location.get("name"), index[i]);
                }
            }
            // 状态验证
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // The early return guarantees at least one id was appended, so there is always a trailing
        // comma to drop; ids 11 and 12 give "11,12".
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 续借，设置续借单据
     */
    private Date setRenewalData(Object oldPkValue) {
        // Both failure paths return null with a tip, so callers must handle a null start date.
        boolean flag = QueryServiceHelper.exists("eafc_aruse_borrow_apply", oldPkValue);
        if (!flag) {
            getView().showTipNotification(ResManager.loadKDString("旧的借阅单不存在", "BorrowApplyFormPlugin_11", "eafc-aruse", new Object[]{}));
            return null;
        }
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            getView().showTipNotification(ResManager.loadKDString("无法找到旧的借阅单，可提交新的借阅申请", "BorrowApplyFormPlugin_12", "eafc-aruse", new Object[]{}));
            return null;
        }

        // Type "2" marks the bill as a renewal; eafc_bill_type is in the skip list below so the
        // copy cannot overwrite it.
        getModel().setValue("eafc_bill_type", "2");
        // The renewal starts with no slippage instead of inheriting the old bill's value.
        getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        DynamicObject dataEntity = getModel().getDataEntity();
        for (IDataEntityProperty prop : props) {
            if (prop != null && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // 忽略的字段
                if (Arrays.asList("id", "billno", "auditdate", "createtime",
                        "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type"
                ).contains(propName)) {
                    continue;
                }
                // 有可能是多种分录
                if (prop instanceof EntryProp) {
                    // Only these four entry collections are carried over; any other entry on the
                    // old bill is left out.
                    if (!("eafc_entryentity".equals(propName) || "eafc_eafc_entryentity".equals(propName) || "eafc_entry_cb".equals(propName) || "eafc_entry_borrow".equals(propName))) {
                        continue;
                    }
                    DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection(propName);
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(propName);
                    for (DynamicObject oldEntry : oldEntrys) {
                        // Copied rows are appended after any rows the new bill already has.
                        DynamicObject entry = DynamicObjectUtil.copy(oldEntry, false);
                        entrys.add(entry);
                    }
                } else {
                    // 非分录，单一值直接赋值
                    dataEntity.set(prop.getName(), oldData.get(prop.getName()));
                }
            }
        }
        // Read after the copy above, so this is the old bill's borrow way.
        Object borrowWay = getModel().getValue("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
            if (fileEntry != null && !fileEntry.isEmpty()) {
                fileEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid1")).toArray();
            }
        }

        if ("2".equals(borrowWay)) {
            DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
            if (volumeEntry != null && !volumeEntry.isEmpty()) {
            }
        }
        String oldRemark = oldData.getString("eafc_remake");
        // The renewal marker is appended only if it is not already in the remark, so repeated
        // renewals do not stack it.
        if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{}))) {
            // 备注中追加续期标记
            getModel().setValue("eafc_remake", StringUtils.defaultString(oldRemark).concat(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{})));
        }
        DynamicObjectCollection customBusEntry = oldData.getDynamicObjectCollection("eafc_entry_cb");
        // For borrow way "3" an empty custom entry only raises a tip; the method still goes on and
        // returns a start date.
        if ("3".equals(borrowWay) && (customBusEntry == null || customBusEntry.isEmpty())) {
            getView().showTipNotification(ResManager.loadKDString("当前没有续借内容,请查看是否数据问题", "BorrowApplyFormPlugin_14", "eafc-aruse", new Object[]{}));
        }
        Date oldEndDate = oldData.getDate("eafc_end_time");
        /*
         * 借阅开始日期最早为旧借阅单结束日期的次日
         */
        DateRangeEdit headFieldEdit = (DateRangeEdit) getView().getControl("eafc_daterangefield");
        // The new period may start no earlier than the day after the old end date; an old end of
        // the 10th gives a minimum of the 11th.
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }

    /**
     * Variant that rebuilds entries by reloading the linked records through the add methods
     * instead of copying rows, with no existence check first.
     */
    private Date setRenewalDataOld(Object oldPkValue) {
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            getView().showTipNotification(ResManager.loadKDString("无法找到旧的借阅单，可提交新的借阅申请", "BorrowApplyFormPlugin_12", "eafc-aruse", new Object[]{}));
            return null;
        }

        getModel().setValue("eafc_bill_type", "2");
        getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : props) {
            if (prop != null && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // 忽略的字段
                if (Arrays.asList("id", "billno", "auditdate", "createtime",
                        "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type"
                ).contains(propName)) {
                    continue;
                }
                // 有可能是多种分录
                if ("eafc_entryentity".equals(propName)) {
                    DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
                    if (fileEntry != null && !fileEntry.isEmpty()) {
                        Object[] pkArray = fileEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid1")).toArray();
                        addFileItem(pkArray);
                    }
                    continue;
                }
                if ("eafc_eafc_entryentity".equals(propName)) {
                    DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
                    if (volumeEntry != null && !volumeEntry.isEmpty()) {
                        Object[] pkArray = volumeEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid2")).toArray();
                        addVolumeItem(pkArray);
                    }
                    continue;
                }
                if ("eafc_remake".equals(propName)) {
                    String oldRemark = oldData.getString(prop.getName());
                    if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{}))) {
                        // 备注中追加续期标记
                        getModel().setValue(prop.getName(), StringUtils.defaultString(oldRemark).concat(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{})));
                    }
                    continue;
                }
                // Any property whose name contains "eafc_entry_" is treated as an entry; names not
                // listed fall to default and are neither rebuilt nor copied as values.
                if (propName.contains("eafc_entry_")) {
                    switch (propName) {
                        case "eafc_entry_pz":
                            addVoucher(oldData);
                            break;
                        case "eafc_entry_dj":
                            addBill(oldData);
                            break;
                        case "eafc_entry_fp":
                            addInvoice(oldData);
                            break;
                        case "eafc_entry_yhhd":
                            addBank(oldData);
                            break;
                        case "eafc_entry_zz":
                            addLedger(oldData);
                            break;
                        case "eafc_entry_mxz":
                            addSubledger(oldData);
                            break;
                        case "eafc_entry_xjrj":
                            addCash(oldData);
                            break;
                        case "eafc_entry_yhck":
                            addBankDeposit(oldData);
                            break;
                        case "eafc_entry_gdzc":
                            addAssetsCard(oldData);
                            break;
                        case "eafc_entry_nb":
                            addYear(oldData);
                            break;
                        case "eafc_entry_bnb":
                            addHalfYear(oldData);
                            break;
                        case "eafc_entry_jb":
                            addQuarter(oldData);
                            break;
                        case "eafc_entry_yb":
                            addMonth(oldData);
                            break;
                        case "eafc_entry_dzd":
                            addStatement(oldData);
                            break;
                        case "eafc_entry_sw":
                            addTax(oldData);
                            break;
                        case "eafc_entry_ye":
                            addReconciliation(oldData);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Plain fields go through setValue, unlike the direct set in setRenewalData.
                    getModel().setValue(prop.getName(), oldData.get(prop.getName()));
                }
            }
        }

        Date oldEndDate = oldData.getDate("eafc_end_time");
        /*
         * 借阅开始日期最早为旧借阅单结束日期的次日
         */
        DateRangeEdit headFieldEdit = (DateRangeEdit) getView().getControl("eafc_daterangefield");
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }

    private void showVolumeInFileList(int rowInde) {
        String volumeId = (String) getModel().getValue("eafc_relation_fid2", rowInde);
        String borrowWay = (String) getModel().getValue("eafc_borrow_way");
        // The tree is always cleared first, so a row without a volume, or a borrow way other than
        // VAR_2, leaves it empty.
        getModel().deleteEntryData("treeentryentity");
        if (StringUtils.isNotEmpty(volumeId) && EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            buildTreeEntry(volumeId);
        }
    }

    /**
     * 批量查看所选分录的档案
     */
    private void batchView(String itemKey) {
        if("eafc_batch_view_file".equals(itemKey)){
            EntryGrid fileEntity = getControl("eafc_entryentity");
            // The selected rows are read before the data entity is checked; both checks must pass
            // before any row is read.
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[]{}));
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择调阅的文件!", "BorrowApplyFormPlugin_16", "eafc-aruse", new Object[]{}));
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entryentity", item))
                    .collect(Collectors.toList());
            List<Object> business = Lists.newArrayList();
            business = selectDyObjs.stream().map(item -> item.get("eafc_business1.number")).distinct().collect(Collectors.toList());
            // All selected files must share one business category number; two or more distinct
            // numbers stop the view.
            if (business.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一个分类的文件进行调阅!", "BorrowApplyFormPlugin_17", "eafc-aruse", new Object[]{}));
                return;
            }
            List<Object> pkIds = Lists.newArrayList();
            // Each row's relation id must parse as a Long; a blank or non-numeric value throws
            // NumberFormatException.
            pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid1"))).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The viewer gets every selected id in one list under "voucherId" and opens in a new
            // main tab.
            billShowParameter.setCustomParam("voucherId",pkIds);
            BorrowHelper.setBorrowLinkBntVisible(billShowParameter,this.getView());
            // A watermark is added only when the session was opened by link.
            if (BorrowHelper.isLoginByLink(this.getView())) {
                // 水印设置
                this.putWaterMark(billShowParameter);
            }
            this.getView().showForm(billShowParameter);
        }else if("eafc_batch_view_cb".equals(itemKey)){
            // This branch has no single-category check; any selected rows are opened together.
            EntryGrid fileEntity = getControl("eafc_entry_cb");
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[]{}));
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择调阅的文件!", "BorrowApplyFormPlugin_16", "eafc-aruse", new Object[]{}));
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entry_cb", item))
                    .collect(Collectors.toList());
            List<Object> pkIds = Lists.newArrayList();
            pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId",pkIds);
            BorrowHelper.setBorrowLinkBntVisible(billShowParameter,this.getView());
            if (BorrowHelper.isLoginByLink(this.getView())) {
                // 水印设置
                this.putWaterMark(billShowParameter);
            }
            this.getView().showForm(billShowParameter);
        }
    }
}
