/*
 * Sync schema whose data source is a business entity. Candidate fields are that entity's top-level
 * field properties, filtered per dimension by a type-compatibility check and optionally narrowed
 * by number or name. Measure fields are its decimal and integer properties. The data source is the
 * one passed in or, failing that, the one saved on the schema.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * 从业务实体取数的同步方案：数据源的字段即实体（paramsrc）的表头字段
 */
public class EntitySyncSchema extends DataSyncSchema<DataSource> {

    /**
     * dataSource 为 null 时取方案上的数据源
     */
    public EntitySyncSchema(DynamicObject schema, DataSyncModel syncModel, DataSource dataSource) {
        // A passed data source wins; otherwise the schema's datasource is loaded from
        // psa_datasourceconfig. When both are null, the data source stays null.
        super(schema, syncModel, dataSource != null || schema.getDynamicObject("datasource") == null ? dataSource
            : new DataSource(BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("datasource").getPkValue(), "psa_datasourceconfig")));
    }

    /**
     * 可选的数据源：从业务实体取数的各类数据源
     */
    public QFilter matchDataSources() {
        // Limits selectable sources to the entity, inventory period balance and business voucher
        // types.
        return new QFilter("datasource_type", "in", Arrays.asList(DataSourceTypeEnum.ENTITY.getCode(),
            DataSourceTypeEnum.INV_PERIODBALANCE.getCode(), DataSourceTypeEnum.BIZVOUCHER.getCode()));
    }

    private MainEntityType sourceType() {
        // Metadata is fetched from the data source's entity on every call.
        return MetadataServiceHelper.getDataEntityType(dataSource.getEntityNumber());
    }

    @Override
    public Map<String, String> matchFields(Object dimensionPk) {
        Map<String, String> fields = new LinkedHashMap<>();
        Dimension dimension = dimensionPk == null ? null : Dimension.create(dimensionPk);
        for (IDataEntityProperty p : sourceType().getProperties()) {
            // Only field properties count, and id is excluded. Without a dimension, every field is
            // a candidate.
            if (p instanceof FieldProp && !"id".equals(p.getName()) && (dimension == null || fits(dimension, p))) {
                fields.put(p.getName(), p.getDisplayName().getLocaleValue());
            }
        }
        // Narrowing runs only in autoMatch mode with a dimension and more than one candidate. It
        // keeps fields whose key equals the dimension number ignoring case or whose name equals
        // the dimension name; if none do, all candidates remain. With candidates org and
        // createorg, dimension number "org" leaves only org.
        if (dimension != null && MATCH_AUTO.equals(matchModel) && fields.size() > 1) {
            Map<String, String> same = new LinkedHashMap<>();
            fields.forEach((key, name) -> {
                if (key.equalsIgnoreCase(dimension.getNumber()) || name.equals(dimension.getName())) {
                    same.put(key, name);
                }
            });
            return same.isEmpty() ? fields : same;
        }
        return fields;
    }

    /**
     * 字段能否给出维度的值：基础资料须同一实体，枚举为下拉，日期为日期，其他为文本
     */
    private static boolean fits(Dimension dimension, IDataEntityProperty p) {
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        // A dimension with no type never fits a field.
        if (type == null) {
            return false;
        }
        if (type.isDataBaseType()) {
            // Base data dimensions need a base data field whose referenced entity is the
            // dimension's base entity.
            return p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId().equals(dimension.getBaseEntityNumber());
        }
        switch (type) {
            case DENUMS:
                return p instanceof ComboProp;
            case DATE:
                return p instanceof DateProp;
            default:
                // Every other type takes plain text fields, and multilingual text is excluded.
                return p instanceof TextProp && !(p instanceof MuliLangTextProp);
        }
    }

    @Override
    public Map<String, String> getMeasureFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : sourceType().getProperties()) {
            // Both decimal and integer properties are offered as measures.
            if (p instanceof DecimalProp || p instanceof IntegerProp) {
                fields.put(p.getName(), p.getDisplayName().getLocaleValue());
            }
        }
        return fields;
    }
}
