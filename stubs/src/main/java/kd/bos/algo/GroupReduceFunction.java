/* Stand-in for the host platform: a function a grouped data set applies to the rows of each group
 * (GroupbyDataSet.reduceGroup), giving the collector the result rows, which have getResultRowMeta's
 * columns. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
