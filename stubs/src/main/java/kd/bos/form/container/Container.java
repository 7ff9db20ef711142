/* Stand-in for the host platform: a panel of controls. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setBackgroundImg(String url) {
        state().put("backgroundImg", url);
    }
}
