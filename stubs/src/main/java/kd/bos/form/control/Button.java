/* Stand-in for the host platform: a button. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class Button extends Control {
    public void setText(LocaleString text) {
        state().put("text", text.getLocaleValue());
    }
}
