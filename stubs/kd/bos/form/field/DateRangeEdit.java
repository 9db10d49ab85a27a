/*
 * Stand-in for the platform's DateRangeEdit: a date range field's editor and its earliest date.
 */
package kd.bos.form.field;

public class DateRangeEdit extends DateEdit {
}
