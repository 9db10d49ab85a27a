/*
 * Drives the borrow-application list. It controls which list and toolbar actions appear, blocks
 * submission when the borrowed archives have changed or clash with other bills, and runs follow-up
 * work after list operations succeed. afterDoOperation routes on the operation key to a handler.
 * Each handler reloads the successfully processed bills, checks their statuses, and then opens a
 * modal form, deletes the bills, or saves them. Confirming a return saves the bills as returned
 * and then lowers the borrow counts of the files and volumes they reference. Modal forms opened
 * with the "borrow_callback" action make closedCallBack refresh the list when they close.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

import org.apache.commons.lang3.StringUtils;

public class BorrowApplyListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {
    /**
     * Written to only when syncing management status after a return fails, so the failure is
     * logged instead of breaking the return.
     */
    private static Log logger = LogFactory.getLog(BorrowApplyListPlugin.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Registering this plugin on the billlistap control sends that list's bind events to
        // afterBindData, which hides row-level operation items.
        BillList billlistap = this.getControl("billlistap");
        billlistap.addAfterBindDataListener(this);

    }

    /**
     * Only clicks on the billno column are taken over; clicks on any other hyperlink column keep
     * the platform's default handling.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        String fieldName = args.getFieldName();
        if (fieldName.equals("billno")) {
            // Cancelling stops the default open, so the bill opens only once, through the show
            // parameter built below.
            args.setCancel(true);
            // The focused row's primary key is cast straight to Long, so this code expects the
            // list's bills to use Long keys.
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("eafc_aruse_borrow_apply");
            showParameter.setPkId(focusRowPkId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 标识从列表中打开单据
            showParameter.setCustomParam("isSrcList", true);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Reads the same "billstatus" custom parameter that afterCreateNewData uses. When the
            // list was opened without it, status is null, the comparison fails, and the bill opens
            // read-only.
            String status = formShowParameter.getCustomParam("billstatus");
            if(EafcAruseBorrowApplyConstant.Billstatus.VAR_1.getValue().equals(status)){
                showParameter.setStatus(OperationStatus.EDIT);
            }else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(showParameter);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Every handler reads the successful ids from the operation result, so a missing result
        // stops them as a failure does.
        if(args.getOperationResult()==null||!args.getOperationResult().isSuccess()){
            return;
        }
        // Handlers run only for the six keys below; any other operation key passes through with no
        // follow-up.
        switch (operateKey){
            case "sendmail":
                sendmail(args);
                break;
            case "stopborrow":
                stopBorrow(args);
                break;
            case "renewal":
                renewal(args);
                break;
            case "delete_uncommitted":
                deleteUncommitted(args);
                break;
            case "borrowaddress":
                borrowAddress(args);
                break;
            case "confirmreturn":
                confirmreturn(args);
                break;
            default:
                break;
        }
    }

    /**
     * 终止借阅
     * @param args
     */
    private void stopBorrow(AfterDoOperationEventArgs args) {
        // The whole batch must pass the check. For example, if three bills are selected and one is
        // already returned, a single error is shown and the stop-borrow form is not opened for the
        // other two.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter=new QFilter("id","in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, billstatus", qFilter.toArray());
        // 单据状态为已归还 已终止 待提交 时不可终止
        ArrayList<Object> fbillstatus = Lists.newArrayList(
                BorrowStatusEnum.UNSUBMIT.getStatus(),
                BorrowStatusEnum.RETURNED.getStatus(),
                BorrowStatusEnum.TERMINATED.getStatus());
        for (DynamicObject dynamicObject : borrowApplies) {
            if(fbillstatus.contains(dynamicObject.getString("billstatus"))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅",
                                "BorrowApplyListPlugin_0",
                                "eafc-aruse"));
                return;
            }
        }
        // The stop-borrow modal gets the full list of successful ids, so it acts on the whole
        // selection at once.
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_stop_borrow");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("successPkIds", successPkIds);
        // closedCallBack matches "borrow_callback" and refreshes the list once this modal closes.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);

    }

    /**
     * 发邮件
     *
     * @param args
     */
    private void sendmail(AfterDoOperationEventArgs args) {
        // Sending mail needs every selected bill to be APPROVED and all of them to share one
        // borrower email address.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter=new QFilter("id","in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        HashSet<String> emails = new HashSet<>();
        for (DynamicObject dynamicObject : borrowApplies) {
            if (!BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus"))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString( "只有借阅中的借阅单才可以发邮件，请重新选择",
                        "BorrowApplyListPlugin_1",
                        "eafc-aruse"));
                return;
            }
            // The set keeps distinct addresses. Two bills with the same address leave its size at
            // 1. A second, different address (a null counts as one) makes it 2 and stops the loop
            // at that bill.
            emails.add(dynamicObject.getString("eafc_borrow_email"));
            if (emails.size() > 1){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("批量借阅单邮件地址不一致，请重新选择",
                                "BorrowApplyListPlugin_2",
                                "eafc-aruse"));
                return;
            }
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_send_email");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("successPkIds", successPkIds);
        // 邮箱地址
        billShowParameter.setCustomParam("oldMailAddress", borrowApplies[0].get("eafc_borrow_email"));
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        // The list refreshes right after the modal opens, and again through the close callback
        // when the modal closes.
        this.getView().invokeOperation("refresh");

    }

    /**
     * 删除待提交单据
     *
     * @param args
     */
    private void deleteUncommitted(AfterDoOperationEventArgs args) {
        // Deletion is all-or-nothing: a single bill that is not UNSUBMIT cancels the delete for
        // the whole selection.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        QFilter qFilter=new QFilter("id","in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            if (!BorrowStatusEnum.UNSUBMIT.getStatus().equals(dynamicObject.getString("billstatus"))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("只有待提交的借阅单才能删除，请重新选择",
                        "BorrowApplyListPlugin_3",
                        "eafc-aruse"));
                return;
            }
        }
        // The delete reuses the filter that loaded the checked bills, so it removes exactly the
        // set that passed the status check.
        DeleteServiceHelper.delete("eafc_aruse_borrow_apply", new QFilter[]{qFilter});
        this.getView().invokeOperation("refresh");
    }

    /**
     * 查看借阅地址
     *
     * @param args
     */
    private void borrowAddress(AfterDoOperationEventArgs args) {
        // Exactly one successful id is needed. A null list or a list of any other size shows a tip
        // and stops here.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds == null || successPkIds.size() != 1){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据查看",
                    "BorrowApplyListPlugin_4",
                    "eafc-aruse"));
            return;
        }
        QFilter qFilter=new QFilter("id","in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id,fpy_isborrowlimit, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            // Both APPROVED and DUE bills may show the address. Every other status is turned away.
            if ((!BorrowStatusEnum.APPROVED.getStatus().equals(dynamicObject.getString("billstatus"))) &&
                    (!BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus")))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("只有审批通过的借阅单才能查看借阅地址，请重新选择",
                        "BorrowApplyListPlugin_5",
                        "eafc-aruse"));
                return;
            }
        }
        // BorrowApplyViewUtil builds the address from the single loaded bill. It goes to a
        // read-only modal with no close callback, so closing that modal does not refresh the list.
        String content = BorrowApplyViewUtil.getBorrowUrl(borrowApplies[0]);
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_borrow_address");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setCustomParam("eafc_address", content);
        this.getView().showForm(billShowParameter);
    }

    private List<String> getFileAndRelationFile(List<Long> fileIds) {
        return new ArrayList<>(0);
    }

    /**
     * 续期
     * @param args
     */
    private void renewal(AfterDoOperationEventArgs args) {
        // Renewal works on one bill only, and that bill must be DUE or OVERDUE.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一条数据", "BorrowApplyListPlugin_6", "eafc-aruse"));
            return;
        }
        QFilter qFilter=new QFilter("id","in",successPkIds);
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, eafc_borrow_no, billstatus, eafc_borrow_email", qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            if(!(BorrowStatusEnum.DUE.getStatus().equals(dynamicObject.getString("billstatus"))
                    || BorrowStatusEnum.OVERDUE.getStatus().equals(dynamicObject.getString("billstatus")))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString( "只有即将到期或已逾期的借阅单才能续期，请重新选择",
                        "BorrowApplyListPlugin_7",
                        "eafc-aruse"));
                return;
            }
        }
        // Renewal opens a new borrow application in ADDNEW mode instead of changing the selected
        // bill. The source id and borrow number are passed so the new form can refer back to that
        // bill.
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_aruse_borrow_apply");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("successPkId", successPkIds.get(0));
        billShowParameter.setCustomParam("borrowNo", borrowApplies[0].getString("eafc_borrow_no"));
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "borrow_callback"));
        this.getView().showForm(billShowParameter);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 确认归还
     * @param args
     */
    private void confirmreturn(AfterDoOperationEventArgs args) {
        /**
         * 1、已逾期单据进行确认归还
         * 2、确认归还后 状态改为 已归还 填写归还日期
         */
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // All selected bills must be OVERDUE. The load also pulls the archive reference fields of
        // all three entry collections, which the status sync below reads through
        // getArchiveIdsFromBorrow.
        QFilter qFilter=new QFilter("id","in",successPkIds);
        // 单据状态为已逾期
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id, eafc_borrow_no, billstatus, eafc_borrow_email, eafc_return_date, eafc_borrow_way,"
                    + "eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb",
                qFilter.toArray());
        for (DynamicObject dynamicObject : borrowApplies) {
            if(!BorrowStatusEnum.OVERDUE.getStatus().equals(dynamicObject.getString("billstatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString("只有已逾期的借阅单才能归还，请重新选择",
                        "BorrowApplyListPlugin_8",
                        "eafc-aruse"));
                return;
            }
        }
        // Each loaded bill is changed in place to RETURNED with today's date, and all of them are
        // saved in one call before any archive status work starts.
        SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
            dynamicObject.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
            dynamicObject.set("eafc_return_date", new Date());
            return dynamicObject;
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]));

        /* ==================== 归还后更新档案管理状态 ==================== */
        for (DynamicObject borrowApply : borrowApplies) {
            try {
                String borrowWay = borrowApply.getString("eafc_borrow_way");
                List<Long> archiveIds = getArchiveIdsFromBorrow(borrowApply, borrowWay);
                Set<Long> volumeIdsToRecalc = new HashSet<>();
                for (Long archiveId : archiveIds) {
                    // Borrow way "2" means volumes; every other way, including "1" and "3", is
                    // treated as files. For example, a bill with way "3" has its eafc_entry_cb
                    // references decremented as files.
                    String archiveType = "2".equals(borrowWay)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                    ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);
                    // 如果是案卷, 同步减少卷内文件的借阅数
                    if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                        // Returning a volume also lowers the borrow count of every file inside
                        // that volume.
                        syncFilesInVolume_DecrBorrow(archiveId);
                    } else {
                        // 如果是文件, 收集所属案卷ID, 后面批量重算案卷状态
                        Long volumeId = getVolumeIdByFileId(archiveId);
                        if (volumeId != null) {
                            volumeIdsToRecalc.add(volumeId);
                        }
                    }
                }
                // 批量重算案卷状态
                if (!volumeIdsToRecalc.isEmpty()) {
                    // Volumes are recalculated only after all of this bill's file counts have been
                    // lowered, so the recalculation sees the final counts.
                    ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
                }
            } catch (Exception e) {
                logger.warn("PRJ-00728737/PRJ-00728741: 归还后管理状态同步异常, borrowApplyId=" + borrowApply.getLong("id"), e);
            }
        }

        // The list is refreshed after the save and the sync, so returned bills show their new
        // status.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        // Bind events are filtered by control key, so only the billlistap list is processed here.
        Control source = (Control)afterBindDataEvent.getSource();
        String key = source.getKey();
        if("billlistap".equals(key)){
            BillList billlistap = this.getControl("billlistap");
            // 列表查询结果
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            // The loop index i is the row index in the query result, and hideOperateItems uses it
            // to find that row's operation column.
            for(int i = 0;i < queryColl.size();i++){
                DynamicObject dynamicObject = queryColl.get(i);
                String billstatus = dynamicObject.getString("billstatus");
                // Only APPROVED rows keep the borrowAddress item. Rows in any other status, DUE
                // included, have it hidden.
                if(!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus)){
                    ArrayList<String> elements = Lists.newArrayList("borrowAddress");
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }
            }

        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Adds nothing to the parent's filter setup.
        super.filterContainerInit(args);

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "submit" operation is checked here. Cancelling the event stops the submit from
        // running.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        args.getListSelectedData();

        // ==================== 提交借阅申请前置冲突检查 ====================
        if("submit".equals(optKey)) {
            if(!checkIfArchive()) {
                args.setCancel(true);
            }
        }
    }
    // 提交前校验档案是否被修改、管理状态及意图冲突
    private boolean checkIfArchive() {
        // 选中行
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // 借阅申请单id
        Object [] ids = selectedRows.getPrimaryKeyValues();
        if (ids != null && ids.length > 0) {
            // The full bill is loaded by entity type, so createtime and all entry collections can
            // be read.
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("eafc_aruse_borrow_apply"));
            for (DynamicObject borrowApply : borrowApplies) {
                String borrowWay = borrowApply.getString("eafc_borrow_way");
                // The bill's creation time is the cut-off. Any referenced archive modified
                // strictly after it blocks the submit.
                Date createtime = borrowApply.getDate("createtime");
                // Way "1" lists files in eafc_entryentity. Each one is checked against
                // eafc_base_bill through eafc_relation_fid1.
                if (borrowWay.equals("1")){
                    DynamicObjectCollection eafcEntryentity = borrowApply.getDynamicObjectCollection("eafc_entryentity");
                    // An empty or missing entry collection fails at once; later bills are not
                    // checked.
                    if (eafcEntryentity == null || eafcEntryentity.size() == 0){
                        this.getView().showErrorNotification(ResManager.loadKDString("借阅申请单内没有文件",
                                "BorrowApplyListPlugin_9",
                                "eafc-aruse"));
                        return false;
                    }
                    for (DynamicObject entryentity : eafcEntryentity) {
                        Object fid = entryentity.get("eafc_relation_fid1");
                        // 查询文件在申请单创建后是否被修改
                        boolean exists = ORM.create().exists("eafc_base_bill",
                                new QFilter("id", "=", Long.valueOf(fid.toString())).and("modifytime", ">", createtime).toArray());
                        if (exists){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单",
                                    "BorrowApplyListPlugin_10",
                                    "eafc-aruse"),borrowApply.get("billno").toString(), entryentity.get("eafc_archivenum1").toString()));
                            return false;
                        }
                    }
                }
                // Way "2" lists volumes in eafc_eafc_entryentity, checked against eafc_volume
                // through eafc_relation_fid2.
                if (borrowWay.equals("2")){
                    DynamicObjectCollection eafcEntryentity = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
                    if (eafcEntryentity == null || eafcEntryentity.size() == 0){
                        this.getView().showTipNotification(ResManager.loadKDString("借阅申请单内没有案卷",
                                "BorrowApplyListPlugin_11",
                                "eafc-aruse"));
                        return false;
                    }
                    for (DynamicObject entryentity : eafcEntryentity) {
                        Object fid = entryentity.get("eafc_relation_fid2");
                        // 查询案卷在申请单创建后是否被修改
                        boolean exists = ORM.create().exists("eafc_volume",
                                new QFilter("id", "=", Long.valueOf(fid.toString())).and("modifytime", ">", createtime).toArray());
                        if (exists){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("借阅申请单 %s 内的案卷进行过修改，无法提交，请重新提单",
                                    "BorrowApplyListPlugin_12",
                                    "eafc-aruse"),borrowApply.get("billno").toString(), entryentity.get("eafc_archivenum2").toString()));
                            return false;
                        }
                    }
                }
                // Way "3" lists files in eafc_entry_cb, checked against eafc_base_bill through
                // eafc_relation_fid_cb. Bills with any other way skip this modification check.
                if (borrowWay.equals("3")){
                    DynamicObjectCollection eafcEntryentity = borrowApply.getDynamicObjectCollection("eafc_entry_cb");
                    if (eafcEntryentity == null || eafcEntryentity.size() == 0){
                        this.getView().showErrorNotification(ResManager.loadKDString("借阅申请单内没有文件",
                                "BorrowApplyListPlugin_9",
                                "eafc-aruse"));
                        return false;
                    }
                    for (DynamicObject entryentity : eafcEntryentity) {
                        Object fid = entryentity.get("eafc_relation_fid_cb");
                        // 查询文件在申请单创建后是否被修改
                        boolean exists = ORM.create().exists("eafc_base_bill",
                                new QFilter("id", "=", Long.valueOf(fid.toString())).and("modifytime", ">", createtime).toArray());
                        if (exists){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单",
                                    "BorrowApplyListPlugin_10",
                                    "eafc-aruse"),borrowApply.get("billno").toString(), entryentity.get("eafc_archivenum_cb").toString()));
                            return false;
                        }
                    }
                }
            }
        }

        // 校验档案管理状态及审批中的意图冲突
        DynamicObject[] allBorrowApplies = BusinessDataServiceHelper.load(ids,
            EntityMetadataCache.getDataEntityType("eafc_aruse_borrow_apply"));
        // Second pass: every archive referenced by the bills must have a null or BORROWED
        // management status and no conflicting intent. The first problem found stops the check
        // with a tip.
        for (DynamicObject borrowApply : allBorrowApplies) {
            String borrowWay = borrowApply.getString("eafc_borrow_way");
            Long billId = borrowApply.getLong("id");
            List<Long> archiveIds = getArchiveIdsFromBorrow(borrowApply, borrowWay);
            for (Long archiveId : archiveIds) {
                // The archive type rule is the same as in confirmreturn: way "2" means volume, and
                // anything else means file.
                String archiveType = "2".equals(borrowWay)
                    ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                    : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                String mgmtStatusValue = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId, archiveType);
                // Example: a null status passes, BORROWED passes, and any other status value
                // blocks the submit.
                if (mgmtStatusValue != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatusValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据数据状态已发生变化，请重新选择数据",
                        "BorrowApplyListPlugin_13",
                        "eafc-aruse"));
                    return false;
                }
                // The conflict check covers this archive for a USE operation and is given this
                // bill's id. The conflict it returns carries the other bill's type name and number
                // for the message.
                IntentServiceHelper.ConflictInfo conflict = IntentServiceHelper.checkIntentConflict(
                    archiveId, archiveType,
                    EafcArchiveIntentConstant.OpType.USE.getValue(), billId);
                if (conflict.isConflict()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("档案存在审批中的%s单（%s），无法提交借阅申请",
                        "BorrowApplyListPlugin_14",
                        "eafc-aruse"),conflict.getBillTypeName(), conflict.getBillNo()));
                    return false;
                }
            }
        }
        // Reached only when every selected bill has passed both passes.
        return true;
    }

    /**
     * 从借阅申请单中提取所有档案ID
     */
    private List<Long> getArchiveIdsFromBorrow(DynamicObject borrowApply, String borrowWay) {
        // Builds the archive id list in entry order, duplicates included. A missing collection
        // gives an empty list, and entries with a null reference are skipped.
        List<Long> archiveIds = new ArrayList<>();
        String entryKey, fidField;
        // The borrow way picks the entry collection and its reference field: "1" for files, "2"
        // for volumes, and any other value falls through to eafc_entry_cb.
        if ("1".equals(borrowWay)) {
            entryKey = "eafc_entryentity";
            fidField = "eafc_relation_fid1";
        } else if ("2".equals(borrowWay)) {
            entryKey = "eafc_eafc_entryentity";
            fidField = "eafc_relation_fid2";
        } else {
            // 其余借阅方式使用 eafc_entry_cb 分录
            entryKey = "eafc_entry_cb";
            fidField = "eafc_relation_fid_cb";
        }
        DynamicObjectCollection entries = borrowApply.getDynamicObjectCollection(entryKey);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Object fid = entry.get(fidField);
                if (fid != null) {
                    // The id is parsed from its text form, so a reference stored as a Long or as a
                    // numeric string converts the same way.
                    archiveIds.add(Long.valueOf(fid.toString()));
                }
            }
        }
        return archiveIds;
    }

    /**
     * 根据文件ID查找其所属案卷ID
     */
    private Long getVolumeIdByFileId(Long fileId) {
        // Returns null when the file row is missing, when its volume relation is null, or when
        // that relation is 0 or negative. So a file stored with relation 0 counts as not belonging
        // to any volume.
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill",
            "eafc_volume_relationid",
            new QFilter[]{new QFilter("id", "=", fileId)});
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        long id = Long.parseLong(volumeId.toString());
        return id > 0 ? Long.valueOf(id) : null;
    }

    /**
     * 案卷借阅归还时, 减少卷内文件的借阅数
     */
    private void syncFilesInVolume_DecrBorrow(Long volumeId) {
        // Finds every file whose volume relation equals this volume and lowers each one's borrow
        // count as a FILE. If the volume holds no files, nothing happens.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
            new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
            null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        for (Object pkObj : fileIdObjs) {
            Long fileId = Long.valueOf(pkObj.toString());
            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(fileId,
                EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the "borrow_callback" action, compared ignoring case, causes a refresh. stopBorrow,
        // sendmail and renewal set that action on their modals.
        if ("borrow_callback".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据单据状态隐藏工具栏按钮
        String status = this.getView().getFormShowParameter().getCustomParam("billstatus");
       if(StringUtils.isEmpty(status)){
            return;
       }
       if(status.equals(BorrowStatusEnum.UNSUBMIT.getStatus())){
           this.getView().setVisible(false,"eafc_baritemap6","tblcheck");
       }else if(status.equals(BorrowStatusEnum.PENDING_APPROVAL.getStatus())){
           this.getView().setVisible(false,"tblnew","eafc_tblsubmit");
       }else if(status.equals(BorrowStatusEnum.APPROVED.getStatus())){
           this.getView().setVisible(false,"eafc_baritemap6","tblcheck","tblnew","eafc_tblsubmit");
       }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 页面关闭触发
        super.beforeClosed(e);
        // The string "close" is returned to the parent form whenever this list closes.
        this.getView().returnDataToParent("close");
    }
}
