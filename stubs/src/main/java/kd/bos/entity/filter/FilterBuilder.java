/* Stand-in for the host platform: builds the filter of a filter grid's rows on an entity. Each row
 * becomes "field op value" (base-data paths such as org.number are resolved through the referenced
 * entity), rows are joined by their logic (and/or) and brackets; an unknown field is an error. The
 * host's option flags have no counterpart here. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean option) {
        this.type = type;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, false);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public void buildFilter(boolean option) {
        StringBuilder text = new StringBuilder();
        filterObject.getAllFilterFields().clear();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            FilterField field = resolve(row.getFieldName());
            filterObject.getAllFilterFields().put(row.getFieldName(), field);
            if (i > 0) {
                text.append("1".equals(rows.get(i - 1).getLogic()) || "or".equalsIgnoreCase(rows.get(i - 1).getLogic()) ? " OR " : " AND ");
            }
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket());
            CompareTypeEnum cp = CompareTypeEnum.getById(row.getCompareType());
            if (cp == null) {
                throw new KDBizException("不支持的比较方式：" + row.getCompareType());
            }
            text.append(row.getFieldName()).append(' ').append(cp.getOperator());
            List<String> values = new ArrayList<>();
            boolean number = field.getFieldProp() instanceof DecimalProp || field.getFieldProp() instanceof IntegerProp
                || field.getFieldProp() instanceof LongProp;
            for (FilterValue v : row.getValue()) {
                values.add(number ? String.valueOf(v.getValue()) : "'" + v.getValue() + "'");
            }
            if (cp == CompareTypeEnum.IN || cp == CompareTypeEnum.NOTIN || cp == CompareTypeEnum.CHECKBOXIN) {
                text.append(" (").append(String.join(",", values)).append(')');
            } else if (!values.isEmpty()) {
                text.append(' ').append(values.get(0));
            }
            text.append(row.getRightBracket() == null ? "" : row.getRightBracket());
        }
        filterObject.setFilter(text.toString());
    }

    /** One filter a row: "field op value" (several values for in / not in). */
    public List<kd.bos.orm.query.QFilter> getQFilters() {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            CompareTypeEnum cp = CompareTypeEnum.getById(row.getCompareType());
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            boolean many = cp == CompareTypeEnum.IN || cp == CompareTypeEnum.NOTIN || cp == CompareTypeEnum.CHECKBOXIN;
            filters.add(new kd.bos.orm.query.QFilter(row.getFieldName(), cp == null ? row.getCompareType() : cp.getOperator(),
                many ? values : values.isEmpty() ? null : values.get(0)));
        }
        return filters;
    }

    /** The rows' filters joined by and; null when there are none. */
    public kd.bos.orm.query.QFilter getQFilter() {
        kd.bos.orm.query.QFilter all = null;
        for (kd.bos.orm.query.QFilter f : getQFilters()) {
            all = kd.bos.orm.query.QFilter.and(all, f);
        }
        return all;
    }

    /** The field of a path: its first segment on the entity, the rest on the base data it refers to. */
    private FilterField resolve(String fieldName) {
        String[] segs = fieldName.split("\\.");
        MainEntityType current = type;
        IDataEntityProperty p = null;
        StringBuilder caption = new StringBuilder();
        for (String seg : segs) {
            p = current == null ? null : current.findProperty(seg);
            if (p == null) {
                throw new KDBizException("过滤字段不存在：" + fieldName);
            }
            caption.append(caption.length() == 0 ? "" : ".").append(p.getDisplayName().getLocaleValue());
            current = p instanceof BasedataProp ? kd.bos.entity.EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return new FilterField(p, caption.toString());
    }
}
