/* Stand-in for the host platform: how a combo shows its value: title, value, or both. */
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title(0), Value(1), TitleAndValue(2);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
