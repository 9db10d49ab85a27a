/*
 * Stand-in for the platform's AbstractListPlugin: a form plug-in on a list page, with the list's
 * events and its selection.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
