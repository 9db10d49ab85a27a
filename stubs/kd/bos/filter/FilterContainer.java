/*
 * Stand-in for the platform's FilterContainer: the filter panel of a list; it keeps the entity its
 * filter fields come from.
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
