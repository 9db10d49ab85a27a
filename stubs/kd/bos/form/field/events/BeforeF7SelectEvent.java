/*
 * Stand-in for the platform's BeforeF7SelectEvent: the field's editor, the parameter of the F7 list
 * about to open and the filters a listener adds to it.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
