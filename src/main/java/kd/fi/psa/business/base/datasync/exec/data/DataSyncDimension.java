/*
 * Pairs one schema dimension with its optional dimension-mapping row. It exposes the dimension's
 * number, type and member filter, and turns the row's stored default value into display text by
 * looking up names for base data, enum labels for enums, or returning the raw value otherwise.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;

/**
 * 数据同步方案中的一个维度，及其在方案维度映射中的设置行（可无）
 */
public class DataSyncDimension {
    private final Dimension dimension;
    private final DynamicObject setting;

    public DataSyncDimension(Object dimensionPk, DynamicObject setting) {
        this.dimension = Dimension.create(dimensionPk);
        this.setting = setting;
    }

    public String getNumber() {
        return dimension.getNumber();
    }

    public DimensionTypeEnum getDimensiontype() {
        // The type is parsed from the string dimensiontype field of the underlying dimension
        // record.
        return DimensionTypeEnum.getEnum(dimension.getDynamic().getString("dimensiontype"));
    }

    /**
     * 选默认值时成员的范围
     */
    public QFilter getQFilter() {
        return dimension.getOriginQFilter(true);
    }

    /**
     * 默认值的显示文本：基础资料为所选各项的名称，枚举为其名称，其他为值本身
     */
    public String getDefaultValueText() {
        // With no mapping row, or a blank default value, there is no text and the result is null.
        String value = setting == null ? null : setting.getString("dimdefaultvalue");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        DimensionTypeEnum type = getDimensiontype();
        if (DimensionTypeEnum.DATABASE == type || DimensionTypeEnum.ASSISTANTDATA == type || DimensionTypeEnum.PERIOD == type) {
            List<Long> ids = new ArrayList<>();
            // The value is a comma-separated id list with blank pieces skipped, so "12, ,34" gives
            // [12, 34]. A non-numeric piece throws NumberFormatException.
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
            List<String> names = new ArrayList<>();
            // Names come back ordered by id, not by the stored order, and ids with no matching row
            // are left out.
            for (DynamicObject row : QueryServiceHelper.query(dimension.getBaseEntityNumber(), "id,name",
                new QFilter("id", "in", ids).toArray(), "id")) {
                names.add(row.getString("name"));
            }
            return String.join(",", names);
        }
        if (DimensionTypeEnum.DENUMS == type) {
            // The first combo item whose value equals the stored code supplies the localized name.
            // If none matches, the raw code is shown.
            return dimension.getComboItems().stream().filter(i -> value.equals(i.getValue()))
                .map(i -> i.getName().getLocaleValue()).findFirst().orElse(value);
        }
        return value;
    }
}
