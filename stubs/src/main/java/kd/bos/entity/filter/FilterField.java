/* Stand-in for the host platform: a field a filter row names, resolved on the entity (through base
 * data for dotted names such as org.number): its property and caption. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final String caption;

    public FilterField(IDataEntityProperty fieldProp, String caption) {
        this.fieldProp = fieldProp;
        this.caption = caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getCaption() {
        return caption;
    }
}
