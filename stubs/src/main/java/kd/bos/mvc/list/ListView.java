/* Stand-in for the host platform: the list page class (the engine's host.ListView is one). */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;

public abstract class ListView extends host.View {
    protected ListView(FormShowParameter showParameter, host.Meta.Form design, host.View parent) {
        super(showParameter, design, parent);
    }
}
