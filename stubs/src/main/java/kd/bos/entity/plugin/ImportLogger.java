/* Stand-in for the host platform: collects an import's row messages. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();

    public void log(int row, String message) {
        messages.add("row " + row + ": " + message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
