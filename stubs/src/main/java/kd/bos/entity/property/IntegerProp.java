/* Stand-in for the host platform: an integer field. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(null, Integer.class, 0);
    }
}
