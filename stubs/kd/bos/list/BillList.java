/*
 * Stand-in for the platform's BillList: the rows of an entity under the list's filters, the selected
 * and focused rows, and what the plug-ins did to rows (hidden operate items, cell values, styles).
 * Binding queries the rows again and tells the after-bind listeners. Inside a form, the entity it
 * shows comes from the form's metadata.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Registry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private String entityId;
    private final List<QFilter> filters = new ArrayList<>();
    private FilterParameter queryFilterParameter;
    private final DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"), null);
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private ListSelectedRow focused;
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new HashMap<>();
    private final Map<Integer, Map<String, Object>> cellValues = new HashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    @Override
    public void bind(String key, IFormView view) {
        super.bind(key, view);
        entityId = Registry.billListEntity(view.getFormShowParameter().getFormId(), key);
    }

    /** Stand-in internals: the entity the list shows and the filters it opened with. */
    public void setEntityId(String entityId, QFilter filter) {
        this.entityId = entityId;
        if (filter != null) {
            filters.add(filter);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    /** Stand-in internals: queries the rows and tells the after-bind listeners. */
    public void bindData() {
        List<QFilter> all = new ArrayList<>(filters);
        if (queryFilterParameter != null && queryFilterParameter.getFilter() != null) {
            all.add(queryFilterParameter.getFilter());
        }
        rows.clear();
        hiddenOperateItems.clear();
        cellValues.clear();
        cellStyles.clear();
        for (DynamicObject row : BusinessDataServiceHelper.load(entityId, null, all.toArray(new QFilter[0]), "id")) {
            rows.add(row);
        }
        for (AfterBindDataListener listener : new ArrayList<>(afterBindDataListeners)) {
            listener.afterBindData(new AfterBindDataEvent(this));
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        this.queryFilterParameter = parameter;
        bindData();
    }

    /** Stand-in internals: the user selects rows by pk; the last one has the focus. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
        focused = selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focused;
    }

    public void clearSelection() {
        select();
    }

    public ListModel getListModel() {
        return () -> () -> rows;
    }

    /** The list's query result, as the plug-ins read it. */
    public interface ListModel {
        QueryResult getQueryResult();
    }

    /** The rows of the current page. */
    public interface QueryResult {
        DynamicObjectCollection getCollection();
    }

    public void hideOperateItems(String columnKey, int row, List<String> itemKeys) {
        hiddenOperateItems.put(row, itemKeys);
    }

    public List<String> getHiddenOperateItems(int row) {
        return hiddenOperateItems.getOrDefault(row, List.of());
    }

    public void setCellFieldValue(String field, int row, Object value) {
        cellValues.computeIfAbsent(row, r -> new LinkedHashMap<>()).put(field, value);
    }

    /** Stand-in internals: the cell values a plug-in set in a row, by field. */
    public Map<String, Object> getCellFieldValues(int row) {
        return cellValues.getOrDefault(row, Map.of());
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
