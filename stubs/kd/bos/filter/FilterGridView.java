/*
 * Stand-in for the platform's FilterGridView: the common-filter grid of a filter panel.
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
}
