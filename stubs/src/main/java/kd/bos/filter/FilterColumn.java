/* Stand-in for the host platform: a column of a list's filter bar. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private List<kd.bos.entity.filter.CompareTypeDto> compareTypes;

    /** The compare options the column offers: every compare type until a plug-in removes some. */
    public List<kd.bos.entity.filter.CompareTypeDto> getCompareTypes() {
        if (compareTypes == null) {
            compareTypes = new ArrayList<>();
            for (kd.bos.entity.filter.CompareTypeEnum cp : kd.bos.entity.filter.CompareTypeEnum.values()) {
                kd.bos.entity.filter.CompareTypeDto dto = new kd.bos.entity.filter.CompareTypeDto();
                dto.setId(cp.getId());
                compareTypes.add(dto);
            }
        }
        return compareTypes;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }
}
