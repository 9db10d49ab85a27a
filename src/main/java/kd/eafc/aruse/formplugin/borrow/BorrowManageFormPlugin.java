/*
 * Runs the borrow-management edit form. On load it copies the linked borrow application's file,
 * volume or category rows into this form, then adds each row's shelf location, box number and
 * return state. Clicking a volume row rebuilds the in-volume catalog tree in treeentryentity from
 * that volume's bills, invoices and bank receipts. Batch view, download and print operations are
 * checked in beforeDoOperation, which cancels the operation when the user lacks rights on an
 * archive organisation. afterDoOperation then carries them out by opening the voucher viewer or
 * submitting a download or print task. Hyperlinks on file codes open a single record, and only
 * when the bill is approved or overdue.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.aruse.utils.DownLoadUtils;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.enums.aruse.EafcBorrowWayEnum;
import kd.eafc.common.helper.print.PrintTaskHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 【界面插件】档案利用-借阅管理-编辑界面 插件
 */
public class BorrowManageFormPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * 案卷分录key
     */
    public static final String ENTRYKEY_VOLUME = "treeentryentity";

    /**
     * 文件分录key
     */
    public static final String ENTRYKEY_FILE = "eafc_entryentity";

    /**
     * 分类分录key
     */
    public static final String ENTRYKEY_CATEGORY = "eafc_entry_cb";


    /*************************  表单加载   **************************/
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        // The borrow way decides whether the category panel appears. Only the category way calls
        // codeShowForm, which can still blank eafc_borrow_way_type when no field mapping exists.
        // That blanked type is what afterBindData, the hyperlinks and the operations read later.
        if (EafcBorrowWayEnum.VAR_CATEGORY.getValue().equals(borrowWay)) {
            //展示表单字段，拿到单据中配置，处理分录数据
            codeShowForm();
        } else {
            // For the file and volume ways the category panel is hidden outright, so its grid and
            // mapped fields never show.
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The volume list grid only gets a row-click listener. entryRowClick turns a click into a
        // rebuild of the in-volume catalog for that row. The null checks let the plugin run on a
        // layout that lacks any of these grids.
        EntryGrid grid = this.getControl("eafc_eafc_entryentity");
        if (grid != null) {
            grid.addRowClickListener(this);
        }
        // File-grid hyperlinks reach hyperLinkClick under the field eafc_file_code1, which opens
        // the linked archive record.
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // Category-grid hyperlinks reach hyperLinkClick under eafc_file_code_cb. The permission
        // check for that field reads the row's own eafc_arcorg_cb.
        final EntryGrid entryGridCb = this.getControl("eafc_entry_cb");
        if(entryGridCb != null){
            entryGridCb.addHyperClickListener(this);
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //不显示返回数据改变的弹窗
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The borrow way and return date are read from the bound data entity, which is filled by
        // this point, unlike in beforeBindData where the value is read through the model.
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        //返回天数 长整型 = 借阅有效期 - 当前日期
        Date returnDate = dataEntity.getDate("eafc_return_date");
        // DateUtils.compare decides both the sign and the unit of the result. The plugin stores
        // the value in fpy_return_days as it is, with no rounding or clamping.
        long returnDays = DateUtils.compare(returnDate, new Date());
        this.getModel().setValue("fpy_return_days", returnDays);


        // 处理表单上的文件分录数据,分录显示内容数据处理
        dealFileEntryData(borrowWay);
    }


    /**************************   事件监听  *************************/
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the volume list (eafc_eafc_entryentity) reacts to row clicks. Clicks on any other
        // registered grid fall into the empty default branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 案卷下文件查看
            case "eafc_eafc_entryentity":
                // The clicked row index is passed through unchanged. showVolumeInFileList reads
                // eafc_relation_fid2 at that same index to find the volume.
                int rowIndex = evt.getRow();
                showVolumeInFileList(rowIndex);
                break;
            default:
                break;
        }
    }
    /**
     * 超链接点击事件
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String borrowStatus = (String) this.getModel().getValue("billstatus");
        // 只有借阅单状态是生效或逾期才可以执行调阅操作
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            // For any other bill status the click is dropped without a tip, so no permission check
            // or form opening happens.
            return;
        }

        // The borrow type number is read once for both hyperlink fields. The value "FP" makes the
        // viewer receive sourceType "3", and a blank value stops the category link.
        String busNum = (String) this.getModel().getValue("eafc_borrow_way_type");

        String fieldName = evt.getFieldName();
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // The row is found by matching seq against the clicked index plus one, because seq is
        // 1-based and the event index is 0-based. For example, index 2 matches the row with seq 3.
        // When no row matches, a new empty DynamicObject is used instead.
        final DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys()).filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).findFirst().orElseGet(DynamicObject::new);
        // The localized operation name is spliced into the permission-denied tip, for example as
        // part of "no rights to perform view".
        String viewOp = ResManager.loadKDString("调阅", "BorrowManageFormPlugin_20", "eafc-aruse", new Object[0]);

        switch (fieldName) {
            case "eafc_file_code1":
                // A null field key tells the check to load the archive organisation from
                // eafc_base_bill by the row's eafc_relation_fid1. On a denial the tip has already
                // been shown, and the break opens nothing.
                if (!this.checkHyperlinkRowOrgPermission(rowData, null, viewOp)) {
                    break;
                }
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                // The viewer form eafc_voucher_details opens in a new main tab in view status.
                // voucherId is always a list, here holding one id, which is the same key
                // showViewFiles fills with several ids.
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                Long userId = Long.parseLong(context.getUserId());
                // 用户id为-1为系统用户调用接口，表单展开查看时需要加水印不需要下载打印等控制
                if (-1 == userId) {
                    // putWaterMark stamps the form creator's id and a remark built from borrower
                    // and reason onto the viewer parameters. It adds the default watermark config
                    // only when this form itself was opened with a userId custom parameter.
                    putWaterMark(parameter);
                }
                this.getView().showForm(parameter);
                break;
            case "eafc_file_code_cb":
                // Category rows carry their archive organisation in eafc_arcorg_cb, so the check
                // reads it from the row with no extra database load.
                if (!this.checkHyperlinkRowOrgPermission(rowData, "eafc_arcorg_cb", viewOp)) {
                    break;
                }
                RequestContext context2 = RequestContext.get();
                relationFid = rowData.getString("eafc_relation_fid_cb");
                // Unlike the file link, the category link also needs a borrow type number. This
                // test runs after the permission check, so a blank type ends silently once rights
                // have passed.
                if (StringUtil.isBlank(busNum)) {
                    break;
                }
                FormShowParameter parameter2 = new FormShowParameter();
                parameter2.setFormId("eafc_voucher_details");
                parameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter2.setStatus(OperationStatus.VIEW);
                parameter2.setCustomParam("voucherId", Collections.singletonList(relationFid));
                if ("FP".equals(busNum)) {
                    parameter2.setCustomParam("sourceType", "3");
                }
                Long userId2 = Long.parseLong(context2.getUserId());
                // 用户id为-1为系统用户调用接口，表单展开查看时需要加水印不需要下载打印等控制
                if (-1 == (userId2)) {
                    // Same watermark rule as the file link. The stamp depends only on the current
                    // request's user id, not on the row clicked.
                    putWaterMark(parameter2);
                }
                this.getView().showForm(parameter2);
                break;
            default:
                break;
        }
    }

    protected List<String> getListenerCustomKeys() {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The operation key picks the check below. Each branch only cancels the operation or lets
        // it pass, and the actual work for the same key is done in afterDoOperation.
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            // Batch view does not test for an empty selection here. With no rows ticked, both id
            // sets stay empty, the permission check returns true, and getSelectData later shows
            // the "choose files" tip.
            case "filebatchview":
                // 校验文件查看操作的权限
                String viewOp = ResManager.loadKDString("调阅", "BorrowManageFormPlugin_20", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds = new HashSet<>();
                Set<Long> invoiceIds = new HashSet<>();
                // A null bill id sends collection through eafc_base_bill, so each id lands in the
                // invoice set or the base-bill set according to its business type's eafc_billid.
                this.collectSelectedFileIds("eafc_entryentity", "eafc_relation_fid1", null, baseBillIds, invoiceIds);
                if (!this.checkSelectedRowsOrgPermission(baseBillIds, invoiceIds, viewOp)) {
                    args.setCancel(true);
                }
                break;
            case "categorybatchview":
                String viewOp2 = ResManager.loadKDString("调阅", "BorrowManageFormPlugin_20", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds2 = new HashSet<>();
                Set<Long> invoiceIds2 = new HashSet<>();
                // Every category row shares one bill id taken from the borrow type's configured
                // form. When the type has no configuration this is null, and collection then takes
                // the eafc_base_bill path used for file rows.
                String cbBillId = this.getBorrowWayTypeBillId();
                this.collectSelectedFileIds("eafc_entry_cb", "eafc_relation_fid_cb", cbBillId, baseBillIds2, invoiceIds2);
                if (!this.checkSelectedRowsOrgPermission(baseBillIds2, invoiceIds2, viewOp2)) {
                    args.setCancel(true);
                }
                break;
            case "filebatchdownload":
                EntryGrid entryGrid = this.getControl(ENTRYKEY_FILE);
                // Each download branch first rejects an empty selection with a tip and cancels, so
                // no id sets are built and no permission lookups run.
                if (entryGrid.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse"));
                    args.setCancel(true);
                    break;
                }
                String downloadOp = ResManager.loadKDString("下载", "BorrowManageFormPlugin_18", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds3 = new HashSet<>();
                Set<Long> invoiceIds3 = new HashSet<>();
                // File downloads check the same eafc_relation_fid1 ids that downloadFiles later
                // exports, with the "download" label in any denial tip.
                this.collectSelectedFileIds("eafc_entryentity", "eafc_relation_fid1", null, baseBillIds3, invoiceIds3);
                if (!this.checkSelectedRowsOrgPermission(baseBillIds3, invoiceIds3, downloadOp)) {
                    args.setCancel(true);
                }
                break;
            case "volumebatchdownload":
                EntryGrid entryGrid2 = this.getControl(ENTRYKEY_VOLUME);
                if (entryGrid2.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse"));
                    args.setCancel(true);
                    break;
                }
                String downloadOp2 = ResManager.loadKDString("下载", "BorrowManageFormPlugin_18", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds4 = new HashSet<>();
                Set<Long> invoiceIds4 = new HashSet<>();
                // An empty string switches collection to per-row typing, using each catalog row's
                // businesstype.eafc_billid, because one volume's tree can mix invoices with other
                // bills.
                this.collectSelectedFileIds("treeentryentity", "fileid", "", baseBillIds4, invoiceIds4);
                if (!this.checkSelectedRowsOrgPermission(baseBillIds4, invoiceIds4, downloadOp2)) {
                    args.setCancel(true);
                }
                break;
            case "categorybatchdownload":
                EntryGrid entryGrid3 = this.getControl(ENTRYKEY_CATEGORY);
                if (entryGrid3.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse"));
                    args.setCancel(true);
                    break;
                }
                String downloadOp3 = ResManager.loadKDString("下载", "BorrowManageFormPlugin_18", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds5 = new HashSet<>();
                Set<Long> invoiceIds5 = new HashSet<>();
                String cbBillId2 = this.getBorrowWayTypeBillId();
                // Category downloads reuse the shared bill id, so the whole selection is checked
                // either against eafc_invoice or against eafc_base_bill.
                this.collectSelectedFileIds("eafc_entry_cb", "eafc_relation_fid_cb", cbBillId2, baseBillIds5, invoiceIds5);
                if (!this.checkSelectedRowsOrgPermission(baseBillIds5, invoiceIds5, downloadOp3)) {
                    args.setCancel(true);
                }
                break;
            case "archivebatchdownload":
                EntryGrid volumeEntry = this.getControl("eafc_eafc_entryentity");
                // Whole-volume download works on the volume list, not the catalog. Its permission
                // check reads eafc_arcorg2 straight from each selected row instead of loading
                // records.
                if (volumeEntry.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的案卷!", "BorrowApplyFormPlugin_27", "eafc-aruse"));
                    args.setCancel(true);
                    break;
                }
                String downloadOp4 = ResManager.loadKDString("下载", "BorrowManageFormPlugin_18", "eafc-aruse", new Object[0]);
                if (!this.checkArchiveVolumeRowsOrgPermission(downloadOp4)) {
                    args.setCancel(true);
                }
                break;
            case "fileprint" :
            case "volumeprint" :
            case "categoryprint" :
                // The three print keys share one branch. The grid tested for an empty selection
                // comes from the operation key, but the rows checked for permission come from the
                // borrow way. For example, volumeprint under the file way tests treeentryentity
                // for a selection yet checks eafc_entryentity rows.
                String entryKey;
                if("fileprint".equals(operateKey)){
                    entryKey = ENTRYKEY_FILE;
                } else if("volumeprint".equals(operateKey)) {
                    entryKey = ENTRYKEY_VOLUME;
                } else {
                    entryKey = ENTRYKEY_CATEGORY;
                }
                EntryGrid printGrid = this.getControl(entryKey);
                if (printGrid.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse"));
                    args.setCancel(true);
                    break;
                }

                String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
                String printOp = ResManager.loadKDString("打印", "BorrowManageFormPlugin_19", "eafc-aruse", new Object[0]);
                Set<Long> baseBillIds6 = new HashSet<>();
                Set<Long> invoiceIds6 = new HashSet<>();
                // BorrowWay VAR_2 checks the catalog tree with per-row typing, VAR_3 checks the
                // category grid with the shared bill id, and any other way checks the file grid.
                if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
                    this.collectSelectedFileIds("treeentryentity", "fileid", "", baseBillIds6, invoiceIds6);
                } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
                    String cbBillId3 = this.getBorrowWayTypeBillId();
                    this.collectSelectedFileIds("eafc_entry_cb", "eafc_relation_fid_cb", cbBillId3, baseBillIds6, invoiceIds6);
                } else {
                    this.collectSelectedFileIds("eafc_entryentity", "eafc_relation_fid1", null, baseBillIds6, invoiceIds6);
                }
                // The first archive organisation the user lacks shows a tip and cancels printing.
                // Otherwise afterDoOperation goes on to printFiles.
                if (!this.checkSelectedRowsOrgPermission(baseBillIds6, invoiceIds6, printOp)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
    /**
     * 操作后事件监听
     *
     * @param afterDoOperationEventArgs 操作后事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // These handlers run only after the matching checks in beforeDoOperation. Each one reads
        // the grid's current selection again instead of reusing the ids collected there.
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            case "filebatchview":
                // Batch view for files reads eafc_relation_fid1 and for categories reads
                // eafc_relation_fid_cb. Both then open the same viewer with the full id list.
                viewFiles(ENTRYKEY_FILE);
                break;
            case "categorybatchview":
                viewCategoryFiles(ENTRYKEY_CATEGORY);
                break;
            case "filebatchdownload":
                // The second argument names the row field holding each record id. All three grids
                // share downloadFiles, and the entry key only changes the task's operation name.
                this.downloadFiles(ENTRYKEY_FILE, "eafc_relation_fid1");
                break;
            case "volumebatchdownload":
                this.downloadFiles(ENTRYKEY_VOLUME, "fileid");
                break;
            case "categorybatchdownload":
                this.downloadFiles(ENTRYKEY_CATEGORY, "eafc_relation_fid_cb");
                break;
            case "archivebatchdownload":
                downloadArchiveVolumes();
                break;
            // All three print keys run the same printFiles. It picks its grid from the borrow way,
            // not from which print button was used.
            case "fileprint":
            case "volumeprint":
            case "categoryprint":
                printFiles();
            default:
                break;
        }
    }

    /**
     * 借阅分类（业务类型编码）对应的单据标识，无此分类时为null
     */
    private String getBorrowWayTypeBillId() {
        // The borrow type number is looked up in the cached business-type config. The form id
        // found there is compared with "eafc_invoice" by both print and permission code to decide
        // which record set an id belongs to.
        BusinessTypeDto businessType = BusinessTypeConfig.getBusinessObjCacheByBusNum((String) this.getModel().getValue("eafc_borrow_way_type"));
        return businessType == null ? null : businessType.getFormId();
    }

    /**
     * 文件打印
     */
    private void printFiles(){
        // Print ids are grouped as "invoice" and "uninvoice" sets, and PrintTaskHelper receives
        // them together with the view.
        Map<String, Set<Long>> filesMap = getFilesMap();

        String billNo = this.getModel().getDataEntity().getString("eafc_borrow_no");
        // The task name joins the localized "borrow management" label, the borrow number and the
        // localized "print" label with underscores. For example, borrow number B001 gives
        // label_B001_label.
        String taskNamePrefix = ResManager.loadKDString("借阅管理", "BorrowManageFormPlugin_taskName01", "eafc-aruse", new Object[]{})
                + "_" + billNo + "_" + ResManager.loadKDString("打印", "BorrowManageFormPlugin_taskName02", "eafc-aruse", new Object[]{});
        PrintTaskHelper.createPrintTask(filesMap, this.getView(), taskNamePrefix);
    }

    /**
     * 获取待打印文件集合信息
     *
     * @return Map<String, Set<Long>>
     */
    private Map<String, Set<Long>> getFilesMap(){
        // The map is filled by at most one collector. It stays empty when the borrow way matches
        // none of VAR_1 to VAR_3, or when the chosen grid has no selection array or entry
        // collection.
        Map<String, Set<Long>> filesMap = new HashMap<>(2);
        Set<Long> fileIds = new HashSet<>(10);
        Set<Long> invoiceIds = new HashSet<>(10);
        DynamicObject dataEntity =  this.getModel().getDataEntity();

        String borrowWay = dataEntity.getString("eafc_borrow_way");
        //按照文件借阅方式
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            collectPrintFiles(filesMap, fileIds, dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            //按照案卷借阅方式
            collectVolumeFiles(filesMap, fileIds, invoiceIds, dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
            //按照分类借阅方式
            collectCategoryFiles(filesMap, fileIds, invoiceIds, dataEntity);
        }
        return filesMap;
    }

    /**
     * 按照分类借阅方式，收集打印文件数据
     *
     * @param filesMap Map<String, Set<Long>>
     * @param fileIds Set<Long>
     * @param invoiceIds Set<Long>
     * @param dataEntity DynamicObject
     */
    private void collectCategoryFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl(ENTRYKEY_CATEGORY);
        // The selected grid indices are used directly as positions in the data entity's entry
        // collection. For example, a selection of {0, 2} reads entries 0 and 2, which assumes the
        // grid shows rows in collection order.
        int[] selectRows = entryFileGrid.getSelectRows();
        String billId = this.getBorrowWayTypeBillId();

        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(ENTRYKEY_CATEGORY);
        if (selectRows != null && entryColl != null) {
            for (int rowIndex : selectRows) {
                DynamicObject entry = entryColl.get(rowIndex);
                if (entry != null) {
                    Long fileId = entry.getLong("eafc_relation_fid_cb");
                    // One bill id covers the whole category. If it is eafc_invoice every selected
                    // id goes to invoiceIds, otherwise every id goes to fileIds.
                    if ("eafc_invoice".equals(billId)) {
                        invoiceIds.add(fileId);
                    } else {
                        fileIds.add(fileId);
                    }
                }
            }

            // Both keys are put even when one set is empty, so the print helper always sees both
            // groups for this borrow way.
            filesMap.put("invoice", invoiceIds);
            filesMap.put("uninvoice", fileIds);
        }
    }

    /**
     * 按照案卷借阅方式，收集打印文件数据
     *
     * @param filesMap Map<String, Set<Long>>
     * @param fileIds Set<Long>
     * @param invoiceIds Set<Long>
     * @param dataEntity DynamicObject
     */
    private void collectVolumeFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl(ENTRYKEY_VOLUME);
        int[] selectRows = entryFileGrid.getSelectRows();

        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(ENTRYKEY_VOLUME);

        if(selectRows != null && entryColl != null) {
            for(int rowIndex : selectRows) {
                DynamicObject entry = entryColl.get(rowIndex);
                if (entry != null) {
                    // Catalog rows are typed one by one through their business type's eafc_billid,
                    // because a single volume can hold invoices next to other bills.
                    String billId = entry.getString("businesstype.eafc_billid");
                    Long fileId = entry.getLong("fileid");
                    if("eafc_invoice".equals(billId)) {
                        invoiceIds.add(fileId);
                    } else {
                        fileIds.add(fileId);
                    }
                }
            }
            // As with categories, both groups are put whether or not they have entries.
            filesMap.put("invoice", invoiceIds);
            filesMap.put("uninvoice", fileIds);
        }
    }

    /**
     * 按照文件借阅方式，收集打印文件数据
     *
     * @param filesMap Map<String, Set<Long>>
     * @param fileIds Set<Long>
     * @param dataEntity DynamicObject
     */
    private void collectPrintFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl(ENTRYKEY_FILE);
        int[] selectRows = entryFileGrid.getSelectRows();

        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(ENTRYKEY_FILE);
        if(selectRows !=null && entryColl != null) {
            for(int rowIndex : selectRows) {
                DynamicObject entry = entryColl.get(rowIndex);
                if (entry != null) {
                    // The file relation id is stored as text and parsed to a long. Every selected
                    // file counts as a non-invoice record.
                    String eafcRelationFid1 = entry.getString("eafc_relation_fid1");
                    fileIds.add(Long.parseLong(eafcRelationFid1));
                }
            }

            // The file way only ever produces the "uninvoice" group. No "invoice" key is added.
            filesMap.put("uninvoice", fileIds);
        }
    }

    /**
     * 文件/案卷/分类下载通用逻辑
     *
     * @param entryKey
     * @param relationId
     */
    private void downloadFiles(String entryKey, String relationId){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        JSONArray fileIds = new JSONArray();
        EntryGrid fileGrid = null;
        String busNum = dataEntity.getString("eafc_borrow_way_type");
        // The entry key passed in is the only thing that varies between file, catalog and category
        // downloads.
        fileGrid = this.getControl(entryKey);

        // Selected indices are resolved through the model's row entities, and ids keep selection
        // order in the JSON array.
        int[] selectRows = fileGrid.getSelectRows();
        // 获取选中数据行
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows)
                .mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item))
                .collect(Collectors.toList());

        // 获取下载的文件id集合
        selectDyObjs.stream().map(item -> Long.parseLong(item.getString(relationId))).forEach(fileIds::add);

        String operationName;
        // Any entry key other than the file and catalog keys is labelled as a category download,
        // so a new grid routed here would get that label.
        if (ENTRYKEY_FILE.equals(entryKey)) {
            operationName = ResManager.loadKDString("文件批量下载", "BorrowManageFormPlugin_12", "eafc-aruse", new Object[0]);
        } else if (ENTRYKEY_VOLUME.equals(entryKey)) {
            operationName = ResManager.loadKDString("卷内批量下载", "BorrowManageFormPlugin_13", "eafc-aruse", new Object[0]);
        } else {
            operationName = ResManager.loadKDString("分类批量下载", "BorrowManageFormPlugin_14", "eafc-aruse", new Object[0]);
        }
        String borrowNo = dataEntity.getString("eafc_borrow_no");
        // The task name is built by DownLoadUtils from the localized module label, the borrow
        // number and the operation label chosen above.
        String taskName = DownLoadUtils.generateTaskName(ResManager.loadKDString("借阅管理", "BorrowManageFormPlugin_9", "eafc-aruse", new Object[0]), borrowNo, operationName);

        // 创建下载任务
        DownLoadUtils.createFileExportFileTask(dataEntity, fileIds, this.getView(), busNum, taskName);
        // The tip appears right after the task is submitted. The export runs separately, so
        // finishing is tracked in download management, not on this form.
        this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowManageFormPlugin_11", "eafc-aruse", new Object[0]));

    }

    /**
     * 档案案卷批量下载
     */
    private void downloadArchiveVolumes(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        EntryGrid volumeEntry = this.getControl("eafc_eafc_entryentity");
        // Whole volumes are exported from the volume list selection. Each row's eafc_relation_fid2
        // is parsed to a long volume id.
        int[] selectRows = volumeEntry.getSelectRows();
        JSONArray volumeIds = new JSONArray();
        // 获取选中数据行
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows)
                .mapToObj(item -> this.getModel().getEntryRowEntity("eafc_eafc_entryentity", item))
                .collect(Collectors.toList());

        // 获取下载的案卷id集合
        selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid2"))).forEach(volumeIds::add);
        String borrowNo = dataEntity.getString("eafc_borrow_no");
        String taskName = DownLoadUtils.generateTaskName(ResManager.loadKDString("借阅管理", "BorrowManageFormPlugin_9", "eafc-aruse", new Object[0]), borrowNo, ResManager.loadKDString("案卷批量下载", "BorrowManageFormPlugin_10", "eafc-aruse", new Object[0]));

        // 提交任务
        DownLoadUtils.createVolumeExportFileTask(dataEntity, volumeIds, this.getView(), taskName);
        this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowManageFormPlugin_11", "eafc-aruse", new Object[0]));
    }


    private void viewCategoryFiles(String entryKey) {
        List<DynamicObject> selectDyObjs = getSelectData(entryKey);
        // A null result means getSelectData has already shown a tip for missing data or an empty
        // selection.
        if (selectDyObjs == null) return;

        // Category rows hold record ids in eafc_relation_fid_cb as text, and these are parsed to
        // longs before being handed to the viewer.
        List<Object> pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toList());
        showViewFiles(pkIds);
    }

    private void viewFiles(String entryKey) {
        List<DynamicObject> selectDyObjs = getSelectData(entryKey);
        if (selectDyObjs == null) return;

        // File rows use eafc_relation_fid1. Apart from that field, this is the same flow as
        // viewCategoryFiles.
        List<Object> pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid1"))).collect(Collectors.toList());
        showViewFiles(pkIds);
    }

    private List<DynamicObject> getSelectData(String entryKey) {
        EntryGrid fileGrid = this.getControl(entryKey);

        int[] selectRows = fileGrid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Without a data entity the user is asked to save first, and null tells the caller to
        // stop.
        if (dataEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[0]));
            return null;
        }
        // An empty selection gives the "choose files to view" tip and stops the view. This is also
        // where an empty batch view ends after passing the permission check.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择调阅的文件!", "BorrowApplyFormPlugin_16", "eafc-aruse", new Object[0]));
            return null;
        }
        // 获取选中数据行
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows)
                .mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item))
                .collect(Collectors.toList());
        // The rows come back in selection order as the model's row entities for the given entry.
        return selectDyObjs;
    }

    private void showViewFiles(List<Object> pkIds) {
        FormShowParameter billShowParameter = new FormShowParameter();
        // Batch view opens the same viewer form as the hyperlinks and passes the whole id list
        // under voucherId.
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("voucherId", pkIds);
        // Here the watermark depends on this form having been opened with a userId custom
        // parameter, not on the request user being -1 as with the hyperlinks.
        if(this.getView().getFormShowParameter().getCustomParam("userId") != null){
            putWaterMark(billShowParameter);
        }
        this.getView().showForm(billShowParameter);
    }
    /**
     * 为打开的界面加水印
     *
     * @param parameter
     */
    private void putWaterMark(FormShowParameter parameter) {
        String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        String remark = "";
        // The creator field must hold a value, because its id becomes the watermark user.
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        long waterMarkUserId = creator.getLong("id");
        // The remark is the borrower followed by a space and the reason. For example, borrower U1
        // and reason audit give "U1 audit". With only a reason it is " audit", with a leading
        // space, and with neither it is empty.
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }

        // The default watermark config is serialized to JSON only when this form was opened with a
        // userId parameter. The user and remark parameters below are set in every case.
        if (this.getView().getFormShowParameter().getCustomParam("userId") != null) {
            // 获取默认的水印配置
            WaterMark waterMark = PrintWaterMarkHelper.getDefaultWaterMark();
            if (waterMark != null) {
                String waterMarkJson = JSON.toJSONString(waterMark);
                parameter.setCustomParam("PARAM_WATERMASK_JSON", waterMarkJson);
            }
        }
        parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        // 水印备注：借阅人和借阅原因
        parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
    }

    /**
     * 统一调阅开关，未配置时返回 2
     *
     * @return
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params",qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }

    /*************************************** 案卷借阅方式，查看案卷下文件 **************************************/
    /**
     * 案卷列表点击案卷行，加载案卷信息到卷内目录
     *
     * @param rowIndex 行索引
     */
    private void showVolumeInFileList(int rowIndex){
        // 案卷id
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid2",rowIndex);
        //借阅方式
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        //先清空所有分录数据
        this.getModel().deleteEntryData(BorrowManageFormPlugin.ENTRYKEY_VOLUME);
        //判断是否案卷借阅方式
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay) && StringUtils.isNotEmpty(volumeId)) {
            // The catalog was cleared before this test, so under any other borrow way, or for a
            // row with an empty volume id, the tree stays empty. Otherwise buildTreeEntry refills
            // it.
            this.buildTreeEntry(volumeId);
        }
    }

    /**
     * 根据案卷id加载案卷数据到卷内目录中
     *
     * @param volumeId 案卷id
     */
    private void buildTreeEntry(String volumeId) {
        // The volume id is parsed with Long.valueOf. Records are matched on
        // eafc_volume_relationid, so every eafc_base_bill that points at this volume becomes a
        // top-level tree node.
        QFilter filter = new QFilter("eafc_volume_relationid","=", Long.valueOf(volumeId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,"
                        + "eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,"
                        + "eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,"
                        + "eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,"
                        + "eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,"
                        + "eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                        + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,"
                        + "eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,"
                        + "eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,"
                        + "eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,"
                        + "eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,"
                        + "eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                        + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,"
                        + "eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,"
                        + "eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,"
                        + "eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter});
        // 查看案卷信息中是否卷内存在有记录 --> 存在就清空之前的数据并赋值以下新的卷内目录
        if (null == dynamicObjects || dynamicObjects.length == 0){
            // With no matching record the method returns early. The earlier deleteEntryData has
            // already emptied the catalog, so it stays blank.
            return;
        }
        // 原卷内目录分录数据
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection(BorrowManageFormPlugin.ENTRYKEY_VOLUME);
        // The catalog collection is cleared once more before rows are appended, so repeated clicks
        // never pile rows from different volumes together.
        dynamicObjectCollection.clear();

        // Each record adds its own batch of rows, and pid builds the tree. For example, record 100
        // with bill 200 that has invoice 300 gives rows (100, pid 0), (200, 100) and (300, 200).
        // Record-level invoices and bank receipts follow with pid 100.
        for (DynamicObject dy : dynamicObjects) {
            // 案卷id
            Long voucherId = dy.getLong("id");
            List<Long> billIds = new ArrayList<>(10);
            // 通过案卷id, 获取案卷下的相关信息(卡片、发票、银行水单), 即卷内目录下的分录数据
            DynamicObject[] voucherBillObjs = getVoucherBillObj(voucherId, billIds);
            DynamicObject[] voucherInvoiceObjs = getVoucherInvoiceObj(voucherId);
            DynamicObject[] voucherBankObjs = getVoucherBankObj(voucherId);

            // 借阅单数据Model
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

            // 批量轻量赋分录值
            TableValueSetter setter = getTableValueSetter();

            // 卷内目录设置(案卷 → 卡片 → 发票, 银行水单)
            setEntryValue(dy, setter, voucherId, 0L);
            if (voucherBillObjs != null) {
                // Each bill is followed right away by its own invoices and bank receipts, so
                // children sit under their bill before the next bill starts.
                for (DynamicObject voucherBillObj : voucherBillObjs) {
                    Long billId = voucherBillObj.getLong("id");
                    setEntryValue(voucherBillObj, setter, billId, voucherId);
                    // 卡片的发票和银行水单
                    DynamicObject[] billInvoiceObjs = getBillInvoiceObj(billId);
                    if (billInvoiceObjs != null) {
                        for (DynamicObject billInvoiceObj : billInvoiceObjs) {
                            setEntryValue(billInvoiceObj, setter, billInvoiceObj.getLong("id"), billId);
                        }
                    }
                    DynamicObject[] billBankObjs = getBillBankObj(billId);
                    if (billBankObjs != null) {
                        for (DynamicObject billBankObj : billBankObjs) {
                            setEntryValue(billBankObj, setter, billBankObj.getLong("id"), billId);
                        }
                    }
                }
            }
            // Invoices and bank receipts linked straight to the record are added after all bills
            // and their children, with the record id as their parent.
            if (voucherInvoiceObjs != null) {
                for (DynamicObject voucherInvoiceObj : voucherInvoiceObjs) {
                    setEntryValue(voucherInvoiceObj, setter, voucherInvoiceObj.getLong("id"), voucherId);
                }
            }
            if (voucherBankObjs != null) {
                for (DynamicObject voucherBankObj : voucherBankObjs) {
                    setEntryValue(voucherBankObj, setter, voucherBankObj.getLong("id"), voucherId);
                }
            }
            // 批量分录值赋值
            model.batchCreateNewEntryRow(BorrowManageFormPlugin.ENTRYKEY_VOLUME, setter);
        }
    }

    /**
     * 获取卷内分录对象(档案管理批量赋值专用)
     *
     * @return 案卷卷内目录分录批量赋值对象
     */
    private static TableValueSetter getTableValueSetter() {
        // 设置批量分录赋值对象
        TableValueSetter setter = new TableValueSetter();
        // The field order here must match the value order in setEntryValue's row array, 18 in
        // each. A field added to one and not the other shifts every later column.
        setter.addField("id");
        setter.addField("pid");
        setter.addField("businesstype");
        setter.addField("volumeserialno");
        setter.addField("filecode");
        setter.addField("filesign");
        setter.addField("generalorg");
        setter.addField("booktype");
        setter.addField("period");
        setter.addField("storageperiod");
        setter.addField("encrypttype");
        setter.addField("entitystatus");
        setter.addField("filecount");
        setter.addField("pagecount");
        setter.addField("dutyuser");
        setter.addField("openlog");
        setter.addField("sourcesystem");
        setter.addField("fileid");
        return setter;
    }

    /**
     * 获取参数对象, 卷内目录分录值设置(档案管理批量赋值专用)
     *
     * @param dynamicObject 目标对象
     * @param setter        批量赋值对象
     * @param id            目标主键
     * @param pid           上层对象主键
     */
    private static void setEntryValue(DynamicObject dynamicObject, TableValueSetter setter, Long id, Long pid) {
        // Properties the loaded type lacks get defaults: serial number 0, an empty period, and
        // file and page counts of 1. Invoices loaded by getVoucherInvoiceObj select no
        // eafc_filecount, eafc_volume_serial_no or eafc_period_new.
        int serialNo = dynamicObject.containsProperty("eafc_volume_serial_no") ? dynamicObject.getInt("eafc_volume_serial_no") : 0;
        String period = dynamicObject.containsProperty("eafc_period_new") ? dynamicObject.getString("eafc_period_new") : "";
        int fileCount = dynamicObject.containsProperty("eafc_filecount") ? dynamicObject.getInt("eafc_filecount") : 1;
        int pageCount = dynamicObject.containsProperty("eafc_pagecount") ? dynamicObject.getInt("eafc_pagecount") : 1;
        // Reference fields are stored by their id through dotted paths such as eafc_business.id.
        // The final fileid value is the object's own id, which is what catalog downloads and
        // prints read.
        setter.addRow(new Object[]{
                id,
                pid,
                dynamicObject.get("eafc_business.id"),
                serialNo,
                dynamicObject.get("eafc_file_code"),
                dynamicObject.get("eafc_file_sign"),
                dynamicObject.get("eafc_general_org.id"),
                dynamicObject.get("eafc_book_type.id"),
                period,
                dynamicObject.get("eafc_storage_period"),
                dynamicObject.get("eafc_encrypt_type"),
                dynamicObject.get("eafc_entity_status"),
                fileCount,
                pageCount,
                dynamicObject.get("eafc_duty_user"),
                dynamicObject.get("eafc_open_log"),
                dynamicObject.get("eafc_source_system"),
                dynamicObject.getLong("id")
        });
    }

    /**
     * 通过档案业务单据(eafc_base_bill)查询所对应的发票信息集合(eafc_invoice)
     *
     * @param billId 档案业务单据id
     * @return 档案业务单据对应的发票信息集合数组
     */
    private DynamicObject[] getBillInvoiceObj(Long billId) {
        // Lookup happens in two steps. The link table eafc_bill_invoice gives invoice ids for the
        // bill, and those ids select the eafc_invoice records to load with the listed fields.
        QFilter invoiceFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 档案业务单据对应发票信息过滤(根据发票业务单据id集合)
        QFilter filter = new QFilter("id","in", invoiceIds);
        return BusinessDataServiceHelper.load("eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,"
                        + "eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,"
                        + "eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,"
                        + "eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,"
                        + "eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,"
                        + "eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                        + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,"
                        + "eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,"
                        + "eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,"
                        + "eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,"
                        + "eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,"
                        + "eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                        + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,"
                        + "eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,"
                        + "eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,"
                        + "eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter[]{filter});
    }

    /**
     * 通过档案业务单据(eafc_base_bill)查询所对应的银行水单信息集合
     *
     * @param billId 档案业务单据id
     * @return 档案业务单据对应的银行水单信息集合数组
     */
    private DynamicObject[] getBillBankObj(Long billId) {
        // Bank receipts are found through eafc_bill_bank_receipt but loaded from eafc_base_bill,
        // so they carry the same fields as bills and volumes.
        QFilter bankFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 档案业务单据对应银行水单信息过滤(根据银行水单业务单据id集合)
        QFilter filter = new QFilter("id","in", bankIds);
        return BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,"
                        + "eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,"
                        + "eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,"
                        + "eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,"
                        + "eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,"
                        + "eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                        + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,"
                        + "eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,"
                        + "eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,"
                        + "eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,"
                        + "eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,"
                        + "eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                        + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,"
                        + "eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,"
                        + "eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,"
                        + "eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter[]{filter});
    }

    /**
     * 通过案卷id获取案卷下所有发票信息
     *
     * @param voucherId 案卷id
     * @return 所有发票对象信息
     */
    private DynamicObject[] getVoucherInvoiceObj(Long voucherId) {
        // Record-level invoices come through eafc_voucher_invoice and load with an
        // invoice-specific field list that includes eafc_pagecount but not eafc_filecount.
        QFilter invoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 发票信息过滤(根据案卷下所有的发票对象id集合)
        QFilter filter = new QFilter("id","in", invoiceIds);
        return BusinessDataServiceHelper.load("eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,"
                        + "invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,"
                        + "authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,"
                        + "deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,"
                        + "vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,"
                        + "company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,"
                        + "international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,"
                        + "open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,"
                        + "eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,"
                        + "eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,"
                        + "eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,"
                        + "eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,"
                        + "eafc_source_system,eafc_sign_status,eafc_box,"
                        + "eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,"
                        + "eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url", new QFilter[]{filter});
    }

    /**
     * 通过案卷id查询案卷下的卡片信息
     *
     * @param voucherId 案卷id
     * @param billIds   所有卡片id
     * @return 所有卡片对象
     */
    private DynamicObject[] getVoucherBillObj(Long voucherId, List<Long> billIds) {
        // Bill ids come from eafc_voucher_bill and are assigned to the parameter variable, which
        // is then used to build the in filter for loading eafc_base_bill.
        QFilter billFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", new QFilter[]{billFilter});
        billIds = collection.stream().map(obj -> obj.getLong("eafc_billid")).collect(Collectors.toList());
        // 卡片信息过滤(根据案卷下所有的卡片对象id集合)
        QFilter filter = new QFilter("id","in", billIds);
        return BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,"
                        + "eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,"
                        + "eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,"
                        + "eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,"
                        + "eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,"
                        + "eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                        + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,"
                        + "eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,"
                        + "eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,"
                        + "eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,"
                        + "eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,"
                        + "eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                        + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,"
                        + "eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,"
                        + "eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,"
                        + "eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter[]{filter});
    }

    /**
     * 通过案卷id查询案卷下的银行水单信息
     *
     * @param voucherId 案卷id
     * @return 所有银行水单对象信息
     */
    private DynamicObject[] getVoucherBankObj(Long voucherId) {
        // Record-level bank receipts are linked through eafc_voucher_bank_receipt and loaded from
        // eafc_base_bill, just like bill-level receipts.
        QFilter bankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 银行水单信息过滤(根据案卷下所有的银行水单对象id集合)
        QFilter filter = new QFilter("id","in", bankIds);
        return BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,"
                        + "eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,"
                        + "eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,"
                        + "eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,"
                        + "eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,"
                        + "eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,"
                        + "eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,"
                        + "eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,"
                        + "eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,"
                        + "eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,"
                        + "eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,"
                        + "eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,"
                        + "eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,"
                        + "eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,"
                        + "eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,"
                        + "eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter[]{filter});
    }

    /***************************************** 表单字段，拿到单据中配置，处理分录数据 **************************************/

    /**
     * 按借阅分类的字段映射配置显示表单字段
     */
    private void codeShowForm() {
        String businessNum = (String) this.getModel().getValue("eafc_borrow_way_type");
        // With no borrow type the method returns without touching panel visibility or the type
        // field.
        if (StringUtil.isBlank(businessNum)) {
            return;
        }
        final BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(this.getModel(), this.getView());

        // 查询借阅分类对应的表单字段关联关系
        DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type",
                new QFilter[]{new QFilter("fpy_business_type.number", "=", businessNum)});

        // The mapping is looked up by the business type number. When none exists, or when it has
        // no rows, the type is cleared, so afterBindData's category handling sees a null number
        // and takes the non-invoice branch.
        if (null == aruBorrowDyObjs || aruBorrowDyObjs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类没配置映射表 ,请配置", "BorrowManageFormPlugin_0", "eafc-aruse", new Object[0]));
            this.getModel().setValue("eafc_borrow_way_type", null);
            return;
        }

        // When several mapping bills match the type, only the first loaded one is used.
        DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];

        final DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
        if (objectCollection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类的配置表没有配置映射关系 ,请配置", "BorrowManageFormPlugin_1", "eafc-aruse", new Object[0]));
            this.getModel().setValue("eafc_borrow_way_type", null);
            return;
        }

        // 面板显示
        this.getView().setVisible(true, "eafc_flexpanelap_cb");

        // BorrowApplyViewUtil receives the mapping rows and uses them to show the mapped fields on
        // this form.
        viewUtil.customFieldVisible(objectCollection);

    }

    /**
     * 借阅申请单 的分录数据，影响到其他单据视图的 借阅管理单据 的分录数据，进行保存数据操作
     */
    private void saveItemByIds(DynamicObject borrowApply) {

        // Literal codes choose the entry. "1" copies the file grid, "2" copies the volume list and
        // any other value copies the category grid.
        String borrowWay = borrowApply.getString("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            // 获取源单分录中的数据
            saveItem(borrowApply, ENTRYKEY_FILE);
        } else if ("2".equals(borrowWay)) {
            saveItem(borrowApply, "eafc_eafc_entryentity");
        } else {
            saveItem(borrowApply, ENTRYKEY_CATEGORY);
        }
    }

    private void saveItem(DynamicObject borrowApply, String entryId) {
        // An application with no rows in this entry leaves the form entry as it is.
        DynamicObjectCollection entryDyCol = borrowApply.getDynamicObjectCollection(entryId);
        if (entryDyCol.isEmpty()) {
            return;
        }
        DynamicObject entryFirst = entryDyCol.get(0);
        DynamicObjectType entryType = entryFirst.getDynamicObjectType();
        // The properties to copy come from the type of the application's first row, and that list
        // is reused for every row.
        DataEntityPropertyCollection properties = entryType.getProperties();

        DynamicObjectCollection borrowManageCol = this.getModel().getEntryEntity(entryId);

        // New rows are appended after any existing ones, one for each application row.
        // rowIndexs[i] is the form row that receives application row i.
        int[] rowIndexs = this.getModel().batchCreateNewEntryRow(entryId, entryDyCol.size());

        DynamicObjectType manageDyType = borrowManageCol.getDynamicObjectType();
        DataEntityPropertyCollection manageDyProps = manageDyType.getProperties();

        // 求出两个实体对象的属性交集
        for (int i = 0; i < entryDyCol.size(); i++) {
            // 借阅申请单的分录
            DynamicObject entry = entryDyCol.get(i);
            // 每行因子设置值
            for (IDataEntityProperty prop : properties) {
                // A property is copied only when the form entry has one with the same name. id,
                // seq, names ending in _id and properties without an alias are skipped, so a row's
                // own identity is never overwritten. For example, eafc_org_id is skipped while an
                // aliased eafc_relation_fid1 is copied.
                String name = prop.getName();
                Object entryVal = entry.get(name);
                //判定 借阅管理是否有该字段
                IDataEntityProperty manageProp = manageDyProps.get(name);
                if (null == manageProp) {
                    continue;
                }
                //忽略值的属性
                if ("id".equals(name) || "seq".equals(name) || name.endsWith("_id")) {
                    continue;
                }
                String alias = prop.getAlias();
                if (StringUtil.isBlank(alias)) {
                    continue;
                }
                // 借阅管理的分录
                this.getModel().setValue(name, entryVal, rowIndexs[i]);
            }
        }
    }
    /**
     * 超链接点击行组织权限校验
     *
     * @param rowData 当前行数据
     * @param arcOrgFieldKey 档案组织字段键(分类借阅方式传)
     * @param operationName 操作名称(如"调阅", "下载", "打印")
     * @return true 有权限，false 无权限
     */
    private boolean checkHyperlinkRowOrgPermission(DynamicObject rowData, String arcOrgFieldKey, String operationName) {
        String userId = RequestContext.get().getUserId();
        // PageUtils answers with the user's permitted organisations for fixed module, form and
        // permission arguments. Having all organisations skips every further lookup.
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId),
                "earuse", "fpy_borrow_manage", "47150e89000000ac");
        if (permResult.hasAllOrgPerm()) {
            return true;
        }

        DynamicObject arcOrg;
        if (arcOrgFieldKey == null) {
            // 文件借阅方式：需要从 eafc_base_bill 加载档案组织
            String fidStr = rowData.getString("eafc_relation_fid1");
            // A row with no relation id, a relation id with no eafc_base_bill, or a record without
            // an archive organisation are all allowed through.
            if (StringUtil.isBlank(fidStr)) {
                return true;
            }
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,eafc_arcorg.id,eafc_arcorg.name",
                    new QFilter("id", "=", Long.parseLong(fidStr)).toArray());
            if (baseBills == null || baseBills.length == 0) {
                return true;
            }
            arcOrg = baseBills[0].getDynamicObject("eafc_arcorg");
        } else {
            arcOrg = rowData.getDynamicObject(arcOrgFieldKey);
        }

        if (arcOrg == null) {
            return true;
        }

        Long arcOrgId = arcOrg.getLong("id");
        String arcOrgName = arcOrg.getString("name");
        // A denial shows "no" plus the organisation name plus "rights, cannot perform" plus the
        // operation name plus "operation", then returns false.
        if (!permResult.existPermbyOrg(arcOrgId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有", "BorrowManageFormPlugin_21", "eafc-aruse", new Object[0])
                            + arcOrgName
                            + ResManager.loadKDString("组织的权限，不能执行", "BorrowManageFormPlugin_22", "eafc-aruse", new Object[0])
                            + operationName
                            + ResManager.loadKDString("操作", "BorrowManageFormPlugin_23", "eafc-aruse", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 收集勾选行的 fileId，按类型分类
     *
     * @param entryKey 分录 key
     * @param fileIdField fileId 字段名
     * @param billIdValue null 则从 eafc_base_bill 加载；空串则按行取 businesstype.eafc_billid；否则为固定的 eafc_billid 值如 "eafc_invoice"
     * @param outBaseBillIds 输出：普通档案 billId 集合
     * @param outInvoiceIds 输出：发票 invoiceId 集合
     */
    private void collectSelectedFileIds(String entryKey, String fileIdField, String billIdValue, Set<Long> outBaseBillIds, Set<Long> outInvoiceIds) {
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection leaves both output sets untouched.
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        // billIdValue picks one of three modes. Null types each id by loading eafc_base_bill, an
        // empty string reads each row's businesstype.eafc_billid, and any other value types every
        // row the same way.
        if (billIdValue == null) {
            // 文件借阅方式：从 eafc_base_bill 加载业务类型
            Set<Long> allIds = new HashSet<>();
            for (int rowIndex : selectRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (row != null) {
                    String fidStr = row.getString(fileIdField);
                    if (!StringUtil.isBlank(fidStr)) {
                        allIds.add(Long.parseLong(fidStr));
                    }
                }
            }
            // Blank relation ids are skipped. When none remain, no database load happens.
            if (allIds.isEmpty()) return;
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,eafc_business.eafc_billid", new QFilter("id", "in", allIds).toArray());
            // Only ids whose eafc_base_bill record loads are sorted into a set, typed by their
            // business type's eafc_billid.
            for (DynamicObject bill : bills) {
                Long id = bill.getLong("id");
                if ("eafc_invoice".equals(bill.getString("eafc_business.eafc_billid"))) {
                    outInvoiceIds.add(id);
                } else {
                    outBaseBillIds.add(id);
                }
            }
        } else if (billIdValue.isEmpty()) {
            // 案卷借阅方式：每行单独判断 businesstype.eafc_billid
            for (int rowIndex : selectRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (row != null) {
                    String fidStr = row.getString(fileIdField);
                    if (!StringUtil.isBlank(fidStr)) {
                        long fileId = Long.parseLong(fidStr);
                        // Each catalog row's own business type decides its set, so one selection
                        // can fill both sets.
                        String rowBillId = row.getString("businesstype.eafc_billid");
                        if ("eafc_invoice".equals(rowBillId)) {
                            outInvoiceIds.add(fileId);
                        } else {
                            outBaseBillIds.add(fileId);
                        }
                    }
                }
            }
        } else {
            // 固定 billId（分类借阅方式）
            boolean isInvoice = "eafc_invoice".equals(billIdValue);
            for (int rowIndex : selectRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (row != null) {
                    String fidStr = row.getString(fileIdField);
                    if (!StringUtil.isBlank(fidStr)) {
                        long fileId = Long.parseLong(fidStr);
                        if (isInvoice) {
                            outInvoiceIds.add(fileId);
                        } else {
                            outBaseBillIds.add(fileId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 档案案卷批量下载行组织权限校验(案卷分录使用 eafc_arcorg2)
     */
    private boolean checkArchiveVolumeRowsOrgPermission(String operationName) {
        String userId = RequestContext.get().getUserId();
        // Same permission source and all-organisation shortcut as the other checks, with the same
        // fixed arguments.
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId),
                "earuse", "fpy_borrow_manage", "47150e89000000ac");
        if (permResult.hasAllOrgPerm()) {
            return true;
        }
        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected the check passes. The empty-selection tip is shown by
        // beforeDoOperation.
        if (selectRows == null || selectRows.length == 0) {
            return true;
        }
        // Rows are checked in selection order, and the first row whose eafc_arcorg2 is not
        // permitted shows a tip and fails the check. Rows with no organisation are skipped.
        for (int rowIndex : selectRows) {
            DynamicObject row = this.getModel().getEntryRowEntity("eafc_eafc_entryentity", rowIndex);
            if (row != null) {
                DynamicObject arcOrg = row.getDynamicObject("eafc_arcorg2");
                if (arcOrg != null) {
                    Long arcOrgId = arcOrg.getLong("id");
                    String arcOrgName = arcOrg.getString("name");
                    if (!permResult.existPermbyOrg(arcOrgId)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("没有", "BorrowManageFormPlugin_21", "eafc-aruse", new Object[0])
                                        + arcOrgName
                                        + ResManager.loadKDString("组织的权限，不能执行", "BorrowManageFormPlugin_22", "eafc-aruse", new Object[0])
                                        + operationName
                                        + ResManager.loadKDString("操作", "BorrowManageFormPlugin_23", "eafc-aruse", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 批量操作勾选行组织权限校验
     *
     * @param baseBillIds 普通档案 billId 集合
     * @param invoiceIds 发票 invoiceId 集合
     * @param operationName 操作名称(如"调阅", "下载", "打印")
     * @return true 有权限，false 无权限
     */
    private boolean checkSelectedRowsOrgPermission(Set<Long> baseBillIds, Set<Long> invoiceIds, String operationName) {
        String userId = RequestContext.get().getUserId();
        // Each set is loaded with a single in query for just the archive organisation fields, and
        // only when the user lacks the all-organisation right.
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId),
                "earuse", "fpy_borrow_manage", "47150e89000000ac");
        if (permResult.hasAllOrgPerm()) {
            return true;
        }

        // Base bills are checked before invoices. The first organisation without rights stops the
        // check, so at most one tip appears. Two empty sets pass.
        if (!baseBillIds.isEmpty()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,eafc_arcorg.id,eafc_arcorg.name",
                    new QFilter("id", "in", baseBillIds).toArray());
            for (DynamicObject bill : bills) {
                DynamicObject arcOrg = bill.getDynamicObject("eafc_arcorg");
                if (arcOrg != null && !permResult.existPermbyOrg(arcOrg.getLong("id"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有", "BorrowManageFormPlugin_21", "eafc-aruse", new Object[0])
                                    + arcOrg.getString("name")
                                    + ResManager.loadKDString("组织的权限，不能执行", "BorrowManageFormPlugin_22", "eafc-aruse", new Object[0])
                                    + operationName
                                    + ResManager.loadKDString("操作", "BorrowManageFormPlugin_23", "eafc-aruse", new Object[0]));
                    return false;
                }
            }
        }

        // Invoice ids are checked against eafc_invoice's own eafc_arcorg, because invoices are not
        // stored as eafc_base_bill records.
        if (!invoiceIds.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                    "id,eafc_arcorg.id,eafc_arcorg.name",
                    new QFilter("id", "in", invoiceIds).toArray());
            for (DynamicObject invoice : invoices) {
                DynamicObject arcOrg = invoice.getDynamicObject("eafc_arcorg");
                if (arcOrg != null && !permResult.existPermbyOrg(arcOrg.getLong("id"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有", "BorrowManageFormPlugin_21", "eafc-aruse", new Object[0])
                                    + arcOrg.getString("name")
                                    + ResManager.loadKDString("组织的权限，不能执行", "BorrowManageFormPlugin_22", "eafc-aruse", new Object[0])
                                    + operationName
                                    + ResManager.loadKDString("操作", "BorrowManageFormPlugin_23", "eafc-aruse", new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 处理关联的借阅申请单的数据分录
     */
    private void dealFileEntryData(String borrowWay) {
        // 拿到借阅工单关联借阅申请单的数据
        String borrowNo = (String) this.getModel().getValue("eafc_borrow_no");
        // The borrow number is the only link to the application. The existence check comes before
        // the full load, and the load brings in all three entries so any borrow way can be copied.
        QFilter[] borrowApplyQf = new QFilter("eafc_borrow_no","=",borrowNo).toArray();
        if (QueryServiceHelper.exists("eafc_aruse_borrow_apply", borrowApplyQf)) {
            DynamicObject borrowApply = BusinessDataServiceHelper.loadSingle("eafc_aruse_borrow_apply",
                    EafcUtil.getAllFieldSql("eafc_aruse_borrow_apply",
                            new String[]{ENTRYKEY_FILE, "eafc_eafc_entryentity", ENTRYKEY_CATEGORY}), borrowApplyQf);
            if (borrowApply == null) {
                return;
            }
            // 表单加载-处理关联的源项分录数据
            if(EafcBorrowWayEnum.VAR_FILE.getValue().equals(borrowWay)){
                dealFileEntry(borrowApply);
            } else if(EafcBorrowWayEnum.VAR_VOLUME.getValue().equals(borrowWay)) {
                dealVolumeEntry(borrowApply);
            } else if(EafcBorrowWayEnum.VAR_CATEGORY.getValue().equals(borrowWay)) {
                dealCategoryEntry(borrowApply);
            }
        } else {
            // Without a matching application the entries stay as stored, and only this tip is
            // shown.
            this.getView().showTipNotification(ResManager.loadKDString("上游的借阅申请单单号找不到,无法显示分录信息", "BorrowManageFormPlugin_2", "eafc-aruse", new Object[0]));
        }
    }
    /********************************************* 处理借阅申请单关联的源项分录信息 **************************************************************/

    /**
     * 处理关联借阅申请单的源项分录信息
     * 文件借阅方式时，处理文件相关信息
     *
     * @param borrowApply 借阅申请单
     */
    private void dealFileEntry(DynamicObject borrowApply) {
        // An empty application file entry skips both copying and decoration.
        DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection(ENTRYKEY_FILE);
        if (applyEntry.isEmpty()) {
            return;
        }
        // 借阅的单据自带字段,在表单字段上显示,保存
        saveItemByIds(borrowApply);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYKEY_FILE);

        // Relation ids are gathered from the form rows after copying, so rows that were already
        // present are decorated too.
        Set<Long> relationFids = entryEntity.stream()
                .map(item -> item.getLong("eafc_relation_fid1"))
                .collect(Collectors.toSet());

        if (relationFids.isEmpty()) {
            return;
        }
        // Shelf location, box number and storage status are loaded in one query into a map keyed
        // by record id.
        final Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)},
                "eafc_base_bill", "id,eafc_shelf_location_obj,eafc_box_no,fpy_storage_status");

        if (baseBillMap.isEmpty()) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYKEY_FILE);
        for (int i = 0; i < entryRowCount; i++) {
            // Each row's relation id is read again as text and parsed to a long, which must equal
            // the map's Long keys for the lookup to hit.
            Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid1", i));
            DynamicObject baseBill = baseBillMap.get(relFid);
            if (null == baseBill) {
                continue;
            }
            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                this.getModel().setValue("eafc_location_file", location.get("name"), i);
            }
            this.getModel().setValue("eafc_box_no_file", baseBill.get("eafc_box_no"), i);
            // A storage status of 1 shows "no" in the return column, and any other value shows
            // "yes". For example, status 1 gives "no" and status 2 gives "yes".
            this.getModel().setValue("eafc_has_return_file", 1 == baseBill.getInt("fpy_storage_status") ? ResManager.loadKDString("否", "BorrowManageFormPlugin_3", "eafc-aruse", new Object[0]) : ResManager.loadKDString("是", "BorrowManageFormPlugin_4", "eafc-aruse", new Object[0]), i);
        }
    }

    /**
     * 处理并显示申请单的案卷信息
     *
     * @param borrowApply 借阅申请单
     */
    private void dealVolumeEntry(DynamicObject borrowApply) {
        // Volume rows are copied only when the application has some. The default selection further
        // down still runs on rows already in the form.
        DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
        if (!applyEntry.isEmpty()) {
            // 借阅的单据自带字段,在表单字段上显示,保存
            saveItemByIds(borrowApply);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
            if (!entryEntity.isEmpty()) {
                Set<Long> relationFids = entryEntity.stream()
                        .map(item -> item.getLong("eafc_relation_fid2"))
                        .collect(Collectors.toSet());
                if (!relationFids.isEmpty()) {
                    // Volumes are loaded from eafc_volume, which names its box field
                    // eafc_boxnumber instead of eafc_box_no.
                    final Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)},
                            "eafc_volume", "id,eafc_shelf_location_obj,eafc_boxnumber,fpy_storage_status");

                    // An empty lookup returns early and also skips selecting the first volume
                    // below.
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid2", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null == baseBill) {
                            continue;
                        }
                        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            this.getModel().setValue("eafc_location_volume", location.get("name"), i);
                        }
                        this.getModel().setValue("eafc_box_no_volume", baseBill.get("eafc_boxnumber"), i);
                        this.getModel().setValue("eafc_has_return_volume", 1 == baseBill.getInt("fpy_storage_status") ? ResManager.loadKDString("否", "BorrowManageFormPlugin_3", "eafc-aruse", new Object[0]) : ResManager.loadKDString("是", "BorrowManageFormPlugin_4", "eafc-aruse", new Object[0]), i);
                    }
                }
            }
        }
        // 默认选中第一个案卷并加载卷内目录
        int volumeCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
        // The first volume row is selected and its catalog built, so the tree is filled on open
        // without a click.
        if (volumeCount > 0) {
            EntryGrid entryGrid = this.getView().getControl("eafc_eafc_entryentity");
            entryGrid.selectRows(0);
            showVolumeInFileList(0);
        }
    }

    /**
     * 分类借阅方式的处理
     *
     * @param borrowApply 借阅申请单
     */
    private void dealCategoryEntry(DynamicObject borrowApply) {
        // The borrow type may have been cleared by codeShowForm during beforeBindData, and a
        // cleared type takes the non-invoice branch below.
        String businessNum = (String) this.getModel().getValue("eafc_borrow_way_type");
        DynamicObjectCollection applyEntry = borrowApply.getDynamicObjectCollection(ENTRYKEY_CATEGORY);
        if (applyEntry.isEmpty()) {
            return;
        }
        saveItemByIds(borrowApply);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYKEY_CATEGORY);
        if (entryEntity.isEmpty()) {
            return;
        }
        // Category relation ids are stored as text and parsed here, before the batch lookup.
        Set<Long> relationFids = entryEntity.stream()
                .map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb")))
                .collect(Collectors.toSet());
        if (relationFids.isEmpty()) {
            return;
        }
        // Any type other than "FP" is looked up in eafc_base_bill for location, box and return
        // state.
        if (!"FP".equals(businessNum)) {
            // 查询单据所关联档案的存放地点
            final Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)},
                    "eafc_base_bill", "id,eafc_shelf_location_obj,eafc_box_no,fpy_storage_status");

            if (baseBillMap.isEmpty()) {
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount(ENTRYKEY_CATEGORY);
            for (int i = 0; i < entryRowCount; i++) {
                Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                DynamicObject baseBill = baseBillMap.get(relFid);
                if (null != baseBill) {
                    DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                    if (null != location) {
                        this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                    }
                    this.getModel().setValue("eafc_box_no_cb", baseBill.get("eafc_box_no"), i);
                    this.getModel().setValue("eafc_has_return_cb", 1 == baseBill.getInt("fpy_storage_status") ? ResManager.loadKDString("否", "BorrowManageFormPlugin_3", "eafc-aruse", new Object[0]) : ResManager.loadKDString("是", "BorrowManageFormPlugin_4", "eafc-aruse", new Object[0]), i);
                }
            }
        } else {
            // 查询发票所关联档案的存放地点
            final Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)},
                    "eafc_invoice", "id,eafc_shelf_location_obj");

            if (baseBillMap.isEmpty()) {
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount(ENTRYKEY_CATEGORY);
            for (int i = 0; i < entryRowCount; i++) {
                Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                DynamicObject baseBill = baseBillMap.get(relFid);
                if (null != baseBill) {
                    DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                    if (null != location) {
                        this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                    }
                }
            }

        }
    }
}
