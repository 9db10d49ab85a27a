/*
 * Stand-in for the platform's FilterContainer: the filter panel of a list; the entity its filter
 * fields come from is not kept.
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void setEntityId(String entityId) {
    }
}
