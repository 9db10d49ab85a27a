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

    /** Selects a page, as a user's click on it does. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
