/*
 * Stand-in for the platform's Control: a control of a page, made on demand by key; it keeps its
 * click listeners and what the plug-in did to it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private boolean visible = true;

    /** Stand-in internals: the host binds the control to its page. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in internals: a user click. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }
}
