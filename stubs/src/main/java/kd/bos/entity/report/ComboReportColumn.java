/* Stand-in for the host platform: a combo column of a report; a value shows as its item's name. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    private int comboShowStyle;
    private kd.bos.entity.property.ComboProp fieldProperty;

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public void setFieldProperty(kd.bos.entity.property.ComboProp fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public kd.bos.entity.property.ComboProp getFieldProperty() {
        return fieldProperty;
    }

    @Override
    public String format(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName().getLocaleValue();
            }
        }
        return super.format(value);
    }
}
