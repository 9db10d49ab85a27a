/*
 * List plugin for print management records. A click on the bill number hyperlink opens the print
 * task detail form in a new main tab in view mode, passing the row's primary key as "taskId". If
 * the record's taskstatus equals STATUS_EXPIRED, an error notification is shown instead.
 */
package kd.eafc.aruse.formplugin.print;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EafcPrintManageListPlugin extends AbstractListPlugin {
    private static final String FORM_PRINTTASK_DETAIL = "eafc_printtask_detail";

    private static final String FIELD_BILLNO = "billno";

    private static final String ENTITY_PRINT_MANAGEMENT = "eafc_print_management";

    /**
     * Records with this taskstatus are blocked from opening the detail form.
     */
    private static final String STATUS_EXPIRED = "5";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (FIELD_BILLNO.equals(fieldName)) {
            this.showPrintTaskDetail();
            // Cancelling suppresses the list's default hyperlink action for the bill number column
            // only.
            args.setCancel(true);
        }
    }

    private void showPrintTaskDetail() {
        ListSelectedRow currentRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            return;
        }
        Object taskId = currentRow.getPrimaryKeyValue();

        DynamicObject mgmt = QueryServiceHelper.queryOne(
                ENTITY_PRINT_MANAGEMENT,
                "taskstatus", new QFilter[]{new QFilter("id", "=", taskId)});
        // When no record matches the key, mgmt is null and the detail form still opens.
        if (mgmt != null && STATUS_EXPIRED.equals(mgmt.getString("taskstatus"))) {
            this.getView().showErrorNotification("当前任务已失效");
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PRINTTASK_DETAIL);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        // The detail form receives the primary key through the custom parameter "taskId".
        parameter.setCustomParam("taskId", taskId);
        this.getView().showForm(parameter);
    }

}
