/* Stand-in for the host platform: the empty value of a field (null, "", 0). */
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
