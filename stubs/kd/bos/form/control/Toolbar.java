/*
 * Stand-in for the platform's Toolbar: a click on one of its items tells the item-click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** Stand-in internals: the user clicks an item. */
    public void itemClick(String itemKey) {
        for (ItemClickListener listener : new ArrayList<>(listeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
