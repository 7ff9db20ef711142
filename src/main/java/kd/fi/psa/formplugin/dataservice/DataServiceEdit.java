/*
 * Drives the edit form of a data-service bill. The user picks a source code: "0" for an analysis
 * model, "1" for a fasindex, "2" for an index model. The user then picks that model or index and
 * fills four entries (fields, groups, filters, sorts); sources "0" and "2" also get an advanced
 * filter grid bound to the model's view table. Property-change handlers keep the group and sort
 * combos, group data types and filter columns in step with the field entry, and confirm dialogs
 * guard source or model switches, using the page cache for the old value. Save stores the grid
 * condition as JSON in filtercondition_tag, which afterBindData restores. Preview and datasearch
 * build a DataServiceQueryDTO, count its rows and open a report form.
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.helper.dataservice.DataServiceFieldDTO;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryDTO;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.fas.enums.FAFSystemVariableEnum;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.enums.DataServiceTypeEnum;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.fas.InputComboFormPlugin;
import kd.fi.psa.util.BaseDataUtil;

/**
 * 数据服务 编辑页
 */
public class DataServiceEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, CellClickListener {

    /**
     * Keys of the form's fields, entries and controls. Every handler reads and writes the model
     * through these, so renaming a form element means changing its key here.
     */
    private static final String ANALYSISMODEL = "analysismodel";
    private static final String INDEXMODEL = "indexmodel";
    private static final String FASINDEX = "fasindex";
    private static final String MODELINDEXFIELD = "modelindexfield";
    private static final String ENTRY_FIELD = "entry_field";
    private static final String ENTRY_GROUP = "entry_group";
    private static final String ENTRY_FILTER = "entry_filter";
    private static final String ENTRY_SORT = "entry_sort";
    private static final String FIELDNAME = "fieldname";
    private static final String DATASOURCE = "datasource";
    private static final String SORTFIELD = "sortfield";
    private static final String GROUPFIELD = "groupfield";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String FILTERCONDITION_TAG = "filtercondition_tag";
    private static final String DIMENSION = "dimension";
    private static final String FIELDNUMBER = "fieldnumber";
    private static final String DISPLAYNAME = "displayname";
    private static final String DATATYPE = "datatype";
    private static final String FS_BASEINFO = "fs_baseinfo";


    /**
     * The four configuration entries. hasUnsavedEntryRow scans them in this order; checkHaveConfig
     * and clearAllEntry name the same four entries directly, so adding an entry means updating all
     * three places.
     */
    private final static String[] ENTRYKEYS = {ENTRY_FIELD, ENTRY_GROUP, ENTRY_FILTER, ENTRY_SORT};


    /**
     * Registers the click handlers for the field-name and valuetext cells. It hooks F7 opening of
     * the four basedata fields, so beforeF7Select can filter or cancel their lists. It also
     * listens for cell clicks on the group and sort grids, so cellClick can rebuild the effect
     * combo before it is edited.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(FIELDNAME);
        BasedataEdit model = (BasedataEdit) this.getControl(ANALYSISMODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit indexModel = (BasedataEdit) this.getControl(INDEXMODEL);
        indexModel.addBeforeF7SelectListener(this);
        BasedataEdit fasIndex = (BasedataEdit) this.getControl(FASINDEX);
        fasIndex.addBeforeF7SelectListener(this);
        BasedataEdit dimension = (BasedataEdit) this.getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        this.addClickListeners("valuetext");

        ((EntryGrid) this.getControl(ENTRY_GROUP)).addCellClickListener(this);
        ((EntryGrid) this.getControl(ENTRY_SORT)).addCellClickListener(this);

        // The filter grid has its own F7 hook. It narrows the values a column may pick by the
        // dimension named before the first dot of the column's field name; a null filter leaves
        // the list unrestricted.
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
        // 在高级筛选控件加 维度过滤逻辑；
        filterGrid.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
            if (qFilter != null) {
                evt.addCustomQFilter(qFilter);
            }
        });
    }

    /**
     * Builds the extra F7 filter for a filter-grid column named like dimension.property, where
     * "index_pk.name" gives the dimension number "index_pk". Source "2" asks the index model,
     * source "0" searches the analysis model's dimensions, and any other or missing source (read
     * as "-1") returns null, so no restriction is added.
     */
    private QFilter getDimensionTypeQFilter(String fieldName) {
        String datasource = this.getModel().getValue(DATASOURCE) == null ? "-1" :
                this.getModel().getValue(DATASOURCE).toString();
        // Relies on a dot in the field name: the text before it is taken as the dimension number.
        String dimensionNumber = fieldName.substring(0, fieldName.indexOf("."));
        if ("2".equals(datasource)) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModelId());
            Dimension dimension = dynamic.getDimension(dimensionNumber);
            // Index primary-key columns are limited to the indexes listed in the index model's
            // index entry, collected by their index_id, instead of using a dimension filter.
            if (fieldName.startsWith("index_pk.")) {
                Set<Long> collect = dynamic.getIndexEntry().stream().map(x -> x.getLong("index_id")).collect(Collectors.toSet());
                return new QFilter("id", "in", collect);
            }
            // Other columns use the index model dimension's origin filter; a dimension number
            // unknown to the model gives null and so no restriction.
            return dimension == null ? null : dimension.getOriginQFilter(true);
        } else if ("0".equals(datasource)) {
            AnalysisModelDimension dim = new AnalysisModelDimension(getModelId());
            // Finds the analysis-model dimension whose number equals the prefix. With no match
            // orElse passes null, and getQFilterByDimension then returns null.
            Optional<kd.fi.psa.common.base.model.anasystem.Dimension> any = dim.getDimensionMap().values().stream()
                    .filter(dynamicObject -> Objects.equals(dimensionNumber, dynamicObject.getNumber()))
                    .findAny();
            return getQFilterByDimension(any.orElse(null));
        }
        return null;
    }

    /**
     * Turns an analysis-model dimension into a list filter. Basedata dimensions are limited to
     * their group through the dimension's type field. Assistant-data dimensions are limited to the
     * group of their assistant source. Other types, or a null dimension, give null. Any exception
     * while reading the dimension is rethrown as a KDBizException carrying only its message.
     */
    private static QFilter getQFilterByDimension(kd.fi.psa.common.base.model.anasystem.Dimension dimension) {
        if (dimension == null) return null;
        DynamicObject dimObj = dimension.getDimensionDy();
        try {
            if (DimensionTypeEnum.DATABASE == dimension.getDimensionType()) {
                String grouptype = dimObj.getString("typefield");
                Object group_id = dimension.getGroupId();
                // The group filter needs both the type field name and the group id. For a type
                // field "group" and group id 5 the filter is group = 5.
                if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                    QFilter qFilter = new QFilter(grouptype, "=", group_id);
                    // Period basedata is further limited to rows whose isadjustperiod is "0".
                    if ("bd_period".equals(dimObj.getString("dimensionsource_id"))) {
                        qFilter = qFilter.and("isadjustperiod", "=", "0");
                    }
                    return qFilter;
                } else {
                    // Without a group, only the analysis-period source gets a filter, which keeps
                    // rows whose isadjust is "0". Every other basedata source is left
                    // unrestricted.
                    if ("psa_analysisperiod".equals(dimObj.getString("dimensionsource_id"))) {
                        return new QFilter("isadjust", "=", "0");
                    }
                    return null;
                }
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimension.getDimensionType()) {
                DynamicObject assistant = dimObj.getDynamicObject("assistantsource");
                // Assistant data is limited to the primary key of the assistant source configured
                // on the dimension.
                return new QFilter("group", "=", assistant.getPkValue());
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
        return null;
    }

    /**
     * Sets up the filter grid's entity and columns before data is bound. afterBindData can then
     * load a saved condition into a grid that already knows its entity.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Restores the condition that prepareFilter saved as JSON, so reopening a bill shows its
        // last saved filter.
        String filterJson = this.getModel().getDataEntity().getString(FILTERCONDITION_TAG);
        if (StringUtils.isNotBlank(filterJson)) {
            FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

        // For source "1" with a fasindex chosen, the required organization and period are
        // refreshed from the root of that index. modelId is the fasindex id here, because
        // getModelId maps source "1" to fasindex.
        Object dataSource = this.getModel().getValue(DATASOURCE);
        Long modelId = this.getModelId();
        if (dataSource != null && "1".equals(dataSource.toString()) && this.getModel().getValue(FASINDEX) != null && modelId != null) {
            FAFIndexDynamicObject indexDynamicObject = FAFIndexDynamicObject.create(modelId);
            FAFIndex root = indexDynamicObject.getRoot();
            this.getModel().setValue("necessityorg", root.getDimensionOrg());
            this.getModel().setValue("necessityperiod", root.getDimensionPeriod());
        }


        // 设置排序分录的主要/次要关键字
        this.setSortEntryProperty();

        // Fills the sort and group combos from the field entry. Combo items are not saved with the
        // bill, so they must be rebuilt on every bind.
        this.reBuildComboItem();

        // The setValue calls above mark the model as changed. Clearing the flag keeps a freshly
        // opened bill from counting as edited, which datasearch would otherwise refuse.
        this.getModel().setDataChanged(false);
    }

    /**
     * 排重条件FilterGrid行内添加过滤项，根据数据来源和模型/指标过滤
     */
    public void initFilterGrid() {
        // Resolves the entity of the view table the grid filters on. Source "0" uses the analysis
        // model's designer table view and source "2" uses the index model's tablenumberview;
        // source "1" never gets one and so always takes the reset path below.
        IDataModel model = this.getModel();
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
        String datasource = model.getValue(DATASOURCE) == null ? "-1" :
                model.getValue(DATASOURCE).toString();

        String entityNumber = "";
        if ("0".equals(datasource) && model.getValue(ANALYSISMODEL) != null) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(((DynamicObject) model.getValue(ANALYSISMODEL)).get("id"));
            entityNumber = dataSyncModel.getModeldesigner().getTableNumberView();
        } else if ("2".equals(datasource) && model.getValue(INDEXMODEL) != null) {
            entityNumber = ((DynamicObject) model.getValue(INDEXMODEL)).getString("tablenumberview");
        }
        // With no entity the grid is reset completely and the stored condition is cleared, so no
        // filter from an earlier source or model survives.
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setMainEntityType(null);
            filterGrid.setEntityNumber(null);
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(Collections.emptyList());
            model.setValue(FILTERCONDITION_TAG, null);
            return;
        }

        // Compares the grid's previous entity with the new one. The condition is reset only on a
        // real change, so rebuilding the columns for the same model keeps the filter the user
        // entered.
        String oldEntity = filterGrid.getEntityNumber();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!entityNumber.equals(oldEntity)) {
            filterGrid.setMainEntityType(mainEntityType);
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.SetValue(new FilterCondition());

            // When the grid had no entity before, the stored condition is kept. That lets
            // afterBindData restore it after the first setup in beforeBindData.
            if (oldEntity != null) {
                //清空旧数据
                model.setValue(FILTERCONDITION_TAG, null);
            }
        }

        // 字段名，只包含本实体
        DynamicObjectCollection fieldEntry = model.getEntryEntity(ENTRY_FIELD);
        // Only fields already chosen in the field entry become filter columns. Duplicate field
        // numbers are dropped.
        List<String> filterFieldKeys = fieldEntry.stream().map(x -> x.getString("fieldnumber")).distinct().collect(Collectors.toList());
        // IndexModel 的指标主键和名称
        if ("2".equals(datasource) && filterFieldKeys.contains("index_pk")) {
            filterFieldKeys.add("index_pk.name");
            filterFieldKeys.add("index_pk.number");
        }
        filterGrid.setFilterFieldKeys(filterFieldKeys);

        // Generates every filter column of the entity and keeps only those whose fieldName is in
        // the allowed key list. A field of another entity can therefore never become a column.
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        List<Map<String, Object>> fieldNames = filterColumns.stream().filter(x -> filterFieldKeys.contains(x.get("fieldName")))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(fieldNames);

        //刷新视图
        this.getView().updateView(FILTERGRIDAP);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Runs before a change is applied and asks for confirmation when the data source or the
        // model/index is switched, because a Yes answer clears the configuration. Only the first
        // change is read. Null values become an empty string, and basedata values are compared by
        // their id.
        ChangeData[] changeData = e.getChangeSet();
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        // For each property the page cache holds the value being replaced while a dialog is open.
        // When confirmCallBack reverts a field to that cached value, the new value equals the
        // cache and no second dialog appears.
        String cacheData = this.getPageCache().get(propertyName);
        Object newValue = changeData[0].getNewValue() == null ? "" : changeData[0].getNewValue();
        String newValueId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("id") : newValue.toString();

        Object oldValue = changeData[0].getOldValue() == null ? "" : changeData[0].getOldValue();
        String oldValueId = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("id") : oldValue.toString();
        String oldValueName = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("name") : oldValue.toString();

        // A source switch prompts only when a model/index name is shown, the old source was set
        // and the value really changes. For example, old "0" and new "2" with an empty cache store
        // "0" in the cache and show the dialog.
        if (DATASOURCE.equals(propertyName) && StringUtils.isNotBlank((Object) model.getValue(MODELINDEXFIELD)) && !StringUtils.isBlank(oldValue)
                && !newValue.equals(oldValue) && !newValue.toString().equals(cacheData)) {
            this.getPageCache().put(propertyName, oldValue.toString());
            this.getView().showConfirm(ResManager.loadKDString("切换“数据来源”将清空当前配置，请确认是否切换。", "DataServiceEdit_2", "fi-psa-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(propertyName, this));
        } else if (checkHaveConfig() && (ANALYSISMODEL.equals(propertyName) || INDEXMODEL.equals(propertyName) || FASINDEX.equals(propertyName))
                && !StringUtils.isBlank(oldValueId) && StringUtils.isNotBlank((Object) model.getValue(MODELINDEXFIELD)) && !newValueId.equals(oldValueId) && !newValueId.equals(cacheData)) {

            // A model/index switch prompts only when some entry has rows, the old id and the shown
            // name are present and the id really changes. Both the old id and the old name are
            // cached, so a No answer can put both back.
            this.getPageCache().put(propertyName, oldValueId);
            this.getPageCache().put(propertyName + "_name", oldValueName);
            this.getView().showConfirm(ResManager.loadKDString("切换“模型/指标”将清空当前配置，请确认是否切换。", "DataServiceEdit_3", "fi-psa-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(propertyName, this));
        }
    }


    /**
     * 是否有配置
     *
     * @return true：已有配置
     */
    public boolean checkHaveConfig() {
        // Returns true when any of the four entries has at least one row, even a blank one. Only
        // model/index switches consult it; source switches prompt regardless.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(ENTRY_FIELD);
        int entryGroupCount = model.getEntryRowCount(ENTRY_GROUP);
        int entryFilterCount = model.getEntryRowCount(ENTRY_FILTER);
        int entrySortCount = model.getEntryRowCount(ENTRY_SORT);
        return entryRowCount > 0 || entryGroupCount > 0 || entryFilterCount > 0 || entrySortCount > 0;
    }

    /**
     * 确认切换后清空所有的Entry，取消则恢复原值
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id is the property name given to ConfirmCallBackListener in
        // beforePropertyChanged, so it tells which switch is being answered.
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        IDataModel model = this.getModel();
        if (DATASOURCE.equals(key)) {
            // Yes on a source switch empties the model/index name and all three model fields,
            // every entry and the row-count text. It hides the preview container and removes the
            // cached old source.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                model.setValue(MODELINDEXFIELD, null);
                model.setValue(ANALYSISMODEL, null);
                model.setValue(INDEXMODEL, null);
                model.setValue(FASINDEX, null);
                this.clearAllEntry();
                model.setValue("textfield", "");
                this.getView().setVisible(Boolean.FALSE, "dataview");
                this.getView().updateView();
                this.getPageCache().remove(DATASOURCE);
            } else {
                // No puts the cached old source back. Because the restored value equals the cache,
                // beforePropertyChanged does not ask again.
                model.setValue(DATASOURCE, this.getPageCache().get(DATASOURCE));
                this.getView().updateView(FS_BASEINFO);
            }
        } else {
            if (ANALYSISMODEL.equals(key) || INDEXMODEL.equals(key) || FASINDEX.equals(key)) {
                // Yes on a model/index switch keeps the new selection, clears the entries and
                // removes both cache items. No restores the cached old id and display name and
                // refreshes the base-info panel.
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    this.clearAllEntry();
                    this.getView().updateView();
                    this.getPageCache().remove(key);
                    this.getPageCache().remove(key + "_name");
                } else {
                    model.setValue(key, this.getPageCache().get(key));
                    model.setValue(MODELINDEXFIELD, this.getPageCache().get(key + "_name"));
                    this.getView().updateView(FS_BASEINFO);
                }
            }
        }
    }

    /**
     * 清空选择数据来源后产生的行信息
     */
    public void clearAllEntry() {
        // Deletes every row of the four entries and drops any cached source. It then rebuilds the
        // filter grid, so the filter columns match the now empty field entry.
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_FIELD);
        model.deleteEntryData(ENTRY_FILTER);
        model.deleteEntryData(ENTRY_GROUP);
        model.deleteEntryData(ENTRY_SORT);
        this.getPageCache().remove(DATASOURCE);
        this.initFilterGrid();
    }


    /**
     * 为排序字段的列表设置排序数据注释
     */
    public void setSortEntryProperty() {
        // Labels the first sort row as the primary key and every later row as a secondary key.
        // Labels depend on position, so this must run again whenever sort rows are added, deleted
        // or moved, as afterDoOperation does.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(ENTRY_SORT);
        for (int i = 0; i < entryRowCount; i++) {
            if (i == 0) {
                model.setValue("property", ResManager.loadKDString("主要关键字", "DataServiceEdit_0", "fi-psa-formplugin", new Object[0]), i);
            } else {
                model.setValue("property", ResManager.loadKDString("次要关键字", "DataServiceEdit_1", "fi-psa-formplugin", new Object[0]), i);

            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches on the clicked control's key: fieldname opens the field picker for the
        // current field row, and valuetext opens a value editor for the current filter row.
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //字段设置
        switch (btnKey) {
            case FIELDNAME:
                // The field picker needs a data source and then a chosen model/index; each missing
                // step stops with its own tip.
                if (this.getModel().getValue(DATASOURCE) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“数据来源”。", "DataServiceEdit_5", "fi-psa-formplugin", new Object[0]));
                    return;
                }
                //选择了模型或指标
                if (StringUtils.isBlank(model.getValue(MODELINDEXFIELD))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "DataServiceEdit_6", "fi-psa-formplugin", new Object[0]));
                    return;
                }
                // Collects the field numbers of every other row so the picker can exclude them.
                // The current row is skipped, so its own field stays selectable when it is
                // reopened.
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FIELD);
                Set<String> selectFields = new HashSet<>(10);
                //取出所有已选择的字段
                DynamicObjectCollection fieldEntry = (DynamicObjectCollection) model.getEntryEntity(ENTRY_FIELD);
                for (int i = 0; i < fieldEntry.size(); i++) {
                    if (i == rowIndex) {
                        continue;
                    }
                    if (model.getValue(FIELDNUMBER, i) != null) {
                        selectFields.add(model.getValue(FIELDNUMBER, i).toString());
                    }
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("psa_fieldselect");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                Long modelId = getModelId();
                // getModelId has already shown a tip when the model is missing, so this return
                // needs no message of its own.
                if (modelId == null) return;
                fsp.setCustomParam("modelId", modelId);
                fsp.setCustomParam("dataSource", this.getModel().getValue(DATASOURCE));
                fsp.setCustomParam("currentField", model.getValue(FIELDNUMBER, rowIndex));
                fsp.setCustomParam("selectfields", selectFields);
                fsp.setCustomParam("rowcount", this.getModel().getEntryRowCount(ENTRY_FIELD));
                // The close callback id fieldname sends the picked list back through
                // closedCallBack to receiveField.
                fsp.setCloseCallBack(new CloseCallBack(this, FIELDNAME));
                view.showForm(fsp);
                break;
            //过滤条件-值： 值来源
            case "valuetext":
                // Works on the current filter row and needs its dimension. A null dimension id or
                // 0 both count as no dimension.
                rowIndex = model.getEntryCurrentRowIndex(ENTRY_FILTER);
                String valueids = (String) model.getValue("valueids_tag", rowIndex);
                Object pkvalue = model.getValue("dimension_id", rowIndex);
                if (pkvalue == null || pkvalue.equals(0L)) {
                    //请先选择一个维度
                    getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "DataServiceEdit_14", "fi-psa-formplugin", new Object[0]));
                    return;
                }
                //比较类型 ，根据比较类型打开不同的设置
                Object value = this.getModel().getValue("comparetype", rowIndex);
                // The compare type selects the editor. An in-list opens a picker fitting the
                // dimension type, a between-and opens the date range dialog and a matching opens
                // the system-variable dialog; any other type does nothing.
                if (FAFParamsCompareEnum.COMPARE_IN_0.eq(value)) {
                    DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "psa_dimension");
                    this.showFilterForm(paDimension, valueids);
                } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(value)) {
                    this.doCompareTypeByBetweenAnd(valueids);
                } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(value)) {
                    this.doCompareTypeByMatching(pkvalue, valueids);
                }
                break;
            default:
                break;
        }
    }

    public Long getModelId() {
        // Returns the id of the selection for the current source: analysis model for "0", fasindex
        // for "1", index model for "2". A source without its selection shows a tip and returns
        // null; a missing or unknown source returns null silently. The source is compared with
        // equals against the string codes.
        Object dataSource = this.getModel().getValue(DATASOURCE);
        Long result = null;
        if (dataSource != null) {
            if ("0".equals(dataSource)) {
                if (this.getModel().getValue(ANALYSISMODEL) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "DataServiceEdit_6", "fi-psa-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue(ANALYSISMODEL + "_id");
            } else if ("1".equals(dataSource)) {
                if (this.getModel().getValue(FASINDEX) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "DataServiceEdit_6", "fi-psa-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue(FASINDEX + "_id");
            } else if ("2".equals(dataSource)) {
                if (this.getModel().getValue(INDEXMODEL) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "DataServiceEdit_6", "fi-psa-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue(INDEXMODEL + "_id");
            }
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts after a change is applied. Only the first change in the set is read, and its row
        // index addresses the entry rows below.
        String property = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        // Choosing a model or index copies its name into modelindexfield. Analysis and index
        // models then rebuild the filter grid, while a fasindex resets the filter entry's
        // dimension rows and the required organization and period.
        if ((ANALYSISMODEL.equals(property) || INDEXMODEL.equals(property) || FASINDEX.equals(property)) && newValue instanceof DynamicObject) {
            model.setValue(MODELINDEXFIELD, ((DynamicObject) newValue).get("name"));
            //同步行上面的维度
            if (ANALYSISMODEL.equals(property) || INDEXMODEL.equals(property)) {
                initFilterGrid();
            } else {
                initDimensionSetting(((DynamicObject) newValue).get("id"));
            }
        } else if (FIELDNAME.equals(property) && StringUtils.isNotBlank(oldValue) && StringUtils.isBlank(newValue)) {
            Object fieldNumber = model.getValue(FIELDNUMBER, rowIndex);
            Map<String, Set<String>> allUserFieldNumberSet = this.getAllUserFieldNumberSet();
            if (fieldNumber != null && (!this.deleteFieldValidate(allUserFieldNumberSet, fieldNumber.toString()))) {
                model.setValue(FIELDNAME, oldValue);
            } else {
                //清空预置字段的数据
                model.setValue(DISPLAYNAME, null, rowIndex);
                model.setValue(DATATYPE, null, rowIndex);
                model.setValue(FIELDNUMBER, null, rowIndex);
                model.setValue("originaldatatype", null, rowIndex);
            }
        } else if (GROUPFIELD.equals(property)) {
            // Clearing a group field resets its data type, sets effect to group ("0") and clears
            // the aggregate function.
            if (StringUtils.isBlank(newValue)) {
                model.setValue("groupdatatype", null, rowIndex);
                model.setValue("effect", "0", rowIndex);
                model.setValue("aggregatetype", null, rowIndex);
            } else {
                // A field already chosen on another group row is rejected with a tip. The new
                // value is cleared on the row's data object directly instead of through the model.
                DynamicObjectCollection entityGroup = model.getEntryEntity(ENTRY_GROUP);
                for (int i = 0; i < entityGroup.size(); i++) {
                    if (i == rowIndex) {
                        continue;
                    }
                    if (newValue.toString().equals(((DynamicObject) entityGroup.get(i)).getString(GROUPFIELD))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该字段不可重复选择。", "DataServiceEdit_26",
                                "fi-psa-formplugin", new Object[0]));
                        ((DynamicObject) entityGroup.get(rowIndex)).set(GROUPFIELD, null);
                        return;
                    }
                }
                // Otherwise the group row takes the data type of the field entry row with the same
                // number and starts as a plain group without an aggregate.
                DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_FIELD);
                for (DynamicObject dyn : entryEntity) {
                    if (newValue.toString().equals(dyn.getString(FIELDNUMBER))) {
                        model.setValue("groupdatatype", dyn.getString("datatype"), rowIndex);
                        model.setValue("effect", "0", rowIndex);
                        model.setValue("aggregatetype", null, rowIndex);
                    }
                }
            }
        } else if (SORTFIELD.equals(property)) {
            // Sort rows follow the same uniqueness rule; clearing a sort field also clears its
            // direction.
            if (StringUtils.isBlank(newValue)) {
                model.setValue("sort", null, rowIndex);
            } else {
                DynamicObjectCollection entitySort = model.getEntryEntity(ENTRY_SORT);
                for (int i = 0; i < entitySort.size(); i++) {
                    if (i == rowIndex) {
                        continue;
                    }
                    if (newValue.toString().equals(((DynamicObject) entitySort.get(i)).getString(SORTFIELD))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该字段不可重复选择。", "DataServiceEdit_26",
                                "fi-psa-formplugin", new Object[0]));
                        ((DynamicObject) entitySort.get(rowIndex)).set(SORTFIELD, null);
                        return;
                    }
                }
            }
        } else if (DATATYPE.equals(property)) {
            // A changed data type on a field row is copied to every group row using that field.
            // Non-numeric types force effect to group and lock and clear the aggregate. INT and
            // NUMBER lock the aggregate only while the row is a group, and leave aggregating rows
            // alone.
            Object fieldNumber = model.getValue(FIELDNUMBER, rowIndex);
            if (StringUtils.isNotBlank(fieldNumber)) {
                DynamicObjectCollection groupEntry = model.getEntryEntity(ENTRY_GROUP);
                // i is the group row index used by setEnable; it advances for every row, matched
                // or not.
                int i = 0;
                for (DynamicObject entry : groupEntry) {
                    if (fieldNumber.toString().equals(entry.getString(GROUPFIELD))) {
                        entry.set("groupdatatype", model.getValue(DATATYPE, rowIndex));
                        if (newValue != null && !newValue.equals(DataServiceTypeEnum.INT.getCode()) && (!newValue.equals(DataServiceTypeEnum.NUMBER.getCode()))) {
                            entry.set("effect", "0");
                            this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"aggregatetype"});
                            entry.set("aggregatetype", null);
                        } else if (newValue != null && (newValue.equals(DataServiceTypeEnum.INT.getCode()) || newValue.equals(DataServiceTypeEnum.NUMBER.getCode()))) {
                            if ("0".equals(entry.getString("effect"))) {
                                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"aggregatetype"});
                                entry.set("aggregatetype", null);
                            }
                        }
                    }
                    i++;
                }
                // Row objects were changed directly, so the group grid is redrawn explicitly.
                this.getView().updateView(ENTRY_GROUP);
            }
        } else if (DIMENSION.equals(property)) {
            // Picking a dimension on a filter row resets its compare type and clears its stored
            // value.
            DynamicObject dimension = (DynamicObject) changeData.getNewValue();
            this.initDimensionSettingRow(dimension, rowIndex);
        } else if ("effect".equals(property)) {
            // Effect "0" (group) disables and clears the aggregate function; effect "1"
            // (aggregate) enables it.
            if ("0".equals(newValue)) {
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"aggregatetype"});
                model.setValue("aggregatetype", null, rowIndex);
            } else if ("1".equals(newValue)) {
                this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"aggregatetype"});
            }
        } else if ("valuetext".equals(property)) {
            // Clearing the shown value text also drops the ids stored behind it, so the row does
            // not keep filtering on a value the user no longer sees.
            if (StringUtils.isBlank(newValue)) {
                model.setValue("valueids_tag", null, rowIndex);
            }
        }
    }

    /**
     * 设置维度的默认值，指标默认值，比较类型
     */
    private void initDimensionSettingRow(DynamicObject dimension, int rowIndex) {
        // Date dimensions default to between-and; every other type and a null dimension default to
        // in-list. The value text and ids are always cleared, because they were built for the old
        // compare type.
        IDataModel model = this.getModel();
        if (dimension != null) {
            String dimensiontype = dimension.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) { // 日期类型给予默认的日期选择器
                model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.getCode(), rowIndex);
            } else {
                model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
            }
        } else {
            model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
        }
        model.setValue("valuetext", null, rowIndex);
        model.setValue("valueids_tag", null, rowIndex);
    }


    /**
     * 切换指标值重新设置维度
     *
     * @param obj 指标id
     */
    private void initDimensionSetting(Object obj) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // necessityorg is cleared first, so a null or 0 index id leaves it empty.
        this.getModel().setValue("necessityorg", null);
        if (obj != null && !obj.equals(0L)) {
            // The updates below run between beginInit and endInit, and the filter entry and
            // base-info views are refreshed explicitly afterwards.
            model.beginInit();
            FAFIndexDynamicObject indexDynamicObject = FAFIndexDynamicObject.create(obj);
            FAFIndex root = indexDynamicObject.getRoot();
            this.getModel().setValue("necessityorg", root.getDimensionOrg());
            this.getModel().setValue("necessityperiod", root.getDimensionPeriod());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_FILTER);
            // Only filter rows that already have a dimension get their compare type reset; rows
            // without a dimension stay as they are.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (((DynamicObject) entryEntity.get(i)).getDynamicObject(DIMENSION) != null) {
                    initDimensionSettingRow(((DynamicObject) entryEntity.get(i)).getDynamicObject(DIMENSION), i);
                }
            }
        }
        model.endInit();
        view.updateView("entry_filter");
        view.updateView(FS_BASEINFO);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        // Gates operations by key. Save validates and stores the filter, preview and datasearch
        // check the model table, deleteentry checks field usage, and newentry limits the size of
        // the field entry.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("save")) {
            boolean success = this.prepareFilter();
            args.setCancel(!success);
        } else if (operateKey.equals("preview")) {
            // preview is cancelled when validateModelTable fails; that method shows its own tip.
            boolean validateModelTable = this.validateModelTable();
            args.setCancel(!validateModelTable);
        } else if (operateKey.equals("datasearch")) {
            boolean validateModelTable = this.validateModelTable();
            if (!validateModelTable) {
                // When the check fails because no model/index id can be found, a tip asks the user
                // to save the bill.
                Long modelOrIndexId = this.getModelId();
                if (modelOrIndexId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存数据服务。", "DataServiceEdit_17", "fi-psa-formplugin", new Object[0]));
                }
            }
            args.setCancel(!validateModelTable);

            //判断有无修改但未保存
            if (validateModelTable) {
                // datasearch also needs a saved, unchanged bill. A dirty flag or an entry row
                // without a primary key cancels it with a tip.
                if (model.getDataChanged() || this.hasUnsavedEntryRow()) {
                    this.getView().showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存数据服务。", "DataServiceEdit_18", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (operateKey.equals("deleteentry")) {
            //判断被删除的字段在分组，排序，过滤配置里是否被使用
            Map<String, Set<String>> allUserFieldNumberSet = this.getAllUserFieldNumberSet();
            EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRY_FIELD);
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, Object> fieldMap = new LinkedHashMap<>(selectRows == null ? 10 : selectRows.length);
            if (selectRows != null) {
                for (int selectRow : selectRows) {
                    if (StringUtils.isNotBlank(model.getValue(FIELDNUMBER, selectRow))) {
                        fieldMap.put(model.getValue(FIELDNUMBER, selectRow).toString(), model.getValue(FIELDNAME, selectRow));
                    }
                }
            }
            if (!fieldMap.isEmpty() && (!this.deleteFieldValidate(allUserFieldNumberSet, fieldMap))) {
                args.setCancel(true);
            }
        } else if ("newentry".equals(operateKey)) {
            int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
            // Cancels the add when the field entry already has exactly 30 rows.
            if (rowCount == 30) {

                this.getView().showTipNotification(ResManager.loadKDString("字段页签分录只允许添加30行。", "DataServiceEdit_24",
                        "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    /**
     * 判断各分录中是否有未保存的新增行，判断标准：pkvalue为0 或者为空
     *
     * @return true：存在未保存的新增行
     */
    private boolean hasUnsavedEntryRow() {
        // Reads the entries from the data entity directly. A row counts as new when its primary
        // key is null or parses to 0; for example, a sort row added after the last save has key 0
        // and blocks datasearch.
        IDataModel model = this.getModel();
        for (String entryKey : ENTRYKEYS) {
            DynamicObjectCollection entry = model.getDataEntity().getDynamicObjectCollection(entryKey);
            if (entry != null) {
                for (DynamicObject row : entry) {
                    Object pk = row.getPkValue();
                    if (pk == null || Long.parseLong(pk.toString()) == 0L) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验分析模型是否存在对应的表
     */
    public boolean validateModelTable() {
        // Returns true when the source has a usable table. Source "0" needs the analysis model's
        // designer view and "2" the index model's tablenumberview; "1" passes once an id exists. A
        // missing id fails after getModelId's tip, and a blank view fails with its own tip.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dataSource = dataEntity.getString(DATASOURCE);
        String tableNumberView = "";
        //获取关联的模型或指标Id
        Long modelOrIndexId = this.getModelId();
        if (modelOrIndexId == null) return false;
        if ("0".equals(dataSource)) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelOrIndexId);
            tableNumberView = dataSyncModel.getModeldesigner().getTableNumberView();

        } else {
            if ("1".equals(dataSource)) {
                return true;
            } else if ("2".equals(dataSource)) {
                Object indexModelObj = this.getModel().getValue(INDEXMODEL);
                if (indexModelObj != null) {
                    tableNumberView = ((DynamicObject) indexModelObj).getString("tablenumberview");
                }
            }
        }
        if (StringUtils.isBlank(tableNumberView)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据服务的分析模型/指标模型不存在。"
                    , "DataServiceEdit_22", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 保存前校验过滤条件并写入filtercondition_tag
     */
    private boolean prepareFilter() {
        IDataModel model = this.getModel();
        Object datasource = model.getValue(DATASOURCE);
        // Only sources "0" and "2" with a chosen model use the filter grid. Every other case,
        // including no source, lets save continue without touching filtercondition_tag.
        if (datasource == null || !(("0".equals(datasource.toString()) && model.getValue(ANALYSISMODEL) != null)
                || ("2".equals(datasource.toString()) && model.getValue(INDEXMODEL) != null))) {
            return true;
        }
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // A chosen model without a tablenumberview blocks save. The tip names that model.
        if (("2".equals(datasource.toString()) && StringUtils.isBlank(((DynamicObject) model.getValue("indexmodel")).getString("tablenumberview")))
                ||
                ("0".equals(datasource.toString()) && StringUtils.isBlank(((DynamicObject) model.getValue("analysismodel")).getString("tablenumberview")))) {
            String name = "2".equals(datasource.toString()) ? ((DynamicObject) model.getValue("indexmodel")).getString("name") : ((DynamicObject) model.getValue("analysismodel")).getString("name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("复制失败，请先创建模型表：%s", "DataServiceEdit_99", "fi-psa-formplugin", new Object[]{name})));
            return false;
        }
        // buildFilter(false) checks whether the condition parses against the grid's entity. A
        // failure cancels save and appends the parser's message to the tip.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        try {
            filterBuilder.buildFilter(false);
        } catch (Exception e) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询条件“过滤”页签语法有误，请修改。%s",
                    "DataServiceEdit_11", "fi-psa-formplugin", new Object[0]), e.getMessage()));
            return false;
        }
        //将FilterCondition转换为字符串存储并赋值给filtercondition_tag
        String conditionJson = SerializationUtils.toJsonString(filterCondition);
        this.getModel().setValue("filtercondition_tag", conditionJson);
        this.getView().updateView(FILTERCONDITION_TAG);
        return true;
    }


    /**
     * 添加数据服务:获取根据数据选中的数据服务值，用于创建新的数据服务
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The copydata operation passes the source bill as a Base64 string under copyDataEntity;
        // without it the form opens as a normal new bill.
        Object copyDataEntity = this.getView().getFormShowParameter().getCustomParam("copyDataEntity");
        if (StringUtils.isNotBlank(copyDataEntity)) {
            DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(copyDataEntity.toString());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_dataservice");
            // Builds a fresh psa_dataservice object and copies values field by field from the
            // source. Header fields are set directly, and each entry's rows are rebuilt as new row
            // objects of the target entry type.
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            //基本信息
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String key = entry.getKey();
                EntityType value = entry.getValue();
                Map<String, IDataEntityProperty> fields = value.getFields();
                // The header entity is the entry whose key equals the bill's own number; all other
                // keys are treated as entries.
                if ("psa_dataservice".equals(key)) {
                    for (String field : fields.keySet()) {
                        dynamicObject.set(field, dataEntity.get(field));
                    }
                } else {
                    if (value instanceof EntryType) {
                        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(key);
                        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(key);
                        // Entries with no rows in the source are skipped, leaving the new entry
                        // empty.
                        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject dynObj : dynamicObjectCollection) {
                            DynamicObject dyn = new DynamicObject(dynamicObjectType);
                            // Each new row is parented to the new bill before its fields are
                            // copied.
                            dyn.setParent(dynamicObject);
                            for (String field : fields.keySet()) {
                                dyn.set(field, dynObj.get(field));
                            }
                            if (ENTRY_FILTER.equals(value.getName())) {
                                // Filter rows also get valueids_tag copied explicitly, besides the
                                // entry's field loop.
                                dyn.set("valueids_tag", dynObj.get("valueids_tag"));
                            }
                            entryEntity.add(dyn);
                        }
                    }
                }
            }
            e.setDataEntity(dynamicObject);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取按钮标识
        String operateKey = args.getOperateKey();
        //获取操作结果
        OperationResult operationResult = args.getOperationResult();
        IDataModel model = this.getModel();
        // Runs only when the operation succeeded or returned no result at all.
        if (operationResult == null || operationResult.isSuccess()) {
            switch (operateKey) {
                //重新设置排序页签排序字段的主要关键字和次要关键字
                case "newentry_sort":
                // Any change in sort rows renumbers the primary/secondary labels.
                case "deleteentry_sort":
                case "moveentryup_sort":
                case "moveentrydown_sort":
                    this.setSortEntryProperty();
                    break;
                //删除字段之后刷新过滤列表
                case "deleteentry":
                    // After field rows are deleted, the filter columns and the group/sort combos
                    // are rebuilt from the remaining fields.
                    this.initFilterGrid();
                    this.reBuildComboItem();
                    break;
                case "preview":
                case "datasearch":
                    DataServiceQueryDTO queryDTO = this.buildDataServiceQueryDTO(operateKey);
                    // A null DTO means buildDataServiceQueryDTO has already shown a tip, so
                    // nothing is opened.
                    if (queryDTO == null) return;
                    ReportShowParameter rsp = new ReportShowParameter();
                    rsp.setFormId("psa_dataservicepreview");
                    // preview embeds the report in the dataview container at full width and 300px
                    // high. datasearch opens it in a new main tab.
                    if ("preview".equals(operateKey)) {
                        rsp.getOpenStyle().setShowType(ShowType.InContainer);
                        rsp.getOpenStyle().setTargetKey("dataview");
                        StyleCss styleCss = new StyleCss();
                        styleCss.setHeight("300px");
                        styleCss.setWidth("100%");
                        rsp.getOpenStyle().setInlineStyleCss(styleCss);
                        rsp.setCustomParam("preview", "preview");
                    } else {
                        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    }
                    int count = 0;

                    // 维度相关逻辑
                    if ("1".equals(queryDTO.getDataSource())) {
                        Map<String, Object> customParams = rsp.getCustomParams();
                        String filled = DataServiceQueryHelper.fillDimensionSetting(customParams, model.getDataEntity(), queryDTO.getModelOrIndexId(), true);
                        if (StringUtils.isNotBlank(filled)) {
                            this.getView().showTipNotification(filled);
                            break;
                        }
                        String comparisontype = (String) this.getModel().getValue("comparisontypes");
                        if (comparisontype == null) break;

                        customParams.put("pkValue", queryDTO.getModelOrIndexId());
                        customParams.put("comparisontype", comparisontype);
                        customParams.put("includeProcess", Boolean.FALSE.toString());

                        // mixParams copies the custom params and replaces the Base64 params and
                        // matchs values with their deserialized map and list, so the query gets
                        // real objects.
                        Map<String, Object> mixParams = new HashMap<>(10);
                        mixParams.putAll(customParams);

                        Object paramsJson = customParams.get("params");
                        if (paramsJson != null) {
                            LinkedHashMap<Long, Object[]> params = (LinkedHashMap<Long, Object[]>) SerializationUtils.deSerializeFromBase64(paramsJson.toString());
                            mixParams.put("params", params);
                        }

                        Object matchsJson = customParams.get("matchs");
                        if (matchsJson != null) {
                            List<Map<String, Object>> matchs = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(matchsJson.toString());
                            mixParams.put("matchs", matchs);
                        }
                        queryDTO.setMixParams(mixParams);
                    }

                    // Counts rows by walking the whole data set; try-with-resources closes it
                    // afterwards. A null set stops datasearch with a tip but lets preview continue
                    // with a count of 0.
                    try (DataSet dataServiceDataSet = DataServiceQueryHelper.getDataServiceDataSet(queryDTO, false)) {
                        if (dataServiceDataSet != null) {
                            while (dataServiceDataSet.hasNext()) {
                                dataServiceDataSet.next();
                                count++;
                            }
                        } else if ("datasearch".equals(operateKey)) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据未维护，请维护数据并保存。",
                                    "DataServiceEdit_PSA_1",
                                    "fi-psa-formplugin", new Object[0]));
                            break;
                        }
                    }
                    //加载 显示数据的行数
                    boolean dataChanged = model.getDataChanged();
                    model.setValue("textfield", String.format(ResManager.loadKDString("总共%1$s行数据，仅预览前10行。", //其中%1$s为数据行数
                            "DataServiceEdit_4", "fi-psa-formplugin", new Object[0]), count));
                    model.setDataChanged(dataChanged);

                    // The DTO travels to the report form as a Base64 string.
                    rsp.setCustomParam("DataServiceQueryDTO", SerializationUtils.serializeToBase64(queryDTO));
                    this.getView().setVisible(Boolean.TRUE, "dataview");
                    this.getView().showForm(rsp);
                    break;
                case "newdata"://新增数据服务
                    // newdata opens an empty data-service bill in a new tab.
                    BaseShowParameter bsp = new BaseShowParameter();
                    bsp.setFormId("psa_dataservice");
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(bsp);
                    break;
                case "copydata"://复制数据服务
                    bsp = new BaseShowParameter();
                    bsp.setFormId("psa_dataservice");
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // copydata serializes the current bill into copyDataEntity, which
                    // createNewData of the new form reads back.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    bsp.setCustomParam("copyDataEntity", SerializationUtils.serializeToBase64(dataEntity));
                    this.getView().showForm(bsp);
                    break;
                case "newentry_group":
                    // A new group row that starts as a plain group gets its aggregate cell locked.
                    DynamicObjectCollection entryGroup = this.getModel().getEntryEntity(ENTRY_GROUP);
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_GROUP);
                    if ("0".equals(((DynamicObject) entryGroup.get(rowIndex)).getString("effect"))) {
                        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"aggregatetype"});
                    }
                    break;
            }
        }
    }

    /**
     * 弹窗编辑或新增字段时的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A null return means the dialog closed without a choice, and nothing changes.
        Object result = e.getReturnData();
        if (result != null) {
            switch (actionId) {
                case FIELDNAME:
                    // The field picker returns DataServiceFieldDTO items; receiveField writes them
                    // from the current row on.
                    List<DataServiceFieldDTO> fieldList = (List<DataServiceFieldDTO>) result;
                    this.receiveField(fieldList);
                    break;
                case "setfilter":
                    ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
                    // Joins names and ids with commas and drops the trailing comma; the names are
                    // also cut to 200 characters. Rows A and B with keys 1 and 2 give "A,B" and
                    // "1,2".
                    if (data != null && !data.isEmpty()) {
                        StringBuilder nameBuilder = new StringBuilder();
                        StringBuilder idBuilder = new StringBuilder();
                        for (ListSelectedRow row : data) {
                            nameBuilder.append(row.getName()).append(',');
                            idBuilder.append(row.getPrimaryKeyValue()).append(',');
                        }
                        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                        IDataModel model = this.getModel();
                        // The last index is the text length minus the trailing comma, capped at
                        // 200. For "A,B," that is 3.
                        int cutLength = Math.min(nameBuilder.length() - 1, 200);
                        model.setValue("valuetext", nameBuilder.subSequence(0, cutLength), rowIndex);
                        model.setValue("valueids_tag", idBuilder.subSequence(0, idBuilder.length() - 1), rowIndex);
                    }
                    break;
                case "setfiltertext":
                    // Free text is stored whole in valueids_tag and shown cut to 200 characters.
                    String text = e.getReturnData() == null ? "" : (String) e.getReturnData();
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                    this.getModel().setValue("valueids_tag", text, rowIndex);
                    this.getModel().setValue("valuetext",
                            text.length() > 200 ? text.substring(0, 200) : text, rowIndex);
                    break;
                case "setfilterenums":
                    Object returnData = e.getReturnData();
                    rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                    // The enum picker returns a map with value and text keys; any other return
                    // type is ignored.
                    if (returnData instanceof Map) {
                        Map<String, String> map = FAFUtils.cast(returnData);
                        String valuetext = map.get("text") == null ? "" : map.get("text");
                        this.getModel().setValue("valueids_tag", map.get("value"), rowIndex);
                        this.getModel().setValue("valuetext",
                                valuetext.length() > 200 ? valuetext.substring(0, 200) : valuetext, rowIndex);
                    }
                    break;
                case "setmatchvariable":
                    String systemvariable = (String) e.getReturnData();
                    // A system variable is stored by its code, and its caption is shown as the
                    // value text.
                    FAFSystemVariableEnum variableEnum = FAFSystemVariableEnum.getEnum(systemvariable);
                    rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                    this.getModel().setValue("valueids_tag", systemvariable, rowIndex);
                    this.getModel().setValue("valuetext", variableEnum.getCaption(), rowIndex);
                    break;
                case "setdateRange":
                    // The date range is stored as returned, and its show text, cut to 200
                    // characters, is displayed.
                    FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
                    rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                    String showText = dateRange.getShowText() == null ? "" : dateRange.getShowText();
                    this.getModel().setValue("valueids_tag", dateRange.getDateRange(), rowIndex);
                    this.getModel().setValue("valuetext",
                            showText.length() > 200 ? showText.substring(0, 200) : showText, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断被删除字段在分组、排序、过滤中是否已被使用
     */
    public boolean deleteFieldValidate(Map<String, Set<String>> allUserFieldNumberSet, String fieldNumber) {
        // Returns true when no tab uses the field. Otherwise it shows one tip naming every tab
        // that contains it and returns false. An empty usage map or a null field always passes.
        if (allUserFieldNumberSet == null || allUserFieldNumberSet.isEmpty() || fieldNumber == null) {
            return true;
        }
        Set<String> tipSet = new HashSet<>(3);
        for (Map.Entry<String, Set<String>> entry : allUserFieldNumberSet.entrySet()) {
            if (entry.getValue().contains(fieldNumber)) {
                tipSet.add(entry.getKey());
            }
        }
        if (!tipSet.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "该字段被“%s”页签使用，请先删除该页签中的数据。", "DataServiceEdit_10", "fi-psa-formplugin", new Object[0]), String.join(",", tipSet)));
            return false;
        }
        return true;
    }

    /**
     * 判断被删除字段在分组、排序、过滤中是否已被使用
     */
    public boolean deleteFieldValidate(Map<String, Set<String>> allUserFieldNumberSet, Map<String, Object> fieldMap) {
        List<String> tips = new ArrayList<>(10);
        // With one field the single-field message is used. With several, one line is built for
        // each used field, all lines are shown in a single tip, and false is returned.
        if (allUserFieldNumberSet == null || allUserFieldNumberSet.isEmpty() || fieldMap == null) {
            return true;
        }
        if (fieldMap.size() == 1) {
            return this.deleteFieldValidate(allUserFieldNumberSet, fieldMap.keySet().stream().findFirst().get());
        }
        for (Map.Entry<String, Object> fieldMapEntry : fieldMap.entrySet()) {
            String fieldNumber = fieldMapEntry.getKey();
            String fieldName = fieldMapEntry.getValue() == null ? "" : fieldMapEntry.getValue().toString();
            Set<String> tipSet = new HashSet<>(3);
            for (Map.Entry<String, Set<String>> entry : allUserFieldNumberSet.entrySet()) {
                if (entry.getValue().contains(fieldNumber)) {
                    tipSet.add(entry.getKey());
                }
            }
            if (!tipSet.isEmpty()) {
                tips.add(String.format(ResManager.loadKDString(
                        "字段“%1$s”被“%2$s”页签使用，请先删除该页签中的数据。", "DataServiceEdit_25",
                        "fi-psa-formplugin", new Object[0]), fieldName, String.join(",", tipSet)));
            }
        }
        if (!tips.isEmpty()) {
            getView().showTipNotification(String.join("\n", tips));
            return false;
        }
        return true;
    }


    /**
     * 接收字段选择结果并写入字段分录
     */
    public void receiveField(List<DataServiceFieldDTO> fieldList) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Writes the picker result into the current field row; -1 means no row is current and
        // nothing happens.
        int rowIndex = (int) model.getEntryCurrentRowIndex(ENTRY_FIELD);
        if (rowIndex == -1) {
            return;
        }
        String oldValue = model.getValue(FIELDNUMBER, rowIndex) == null ? "" : model.getValue(FIELDNUMBER, rowIndex).toString();
        Map<String, Set<String>> allUserFieldNumberSet = this.getAllUserFieldNumberSet();
        // An empty result clears the row, which is allowed only when its old field is unused. The
        // row is deleted and a blank row is inserted at the same index, so positions do not shift.
        if (fieldList == null || fieldList.isEmpty()) {
            //清空行
            if (!this.deleteFieldValidate(allUserFieldNumberSet, oldValue)) {
                return;
            }
            model.deleteEntryRow(ENTRY_FIELD, rowIndex);
            model.insertEntryRow(ENTRY_FIELD, rowIndex);
        } else {
            //新增字段
            DataServiceFieldDTO field = fieldList.get(0);
            // Replacing the row's field with another one runs the same usage check. Picking the
            // same field again always passes.
            if (!field.getFieldNumber().equals(oldValue)
                    && !this.deleteFieldValidate(allUserFieldNumberSet, oldValue)) {
                return;
            }
            // datatype and originaldatatype start equal; buildDataServiceQueryDTO reads a later
            // difference as a requested type change.
            model.setValue(FIELDNUMBER, field.getFieldNumber(), rowIndex);
            model.setValue(FIELDNAME, field.getFieldName(), rowIndex);
            model.setValue(DATATYPE, field.getFieldType(), rowIndex);
            model.setValue("originaldatatype", field.getFieldType(), rowIndex);

            //插入行
            if (fieldList.size() > 1) {
                // Fields after the first go into rows the model appends; returned row i takes list
                // item i+1. Three fields on row 2 fill row 2 and then the two rows returned.
                int[] rows = model.appendEntryRow(ENTRY_FIELD, rowIndex, fieldList.size() - 1);
                for (int i = 0; i < rows.length; i++) {
                    int rowNum = rows[i];
                    if (i + 1 < fieldList.size()) {
                        field = fieldList.get(i + 1);
                        model.setValue(FIELDNUMBER, field.getFieldNumber(), rowNum);
                        model.setValue(FIELDNAME, field.getFieldName(), rowNum);
                        model.setValue(DATATYPE, field.getFieldType(), rowNum);
                        model.setValue("originaldatatype", field.getFieldType(), rowNum);
                    }
                }
            }
            view.updateView(ENTRY_FIELD);
        }
        //重新设置分组和排序字段的数据类型
        this.reBuildComboItem();

        //刷新过滤配置里的字段
        this.initFilterGrid();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every F7 first needs a data source; otherwise opening is cancelled with a tip.
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (this.getModel().getValue(DATASOURCE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“数据来源”。", "DataServiceEdit_5", "fi-psa-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        switch (key) {
            case ANALYSISMODEL:
                // Analysis models use the helper's model filter. Index models must be enabled and
                // have a tablenumberview that is not a single space; fasindexes must be enabled.
                // All lists show the newest first.
                QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(null);
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case INDEXMODEL:
                qFilter = new QFilter("enable", "=", "1")
                        .and(new QFilter("tablenumberview", "!=", " "));
                param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case FASINDEX:
                qFilter = new QFilter("enable", "=", "1");
                param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case DIMENSION:
                // The dimension F7 needs a model id and at least one selected field; otherwise
                // opening is cancelled.
                Long modelId = this.getModelId();
                if (modelId == null) {
                    evt.setCancel(true);
                    return;
                }
                List<String> selectFields = this.getModel().getEntryEntity(ENTRY_FIELD)
                        .stream()
                        .filter(x -> StringUtils.isNotBlank(x.getString(FIELDNUMBER)))
                        .map(d -> d.getString(FIELDNUMBER))
                        .collect(Collectors.toList());
                if (selectFields.isEmpty()) {
                    evt.setCancel(true);
                    return;
                }
                //根据模型和字段找到对应的维度
                List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(modelId);
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_FILTER);
                List<Object> selectIds = entrys.stream().map(dynamicObject -> dynamicObject.get("dimension_id")).collect(Collectors.toList());
                pkIds.removeAll(selectIds);
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("psa_dimension",
                        new QFilter[]{new QFilter("id", "in", pkIds).and("number", "in", selectFields)});
                evt.getCustomQFilters().add(new QFilter("id", "in", dimensionMap.keySet()));
                break;
            default:
                break;
        }
    }

    /**
     * 重新设置分组和排序字段的下拉项及分组的数据类型
     */
    public void reBuildComboItem() {
        // Rebuilds the group and sort combos from the field entry, with caption from fieldname and
        // value from fieldnumber. Group and sort rows can therefore only pick selected fields.
        // Each group row then takes the data type of its field; rows whose field has no type keep
        // their old one.
        ComboEdit sortComboEdit = (ComboEdit) this.getControl(SORTFIELD);
        ComboEdit groupComboEdit = (ComboEdit) this.getControl(GROUPFIELD);
        IDataModel model = this.getModel();
        DynamicObjectCollection fieldEntry = model.getEntryEntity(ENTRY_FIELD);
        if (fieldEntry != null) {
            //排序,分组的选项
            List<ComboItem> comboItemList = new ArrayList<>(fieldEntry.size());
            for (DynamicObject dyn : fieldEntry) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(dyn.getString(FIELDNAME)));
                comboItem.setValue(dyn.getString(FIELDNUMBER));
                comboItemList.add(comboItem);
            }
            sortComboEdit.setComboItems(comboItemList);
            groupComboEdit.setComboItems(comboItemList);
            //重新设置分组的数据类型
            Map<String, String> dataTypeMap = fieldEntry.stream().filter(x -> StringUtils.isNotBlank(x.getString(FIELDNUMBER))
                    && x.getString("datatype") != null).collect(Collectors.toMap(x -> x.getString(FIELDNUMBER), x -> x.getString("datatype")));
            DynamicObjectCollection groupEntry = model.getEntryEntity(ENTRY_GROUP);
            if (groupEntry != null) {
                for (DynamicObject dyn : groupEntry) {
                    String fieldNumber = dyn.getString(GROUPFIELD);
                    String dataType = dataTypeMap.get(fieldNumber);
                    if (dataType != null) {
                        dyn.set("groupdatatype", dataType);
                    }
                }
            }
            this.getView().updateView(ENTRY_GROUP);
        }
    }

    /**
     * 获取所有用户设置的字段
     */
    public Map<String, Set<String>> getAllUserFieldNumberSet() {
        // Maps each tab caption to the field numbers it uses and leaves out tabs that use nothing,
        // so an empty map means no field is in use.
        String dataSource = this.getModel().getValue(DATASOURCE) == null ? "" : this.getModel().getValue(DATASOURCE).toString();
        Map<String, Set<String>> allUserFieldNumberMap = new HashMap<>(10);
        DynamicObjectCollection groupEntry = this.getModel().getEntryEntity(ENTRY_GROUP);
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(ENTRY_SORT);

        Set<String> filterFields = new HashSet<>(0);
        // For sources "0" and "2", filter usage comes from the grid's posted rows kept in the page
        // cache under its key plus "_pd", read by each row's fieldName.
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            //高级条件控件
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
            IPageCache pageCache = filterGrid.getView().getService(IPageCache.class);
            String postDataJson = pageCache.get(filterGrid.getKey() + "_pd");
            List<Map<String, Object>> postData = Collections.emptyList();
            if (StringUtils.isNotBlank(postDataJson)) {
                postData = SerializationUtils.fromJsonStringToList(postDataJson, Map.class);
            }
            filterFields = postData.stream().map(x -> x.get("fieldName")).map(Object::toString).collect(Collectors.toSet());
        } else if ("1".equals(dataSource)) {
            // For source "1", filter usage is the dimension numbers of the filter entry rows.
            filterFields = this.getModel().getEntryEntity(ENTRY_FILTER).stream().map(x -> x.getString("dimension.number")).collect(Collectors.toSet());
        }
        Set<String> groupFields = groupEntry.stream().map(x -> x.getString(GROUPFIELD)).collect(Collectors.toSet());
        Set<String> sortFields = sortEntry.stream().map(x -> x.getString(SORTFIELD)).collect(Collectors.toSet());

        //获取所有已选字段编码集合
        if (!groupFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("分组", "DataServiceEdit_7", "fi-psa-formplugin", new Object[0]), groupFields);
        }
        if (!sortFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("排序", "DataServiceEdit_8", "fi-psa-formplugin", new Object[0]), sortFields);
        }
        if (!filterFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("过滤", "DataServiceEdit_9", "fi-psa-formplugin", new Object[0]), filterFields);
        }
        return allUserFieldNumberMap;
    }

    /**
     * 构建数据服务DTO
     */
    public DataServiceQueryDTO buildDataServiceQueryDTO(String operateKey) {
        DataServiceQueryDTO queryDTO = new DataServiceQueryDTO();
        //如果是手动刷新，主键id必须存在
        if ("datasearch".equals(operateKey)) {
            Object id = this.getModel().getValue("id");
            if (id == null || (Long) id == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据服务。", "DataServiceEdit_17", "fi-psa-formplugin", new Object[0]));
                return null;
            }
            queryDTO.setDataServiceId((Long) id);
        }
        queryDTO.setModelOrIndexId(this.getModelId());

        String datasource = this.getModel().getValue(DATASOURCE) == null ? "-1" : this.getModel().getValue(DATASOURCE).toString();
        queryDTO.setDataSource(datasource);

        String entityNumber = "";
        // Per source: an analysis model gives its entitynumber and system id. A fasindex uses its
        // model's view table only for category "0", and always gives its own system id. An index
        // model gives its view table and system id.
        if ("0".equals(datasource) && this.getModel().getValue(ANALYSISMODEL) != null) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(((DynamicObject) this.getModel().getValue(ANALYSISMODEL)).get("id"));
            entityNumber = dataSyncModel.getEntitynumber();
            queryDTO.setSystemId(dataSyncModel.getSystemId());
        } else if ("1".equals(datasource) && this.getModel().getValue(FASINDEX) != null) {
            long fasIndexId = ((DynamicObject) this.getModel().getValue(FASINDEX)).getLong("id");
            DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "psa_fasindex");
            if ("0".equals(fasIndex.getString("category"))) {
                long modelId = ((DynamicObject) this.getModel().getValue(FASINDEX)).getLong("model.id");
                DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
                entityNumber = dataSyncModel.getModeldesigner().getTableNumberView();
                queryDTO.setFasModelId(modelId);
            }
            queryDTO.setSystemId(fasIndex.getLong("system.id"));
        } else if ("2".equals(datasource) && this.getModel().getValue(INDEXMODEL) != null) {
            entityNumber = ((DynamicObject) this.getModel().getValue(INDEXMODEL)).getString("tablenumberview");
            queryDTO.setSystemId(((DynamicObject) this.getModel().getValue(INDEXMODEL)).getLong("system.id"));
        }
        queryDTO.setEntityNumber(entityNumber);

        //非分组或聚合字段，即需要查出来的字段
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENTRY_FIELD);
        // The query fields are all selected field numbers, in entry order.
        List<String> fieldNumberList = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString(FIELDNUMBER)))
                .map(x -> x.getString(FIELDNUMBER)).collect(Collectors.toList());
        // Column captions prefer displayname and fall back to fieldname.
        Map<String, String> fieldNameMap = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString(FIELDNUMBER)))
                .collect(Collectors.toMap(x -> x.getString(FIELDNUMBER),
                        x -> StringUtils.isBlank(x.getString("displayname")) ? x.getString(FIELDNAME) : x.getString("displayname")));
        // Only fields whose datatype differs from originaldatatype are sent as type changes.
        Map<String, DataServiceTypeEnum> dataServiceTypeEnumMap = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString(FIELDNUMBER)))
                .filter(x -> !x.getString(DATATYPE).equals(x.getString("originaldatatype")))
                .collect(Collectors.toMap(x -> x.getString(FIELDNUMBER), x -> DataServiceTypeEnum.getEnumByCode(x.getString(DATATYPE))));
        queryDTO.setChangeFieldTypeMap(dataServiceTypeEnumMap);
        queryDTO.setFieldNumberList(fieldNumberList);
        queryDTO.setFieldNameMap(fieldNameMap);

        //分组或聚合字段；聚合:aggregate map<字段名>聚合函数，分组: 放在groupbyField
        DynamicObjectCollection groupEntry = this.getModel().getEntryEntity(ENTRY_GROUP);
        // Effect "0" adds a group-by field, and "1" adds an aggregate with its function; both are
        // also recorded in the combined list.
        for (DynamicObject entry : groupEntry) {
            String groupField = entry.getString(GROUPFIELD);
            if (StringUtils.isNotBlank(groupField)) {
                String effect = entry.getString("effect");
                if ("0".equals(effect)) {
                    queryDTO.addGroupByField(groupField);
                } else if ("1".equals(effect)) {
                    queryDTO.addAggregate(groupField, entry.getString("aggregatetype"));
                }
                queryDTO.addGroupAndAggregateFieldList(groupField);
            }
        }

        //排序字段
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(ENTRY_SORT);
        // Sort rows are passed in row order, matching their primary/secondary labels.
        for (DynamicObject entry : sortEntry) {
            queryDTO.addSort(entry.getString(SORTFIELD), entry.getString("sort"));
        }

        // The grid condition is validated again and turned into a QFilter; a parse failure shows a
        // tip and returns null.
        if ("0".equals(datasource) || "2".equals(datasource)) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            try {
                filterBuilder.buildFilter(false);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询条件“过滤”页签语法有误，请修改。%s",
                        "DataServiceEdit_11", "fi-psa-formplugin", new Object[0]), e.getMessage()));
                return null;
            }
            QFilter qFilter = filterBuilder.getQFilter();
            queryDTO.setqFilter(qFilter);
        }
        // Entity ids are the prefixes before the first dot of the queried fields: all selected
        // fields without grouping, otherwise only group fields, as an aggregate's id would split
        // its groups. "index_pk.name" gives "index_pk"; a field without a dot gives nothing.
        if (queryDTO.getGroupAndAggregateFieldList().isEmpty()) {
            queryDTO.setFieldEntityIdSet(queryDTO.getFieldNumberList()
                    .stream()
                    .filter(x -> x.contains("."))
                    .map(x -> x.substring(0, x.indexOf(".")))
                    .collect(Collectors.toSet()));
        } else {
            queryDTO.setFieldEntityIdSet(queryDTO.getGroupByFieldList()
                    .stream()
                    .filter(x -> x.contains("."))
                    .map(x -> x.substring(0, x.indexOf(".")))
                    .collect(Collectors.toSet()));
        }
        return queryDTO;
    }


    private void doCompareTypeByBetweenAnd(String valueids) {
        // The date range result comes back under setdateRange, handled in closedCallBack.
        DialogDateRangePlugin.openBy(this, valueids, "setdateRange");
    }

    private void doCompareTypeByMatching(Object pkvalue, String valueids) {
        // Matching variables are offered only when the row's dimension is the organization
        // dimension of the fasindex root. requireNonNull throws when no fasindex is chosen, after
        // getFasindex's tip.
        FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(Objects.requireNonNull(this.getFasindex()).getPkValue());
        FAFIndex root = fobject.getRoot();
        DynamicObject dimOrg = root.getDimensionOrg();
        if (pkvalue.equals(dimOrg.getPkValue())) {//只有组织维度才允许匹配变量
            DialogMatchVariablePlugin.openBy(this, valueids, "setmatchvariable");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无支持该类型维度的匹配变量。",
                    "DataServiceEdit_16",
                    "fi-psa-formplugin", new Object[0]));
        }
    }

    private DynamicObject getFasindex() {
        // Returns the chosen fasindex, or null after a tip asking for one.
        DynamicObject dy = (DynamicObject) this.getModel().getValue(FASINDEX);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择“指标”。", "DataServiceEdit_15", "fi-psa-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * 显示显示筛选
     */
    public void showFilterForm(DynamicObject dimension, String valueids) {
        // Chooses the value picker by dimension type. Basedata opens an F7 on the source entity,
        // assistant data one on assistant-data details, enums a combo dialog preselected with the
        // stored value, other types a text input. Each returns under its own callback id.
        String dimensiontype = dimension.getString("dimensiontype");//维度类型
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            //基础资料
            QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimension);
            DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
            this.showF7FilterForm((String) baseData.getPkValue(), qFilter, valueids);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            this.showF7FilterForm("bos_assistantdata_detail", FAFIndexBusinessHelper.getQFilterByDimension(dimension), valueids);
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("items", FAFDimensionHelper.getValueMapItems(dimension));
            map.put("seleted", valueids);
            InputComboFormPlugin.openBy(this, dimension.getString("name"), map, "setfilterenums");//下拉选
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            InputTextFormPlugin.openBy(this, dimension.getString("name"), "setfiltertext");//输入文本
        }
    }

    /**
     * 基础资料的过滤
     */

    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {
        // The F7 parameters come from BaseDataUtil with the stored ids. The dimension filter, when
        // present, is added to its list filters, and the choice returns under setfilter.
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, true, pkIdsText);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "setfilter"));
        this.getView().showForm(lsp);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // Before an effect cell of a group row is edited, its combo is rebuilt from the row's data
        // type. INT and NUMBER offer group and aggregate; other or blank types offer group plus an
        // aggregate item built with its last flag false.
        String fieldKey = evt.getFieldKey();
        IDataModel model = this.getModel();
        if ("effect".equals(fieldKey)) {
            int rowIndex = evt.getRow();
            ComboEdit comboEdit = (ComboEdit) this.getControl("effect");
            List<ComboItem> comboItemList = new ArrayList<>(4);
            Object groupDataType = model.getValue("groupdatatype", rowIndex);
            if (groupDataType == null || StringUtils.isEmpty(groupDataType.toString())) {
                comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "DataServiceEdit_20", "fi-psa-formplugin", new Object[0])), "0"));
                comboItemList.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("聚合", "DataServiceEdit_21", "fi-psa-formplugin", new Object[0])), "1", false));
                comboEdit.setComboItems(comboItemList);
                return;
            }
            if (DataServiceTypeEnum.INT.getCode().equals(groupDataType.toString()) || DataServiceTypeEnum.NUMBER.getCode().equals(groupDataType.toString())) {
                comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "DataServiceEdit_20", "fi-psa-formplugin", new Object[0])), "0"));
                comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("聚合", "DataServiceEdit_21", "fi-psa-formplugin", new Object[0])), "1"));
            } else {
                comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "DataServiceEdit_20", "fi-psa-formplugin", new Object[0])), "0"));
                comboItemList.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("聚合", "DataServiceEdit_21", "fi-psa-formplugin", new Object[0])), "1", false));
            }
            comboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * CellClickListener requires this method; double clicks need no handling here.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }


}
