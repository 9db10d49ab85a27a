/*
 * Drives the borrow management list. After a list operation succeeds, afterDoOperation picks a
 * handler by operation key. Most handlers load the chosen fpy_borrow_manage records, follow their
 * eafc_borrow_no to eafc_aruse_borrow_apply applications, and open a modal form with custom
 * parameters. Confirm-return is the one handler that writes data itself: it updates storage-in and
 * storage-manage bills, extension applications, archive borrow counts and volume status, then the
 * applications and, if no storage-in bill is outstanding, the manage records. Dialogs opened with
 * the action id msgNew or borrow_callback refresh the list when they close, and beforeBindData
 * registers the per-row hiding and colouring done in afterBindData.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides the list hooks inherited from AbstractCommonListPlugin, the class also acts as the
 * bind-data listener of its own billlistap control.
 */
public class BorrowManageListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {

    /**
     * Shared by all instances. Both uses are in confirmreturn: one traces the start of the return,
     * the other records status-sync failures that are swallowed.
     */
    private static Log logger = LogFactory.getLog(BorrowManageListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // afterBindData is reached through this registration on billlistap, so the per-row
        // operation hiding and the return-day colouring depend on it.
        BillList billlistap = this.getControl("billlistap");
        //设置监听绑定数据事件
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        // A null result does not stop dispatch; only a result that reports failure does. The
        // handlers below that read success ids therefore run after a successful operation.
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        // sendbacklist reuses sendNoticeList, the same handler as sendlist, so both keys open the
        // same filtered notice list.
        switch (operateKey) {
            case "sendnotice":
                // 时时提醒
                sendNotice(args);
                break;
            case "sendlist":
                // 时时提醒
                sendNoticeList(args);
                break;
            case "sendback":
                // 发送通知
                sendBack(args);
                break;
            case "sendbacklist":
                // 发送通知
                sendNoticeList(args);
                break;
            case "stopborrow":
                // 终止借阅
                stopBorrow(args);
                break;
            case "renewal":
                // 借阅延期
                renewal(args);
                break;
            case "borrowaddress":
                // 生成借阅地址信息
                borrowAddress(args);
                break;
            case "confirmreturn":
                // 确认归还
                confirmreturn(args);
                break;
            default:
                break;
        }

    }

    /**
     * Needs exactly one row selected in the list view, not the operation's success ids. An empty
     * or multi-row selection shows a tip and opens nothing. Unlike sendNotice, it also hands the
     * notice form the formatted return date, the borrower email and the borrower user of the
     * record.
     */
    private void sendBack(AfterDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "BorrowManageListPlugin_0", "eafc-aruse", new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据！", "BorrowManageListPlugin_1", "eafc-aruse", new Object[0]));
            return;
        }
        // 获取借阅主键值
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // 根据实体主键加载数据
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        String applyNo = manageObj.getString("eafc_borrow_no");
        // Every notice opened from this list, here and in sendNotice, carries the same store type
        // value, VAR_4.
        String storeType = FpyStorageInConstant.FpyStoreType.VAR_4.getValue();
        Date givebackDate = manageObj.getDate("eafc_return_date");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        // The notice form receives the return date as text formatted by DateUtils, not as a Date
        // object.
        bsp.setCustomParam("givebackDate", DateUtils.format(givebackDate));
        bsp.setCustomParam("pkValue", pkValue);
        bsp.setCustomParam("email", manageObj.get("eafc_borrow_email"));
        bsp.setCustomParam("recipient", manageObj.get("eafc_borrow_user"));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // 设置弹窗关闭回调
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        this.getView().showForm(bsp);
    }

    /**
     * Opens the stop-borrow dialog for the applications of all successful records. A single record that is pending
     * submission, already returned or terminated blocks the whole batch, and no dialog opens.
     */
    private void stopBorrow(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", "in", successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, billstatus, eafc_borrow_no", qFilter.toArray());
        // 判断借阅单状态
        ArrayList<Object> fbillstatus = Lists.newArrayList(BorrowStatusEnum.UNSUBMIT.getStatus(), BorrowStatusEnum.RETURNED.getStatus(), BorrowStatusEnum.TERMINATED.getStatus());
        for (DynamicObject dynamicObject : borrowApplies) {
            if (fbillstatus.contains(dynamicObject.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅", "BorrowManageListPlugin_2", "eafc-aruse", new Object[0]));
                return;
            }
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_stop_borrow");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // The dialog gets application primary keys, not manage ids. These are every
        // eafc_aruse_borrow_apply whose eafc_borrow_no equals one of the loaded manage records'
        // numbers, queried with no order and -1 as the limit argument.
        billShowParameter.setCustomParam("successPkIds", QueryServiceHelper.queryPrimaryKeys("eafc_aruse_borrow_apply", new QFilter("eafc_borrow_no", "in",
                Arrays.stream(borrowApplies).map(manage -> manage.getString("eafc_borrow_no")).toArray()).toArray(), null, -1));
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
    }

    /**
     * Same selection rules, form, size and close callback as sendBack, but only the application
     * number, store type and manage key are passed. The return date is read but not handed to the
     * form.
     */
    private void sendNotice(AfterDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "BorrowManageListPlugin_0", "eafc-aruse", new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据！", "BorrowManageListPlugin_1", "eafc-aruse", new Object[0]));
            return;
        }
        // 获取借阅主键值
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // 根据实体主键加载数据
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        String applyNo = manageObj.getString("eafc_borrow_no");
        String storeType = FpyStorageInConstant.FpyStoreType.VAR_4.getValue();
        Date givebackDate = manageObj.getDate("eafc_return_date");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        bsp.setCustomParam("pkValue", pkValue);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // 设置弹窗关闭回调
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        this.getView().showForm(bsp);
    }

    /**
     * With several rows selected, only the first is used.
     */
    private void sendNoticeList(AfterDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据！", "BorrowManageListPlugin_0", "eafc-aruse", new Object[0]));
            return;
        }
        // 获取借阅主键值
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        // 根据实体主键加载数据
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
        String applyNo = manageObj.getString("eafc_borrow_no");
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // Opens the generic bos_list view over fpy_message_notice bills. The filter below
        // restricts it to bills whose fpy_apply_no equals this record's borrow number.
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_message_notice");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置弹窗关闭回调
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        QFilter filter = new QFilter("fpy_apply_no", "=", applyNo);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * Works from the operation's success ids and needs exactly one. With a null list, no ids or
     * several ids, it skips the block and shows the tip at the end.
     */
    private void borrowAddress(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds != null && successPkIds.size() == 1) {
            // 查询借阅单
            QFilter qFilter = new QFilter("id", "in", successPkIds);
            DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
            // Manage records reach their applications only through eafc_borrow_no, so the second
            // load may return more than one application.
            List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
            // 查询借阅申请单
            QFilter qFilter1 = new QFilter("eafc_borrow_no", "in", nos);
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                    "id, fpy_isborrowlimit, eafc_borrow_no, billstatus, eafc_borrow_email," +
                            " eafc_entry_borrow.eafc_borrowuser, eafc_entry_borrow.eafc_borrowphone, eafc_entry_borrow.eafc_borrowemail, eafc_entry_borrow.fpy_login_pass",
                    qFilter1.toArray());
            for (DynamicObject dynamicObject : borrowApplies) {
                // Every matched application must be APPROVED or DUE. A single application in any
                // other status shows an error and no dialog opens.
                if (!(BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus")) || BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus")))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有审批通过或者未逾期的借阅单才能查看借阅地址，请重新选择", "BorrowManageListPlugin_4", "eafc-aruse", new Object[0]));
                    return;
                }
            }
            // Only the first loaded application's eafc_entry_borrow rows feed the dialog.
            DynamicObjectCollection borrowEntries = borrowApplies[0].getDynamicObjectCollection("eafc_entry_borrow");
            List<Map<String, String>> borrowUserList = new ArrayList<>();
            for (DynamicObject entry : borrowEntries) {
                // Each borrower row gets its own address, built by BorrowApplyViewUtil from the
                // application together with that row.
                String borrowUrl = BorrowApplyViewUtil.getBorrowUrl(borrowApplies[0], entry);
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("borrowuser", entry.getString("eafc_borrowuser"));
                userInfo.put("address", borrowUrl);
                userInfo.put("borrowphone", entry.getString("eafc_borrowphone"));
                userInfo.put("loginpass", entry.getString("fpy_login_pass"));
                borrowUserList.add(userInfo);
            }
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_gen_borrowurl");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            // The rows reach the dialog as one JSON array string with the keys borrowuser,
            // address, borrowphone and loginpass. For example, two borrower rows give an array of
            // two such objects.
            billShowParameter.setCustomParam("borrowUserData", JSONObject.toJSONString(borrowUserList));
            this.getView().showForm(billShowParameter);
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据查看", "BorrowManageListPlugin_3", "eafc-aruse", new Object[0]));
    }

    private List<String> getFileAndRelationFile(List<Long> fileIds) {
        return new ArrayList<>(0);
    }

    /**
     * Needs exactly one success id; any other count shows an error. It then opens a new
     * eafc_aruse_borrow_apply form in add mode as the renewal. The form receives the id and number
     * of the application that the manage record's borrow number points to.
     */
    private void renewal(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // 只能选择一条数据
        if (successPkIds.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一条数据", "BorrowManageListPlugin_5", "eafc-aruse", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("id", "in", successPkIds);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("eafc_borrow_no", "in", nos);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter1.toArray());
        FormShowParameter billShowParameter = new FormShowParameter();
        // 借阅页面标识
        billShowParameter.setFormId("eafc_aruse_borrow_apply");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // Only the first matched application is passed, as successPkId and borrowNo.
        billShowParameter.setCustomParam("successPkId", borrowApplies[0].getLong("id"));
        billShowParameter.setCustomParam("borrowNo", borrowApplies[0].getString("eafc_borrow_no"));
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        // 刷新界面
        this.getView().invokeOperation("refresh");
    }

    /**
     * Works in a fixed order. First, for each application, it syncs storage bills (skipped when
     * eafc_borrow_type is "1") and marks its extensions returned. Next it decrements archive
     * borrow counts, then saves every application as RETURNED. Only if no storage-in bill is still
     * open does it mark the manage records returned, with a return date and slippage.
     */
    private void confirmreturn(AfterDoOperationEventArgs args) {
        logger.info("执行确认归还操作 .....");
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter = new QFilter("id", "in", successPkIds);
        DynamicObject[] borrowManages = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, eafc_borrow_no, billstatus, eafc_borrow_email," +
                "eafc_return_date,eafc_end_time,eafc_slippage", qFilter.toArray());
        List<String> nos = Arrays.stream(borrowManages).map(borrowManage -> borrowManage.getString("eafc_borrow_no")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("eafc_borrow_no", "in", nos);
        // The three sub-entry id fields listed here are the ones getArchiveIdsFromBorrowApply
        // reads for borrow way "1", way "2" and any other way.
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, eafc_borrow_no, billstatus, eafc_borrow_email, eafc_end_time, eafc_borrow_type, eafc_borrow_way," +
                        "eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb",
                qFilter1.toArray());
        // Holds the billno of every storage-in bill whose billstatus is not "2". If the list is
        // not empty after the loop, the manage-record update is skipped and showMessage lists
        // these numbers.
        List<String> storageInNums = new ArrayList<>();
        for (DynamicObject dynamicObject : borrowApplies) {
            // 查询关联借阅申请单的入库单
            if (!"1".equals(dynamicObject.getString("eafc_borrow_type"))) {
                QFilter qFilter2 = new QFilter("fpy_apply_no", "=", dynamicObject.getString("eafc_borrow_no"));
                DynamicObject[] storageIns = BusinessDataServiceHelper.load("fpy_storage_in", "id,fpy_apply_no,billno,fpy_giveback_date,billstatus", qFilter2.toArray());
                for (DynamicObject storageIn : storageIns) {
                    // 归还了同步归还日期
                    storageIn.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
                    // The giveback date above is set on every matching storage-in bill. Only bills
                    // whose status differs from "2", including an empty status, are reported.
                    if (!"2".equals(storageIn.getString("billstatus"))) {
                        storageInNums.add(storageIn.getString("billno"));
                    }
                }
                // Saved whether or not any of these bills was reported, so the giveback dates
                // persist even when the method later stops at showMessage.
                SaveServiceHelper.save(storageIns);
                // 更新出库单的状态为已归还
                QFilter qFilter3 = new QFilter("fpy_apply_no", "=", dynamicObject.getString("eafc_borrow_no"));
                DynamicObject[] storageManages = BusinessDataServiceHelper.load("fpy_storage_manage", "id,fpy_apply_no,billno,fpy_giveback_date,billstatus", qFilter3.toArray());
                if (storageManages.length > 0) {
                    for (DynamicObject storageManage : storageManages) {
                        // Only storage-manage bills in status "1" move to "3". Bills in other
                        // states are saved exactly as loaded.
                        if ("1".equals(storageManage.getString("billstatus"))) {
                            storageManage.set("billstatus", "3");
                        }
                    }
                    SaveServiceHelper.save(storageManages);
                }
            }
            // 判断是否是延期的借阅单
            boolean exists = QueryServiceHelper.exists("eafc_aruse_borrow_apply",
                    (new QFilter("originally_eafc_borrow_no", "=", dynamicObject.get("eafc_borrow_no"))).toArray());
            // The exists query skips the load and save for applications with no extensions. Both
            // queries use the same originally_eafc_borrow_no filter, so each one sees the same set
            // of extensions.
            if (exists) {
                DynamicObject[] extendsApplyBorrow = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                        "billstatus",
                        (new QFilter("originally_eafc_borrow_no", "=", dynamicObject.get("eafc_borrow_no"))).toArray());
                // 判断延期申请单的状态
                for (DynamicObject extendsApply : extendsApplyBorrow) {
                    // Only approved or overdue extensions become returned. The rest are saved
                    // unchanged.
                    if (BorrowStatusEnum.APPROVED.getStatus().equals(extendsApply.getString("billstatus")) || BorrowStatusEnum.OVERDUE.getStatus().equals(extendsApply.getString("billstatus"))) {
                        extendsApply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                    }
                }
                SaveServiceHelper.save(extendsApplyBorrow);
            }
        }

        // 归还确认后，递减借阅计数
        for (DynamicObject borrowApply : borrowApplies) {
            // An application already returned, e.g. by an earlier run that stopped for storage-in
            // bills still outstanding, had its counts decremented then.
            if (BorrowStatusEnum.RETURNED.getStatus().equals(borrowApply.getString("billstatus"))) {
                continue;
            }
            try {
                // Way "2" treats every archive id of this application as a volume. Any other way,
                // null included, treats them as files. Because the type is the same for the whole
                // application, it is chosen the same way in every loop pass.
                String borrowWay = borrowApply.getString("eafc_borrow_way");
                List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);
                // A set, so a volume holding several returned files is recalculated once. For
                // example, files 11 and 12 in volume 7 plus loose file 13 give one batch call with
                // {7}.
                Set<Long> volumeIdsToRecalc = new HashSet<>();
                
                for (Long archiveId : archiveIds) {
                    // 判断当前是案卷还是文件
                    String archiveType = "2".equals(borrowWay) ? 
                        EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue() : 
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                    
                    // 递减借阅计数
                    ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);
                    
                    // 如果是案卷，同步递减下属所有文件的借阅计数
                    if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                        // A returned volume also decrements each of its files. The volume itself
                        // is not added to the recalculation set.
                        syncFilesInVolume_DecrBorrow(archiveId);
                    } else {
                        // 文件归还，收集所属案卷，稍后重算案卷状态
                        Long volumeId = getVolumeIdByFileId(archiveId);
                        // A file with no volume (null) still has its count decremented but
                        // triggers no recalculation.
                        if (volumeId != null) {
                            volumeIdsToRecalc.add(volumeId);
                        }
                    }
                }
                
                // 重算受影响的所有案卷状态
                if (!volumeIdsToRecalc.isEmpty()) {
                    ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
                }
            } catch (Exception e) {
                logger.warn("PRJ-00728737/PRJ-00728741: 归还后管理状态同步异常, borrowApplyId=" + borrowApply.getLong("id"), e);
                // 不影响主流程
            }
        }
        
        // Every loaded application is set to RETURNED before the storage-in check, so this save
        // happens even when the manage records are left unchanged below.
        SaveServiceHelper.save(
                Arrays.stream(borrowApplies)
                        .map(borrowApplyObj -> { borrowApplyObj.set("billstatus", BorrowStatusEnum.RETURNED.getStatus()); return borrowApplyObj; })
                        .collect(Collectors.toList()).toArray(new DynamicObject[0]));
        // Outstanding storage-in bills end the method here. The manage records keep their status
        // and return date, the success notice and refresh are skipped, and showMessage receives
        // the application count and the bill numbers.
        if (storageInNums.size() > 0) {
            showMessage(borrowApplies.length, storageInNums);
            return;
        }
        SaveServiceHelper.save(
                Arrays.stream(borrowManages).map(borrowManageObj -> {

                    borrowManageObj.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                    // The current time replaces the eafc_return_date that was loaded with the
                    // record.
                    borrowManageObj.set("eafc_return_date", new Date());

                    Date borrowEndDate = borrowManageObj.getDate("eafc_end_time");
                    long e = System.currentTimeMillis() - borrowEndDate.getTime();    // 毫秒计算两个日期的时间差距
                    // The millisecond gap is divided as a float and rounded to the nearest day. A
                    // return 36 hours after eafc_end_time gives 129600000 ms, which is 1.5 days
                    // and rounds to 2. A return before the end time gives zero or less and is
                    // stored as 0.
                    int day = Math.round((e / 86400000f));    // 计算 e/86400000f 的完全商并舍入成 int
                    if (day > 0) {
                        borrowManageObj.set("eafc_slippage", day);
                    } else {
                        borrowManageObj.set("eafc_slippage", 0);
                    }
                    return borrowManageObj;
                }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("已归还", "BorrowManageListPlugin_6", "eafc-aruse", new Object[0]));
        // 刷新界面
        this.getView().invokeOperation("refresh");
    }


    /**
     * Shows the outstanding storage-in bill numbers as warnings of one operation result. The
     * localized message heads the result, each number becomes one warning, and a last warning
     * whose text is two spaces follows them. count is stored as the bill count. The method also
     * sets this list's own show parameter to modal.
     */
    public void showMessage(int count, List<String> storageInNums) {
        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        OperationResult operationResult = new OperationResult();
        operationResult.setShowMessage(false);
        operationResult.setSuccess(true);
        operationResult.setMessageType(1);
        operationResult.setNeedSign(false);
        operationResult.setCancelWriteLog(false);
        operationResult.setBillCount(count);
        operationResult.setMessage(ResManager.loadKDString("系统检测到以下借阅单号存在已出库且尚未归还的实物档案，请先到【库房管理-待入库】中完成登记入库，申请单号如下：", "BorrowManageListPlugin_7", "eafc-aruse", new Object[0]));
        for (String msg : storageInNums) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Warning);
            errorInfo.setMessage(msg);
            operationResult.addErrorInfo(errorInfo);
        }

        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Warning);
        errorInfo.setMessage("  ");
        operationResult.addErrorInfo(errorInfo);

        this.getView().showOperationResult(operationResult);
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        Control source = (Control) afterBindDataEvent.getSource();
        String key = source.getKey();
        // Only the billlistap bind is handled. The index in the query result is used as the list
        // row index for hiding operations, writing cells and setting styles.
        if ("billlistap".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            // 获取数据实体集合
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            for (int i = 0; i < queryColl.size(); i++) {
                DynamicObject dynamicObject = queryColl.get(i);
                String billstatus = dynamicObject.getString("billstatus");
                // Any row whose status is not APPROVED loses the borrowAddress item in its
                // eafc_listoperationcolumnap operation column.
                if (!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)) {
                    ArrayList<String> elements = Lists.newArrayList("borrowAddress");
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }
                Date returnDate = dynamicObject.getDate("eafc_return_date");
                if (null != returnDate) {
                    // Rows with a return date get fpy_return_days filled from DateUtils.compare of
                    // that date against the current time. When the value is 3 or less, negative
                    // values included, the cell text is drawn in red (#FF0000). Rows without a
                    // return date keep the field as bound.
                    long days = DateUtils.compare(returnDate, new Date());
                    billlistap.setCellFieldValue("fpy_return_days", i, DateUtils.compare(returnDate, new Date()));
                    if (days <= 3) {
                        CellStyle cellStyle = new CellStyle();
                        cellStyle.setRow(i);
                        cellStyle.setFieldKey("fpy_return_days");
                        cellStyle.setForeColor("#FF0000");
                        List<CellStyle> cellStyles = new ArrayList<>();
                        cellStyles.add(cellStyle);
                        // Each call passes a list with the single style for this row.
                        billlistap.setCellStyle(cellStyles);
                    }
                }
            }

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Both action ids are matched ignoring case, and each one only refreshes the list. Any
        // other id, null included, causes no refresh here.
        if ("msgNew".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
        if ("borrow_callback".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The billstatus custom parameter on this list's show parameter decides which toolbar
        // items and columns are hidden. A null or empty value, or a status other than APPROVED,
        // OVERDUE or RETURNED, hides nothing. Every one of the three states hides fpy_return_days.
        // RETURNED hides the most, yet eafc_slippage, which APPROVED hides, stays visible.
        String status = this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        if (status.equals(BorrowStatusEnum.APPROVED.getStatus())) {
            this.getView().setVisible(false, "eafc_baritemap3", "eafc_sendback", "eafc_slippage", "fpy_recall_status", "fpy_return_days");
        } else if (status.equals(BorrowStatusEnum.OVERDUE.getStatus())) {
            this.getView().setVisible(false, "eafc_sendnotice", "eafc_baritemap1", "eafc_baritemap4", "fpy_notice_status", "fpy_return_days");
        } else if (status.equals(BorrowStatusEnum.RETURNED.getStatus())) {
            this.getView().setVisible(false, "eafc_sendback", "eafc_baritemap3", "eafc_sendnotice", "eafc_baritemap1", "eafc_baritemap", "eafc_baritemap4", "fpy_recall_status", "fpy_notice_status", "fpy_return_days");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // "close" is returned to the parent view on every close of this list.
        this.getView().returnDataToParent("close");
    }

    /**
     * 从借阅申请单中提取列表明细的archiveid集合（不判断owner）
     */
    private List<Long> getArchiveIdsFromBorrowApply(DynamicObject borrowApply, String borrowWay) {
        List<Long> archiveIds = new ArrayList<>();
        // Borrow way "1" reads eafc_entryentity.eafc_relation_fid1. Way "2" reads
        // eafc_eafc_entryentity.eafc_relation_fid2. Any other value, null included, reads
        // eafc_entry_cb.eafc_relation_fid_cb.
        String entryKey = "1".equals(borrowWay) ? "eafc_entryentity" : 
                         "2".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entry_cb";
        String fidField = "1".equals(borrowWay) ? "eafc_relation_fid1" : 
                         "2".equals(borrowWay) ? "eafc_relation_fid2" : "eafc_relation_fid_cb";
        
        DynamicObjectCollection entries = borrowApply.getDynamicObjectCollection(entryKey);
        // A missing collection gives an empty list, so no counts change for that application.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Object fid = entry.get(fidField);
                // Null ids are skipped. Every other id is parsed from its text, so a non-numeric
                // value throws NumberFormatException, and confirmreturn's catch absorbs it.
                if (fid != null) {
                    archiveIds.add(Long.valueOf(fid.toString()));
                }
            }
        }
        return archiveIds;
    }

    /**
     * 获取文件所属案卷ID（根据eafc_volume_relationid，若文件独立则返回null）
     */
    private Long getVolumeIdByFileId(Long fileId) {
        // The file is looked up in eafc_base_bill by id. A missing bill returns null, the same
        // result as a file with no volume.
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill", "eafc_volume_relationid", 
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        long id = Long.parseLong(volumeId.toString());
        // A relation id of zero or less also means no volume: 0 gives null, 7 gives 7.
        return id > 0 ? id : null;
    }

    /**
     * 同步递减案卷下所有文件的借阅计数
     */
    private void syncFilesInVolume_DecrBorrow(Long volumeId) {
        // 查询案卷下所有文件
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        // A volume with no files returns without calling the status service.
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }

        // 批量递减所有文件的借阅计数
        for (Object pkObj : fileIdObjs) {
            // Each file is decremented separately as FILE. The caller has already decremented the
            // volume itself, and no volume recalculation follows from this method.
            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(
                    Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }
}
