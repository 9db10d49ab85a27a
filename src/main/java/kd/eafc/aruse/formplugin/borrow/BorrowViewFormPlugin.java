/*
 * Shows a borrow record read-only. After the data binds, it closes the page when the current time
 * falls outside the start and end times stored on the record. Clicking the file code link in the
 * entry grid opens the voucher details form for that row's related id. registerListener must run
 * first so that the grid forwards those clicks to hyperLinkClick.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BorrowViewFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // A missing grid control is skipped, so no link clicks will reach this plugin.
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //借阅有效期
        Date startTime = (Date) this.getModel().getValue("eafc_start_time");
        Date endTime = (Date) this.getModel().getValue("eafc_end_time");
        Date now = new Date();
        //不在有效期内则关闭页面
        if ((now.before(startTime) || now.after(endTime))) {
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // The link comes from the entry grid registered above, so the row is the entry's row.
        DynamicObject rowData = this.getModel().getEntryRowEntity("eafc_entryentity", evt.getRowIndex());
        // Only eafc_file_code1 is handled; clicks on other link fields do nothing.
        switch (fieldName) {
            case "eafc_file_code1":
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_details");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                // The viewer expects a list of ids, so the single related id is wrapped in a
                // one-element list.
                billShowParameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                this.getView().showForm(billShowParameter);
                break;
            default:
                break;
        }
    }
}
