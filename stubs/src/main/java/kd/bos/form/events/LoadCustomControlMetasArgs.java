/* Stand-in for the host platform: a page is about to load the metadata of its custom controls; the
 * source is the page's show parameter. */
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
