/* Stand-in for the host platform: a triple. */
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A item1;
    public B item2;
    public C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ", " + item3 + ")";
    }
}
