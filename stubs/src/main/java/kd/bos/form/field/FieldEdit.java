/* Stand-in for the host platform: the edit control of a field. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        if (mustInput) {
            state().put("mustInput", true);
        } else {
            state().remove("mustInput");
        }
    }

    public void setCaption(LocaleString caption) {
        state().put("caption", caption.getLocaleValue());
    }

    public String getFieldKey() {
        return key;
    }
}
