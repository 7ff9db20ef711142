/* Stand-in for the host platform: a data set grouped by columns, to be reduced group by group. */
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet reduceGroup(GroupReduceFunction function);
}
