/*
 * Holds one runtime field: its key, caption, property and data type, plus a must-input flag that
 * defaults to false.
 */
package kd.fi.psa.business.base.bservice.meta;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 运行时加到分录上的字段：标识、标题、属性、数据类型与是否必录
 */
public class DynamicField {
    private final String key;
    private final LocaleString caption;
    private final DynamicProperty property;
    private final DataType dataType;
    private boolean mustInput;

    public DynamicField(String key, LocaleString caption, DynamicProperty property, DataType dataType) {
        this.key = key;
        this.caption = caption;
        this.property = property;
        this.dataType = dataType;
        // The passed property is changed in place, taking the key as its name and the caption as
        // its display name; it must not be null.
        property.setName(key);
        property.setDisplayName(caption);
    }

    public String getKey() {
        return key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
