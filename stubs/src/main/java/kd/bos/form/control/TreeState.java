/* Stand-in for the host platform: what the user selected and checked in a tree. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> selectedNodeIds = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();

    public List<String> getSelectedNodeId() {
        return selectedNodeIds;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
