/* Stand-in for the host platform: a data set of rows held in memory. Iterating it consumes it, as the
 * host's data sets do; copy() gives an unread copy. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set over query rows: one column per selected field, typed from its values. */
    public static MemDataSet of(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            fields[i] = new Field(names[i], DataType.of(sample));
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    public List<Object[]> rows() {
        return rows.subList(pos, rows.size());
    }

    private Row row(Object[] values) {
        return new Row() {
            public Object get(int index) {
                return values[index];
            }

            public Object get(String field) {
                return values[meta.getFieldIndex(field)];
            }

            public RowMeta getRowMeta() {
                return meta;
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return row(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows()));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows());
        for (int f = fields.length - 1; f >= 0; f--) {
            String[] p = fields[f].trim().split("\\s+");
            int idx = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            sorted.sort((a, b) -> (desc ? -1 : 1) * Filters.cmp(a[idx], b[idx]));
        }
        return new MemDataSet(meta, sorted);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            names.addAll(Arrays.asList(f.split(",")));
        }
        Field[] out = new Field[names.size()];
        int[] idx = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            String[] parts = names.get(i).trim().split("(?i)\\s+as\\s+");
            idx[i] = meta.getFieldIndex(parts[0].trim());
            out[i] = new Field(parts.length > 1 ? parts[1].trim() : parts[0].trim(), meta.getField(idx[i]).getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] n = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                n[i] = r[idx[i]];
            }
            result.add(n);
        }
        return new MemDataSet(new RowMeta(out), result);
    }

    @Override
    public DataSet union(DataSet other) {
        // Works only when other is a MemDataSet, unlike the platform's union, which takes any data
        // set.
        List<Object[]> all = new ArrayList<>(rows());
        all.addAll(((MemDataSet) other).rows());
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet limit(int start, int length) {
        List<Object[]> r = rows();
        return new MemDataSet(meta, new ArrayList<>(r.subList(Math.min(start, r.size()), Math.min(start + length, r.size()))));
    }

    @Override
    public DataSet top(int n) {
        return limit(0, n);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows()) {
            seen.add(Arrays.asList(r));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object> r : seen) {
            result.add(r.toArray());
        }
        return new MemDataSet(meta, result);
    }

    @Override
    public DataSet filter(String expression) {
        kd.bos.orm.query.QFilter condition = Sql.parse(expression);
        List<Object[]> result = new ArrayList<>();
        for (Object[] r : rows()) {
            kd.bos.dataentity.entity.DynamicObject values = new kd.bos.dataentity.entity.DynamicObject();
            for (int i = 0; i < r.length; i++) {
                values.set(meta.getField(i).getName(), r[i]);
            }
            if (Filters.test(condition, values)) {
                result.add(r);
            }
        }
        return new MemDataSet(meta, result);
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] r : rows()) {
            result.add(function.map(new RowX(r.clone())).values());
        }
        return new MemDataSet(function.getResultRowMeta(), result);
    }

    /** Groups the rows by the values of the fields, in the order the groups first appear. */
    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] r : rows()) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(r[meta.getFieldIndex(f)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(r.clone()));
        }
        return function -> {
            List<Object[]> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, row -> result.add(row.values()));
            }
            return new MemDataSet(function.getResultRowMeta(), result);
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Does nothing here, so the rows stay readable after it, whereas the platform's close releases
     * the resources held by the data set.
     */
    @Override
    public void close() {
    }
}
