/*
 * Stand-in for the platform's TextEdit: a text field's editor, which can be clicked.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
