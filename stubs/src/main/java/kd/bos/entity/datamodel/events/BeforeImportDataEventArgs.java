/* Stand-in for the host platform: one row about to be imported; a plug-in may refuse it. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        // a JSON object over the same row, as the host hands it
        this.sourceData = sourceData instanceof com.alibaba.fastjson.JSONObject ? sourceData : new com.alibaba.fastjson.JSONObject(sourceData);
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void addCancelMessage(int entryIndex, int subEntryIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
