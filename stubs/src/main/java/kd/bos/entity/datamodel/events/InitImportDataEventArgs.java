/* Stand-in for the host platform: the rows of a file about to be imported; a plug-in may refuse rows. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int rowIndex, int entryIndex, int subEntryIndex, String message) {
        cancelMessages.merge(rowIndex, message, (a, b) -> a + " " + b);
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }
}
