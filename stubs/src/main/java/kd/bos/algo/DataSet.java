/* Stand-in for the host platform: a data set, here rows held in memory (host.MemDataSet). */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    DataSet copy();

    DataSet orderBy(String[] fields);

    DataSet select(String... fields);

    DataSet union(DataSet other);

    DataSet limit(int start, int length);

    DataSet top(int n);

    DataSet distinct();

    boolean isEmpty();

    /** The rows for which the expression (as QFilter.tryConvertToAlgoExpression writes it) holds. */
    DataSet filter(String expression);

    DataSet map(MapFunction function);

    GroupbyDataSet groupBy(String[] fields);

    /** Keeps the rows in the cache; the cached set's id reads them back (Algo.getCacheDataSet). */
    default CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(this);
    }

    @Override
    void close();
}
