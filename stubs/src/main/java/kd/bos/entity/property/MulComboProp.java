/* Stand-in for the host platform: a multi-select drop-down; its value is ",a,b,". */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
