/*
 * Part of the platform stand-in: a list page (form "bos_list" of a bill form). It shows the entity's
 * records under the filters given in its BillList "billlistap" (with what the plug-ins set on
 * them), runs the list plug-ins registered for the entity, knows the selected rows and runs list
 * operations on them. A lookup list returns the rows the user picks to its parent.
 */
package host;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final BillList billList = new BillList();

    private ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, Registry.entityOf(parameter.getBillFormId()));
        billList.bind("billlistap", this);
        billList.setEntityId(entityId, parameter.getListFilterParameter().getFilter());
    }

    public static ListView open(ListShowParameter parameter, FormView parent) {
        ListView view = new ListView(parameter, parent);
        return view.start(Registry.plugins(view.entityId, "listPlugins")) ? view : null;
    }

    @Override
    protected void bind() {
        show(billList);
    }

    /** Queries a bill list's rows and shows them: per row the cell values and hidden operate items the plug-ins gave it, then the cell colours. */
    static void show(BillList list) {
        list.bindData();
        Out.line("list " + list.getEntityId() + " shows " + list.getRows().stream().map(r -> r.getPkValue()).toList());
        for (int i = 0; i < list.getRows().size(); i++) {
            Map<String, Object> cells = list.getCellFieldValues(i);
            List<String> hidden = list.getHiddenOperateItems(i);
            if (!cells.isEmpty() || !hidden.isEmpty()) {
                Out.line("list " + list.getEntityId() + " row #" + list.getRows().get(i).getPkValue()
                        + (cells.isEmpty() ? "" : " " + cells) + (hidden.isEmpty() ? "" : " hides " + hidden));
            }
        }
        if (!list.getCellStyles().isEmpty()) {
            Out.line("list " + list.getEntityId() + " colours " + list.getCellStyles().stream().map(CellStyle::getForeColor).toList());
        }
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : super.getControl(key);
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return billList.getSelectedRows();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList.getCurrentSelectedRowInfo();
    }

    /** The user selects rows by pk. */
    public void select(Object... pks) {
        billList.select(pks);
    }

    /** The user clicks the link of a field in a row: the plug-ins may cancel the default, opening the row's bill. */
    public void hyperLink(String field, int row) {
        Object pk = billList.getRows().get(row).getPkValue();
        select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(field, row);
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(((ListShowParameter) parameter).getBillFormId());
            bill.setPkId(pk);
            showForm(bill);
        }
    }

    /** A lookup list returns the picked rows to its parent and closes. */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(billList.getSelectedRows());
        close();
    }

    /** A list operation: refresh binds again; an entity operation runs on the selected rows; others go through. */
    @Override
    protected OperationResult operate(String key) {
        if ("refresh".equals(key)) {
            bind();
            return null;
        }
        if (Registry.isEntityOperation(entityId, key)) {
            return OperationServiceHelper.executeOperate(key, entityId, getSelectedRows().getPrimaryKeyValues(), OperateOption.create());
        }
        OperationResult result = super.operate(key);
        if (result == null) {
            result = new OperationResult();
            result.setSuccess(true);
            result.getSuccessPkIds().addAll(List.of(getSelectedRows().getPrimaryKeyValues()));
        }
        return result;
    }
}
