package kd.eafc.aruse.formplugin.borrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.helper.print.PrintHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    //借阅业务类型F7中排除的业务编码
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "billno":
                getModel().setValue("eafc_borrow_no", getModel().getValue("billno"));
                break;
            case "eafc_borrowuser_select":
                // A cleared user, where the new value is null, leaves the department fields
                // untouched.
                DynamicObject user = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (user != null) {
                    setBorrowDeptInfo(user.getLong("id"), rowIndex);
                }
                break;
            case "eafc_borrow_reason_type":
                String type = (String) e.getChangeSet()[0].getNewValue();
                // Reason type "10" shows the free-text reason and makes it mandatory. The
                // requirement is set on both the view control and the model property, so it is
                // applied in both places. Any other type hides the reason and clears the
                // requirement.
                getView().setVisible("10".equals(type), "eafc_borrow_reason");
                ((FieldEdit) getView().getControl("eafc_borrow_reason")).setMustInput("10".equals(type));
                IDataEntityProperty borrowReason = getModel().getProperty("eafc_borrow_reason");
                ((FieldProp) borrowReason).setMustInput("10".equals(type));
                break;
            case "eafc_borrow_way":
                // Changing the borrow way clears all three entries, because the selected items
                // belong to the previous way. The cascaded file list is then re-rendered from the
                // now empty volume entry.
                codeShowForm();
                getModel().deleteEntryData("eafc_entryentity");
                getModel().deleteEntryData("eafc_eafc_entryentity");
                getModel().deleteEntryData("eafc_entry_cb");
                //获取案卷分录行号
                rowIndex = getModel().getEntryCurrentRowIndex("eafc_eafc_entryentity");
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(rowIndex);
                break;
            case "eafc_borrow_way_type":
                codeShowForm();
                // Changing only the borrow way type clears just the category entry; files and
                // volumes are kept.
                getModel().deleteEntryData("eafc_entry_cb");
                break;
            case "eafc_arcorg":
                // Changing the archive organisation clears all three entries.
                getModel().deleteEntryData("eafc_entryentity");
                getModel().deleteEntryData("eafc_eafc_entryentity");
                getModel().deleteEntryData("eafc_entry_cb");
                break;
            case "fpy_isborrowlimit":
                // The new value is unboxed directly, so this field must always deliver a non-null
                // Boolean.
                boolean isBorrowLimit = (boolean) (e.getChangeSet()[0].getNewValue());
                if (isBorrowLimit) {
                    getView().setVisible(true, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
                } else {
                    getView().setVisible(false, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
                }
                break;
            case "fpy_login_ip":
                String loginIpStr = (String) (e.getChangeSet()[0].getNewValue());
                // A blank IP is accepted without validation.
                if (!StringUtil.isNotBlank(loginIpStr)) {
                    break;
                }
                boolean validInput = BorrowApplyViewUtil.isValidInput(loginIpStr);
                if (!validInput) {
                    // An invalid IP only raises a tip; the entered value is kept.
                    this.getView().showTipNotification(ResManager.loadKDString("录入的访问设备ip不符合规范", "BorrowApplyFormPlugin_5", "eafc-aruse", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "save":
                String billno = (String) getModel().getValue("billno");
                // Repeats the billno copy after save so the borrow number matches the saved bill
                // number.
                this.getModel().setValue("eafc_borrow_no", billno);
                break;
            case "deleteentry1":
                //获取案卷分录行号
                int rowIndex = getModel().getEntryCurrentRowIndex("eafc_eafc_entryentity");
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(rowIndex);
                break;
            case "addfile":
                // The pickers are opened after the operation completes. Their selections come back
                // through closedCallBack under the matching action id.
                this.openAddFilePage();
                break;
            case "addvolume":
                this.openAddVolumePage();
                break;
            case "submit":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    // After a successful submit the form is refreshed to reload the stored state.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "fileprint":
            case "volumeprint":
            case "categoryprint":
                // All three print buttons share one path. Which grid is read depends on the borrow
                // way, not on the button pressed, so a button only prints when it matches the
                // current borrow way.
                printFiles();
                break;
            default:
                break;
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "eafc_eafc_entryentity":
                //获取案卷分录行号
                int row = evt.getRow();
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(row);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey == null) {
            return;
        }
        // Batch-download items are matched by prefix. The permission step runs before the user's
        // download count is updated.
        if (itemKey.startsWith("eafc_batchdown_")) {
            this.verityPermissionDo(itemKey);
            this.updateUserDownloadTimes();
        } else if ("eafc_add_cb".equals(itemKey)) {
            this.addCustomCbPage();
        } else if (itemKey.startsWith("eafc_batch_view_")) {
            this.batchView(itemKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            String borrowWay = (String) getModel().getValue("eafc_borrow_way");
            // Only one of the two borrow entries survives a save or submit. Borrow way "1" drops
            // the volume entry and keeps the file entry; any other way drops the file entry. Rows
            // picked under another way are therefore discarded here.
            getModel().deleteEntryData("1".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entryentity");
            // 原借阅编码
            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            // Carries the "borrowNo" custom parameter into the original-number field on every save
            // and submit. When the form was opened without that parameter, null is written.
            getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);
        }
        switch (operationKey) {
            case "submit":
                // Both checks always run on submit. The file-modified check still runs even after
                // the storage check has cancelled, and either check alone cancels the submit.
                if(this.checkOutStorage()) {
                    args.setCancel(true);
                }
            // 检验文件是否已被修改
            if(this.checkIfFileModified()) {
                args.setCancel(true);
            }
                return;
            case "fileprint":
                // Each print operation is cancelled unless rows are selected in the grid it prints
                // from.
                EntryGrid entity = this.getControl("eafc_entryentity");
                int[] rows = entity.getSelectRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "volumeprint":
                EntryGrid volumeEntity = this.getControl("treeentryentity");
                int[] volumeRows = volumeEntity.getSelectRows();
                if (volumeRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "categoryprint":
                EntryGrid categoryEntity = this.getControl("eafc_entry_cb");
                int[] selectRowsCategory = categoryEntity.getSelectRows();
                if (selectRowsCategory.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "batchdownfileinvolume":
                EntryGrid fileEntity = this.getControl("treeentryentity");
                int[] selectRows = fileEntity.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse", new Object[0]));
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity();
                this.batchDownLoadFilesInVolume(dataEntity, selectRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 当前借阅的状态
        String borrowStatus = (String) getModel().getValue("billstatus");
        // Links only open for approved or due borrows, and only when the form was entered through
        // a borrow link. Every other state ignores the click.
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            return;
        }
        if (!BorrowHelper.isLoginByLink(getView())) {
            return;
        }

        DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String busNum = "";
        if (borrowWayType != null) {
            busNum = borrowWayType.getString("number");
        }
        String fieldName = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // 获取点击行的单据体数据
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).findFirst().orElseGet(DynamicObject::new);
        switch (fieldName) {
            // 查看凭证详情
            case "eafc_file_code1":
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The voucher form expects a list of ids, so the single id is wrapped in a list.
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                // Business type "FP" sends sourceType "3". When no borrow way type is set, busNum
                // stays empty and no sourceType is passed.
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                if (BorrowHelper.isLoginByLink(getView())) {
                    putWaterMark(parameter);
                }
                BorrowHelper.setBorrowLinkBntVisible(parameter, getView());
                getView().showForm(parameter);
                break;
            // 查看凭证详情  查看的是户档的
            case "eafc_file_code_cb":
                relationFid = rowData.getString("eafc_relation_fid_cb");
                parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Unlike the file link, this voucher form is forced into view status.
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                BorrowHelper.setBorrowLinkBntVisible(parameter, getView());
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                if (BorrowHelper.isLoginByLink(getView())) {
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The plain text user and department fields forward the click to their hidden base-data
        // select controls, which opens the F7 picker.
        if (source instanceof TextEdit) {
            TextEdit textSource = (TextEdit) source;
            String key = textSource.getKey();
            switch (key) {
                case "eafc_borrowuser":
                    BasedataEdit borrowUserEdit = this.getControl("eafc_borrowuser_select");
                    borrowUserEdit.click();
                    break;
                case "eafc_borrowdept":
                    BasedataEdit deptEdit = this.getControl("eafc_borrowdept_select");
                    deptEdit.click();
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return means the picker closed without a selection, so nothing is added.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // 添加户档业务数据
            case "addCategoryFileItem":
            case "addCategoryInvoiceItem":
                Object returnData = closedCallBackEvent.getReturnData();
                Object[] pkArray;
                // List pickers return a ListSelectedRowCollection; other callers return a raw
                // primary key array. Any other return type fails the cast.
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) ((Object[]) returnData);
                }
                this.addCustomBusItem(pkArray);
                break;
            // 添加案卷级联文件
            case "addVolumeItem":
                returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) ((Object[]) returnData);
                }
                this.addVolumeItem(pkArray);
                break;
            // 添加关联电子文件
            case "addFileItem":
                returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) ((Object[]) returnData);
                }
                this.addFileItem(pkArray);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_borrowdept_select".equals(key)) {
            Object borrowUser = getModel().getValue("eafc_borrowuser");
            Object borrowPhone = getModel().getValue("eafc_borrowphone");
            if (StringUtil.isNotEmpty(borrowUser)) {
                // The user is found by matching both name and phone, and the first match is taken
                // when several exist. The department picker is then limited to the organisations
                // that user has joined.
                DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id", new QFilter("name", "=", borrowUser).and("phone", "=", borrowPhone).toArray());
                if (userObjects.length > 0) {
                    DynamicObject userObject = userObjects[0];
                    List<Long> orgIds = UserServiceHelper.getOrgsUserJoin(userObject.getLong("id"));
                    //查询前增加过滤用户所属的组织
                    evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
                } else {
                    //查询前增加过滤
                    evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }
            } else {
                //查询前增加过滤
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }
        } else if ("eafc_borrow_way_type".equals(key)) {
            // Business types listed in OTHER_LIST are hidden from the borrow way type picker.
            QFilter qFilter = new QFilter("number", "not in", OTHER_LIST);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    protected List<String> getListenerCustomKeys() {
        // A new empty list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * 打印
     */
    private void printFiles() {
        Map<String, Set<Long>> filesMap = this.getFilesMap();
        PrintHelper.print(filesMap, getView());
        // The print count is only updated when the form was entered through a borrow link.
        if (BorrowHelper.isLoginByLink(getView())) {
            this.updateUserPrintTimes();
        }
    }

    /**
     * 获取打印文件ID，分别放于map
     */
    private Map<String, Set<Long>> getFilesMap() {
        // Keys are "invoice" and "uninvoice". An unrecognised borrow way returns an empty map.
        Map<String, Set<Long>> filesMap = new HashMap<>(2);
        Set<Long> fileIds = new HashSet<>(10);
        Set<Long> invoiceIds = new HashSet<>(10);
        DynamicObject dataEntity = getModel().getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            // The file borrow way only fills "uninvoice", since no invoice split is made here.
            collectPrintFiles(filesMap, fileIds, dataEntity);
        }
        //案卷下级联文件打印，区分发票
        else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            collectVolumeFiles(filesMap, fileIds, invoiceIds, dataEntity);
        }
        //户档
        else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
            collectCategoryFiles(filesMap, fileIds, invoiceIds, dataEntity);
        }
        return filesMap;
    }

    private void collectCategoryFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl("eafc_entry_cb");
        int[] selectRows = entryFileGrid.getSelectRows();
        String billId = dataEntity.getString("eafc_borrow_way_type.eafc_billid");
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        // With no selection or no entry, the map gets no keys for this way.
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            // Grid selection indexes are used directly as positions in the entry collection. This
            // relies on the grid showing the collection in its stored order.
            DynamicObject entry = (DynamicObject) entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            Long fileId = entry.getLong("eafc_relation_fid_cb");
            // In the category entry, every row is classed as invoice or not by the single bill id
            // of the borrow way type. The volume entry instead decides this per row from each
            // row's business type.
            if ("eafc_invoice".equals(billId)) {
                invoiceIds.add(fileId);
            } else {
                fileIds.add(fileId);
            }
        }
        // Both keys are put even when their sets are empty.
        filesMap.put("invoice", invoiceIds);
        filesMap.put("uninvoice", fileIds);
    }

    private void collectVolumeFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl("treeentryentity");
        int[] selectRows = entryFileGrid.getSelectRows();
        DynamicObjectCollection entryColl;
        entryColl = dataEntity.getDynamicObjectCollection("treeentryentity");
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            DynamicObject entry = (DynamicObject) entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            //区分发票
            String billId = entry.getString("businesstype.eafc_billid");
            Long fileId = entry.getLong("fileid");
            if ("eafc_invoice".equals(billId)) {
                invoiceIds.add(fileId);
            } else {
                fileIds.add(fileId);
            }
        }
        filesMap.put("invoice", invoiceIds);
        filesMap.put("uninvoice", fileIds);
    }

    private void collectPrintFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl("eafc_entryentity");
        int[] selectRows = entryFileGrid.getSelectRows();
        DynamicObjectCollection entryColl;
        entryColl = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            DynamicObject entry = (DynamicObject) entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            String eafcRelationFid1 = entry.getString("eafc_relation_fid1");
            // The relation id is stored as text and parsed here. A blank or non-numeric value
            // throws NumberFormatException and stops the whole print.
            fileIds.add(Long.parseLong(eafcRelationFid1));
        }
        filesMap.put("uninvoice", fileIds);
    }

}
