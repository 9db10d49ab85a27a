package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;

/**
 * Borrow application form plugin. It opens pickers for files, volumes, vouchers, bills and
 * invoices, and copies the picked records into the borrow entries.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener,
        HyperLinkClickListener {

    /**
     * Files whose business number is in this list are left out of the file-level search.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * 打开档案文件携带参数-分录带入【档案文件】
     */
    private void openAddFilePage() {
        // Stops before any query or list is built, so a user without the query permission sees
        // only the tip.
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_base_bill", "47150e89000000ac");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"档案文件\"查询权限无法查看文件数据，请先授权！",
                    "BorrowApplyFormPlugin_33", "eafc-aruse"));
            return;
        }

        // 获取拥有查询权限的档案机构
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(userId, "earuse",
                "eafc_base_bill", "47150e89000000ac");

        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_base_bill_pc", true);
        lsp.setCaption(ResManager.loadKDString("文件级检索", "BorrowApplyFormPlugin_34", "eafc-aruse"));
        // 排除OTHER_LIST中各业务范畴下的数据
        QFilter filter = new QFilter("eafc_business.number", "not in", OTHER_LIST);
        // 分类为PZ的业务范畴，须属于分离凭证的范畴或eafc_fcategory_code为PZ
        getBusinessTypeFilter(filter);
        // With permission on all archive orgs, no org condition is added and every archive org's
        // files are listed.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter.and("eafc_arcorg.id", "in", permOrgIds);
        }
        // 排除已存在分录中的档案文件
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_entryentity");
        // Every existing row must hold a numeric eafc_relation_fid1, otherwise parsing throws
        // before the list opens. The set also collapses repeated ids.
        Set<Long> fileIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid1"))).collect(Collectors.toSet());
        if (!fileIds.isEmpty()) {
            filter.and("id", "not in", fileIds);
        }
        // 【数据状态】已归档
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());

        lsp.getListFilterParameter().setFilter(filter);
        // The action id returned in the close callback identifies which picker was closed.
        lsp.setCloseCallBack(new CloseCallBack(this, "addFileItem"));
        this.getView().showForm(lsp);
    }

    /**
     * ANDs the business-type rule into the given filter in place. Nothing is returned.
     */
    private void getBusinessTypeFilter(QFilter filter) {
        QFilter categoryFilter = new QFilter("eafc_business.eafc_category.number", "=", "PZ");
        QFilter separateFilter = new QFilter("eafc_isseparate", "=", true);
        // 分离凭证的业务范畴集合
        DynamicObjectCollection result = QueryServiceHelper.query("eafc_category_edit", "eafc_category.id", separateFilter.toArray());
        // Category ids of zero or less are dropped. A PZ business can then still pass through its
        // fcategory code alone.
        List<Long> separateCategoryIds = result.stream().map(obj -> obj.getLong("eafc_category.id")).filter(id -> id != null && id > 0).collect(Collectors.toList());

        QFilter separateCategoryFilter = new QFilter("eafc_business.id", "in", separateCategoryIds);
        separateCategoryFilter.or("eafc_business.eafc_fcategory_code", "=", "PZ");
        categoryFilter.and(separateCategoryFilter);
        // The OR is built inside categoryFilter before it is ANDed into the caller's filter, so it
        // only widens the business-type test and never loosens the permission, exclusion or status
        // conditions. The result is (category PZ and (separated business or fcategory code PZ)) or
        // category not PZ. So a PZ business with neither flag is dropped, and any non-PZ business
        // passes.
        categoryFilter.or(new QFilter("eafc_business.eafc_category.number", "!=", "PZ"));
        filter.and(categoryFilter);
    }

    private void openAddVolumePage() {
        // Same permission gate as for files, checked against the volume entity.
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_volume", "47150e89000000ac");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"组卷\"查询权限无法查看案卷数据，请先授权！",
                    "BorrowApplyFormPlugin_31", "eafc-aruse"));
            return;
        }

        // 获取拥有查询权限的档案机构
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(userId, "earuse",
                "eafc_volume", "47150e89000000ac");

        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_volume_pc", true);
        lsp.setCaption(ResManager.loadKDString("案卷级检索", "BorrowApplyFormPlugin_32", "eafc-aruse"));

        // The filter starts as null and each later condition either starts it or is ANDed onto it.
        // This way the org restriction appears only when it applies.
        QFilter filter = null;
        // The org restriction is added only when the user lacks permission on all archive orgs.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter = new QFilter("eafc_arcorg.id", "in", permOrgIds);
        }

        // 排除已存在分录中的组卷
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_eafc_entryentity");
        // Volume rows live in a separate entry, keyed by eafc_relation_fid2. The same numeric-id
        // rule applies as for file rows.
        Set<Long> volumeIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid2"))).collect(Collectors.toSet());
        if (!volumeIds.isEmpty()) {
            QFilter excludeFilter = new QFilter("id", "not in", volumeIds);
            if (filter != null) {
                filter.and(excludeFilter);
            } else {
                filter = excludeFilter;
            }
        }

        // 【数据状态】已归档
        QFilter archivedFilter = new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        if (filter != null) {
            filter.and(archivedFilter);
        } else {
            filter = archivedFilter;
        }

        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "addVolumeItem"));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the voucher retrieval list as a 1200 by 800 modal, passing the parent page and the
     * chosen archive org.
     */
    private void openAddVoucherPage() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_voucher_retrieval");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        // Passes the current bill status to the retrieval list along with the parent page id.
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addVoucherItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // When no archive org is chosen on the header, the focus-org parameter is left out
        // entirely.
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     * Opens the bill report as a modal with the same parameters as the voucher picker.
     */
    private void openAddBillPage() {
        ReportShowParameter lsp = new ReportShowParameter();
        lsp.setFormId("eafc_fr_bill_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addBillItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     * Opens the invoice report as a modal with the same parameters as the voucher picker.
     */
    private void openAddInvoicePage() {
        ReportShowParameter lsp = new ReportShowParameter();
        lsp.setFormId("eafc_fr_invoice_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addInvoiceItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     *  档案-携带
     */
    private void addFileItem(Object[] pkArray) {
        // The list can return primary keys as strings, so they are converted to Long before
        // loading. A non-numeric string throws NumberFormatException.
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        // If none of the selected keys load, nothing is added and no rows are created.
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }

        // The returned row indexes follow the order of the loaded objects. index[i] must advance
        // in step with the loop, or values land on the wrong row.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile) {

            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String format = "yyyy-MM";
            // Only zh_CN uses the localized year-month pattern. Every other language keeps the
            // numeric "yyyy-MM" form.
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_business1", value.get("eafc_business"), index[i]);
            this.getModel().setValue("eafc_relation_fid1",value.get("id"),index[i]);

            this.getModel().setValue("eafc_stock_status1", value.get("fpy_storage_status"),index[i]);
            // The shelf location is optional. Without it, the location column stays empty.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_file",location.get("name"),index[i]);
            }
            i++;
        }
    }

    /**
     * Also writes the header borrow type and a comma-joined id list of the picked files.
     */
    private void addFileItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for(DynamicObject value :eafcFile){

            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_relation_fid1",value.get("id"),index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_file",location.get("name"),index[i]);
            }

            // Written without a row index, so it sets the header borrow type. Once any loaded
            // file's entity status is not "1", the value becomes "2", and later files never set it
            // back.
            if(!"1".equals(value.get("eafc_entity_status"))){
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }

            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return above means at least one id was appended, so a trailing comma always
        // exists here. For example, ids 11 and 12 give "11,12," and then "11,12".
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists",idList);
    }

    /**
     *  组卷-携带
     */
    private void addVolumeItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        // Rows are created in one batch, and index[i] is matched to the i-th loaded volume.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            long volumeId = value.getLong("id");
            QFilter filter = new QFilter("eafc_volume_relationid", "=", volumeId);
            // One query per selected volume counts the files linked to it through
            // eafc_volume_relationid. Selecting n volumes runs n extra loads.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{filter});
            if (dynamicObjects != null) {
                // The count is written only when the load returns an array.
                getModel().setValue("filecnt",dynamicObjects.length,index[i]);
            }
            this.getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period2", period, index[i]);
            this.getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);//立卷单位
            this.getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);//档案机构
            this.getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);//是否组卷
            this.getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            this.getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);

            this.getModel().setValue("eafc_stock_status2", value.get("fpy_storage_status"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                this.getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            i++;
        }
    }

    /**
     * Also writes the header borrow type and a comma-joined id list of the picked volumes.
     */
    private void addVolumeItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for(DynamicObject value :eafcVolume){

            this.getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period2", period, index[i]);
            this.getModel().setValue("eafc_org", value.get("eafc_org"),index[i]);//立卷单位
            this.getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);//档案机构
            this.getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);//是否组卷
            this.getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            this.getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_relation_fid2",value.get("id"),index[i]);

            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_volume",location.get("name"),index[i]);
            }
            // Same header-level rule as for files, keyed on the volume's entity status. One volume
            // not equal to "1" is enough to switch the borrow type to "2".
            if(!"1".equals(value.get("eafc_eafc_eafc_entity_status"))){
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // At least one volume was loaded, so there is always a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists",idList);
    }

    /**
     * 【档案文件】+【组卷】
     */
    private void initVolumeFileList(){
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_in_inh");
        // Opens embedded rather than as a dialog, so the target key must name an existing panel on
        // this form.
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCustomParam("CUS_INIT", "CUS_INIT");
        lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
        lsp.setShowTitle(false);
        this.getView().showForm(lsp);
    }
}
