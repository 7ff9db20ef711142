/* Stand-in for the host platform: a decimal (or integer) field's edit control. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalEdit extends FieldEdit {
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }
}
