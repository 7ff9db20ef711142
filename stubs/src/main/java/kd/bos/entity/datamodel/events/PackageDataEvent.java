/* Stand-in for the host platform: packing a grid's rows for the client: the columns whose cells are no link. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

public class PackageDataEvent extends EventObject {
    private final Set<String> noLinkKey = new LinkedHashSet<>();

    public PackageDataEvent(Object source) {
        super(source);
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
