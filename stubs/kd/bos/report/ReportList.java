/*
 * Stand-in for the platform's ReportList: a grid whose rows come from a report model rather than
 * from the form's entry. Here the report model's rows are the rows of the page's entry of the same
 * key, and the grid takes the entry grid's clicks and links.
 */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {

    public ReportModel getReportModel() {
        return row -> view.getModel().getEntryEntity(key).get(row);
    }

    /** The report's data. */
    public interface ReportModel {
        DynamicObject getRowData(int row);
    }
}
