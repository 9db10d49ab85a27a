/*
 * Stand-in for the platform's BasedataEdit: a base data field's editor. A click opens its F7, the
 * lookup list of the entity the registry gives the field as its type: the before-F7 listeners see the
 * list's parameter and add filters, and the row the user picks becomes the field's value (in an
 * entry, at the entry's current row).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Registry;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the F7 list. */
    @Override
    public void click() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity(), true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(evt);
        }
        QFilter filter = parameter.getListFilterParameter().getFilter();
        for (QFilter custom : evt.getCustomQFilters()) {
            filter = filter == null ? custom : filter.and(custom);
        }
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        view.showForm(parameter);
    }

    private String entity() {
        return Registry.fieldType(Registry.entityOf(view.getFormShowParameter().getFormId()), key);
    }

    /** Stand-in internals: the F7 list closed; the first picked row becomes the value (the model loads it by its id). */
    public void picked(Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Object value = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0];
        String entry = model.entryHolding(key);
        if (entry == null) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, model.getEntryCurrentRowIndex(entry));
        }
    }
}
