/*
 * Stand-in for the platform's Tab: the current page and the select listeners; selecting a page tells
 * them.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows a page; the client then selects it, which tells the listeners when the page changes. */
    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            select(tabKey);
        }
    }

    /** Stand-in internals: the user selects a page (again or not). */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
