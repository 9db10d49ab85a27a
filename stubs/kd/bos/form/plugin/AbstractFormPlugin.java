/*
 * Stand-in for the platform's AbstractFormPlugin: the events the form host fires, with no-op
 * bodies, and the page the plug-in works on.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    /** Stand-in internals: the host hands the plug-in its page. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
