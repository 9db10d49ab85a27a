/*
 * Stand-in for the platform's DateEdit: a date field's editor and its earliest date.
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
