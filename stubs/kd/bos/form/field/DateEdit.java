/*
 * Stand-in for the platform's DateEdit: a date field's editor; its earliest date is not kept.
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
    }
}
