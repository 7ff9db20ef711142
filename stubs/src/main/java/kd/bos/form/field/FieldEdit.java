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

    /** The caption set on the control, else the field's display name. */
    public LocaleString getDisplayName() {
        Object caption = state().get("caption");
        if (caption != null) {
            return new LocaleString(String.valueOf(caption));
        }
        return view.getModel().getProperty(key).getDisplayName();
    }

    public String getFieldKey() {
        return key;
    }
}
