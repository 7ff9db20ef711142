/* Stand-in for the host platform: a localised text given by its resource. */
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;

    /**
     * resourceId and systemType are ignored, so every language sees the description as given,
     * unlike the platform, which loads the text by its resource.
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
