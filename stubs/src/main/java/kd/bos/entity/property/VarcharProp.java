/* Stand-in for the host platform: a varchar text field. */
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
