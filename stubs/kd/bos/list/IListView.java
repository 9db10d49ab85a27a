/*
 * Stand-in for the platform's IListView: a list page, with its selected and focused rows.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();
}
