/* Stand-in for the host platform: a list chooses its index mode (no effect here). */
package kd.bos.list.events;

import java.util.EventObject;

public class IndexModeSetEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean indexMode;

    public IndexModeSetEvent(Object source) {
        super(source);
    }

    public boolean isIndexMode() {
        return indexMode;
    }

    public void setIndexMode(boolean indexMode) {
        this.indexMode = indexMode;
    }
}
