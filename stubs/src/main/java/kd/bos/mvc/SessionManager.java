/* Stand-in for the host platform: the session of the current user; its pages are the runtime's open pages. */
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** An open page by its id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        for (host.View v : host.Runtime.views()) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }
}
