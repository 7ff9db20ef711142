/*
 * Builds the field lists to query and the report columns to show for one analysis model's
 * dimensions and measures. An instance comes from either factory, which loads the model record and
 * derives dimension, measure and business helpers from it, so every list comes from the same
 * model. createDimensionColumn calls buildSelectDimFields so that a "number" column appears only
 * when that field is also queried. Base-data dimensions expand into one column per configured
 * field path, and the column type comes from the source entity's metadata. createMeasureColumn
 * turns each kept measure into a decimal column at the measure's own precision.
 */
package kd.fi.psa.formplugin.system.dataquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.model.anamodel.BaseAnalysisModel;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ReportViewHelper;
import kd.fi.psa.util.ReportColumnHelper;

/**
 * 构建报表列：维度、度量。
 */
public class ModelReportColumn {

    /**
     * These four fields are set only by the record-based factory; there are no setters, so they
     * stay consistent with each other for the life of the instance.
     */
    private DynamicObject analysisModel;
    private ModelBusinessDynamic modelBusinessDynamic;
    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * Private so that instances come only from create, which fills every field before returning.
     */
    private ModelReportColumn() {
    }

    public static ModelReportColumn create(Long modelId) {
        // Loads the model record by id and hands it to the record-based factory.
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel);
    }

    public static ModelReportColumn create(DynamicObject analysisModel) {
        ModelReportColumn modelReportColumn = new ModelReportColumn();
        modelReportColumn.analysisModel = analysisModel;
        // The dimension and measure helpers are built from the same record, so columns and
        // selected fields always describe one model.
        modelReportColumn.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        modelReportColumn.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        modelReportColumn.modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        return modelReportColumn;
    }

    /**
     * 构建需要被查询的维度字段
     * @param showDimNumber 是否需要查询编码，为null时视为false
     */
    public List<String> buildSelectDimFields(Boolean showDimNumber) {
        // LinkedHashSet keeps first-seen order and drops repeated paths, so "org.number" is kept
        // once even when the dimension's configured fields also contain "number".
        Set<String> fields = new LinkedHashSet<>(16);
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            fields.add(dimension.getNumber());
            // Only base-data dimensions add sub-field paths; other dimension types add just their
            // own number.
            if (dimension.getDimensionType().isDataBaseType()) {
                // Example: dimension "org" with field numbers "name,parent.name" gives "org.name"
                // and "org.parent.name", added after "org" itself.
                List<String> dimFieldNumbers = Stream.of(dimension.getFieldNumbers().split(","))
                        .filter(StringUtils::isNotBlank)
                        .map(number -> dimension.getNumber() + "." + number)
                        .collect(Collectors.toList());
                // A null flag counts as false; the number path is added only if the dimension has
                // a "number" property, and it goes before the configured fields in the result
                // order.
                if (showDimNumber != null && showDimNumber && dimension.includeProperty("number")) {
                    fields.add(dimension.getNumber() + ".number");
                }
                fields.addAll(dimFieldNumbers);
            }
        }
        return new ArrayList<>(fields);
    }

    /**
     * 构建需要被查询的度量字段
     *
     * @param excludeCalcMeasure 是否需要排除计算度量
     */
    public List<String> buildSelectMeaFields(boolean excludeCalcMeasure) {
        if (excludeCalcMeasure) {
            return analysisModelMeasure.getOrdMeasureNumberList();
        }
        return analysisModelMeasure.getMeasureNumberList();
    }

    /**
     * 构建维度字段, 对于基础资料要动态展开
     */
    public List<AbstractReportColumn> createDimensionColumn(boolean showDimNumber, boolean hideDim) {
        List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(16);
        // Used only for membership checks below, so order does not matter here.
        Set<String> selectDimFields = new HashSet<>(buildSelectDimFields(showDimNumber));
        Collection<Dimension> dimensionList;
        // When hideDim is true, dimensions come from the map without hidden ones; otherwise all
        // dimensions are used.
        if (hideDim) {
            dimensionList = analysisModelDimension.getDimensionNoHideMap().values();
        } else {
            dimensionList = analysisModelDimension.getDimensionMap().values();
        }
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            String dimensionName = dimension.getName();
            DimensionTypeEnum dimensionTypeEnum = dimension.getDimensionType();
            if (dimensionTypeEnum.isDataBaseType()) {
                // These lists have entries inserted at index 0 below, so they must be mutable.
                List<String> dimFieldNumbers = Stream.of(dimension.getFieldNumbers().split(",")).collect(Collectors.toList());
                List<String> dimFieldNames = Stream.of(dimension.getFieldNames().split(",")).collect(Collectors.toList());

                if (showDimNumber) {
                    String dimReportNumber = String.format("%1$s.%2$s", dimensionNumber, "number");
                    // The number column goes first only when buildSelectDimFields chose it and the
                    // configured fields lack "number", so the same column is never added twice.
                    if (selectDimFields.contains(dimReportNumber) && !dimFieldNumbers.contains("number")) {
                        dimFieldNumbers.add(0, "number");
                        dimFieldNames.add(0, ResManager.loadKDString("编号", "ModelReportColumn_0", "fi-psa-formplugin", new Object[0]));
                    }
                }

                for (int fieldNumIndex = 0; fieldNumIndex < dimFieldNumbers.size(); fieldNumIndex++) {
                    String dimensionFieldNumber = dimFieldNumbers.get(fieldNumIndex);
                    // Blank entries, such as the middle one in "name,,code", produce no column.
                    if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                        // A dotted path such as "parent.name" is split so the last segment can be
                        // resolved on the referenced entity.
                        String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
                        MainEntityType fieldEntityType = EntityMetadataCache.getDataEntityType(dimension.getSrcEntityNum());
                        MainEntityType tmpEntityType = fieldEntityType;
                        // Each segment except the last is looked up on the entity referenced by
                        // the previous segment (the source entity for the first) and must be base
                        // data; its referenced entity becomes the type the next segment is read
                        // from.
                        for (int i = 0; i < shortFieldNumbers.length - 1; i++) {
                            DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[i]);
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            } else if (i != shortFieldNumbers.length - 1) {
                                throw new KDBizException(String.format(ResManager.loadKDString("创建基础资料类型维度的报表列失败，维度为{%1$s}，维度字段为{%2$s}。", "ModelReportColumn_1", "fi-psa-formplugin", new Object[0]), dimensionNumber, dimensionFieldNumber));
                            }
                        }

                        // Column key is the dimension number plus the full field path, for example
                        // "org.parent.name", which matches the field paths from
                        // buildSelectDimFields.
                        String dimensionReportNumber = String.format("%1$s.%2$s", dimensionNumber, dimensionFieldNumber);
                        // A dimension of one column is captioned with its name; one of several
                        // columns adds the field's name, for example "组织.编号".
                        String dimensionReportName = dimFieldNumbers.size() > 1 ? String.format("%1$s.%2$s", dimensionName, dimFieldNames.get(fieldNumIndex)) : dimensionName;
                        // For a single-segment path, tmpEntityType is still the source entity, so
                        // the property is read there.
                        DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                        // The property type picks the column type. Combo columns keep their items
                        // for display, decimals use scale 2 with no hyperlink, and any other type
                        // falls through to text, as does a missing property because null fails
                        // every instanceof test.
                        if (property instanceof ComboProp) {
                            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                            dimensionReportColumns.add(ReportColumnHelper.createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                        } else if (property instanceof DateProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "date", dimensionReportName));
                        } else if (property instanceof DateTimeProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "datetime", dimensionReportName));
                        } else if (property instanceof BooleanProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "checkbox", dimensionReportName));
                        } else if (property instanceof LongProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "bigint", dimensionReportName));
                        } else if (property instanceof IntegerProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "integer", dimensionReportName));
                        } else if (property instanceof DecimalProp) {
                            dimensionReportColumns.add(ReportColumnHelper.createDecimalColumn(dimensionReportNumber, dimensionReportName, false, 2));
                        } else {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "text", dimensionReportName));
                        }
                    }
                }
            } else if (dimensionTypeEnum == DimensionTypeEnum.DENUMS) {
                // An enumeration dimension becomes one combo column keyed by the dimension number,
                // with one item per "entryentityenums" row built from its value and title.
                DynamicObject dimensionDy = dimension.getDimensionDy();
                List<ValueMapItem> comboItems = dimensionDy.getDynamicObjectCollection("entryentityenums").stream()
                        .map(dy -> new ValueMapItem(
                                null,
                                dy.getString("value"),
                                new LocaleString(dy.getString("title"))
                        )).collect(Collectors.toList());
                dimensionReportColumns.add(ReportColumnHelper.createComboColumn(dimensionNumber, dimensionName, comboItems));
            } else if (dimensionTypeEnum == DimensionTypeEnum.DATE){
                // A date dimension takes its column key and caption from the record's "number" and
                // "name" fields, not from getNumber and getName.
                DynamicObject dimensionDy = dimension.getDimensionDy();
                String number = dimensionDy.getString("number");
                String name = dimensionDy.getString("name");

                dimensionReportColumns.add(ReportViewHelper.createReportColumn(number,"datetime",name));
            } else {
                // Any other dimension type becomes a single plain text column.
                dimensionReportColumns.add(ReportColumnHelper.createTextColumn(dimensionNumber, dimensionName, false, false));
            }
        }
        return dimensionReportColumns;
    }

    /**
     * 构建度量字段
     */
    public List<AbstractReportColumn> createMeasureColumn(Predicate<Measure> measureFilter, boolean isHyperlink, boolean hideDim) {
        Collection<Measure> measures;
        if (hideDim) {
            // When hideDim is true, measures come from the map without hidden ones.
            measures = analysisModelMeasure.getMeasureNoHideMap().values();
        } else {
            measures = analysisModelMeasure.getMeasureMap().values();
        }
        // Capacity covers the case where the filter keeps every measure.
        List<AbstractReportColumn> reportColumns = new ArrayList<>(measures.size());
        for (Measure measure : measures) {
            // A null filter keeps all measures.
            if (measureFilter == null || measureFilter.test(measure)) {
                String measureNumber = measure.getNumber();
                String measureName = measure.getName();
                // The measure's precision sets the decimal scale, and isHyperlink is applied the
                // same way to every measure column.
                int measureScale = measure.getPrecision();

                reportColumns.add(ReportColumnHelper.createDecimalColumn(measureNumber, measureName, isHyperlink,measureScale));
            }
        }
        return reportColumns;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
