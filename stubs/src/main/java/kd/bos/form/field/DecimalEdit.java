/* Stand-in for the host platform: a decimal field's edit control. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
