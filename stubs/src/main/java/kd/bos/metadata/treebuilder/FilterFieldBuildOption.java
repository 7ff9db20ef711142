/* Stand-in for the host platform: which fields a filter grid's columns come from. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;
    private final List<String> selectedEntity = new ArrayList<>();

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }
}
