/* Stand-in for the host platform: a long field, also the primary key. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(null, Long.class, 0L);
    }
}
