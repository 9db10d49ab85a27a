/*
 * Stand-in for the platform's EntryGrid: the grid of an entry (its key), with its selected rows, its
 * row-click and link listeners and the column properties (e.g. a column's header) a plug-in set.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** Stand-in internals: the user clicks a row; it becomes the entry's current row. */
    public void rowClick(int row) {
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Stand-in internals: the user clicks the link of a field in a row; it becomes the entry's current row. */
    public void hyperLink(String field, int row) {
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }

    /** The rows the grid shows, numbered by seq from 1. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        return () -> rows.toArray(new DynamicObject[0]);
    }

    /** The grid's data. */
    public interface EntryData {
        DynamicObject[] getDataEntitys();
    }
}
