/* Stand-in for the host platform: takes the rows a group function gives. */
package kd.bos.algo;

public interface Collector {
    void collect(RowX row);
}
