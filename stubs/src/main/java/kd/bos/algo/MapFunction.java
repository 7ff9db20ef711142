/* Stand-in for the host platform: a function a data set applies to each of its rows (DataSet.map); the
 * result rows have getResultRowMeta's columns. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
