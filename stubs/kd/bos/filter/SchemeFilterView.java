/*
 * Stand-in for the platform's SchemeFilterView: the filter-scheme view of a filter panel.
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class SchemeFilterView extends Control {
}
