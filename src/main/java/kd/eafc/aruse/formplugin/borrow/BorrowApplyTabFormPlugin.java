/*
 * Shows three tab pages, each holding an embedded list of eafc_aruse_borrow_apply bills filtered
 * by bill status, and opens each list only when its tab is first selected. The page id of each
 * embedded list is kept in the page cache under FORM_PAGEID_CACHE plus the tab key, so a later
 * selection finds the existing view and refreshes it instead of opening another. Every embedded
 * list reports back through the borrowApplyList callback, and a "close" string returned from it
 * closes this whole form.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * @Description 借用申请页签
 */
public class BorrowApplyTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Prefix for page-cache keys; the tab key is appended, giving one cached page id per tab, e.g.
     * borrow_apply_page_id_cache followed by fpy_tabpageap.
     */
    public static final String FORM_PAGEID_CACHE = "borrow_apply_page_id_cache";

    /**
     * Maps each tab page key to the bill status its list stands for; any other key yields null,
     * which tabSelected then uses as the equality filter value and the custom param.
     */
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {
        {
            put("fpy_tabpageap", BorrowStatusEnum.UNSUBMIT.getStatus());
            put("fpy_tabpageap1", BorrowStatusEnum.PENDING_APPROVAL.getStatus());
            put("fpy_tabpageap2", BorrowStatusEnum.APPROVED.getStatus());
        }
    };

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the tab container so that switching pages reaches tabSelected.
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The page id is stored only after a list was shown in this tab, so on the first visit no
        // id is found here.
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        // A live view means the list was already opened in this tab: it is activated and
        // refreshed, and the method returns so no second list is created.
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            this.refreshCurrentTab();
            return;
        }
        // First visit: the list is opened inside the tab page itself, because the target key is
        // the tab key.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_aruse_borrow_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The approved tab matches a set of five status codes and the unsubmitted tab two codes;
        // every other tab, including fpy_tabpageap1, matches only its own mapped status by
        // equality.
        if (BorrowStatusEnum.APPROVED.getStatus().equals(TAB_STATUS_MAP.get(tabKey))) {
            listFilterParameter.setFilter(new QFilter("billstatus", "in", Arrays.asList("3", "4", "5", "7", "8")));
        } else if (BorrowStatusEnum.UNSUBMIT.getStatus().equals(TAB_STATUS_MAP.get(tabKey))) {
            listFilterParameter.setFilter(new QFilter("billstatus", "in", Arrays.asList("1", "6")));
        } else {
            listFilterParameter.setFilter(new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey)));
        }
        lsp.setListFilterParameter(listFilterParameter);
        // The mapped status also travels as a custom param, so the list form can read which tab it
        // serves.
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        // Saving the page id after showForm is what lets the next selection of this tab reuse the
        // list.
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // The unsubmitted tab is made the active page when the form binds its data.
        tab.activeTab("fpy_tabpageap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Callbacks with no return data are ignored; otherwise the data is cast to String and only
        // "close" closes this form.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnData = (String) closedCallBackEvent.getReturnData();
        if (returnData.equals("close")) {
            this.getView().close();
        }
    }

    /**
     * Refreshes the list in the active tab: an existing cached view is updated in place, otherwise
     * a list is opened into that tab without a ListFilterParameter and its page id cached.
     */
    private void refreshCurrentTab() {
        Tab tab = this.getControl("fpy_tabap");
        String currentTab = tab.getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            // The updated child view is handed to this view's sendFormAction after updateView.
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_aruse_borrow_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }


}
