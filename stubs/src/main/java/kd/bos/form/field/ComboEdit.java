/* Stand-in for the host platform: a drop-down field's edit control. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
