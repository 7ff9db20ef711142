/* Stand-in for the host platform: selects rows of the store into plain result rows (one column per
 * selected path, base data as its id, or a constant), with order-by and top. */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Rows of an entity that pass the filters, in order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        // Rows come from the in-memory store and each filter is tested on them in Java, where the
        // host platform runs the query in its database.
        for (DynamicObject row : Store.rows(entity)) {
            if (Filters.testAll(filters, row)) {
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> Filters.cmp(Filters.values(a, p[0]).get(0), Filters.values(b, p[0]).get(0));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** Selected columns: "a,b.c,d as e"; "*" or empty takes the whole row's own fields. */
    public static List<String[]> columns(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            cols.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return cols;
    }

    public static MemDataSet dataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = columns(selectFields);
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : find(entity, filters, orderBy, top)) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                r[i] = value(row, cols.get(i)[0]);
                // dates come as a database driver gives them
                r[i] = r[i] instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) r[i]).getTime()) : r[i];
            }
            rows.add(r);
        }
        return MemDataSet.of(names, rows);
    }

    /** A selected column's value: a path of the row, or a constant ('text' or a number). */
    private static Object value(DynamicObject row, String expression) {
        if (expression.length() >= 2 && expression.startsWith("'") && expression.endsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        if (expression.matches("-?\\d+")) {
            return Long.valueOf(expression);
        }
        return Filters.values(row, expression).get(0);
    }

    public static DynamicObjectCollection select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = columns(selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] c : cols) {
            type.addProperty(new DynamicProperty(c[1], Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : find(entity, filters, orderBy, top)) {
            DynamicObject r = new DynamicObject(type);
            for (String[] c : cols) {
                r.set(c[1], Filters.values(row, c[0]).get(0));
            }
            result.add(r);
        }
        return result;
    }
}
