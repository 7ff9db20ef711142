/* Stand-in for the host platform: a group field of a list tree. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
