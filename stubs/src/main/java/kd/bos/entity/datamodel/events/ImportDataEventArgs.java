/* Stand-in for the host platform: a row was imported into the data entity. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final java.util.Map<kd.bos.entity.datamodel.BasedataItem, Object> basedataPks;

    public ImportDataEventArgs(Object source) {
        this(source, new java.util.LinkedHashMap<>());
    }

    public ImportDataEventArgs(Object source, java.util.Map<kd.bos.entity.datamodel.BasedataItem, Object> basedataPks) {
        super(source);
        this.basedataPks = basedataPks;
    }

    /** The base data each base-data cell of the row resolved to. */
    public java.util.Map<kd.bos.entity.datamodel.BasedataItem, Object> getBasedataPks() {
        return basedataPks;
    }
}
