/*
 * Part of the platform stand-in: the form host. Opening a form id makes a page with a data model
 * (a new record, or a stored one by pk) and the form plug-ins the registry lists for that form, and
 * fires their events in the platform's order. It runs a page's operations (one the registry names
 * for an entry deletes the rows selected in its grid), opens child forms and,
 * when a child closes, fires the parent's closedCallBack with what the child returned (an F7 list
 * hands the picked rows to its field). A page shown in a container of its parent takes the place of
 * the page shown there before.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** The open pages by page id, in the order they opened. */
    static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static int pageSeq;

    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final String entityId;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private Object returnData;
    /** The option of the form operation running. */
    private OperateOption option = OperateOption.create();

    protected FormView(FormShowParameter parameter, FormView parent, String entityId) {
        this.parameter = parameter;
        this.parent = parent;
        this.entityId = entityId;
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + (++pageSeq));
        }
    }

    /** Opens a form as the child of a page (or of none: by its address); null when a plug-in cancels the open. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        for (FormView shown : new ArrayList<>(PAGES.values())) {
            if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && shown.parent == parent
                    && shown.inContainer(parameter.getOpenStyle().getTargetKey())) {
                shown.close();
            }
        }
        if (parent != null) {
            parameter.setParentFormId(parent.parameter.getFormId());
        }
        if (parameter instanceof ListShowParameter) {
            return ListView.open((ListShowParameter) parameter, parent);
        }
        FormView view = new FormView(parameter, parent, Registry.entityOf(parameter.getFormId()));
        return view.start(Registry.formPlugins(parameter.getFormId())) ? view : null;
    }

    protected boolean start(List<AbstractFormPlugin> formPlugins) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
        model = new AbstractFormDataModel(data != null ? data : BusinessDataServiceHelper.newDynamicObject(entityId), this::beforeChanged, this::changed);
        plugins.addAll(formPlugins);
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            plugin.initialize();
        }
        plugins.forEach(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            Out.line("form " + parameter.getFormId() + " not opened: " + preOpen.getCancelMessage());
            return false;
        }
        PAGES.put(getPageId(), this);
        Out.line("form " + parameter.getFormId() + " opened" + (pk == null ? "" : " #" + pk)
                + (parameter.getStatus() == null ? "" : " " + parameter.getStatus()) + " " + parameter.getCustomParams());
        if (data == null) {
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        bind();
        plugins.forEach(p -> p.afterBindData(event));
        return true;
    }

    /** Binds the controls that show data (a list binds its rows). */
    protected void bind() {
    }

    /** The selected rows handed to an operation (a list's). */
    protected ListSelectedRowCollection selection() {
        return null;
    }

    private void beforeChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.beforePropertyChanged(args));
    }

    private void changed(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    /** The portal: the parent of the forms a user opens from the menu; it shows no record. */
    public static FormView portal() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("portal");
        FormView portal = new FormView(parameter, null, "portal");
        portal.model = new AbstractFormDataModel(BusinessDataServiceHelper.newDynamicObject("portal"), portal::beforeChanged, portal::changed);
        return portal;
    }

    /** The top open page: the last one opened that is still open. */
    public static FormView top() {
        FormView top = null;
        for (FormView view : PAGES.values()) {
            top = view;
        }
        return top;
    }

    /** The last open page of a form. */
    public static FormView find(String formId) {
        FormView found = null;
        for (FormView view : PAGES.values()) {
            found = formId.equals(view.parameter.getFormId()) ? view : found;
        }
        return found;
    }

    /** Whether the page is shown in the container of that key in its parent. */
    private boolean inContainer(String key) {
        return parameter.getOpenStyle().getShowType() == ShowType.InContainer && key != null && key.equals(parameter.getOpenStyle().getTargetKey());
    }

    /** Brings to the top the last open page of a form id, or the one shown in the container of that key. */
    public static FormView focus(String key) {
        FormView found = null;
        for (FormView view : PAGES.values()) {
            if (key.equals(view.parameter.getFormId()) || view.inContainer(key)) {
                found = view;
            }
        }
        PAGES.remove(found.getPageId());
        PAGES.put(found.getPageId(), found);
        return found;
    }

    static void reset() {
        PAGES.clear();
    }

    public boolean isOpen() {
        return PAGES.get(getPageId()) == this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = Registry.control(parameter.getFormId(), k);
            control.bind(k, this);
            return control;
        });
    }

    /** Whether a plug-in has fetched the control of that key. */
    public boolean hasControl(String key) {
        return controls.containsKey(key);
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter child) {
        open(child, this);
    }

    /**
     * In this stub, tips, errors, success notices, messages, operation results and downloads only
     * add a line to Out (printed when echo is on). The platform's form view shows them to the user
     * in the browser client instead.
     */
    private void notify(String kind, String message) {
        Out.line(parameter.getFormId() + " " + kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void download(String url) {
        notify("download", url);
    }

    /** Shows a control again: a bill list queries its rows again. */
    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control instanceof BillList) {
            ListView.show((BillList) control);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (!isOpen()) {
            return;
        }
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        PAGES.remove(getPageId());
        Out.line("form " + parameter.getFormId() + " closed");
        if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) parameter.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData));
        } else if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) parameter.getCloseCallBack().getPlugin()).picked(returnData);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(visible);
        }
    }

    @Override
    public void updateView() {
        bind();
    }


    /**
     * This stub's body is empty, so nothing is sent. On the platform, this call pushes the pending
     * changes of the given view to the client, as after a child page updates its parent.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }


    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notify("message", message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        notify("operation result", result.getMessage() + " " + result.getAllErrorInfo().stream().map(e -> e.getMessage()).toList());
    }

    /** Runs a form operation: beforeDoOperation (which may cancel), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate operate = new FormOperate(key, selection());
        option = operate.getOption();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate(key);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The built-in part of a form operation: close, refresh, deleting entry rows, or the entity's operation. */
    protected OperationResult operate(String key) {
        String deletedEntry = Registry.deletedEntry(parameter.getFormId(), key);
        if ("close".equals(key)) {
            close();
        } else if (deletedEntry != null) {
            deleteEntryRows(deletedEntry);
        } else if ("refresh".equals(key)) {
            DynamicObject data = model.getDataEntity();
            if (data.getPkValue() != null && Store.record(entityId, data.getPkValue()) != null) {
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(data.getPkValue(), entityId));
            }
        } else if (Registry.isEntityOperation(entityId, key)) {
            return OperationServiceHelper.executeOperate(key, entityId, new DynamicObject[]{model.getDataEntity()}, option);
        }
        return null;
    }

    /** Deletes the selected rows of an entry's grid; the row taking the first one's place (or the last) becomes current. */
    private void deleteEntryRows(String entry) {
        EntryGrid grid = getControl(entry);
        int[] selected = grid.getSelectRows().clone();
        Arrays.sort(selected);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = selected.length - 1; i >= 0; i--) {
            rows.remove(selected[i]);
        }
        grid.selectRows();
        if (selected.length > 0) {
            model.setEntryCurrentRowIndex(entry, Math.max(0, Math.min(selected[0], rows.size() - 1)));
        }
    }
}
