package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

/**
 * Form plugin for the borrow application. It opens pickers for invoices and for each archive
 * report type, and it fills entry rows from what the user picks.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Opens the invoice list as a picker. It checks query permission first, then limits the list
     * by permitted orgs, already-linked invoices and data status.
     */
    private void openCategoryInvoiceF7Page() {
        //发票查询权限
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_invoice", "47150e89000000ac");
        // Stop before the list is built, so a user without invoice query permission never sees the
        // picker.
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"发票\"查询权限无法查看发票数据，请先授权！", "BorrowApplyFormPlugin_35", "eafc-aruse", new Object[0]));
            return;
        }
        //获取当前用户id
        String userId = RequestContext.get().getUserId();

        //获取发票数据权限的权限范围组织
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId), "earuse", "eafc_invoice", "47150e89000000ac");
        // Opened as a multi-select list, so the callback may receive several invoice keys.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_invoice_pc", true);
        lsp.setCaption(ResManager.loadKDString("发票检索", "BorrowApplyFormPlugin_36", "eafc-aruse", new Object[0]));

        QFilter filter = null;
        // With permission on all orgs, no org filter is added and every archive org's invoices
        // stay visible.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter = new QFilter("eafc_arcorg.id", "in", permOrgIds);
        }
        //已经关联上的数据不能再被选中
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        //已经插过入数据
        Set<Long> relationIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid_cb")))
                .collect(Collectors.toSet());
        if (!relationIds.isEmpty()) {
            // Invoices already linked in the entry are hidden so the same invoice cannot be added
            // twice.
            QFilter excludeFilter = new QFilter("id", "not in", relationIds);
            if (filter != null) {
                filter.and(excludeFilter);
            } else {
                filter = excludeFilter;
            }
        }

        //按数据状态过滤
        QFilter statusFilter = new QFilter("eafc_data_stauts", "=", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
        if (filter != null) {
            filter.and(statusFilter);
        } else {
            filter = statusFilter;
        }

        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        // The close callback receives this action id, so it must match the name the close handling
        // checks for.
        lsp.setCloseCallBack(new CloseCallBack(this, "addCategoryInvoiceItem"));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the bank reconciliation report as a modal picker. Its close action is
     * addReconciliationItem.
     */
    private void addReconciliationPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_bank_reconciliation");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        // The selectdata flag and the parent page id are passed so the report can act as a
        // selector for this page.
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        // The current bill status is handed to the report with each open.
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addReconciliationItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        // Without an archive org on the header, the report opens with no focus org.
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same as the reconciliation picker, but for tax declarations. Its close action is addTaxItem.
     */
    private void addTaxPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_tax_declaration_repo");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addTaxItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank statements. Its close action is addStatementItem.
     */
    private void addStatementPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_bank_statement");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addStatementItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for monthly reports. Its close action is addMonthItem.
     */
    private void openAddMonthPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_month_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addMonthItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for quarterly reports. Its close action is addQuarterItem.
     */
    private void openAddQuarterPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_quarter_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addQuarterItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for half-year reports. Its close action is addHalfYearItem.
     */
    private void openAddHalfYearPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_half_year_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addHalfYearItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for annual reports. Its close action is addYearItem.
     */
    private void openAddYearPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_year_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addYearItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for asset cards. Its close action is addAssetCardItem.
     */
    private void openAddAssetsCardPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_assetscard_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addAssetCardItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank deposits. Its close action is addBankDepositItem.
     */
    private void openAddBankDepositPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_bankdeposit");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addBankDepositItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for cash reports. Its close action is addCashItem.
     */
    private void openAddCasePage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_cash_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addCashItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for subledger reports. Its close action is addSubledgerItem.
     */
    private void openAddSubledgerPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_subledger_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addSubledgerItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for ledger reports. Its close action is addLedgerItem.
     */
    private void openAddLedgerPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_fr_ledger_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addLedgerItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank search. Its close action is addBankItem.
     */
    private void openAddBankPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("eafc_bank_search");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addBankItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    //根据选中主键填充自定义分录
    private void addCustomBusItem(Object[] pkArray) {
        BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(), getView());
        // The helper takes a list, so the picked keys are copied out of the array in their
        // original order.
        List<Object> pkList = Arrays.stream(pkArray).collect(Collectors.toList());
        viewUtil.fullCusEntryDataById(pkList);
    }

    //自动添加条目
    private void addReconciliationItem(Object[] pkArray) {
        // Picked keys may come back as strings. They are turned into longs before loading, and
        // other key types pass through unchanged.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_reconciliatio"));
        // When nothing loads, no rows are added and the header id list is left as it was.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // One new row is created per loaded record. index[i] is the model row for the i-th record,
        // so the loop counter must advance exactly once per record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_ye", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_ye", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_org_ye", value.get("org"), index[i]);
            getModel().setValue("eafc_book_type_ye", value.get("eafc_book_type"), index[i]);
            getModel().setValue("eafc_period_new_ye", value.get("eafc_period_new"), index[i]);
            getModel().setValue("eafc_biz_date_ye", value.get("eafc_biz_date"), index[i]);
            getModel().setValue("eafc_archivenum_ye", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_bank_account_name_ye", value.get("eafc_bank_account_name"), index[i]);
            getModel().setValue("eafc_bank_account_ye", value.get("eafc_bank_account"), index[i]);
            getModel().setValue("eafc_eafc_opening_bank_ye", value.get("eafc_opening_bank"), index[i]);
            getModel().setValue("eafc_journal_balance_ye", value.get("eafc_journal_balance"), index[i]);
            getModel().setValue("eafc_statement_balance_ye", value.get("eafc_statement_balance"), index[i]);
            getModel().setValue("eafc_business_balance_ye", value.get("eafc_business_balance"), index[i]);
            getModel().setValue("eafc_diff_balance_ye", value.get("eafc_diff_balance"), index[i]);
            getModel().setValue("eafc_currency_ye", value.get("eafc_currency"), index[i]);
            getModel().setValue("eafc_register_ye", value.get("eafc_register"), index[i]);
            getModel().setValue("eafc_register_time_ye", value.getDate("eafc_register_time"), index[i]);
            getModel().setValue("eafc_relation_fid_ye", value.get("id"), index[i]);
            // The base bill is looked up with the same id as the reconciliation record, one load
            // per row. When there is no base bill or no shelf location, the location cell stays
            // empty.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_reco", location.get("name"), index[i]);
                }
            }
            // A single record whose entity status is not "1" switches the header borrow type to
            // "2". Nothing here sets it back, so one such row settles it for the whole pick.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // Safe only because the empty case returned earlier, so at least one trailing comma
        // exists. With records 101 and 102 the builder holds "101,102," and becomes "101,102".
        idList.deleteCharAt(idList.lastIndexOf(","));
        // This replaces the header list rather than merging with it. A second pick stores only
        // that pick's ids, even though the earlier rows stay in the entry.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
}
