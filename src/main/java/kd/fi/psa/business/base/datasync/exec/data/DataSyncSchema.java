/*
 * Base for sync schemas that link a data source to an analysis model. Subclasses supply the
 * source's candidate dimension fields and measure fields, and this class builds on them: it checks
 * that the model's necessity dimensions and measures can be fed, offers combo items, matches
 * measures by number or name, and reads the schema's mapping entries and mapping relationships.
 * matchModel stays null until setMatchModel is called, and subclasses compare it with MATCH_AUTO.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;

/**
 * 数据同步方案（psa_syncdataschema）：分析模型、数据源，以及维度映射（dimensionmapentry）与取数设置（measuremapentry）。
 * 数据源字段与模型维度、度量的对应由具体数据源的方案给出。
 */
public abstract class DataSyncSchema<T extends DataSource> {

    /** 自动匹配：候选字段多于一个时，再按编码或名称与维度相同者取 */
    public static final String MATCH_AUTO = "autoMatch";

    protected final DynamicObject schema;
    protected final DataSyncModel syncModel;
    protected final T dataSource;
    protected String matchModel;

    protected DataSyncSchema(DynamicObject schema, DataSyncModel syncModel, T dataSource) {
        this.schema = schema;
        this.syncModel = syncModel;
        this.dataSource = dataSource;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    public T getDataSource() {
        return dataSource;
    }

    /**
     * 匹配方式：autoMatch（自动匹配）或 matchImport（更换数据源后带入）
     */
    public void setMatchModel(String matchModel) {
        this.matchModel = matchModel;
    }

    /**
     * 数据源中可对应维度的字段（编码到名称）；维度为 null 时为全部字段
     */
    public abstract Map<String, String> matchFields(Object dimensionPk);

    /**
     * 数据源中可取数的度量字段（编码到名称）
     */
    public abstract Map<String, String> getMeasureFields();

    /**
     * 与度量编码或名称相同的数据源度量字段，没有为 null
     */
    public Object matchMeasureField(Long measureId) {
        // The measure is looked up by id, and a missing record gives null.
        DynamicObject measure = QueryServiceHelper.queryOne("psa_measure", "number,name", new QFilter("id", "=", measureId).toArray());
        if (measure == null) {
            return null;
        }
        for (Map.Entry<String, String> field : getMeasureFields().entrySet()) {
            // A field key matches the measure number ignoring case, while a display name must
            // equal the measure name exactly. The first field in map order wins, so key "Amount"
            // matches number "amount".
            if (field.getKey().equalsIgnoreCase(measure.getString("number")) || field.getValue().equals(measure.getString("name"))) {
                return field.getKey();
            }
        }
        return null;
    }

    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> items = new ArrayList<>();
        // Each item shows the field's display name and carries the field key as its value.
        getMeasureFields().forEach((key, name) -> items.add(new ComboItem(new LocaleString(name), key)));
        return items;
    }

    /**
     * 模型的组织、期间等必要维度都须在数据源中有对应字段，且数据源须有度量字段
     */
    public void validModelMatchDataSource() {
        // Only necessity dimensions are checked, and the first one with no candidate field throws.
        // The measure check runs after every dimension passes.
        for (DynamicObject row : syncModel.getDimensionEntry()) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && syncModel.isNecessity(dimension.getPkValue()) && matchFields(dimension.getPkValue()).isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”中没有可对应目标模型维度“%2$s”的字段。",
                    "DataSyncSchema_0", "fi-psa-business"), dataSource.getName(), dimension.getString("name")));
            }
        }
        if (getMeasureFields().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%s”中没有可取数的度量字段。",
                "DataSyncSchema_1", "fi-psa-business"), dataSource.getName()));
        }
    }

    public List<ComboItem> getDimSelectTypeComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (DimensionSelectTypeEnum type : DimensionSelectTypeEnum.values()) {
            items.add(new ComboItem(new LocaleString(type.getText()), type.getCode()));
        }
        return items;
    }

    /**
     * 取数方式；按度量维度字段取值只用于业务凭证数据源
     */
    public List<ComboItem> getSelectTypeComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (SelectTypeEnum type : SelectTypeEnum.values()) {
            // Every select type is offered except DIMMEASURE, which appears only when the data
            // source type is BIZVOUCHER.
            if (SelectTypeEnum.DIMMEASURE != type || DataSourceTypeEnum.BIZVOUCHER == dataSource.getType()) {
                items.add(new ComboItem(new LocaleString(type.getText()), type.getCode()));
            }
        }
        return items;
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return schema.getDynamicObjectCollection("dimensionmapentry");
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return schema.getDynamicObjectCollection("measuremapentry");
    }

    /**
     * 维度映射各行的维度及其设置，按行序
     */
    public List<DataSyncDimension> getSettingSyncDimensionList() {
        List<DataSyncDimension> list = new ArrayList<>();
        for (DynamicObject row : getDimensionMapEntry()) {
            // Each mapping row must carry a dimension, and the whole row becomes that dimension's
            // setting.
            list.add(new DataSyncDimension(row.getDynamicObject("dimension").getPkValue(), row));
        }
        return list;
    }

    /**
     * 本分析体系中目标维度含该维度的映射关系
     */
    public Set<Long> matchMapping(Long dimensionId) {
        // The schema's model primary key is the value compared with anasystem; it is null when the
        // schema has no model.
        Object system = schema.getDynamicObject("model") == null ? null : schema.getDynamicObject("model").getPkValue();
        // targetdim is a multi-select base data field, so the filter matches relationships whose
        // target list contains this dimension.
        QFilter filter = new QFilter("anasystem", "=", system).and("targetdim.fbasedataid", "=", dimensionId);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("psa_mappingrelationship", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 科目余额表按总账期间取数：模型期间维度只可用来源维度都是期间维度的映射关系
     */
    public Set<Long> matchGlBalanceMapping(Long dimensionId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("psa_mappingrelationship", "id,sourcedim",
            new QFilter("id", "in", matchMapping(dimensionId)).toArray())) {
            // Starting from "not empty" means a relationship with no source dimensions is
            // excluded. Any single non-period source also excludes it, so a period source plus an
            // org source gives false.
            boolean allPeriod = !mapping.getDynamicObjectCollection("sourcedim").isEmpty();
            for (DynamicObject source : mapping.getDynamicObjectCollection("sourcedim")) {
                allPeriod &= DimensionTypeEnum.PERIOD.getCode().equals(source.getDynamicObject("fbasedataid").getString("dimensiontype"));
            }
            if (allPeriod) {
                ids.add((Long) mapping.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 维度映射所选各映射关系的来源维度
     */
    public Set<Long> getAllMappingSourceDimension() {
        // Rows without a mapping relationship are skipped, and the set collapses rows that share a
        // relationship.
        Set<Object> mappingIds = new HashSet<>();
        for (DynamicObject row : getDimensionMapEntry()) {
            if (row.getDynamicObject("mappingrelationship") != null) {
                mappingIds.add(row.getDynamicObject("mappingrelationship").getPkValue());
            }
        }
        // Source dimension ids keep load order, and a dimension used by several relationships
        // appears once.
        Set<Long> sources = new java.util.LinkedHashSet<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("psa_mappingrelationship", "id,sourcedim",
            new QFilter("id", "in", mappingIds).toArray())) {
            for (DynamicObject source : mapping.getDynamicObjectCollection("sourcedim")) {
                sources.add((Long) source.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return sources;
    }
}
