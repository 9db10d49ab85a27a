/*
 * Stand-in for the platform's TreeEntryGrid: an entry grid shown as a tree.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
