/*
 * Builds a runtime entry field from a dimension record. The field key is the dimension number and
 * the caption is its name. The property and data type both follow the dimension type: base-data
 * dimensions become base-data references holding long ids, enum dimensions become combo fields,
 * date dimensions become date fields, and all others become text fields.
 */
package kd.fi.psa.business.base.bservice.meta;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * 取维度成员的字段：标识为维度编码；基础资料类维度为其基础资料，枚举为下拉，日期为日期，其他为文本
 */
public class DimensionDynamicField extends DynamicField {

    public DimensionDynamicField(DynamicObject dimension) {
        // Reloads the dimension by the record's primary key through Dimension.create, which throws
        // a business exception if no dimension has that key.
        this(Dimension.create(dimension.getPkValue()));
    }

    private DimensionDynamicField(Dimension dimension) {
        super(dimension.getNumber(), new LocaleString(dimension.getName()), property(dimension), dataType(dimension.getDimensiontype()));
    }

    private static DynamicProperty property(Dimension dimension) {
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        if (type.isDataBaseType()) {
            BasedataProp prop = new BasedataProp();
            // The reference targets the dimension's base entity, which is the assistant data
            // detail entity for assistant data dimensions and otherwise the dimension source key.
            prop.setBaseEntityId(dimension.getBaseEntityNumber());
            return prop;
        }
        if (FAFDimensionTypeEnum.DENUMS == type) {
            ComboProp prop = new ComboProp();
            prop.setComboItems(dimension.getComboItems());
            return prop;
        }
        return FAFDimensionTypeEnum.DATE == type ? new DateProp() : new TextProp();
    }

    private static DataType dataType(FAFDimensionTypeEnum type) {
        if (type.isDataBaseType()) {
            return DataType.LongType;
        }
        // Enum and text dimensions both map to StringType, so combo values are handled as strings;
        // only base-data types give LongType.
        return FAFDimensionTypeEnum.DATE == type ? DataType.DateType : DataType.StringType;
    }
}
