/* Stand-in for the host platform: evaluates QFilters on rows of the store. Paths may be dotted
 * (system.number, entry.field), use the x_id form, or name a query row's own column. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject row) {
        boolean r = f.getConstant() != null ? f.getConstant() : testOne(f, row);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            r = n.isAnd() ? r && test(n.getFilter(), row) : r || test(n.getFilter(), row);
        }
        return r;
    }

    private static boolean testOne(QFilter f, DynamicObject row) {
        String cp = f.getCP();
        if (f.getProperty().matches("-?\\d+")) {
            // a literal on the left, as in "1 = 1"
            return compare(Long.valueOf(f.getProperty()), cp, f.getValue());
        }
        List<Object> values = values(row, f.getProperty());
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : values) {
            boolean ok = compare(v, cp, f.getValue());
            if (negative && !ok) {
                return false;
            }
            if (!negative && ok) {
                return true;
            }
        }
        return negative;
    }

    /** All values a path reaches; through entries there may be several. */
    public static List<Object> values(Object obj, String path) {
        if (obj instanceof DynamicObject && ((DynamicObject) obj).rawValues().containsKey(path)
            && !(((DynamicObject) obj).getDataEntityType().getProperty(path) instanceof BasedataProp)) {
            return Collections.singletonList(plain(((DynamicObject) obj).get(path)));
        }
        List<Object> current = Collections.singletonList(obj);
        String[] segs = path.split("\\.");
        for (int s = 0; s < segs.length; s++) {
            String seg = segs[s];
            boolean last = s == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (last && o instanceof DynamicObject && ((DynamicObject) o).getDataEntityType().getProperty(seg) instanceof BasedataProp) {
                    // a reference compares by the id it holds, also when the referenced row is gone
                    Object raw = ((DynamicObject) o).rawValues().get(((DynamicObject) o).getDataEntityType().getProperty(seg).getName());
                    next.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
                    continue;
                }
                if (o instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) o) {
                        next.add(r.get(seg));
                    }
                } else if (o instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) o;
                    if (!d.containsProperty(seg) && seg.endsWith("_id")) {
                        next.add(d.get(seg.substring(0, seg.length() - 3)) instanceof DynamicObject
                            ? ((DynamicObject) d.get(seg.substring(0, seg.length() - 3))).getPkValue() : d.get(seg));
                    } else {
                        next.add(d.get(seg));
                    }
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object o : current) {
            if (o instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) o) {
                    result.add(plain(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r));
                }
            } else {
                result.add(plain(o));
            }
        }
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    /** A value as compared: an entity by its id, a multi-language text by its current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static boolean compare(Object a, String cp, Object b) {
        switch (cp) {
            case "=":
                return b instanceof QEmptyValue ? isEmpty(a) : eq(a, b);
            case "!=":
            case "<>":
                return b instanceof QEmptyValue ? !isEmpty(a) : !eq(a, b);
            case ">":
                return a != null && cmp(a, b) > 0;
            case ">=":
                return a != null && cmp(a, b) >= 0;
            case "<":
                return a != null && cmp(a, b) < 0;
            case "<=":
                return a != null && cmp(a, b) <= 0;
            case "in":
                return in(a, b);
            case "not in":
                return !in(a, b);
            case "like":
                return like(a, b);
            case "not like":
                return !like(a, b);
            case "is null":
                return isEmpty(a);
            case "is not null":
                return !isEmpty(a);
            // Here ftlike only wraps the value in % and runs the same regex-based like, so it is a
            // plain substring match; the platform's ftlike is a full-text search instead.
            case "ftlike":
                return like(a, "%" + b + "%");
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static boolean isEmpty(Object a) {
        return a == null || "".equals(String.valueOf(a).trim()) || (a instanceof Number && ((Number) a).doubleValue() == 0);
    }

    private static boolean blank(Object a) {
        return a == null || a instanceof String && ((String) a).trim().isEmpty();
    }

    private static boolean in(Object a, Object b) {
        Collection<?> set = b instanceof Collection ? (Collection<?>) b
            : b instanceof Object[] ? Arrays.asList((Object[]) b)
            : b != null && b.getClass().isArray() ? primitives(b) : Collections.singletonList(b);
        for (Object o : set) {
            if (eq(a, o)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> primitives(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static boolean like(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(b).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return String.valueOf(a).matches("(?s)" + re);
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // the host keeps an empty text as a single space: an empty text (null or blank) equals a blank text
        if (blank(a) && blank(b)) {
            return true;
        }
        // null never equals a number or an id
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return cmp(a, b) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int cmp(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static long time(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) o).getTime();
        }
        return Store.parseDate(String.valueOf(o)).getTime();
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(String.valueOf(o)) || "true".equalsIgnoreCase(String.valueOf(o));
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) o).trim());
        }
        return null;
    }
}
