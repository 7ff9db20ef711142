/* Stand-in for the host platform: the filter columns of an entity: a base-data field gives
 * "<field>.number" and "<field>.name", any other field its key, each with its compare types. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        return new EntityTypeUtil().getFilterColumns(parameter.getMainEntityType());
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof FieldProp) || p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            if (p instanceof BasedataProp) {
                columns.add(column(p.getName() + ".number", "text", p));
                columns.add(column(p.getName() + ".name", "text", p));
            } else {
                String kind = p instanceof ComboProp ? "enum" : p instanceof DateProp ? "datetime" : p instanceof DecimalProp ? "number" : "text";
                Map<String, Object> column = column(p.getName(), kind, p);
                if (p instanceof ComboProp) {
                    column.put("items", new ArrayList<>(((ComboProp) p).getComboItems()));
                }
                columns.add(column);
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String kind, IDataEntityProperty p) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", p.getDisplayName().getLocaleValue());
        column.put("type", kind);
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            CompareTypeDto dto = new CompareTypeDto();
            dto.setId(e.getId());
            dto.setName(e.getOperator());
            compareTypes.add(dto);
        }
        column.put("compareTypes", compareTypes);
        return column;
    }
}
