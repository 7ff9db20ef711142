/*
 * Edits a data-sync schema that binds an analysis system, an analysis model and a data source, and
 * maintains two grids: dimension mappings (dimensionmapentry) and measure mappings
 * (measuremapentry). Header changes cascade downward. Changing the system clears the model, data
 * source and both grids; changing the model clears the data source; changing the data source
 * validates the pair and then rebuilds and auto-matches both grids. Whenever rows must be read
 * against the schema, a DataSyncSchema is rebuilt from the current data entity through
 * BusinessDynamicObjectFactory, so helpers always see the latest grid values. Click handlers open
 * dialogs whose results come back through closedCallBackSafe, keyed by action id, and the refresh
 * methods recompute column visibility and row locks after each structural change.
 */
package kd.fi.psa.formplugin.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.absplugin.SafeAbstractFormPlugin;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.DataSyncBusinessHelper;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchema;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.field.DefaultCombo;
import kd.fi.psa.common.base.designer.field.DefaultDate;
import kd.fi.psa.common.base.designer.field.DefaultField;
import kd.fi.psa.common.base.designer.field.DefaultText;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.common.base.helper.FAFAnasystemSettingHelper;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.dialog.SyncDataConditionDialogPlugin;
import kd.fi.psa.formplugin.system.designer.NonBaseDataSelectFormPlugin;
import kd.fi.psa.formplugin.verification.GetValByConditionFormPlugin;
import kd.fi.psa.util.BaseDataUtil;

/**
 * Also acts as the F7 listener for the analysis model, data source and mapping-relationship
 * fields, so every lookup it opens is narrowed in beforeF7Select to values that fit the rest of
 * the header.
 */
public class SyncDataSchemaEdit extends SafeAbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to record validation failures from validateAnaModelAndDataSource at info level.
     */
    private static final Log logger = LogFactory.getLog(SyncDataSchemaEdit.class);
    /**
     * Page-cache key for the field-tree JSON used by the measure condition dialog. showCondition
     * builds it lazily, and resetDimensionAndMeasureEntry drops it when the data source changes,
     * so a new source gets a new tree.
     */
    private static final String PAGE_FIELDNODE = "fieldnode";
    /**
     * The analysis system is stored under "model" while the analysis model uses "analysismodel";
     * swapping these two constants changes which cascade runs in propertyChangedSafe.
     */
    private static final String FIELD_SYSTEM = "model";
    private static final String FIELD_MODEL = "analysismodel";
    private static final String FIELD_DATASOURCE = "datasource";

    // 起始维度
    private static final String ENTRY_F_DIMENSIONFIELD_NAME = "dimensionfieldname";
    /**
     * Holds the source field key, while the *_NAME constant above holds its display text, which is
     * the cell the user clicks; the two are always written as a pair.
     */
    private static final String ENTRY_F_DIMENSIONFIELD = "dimensionfield";
    /**
     * Display text of the default value; the stored value sits in dimdefaultvalue, and editing
     * this text copies it into that field through propertyChangedSafe.
     */
    private static final String ENTRY_F_DIM_DEFAULT_VALUE_NAME = "dimdefaultvaluename";
    private static final String ENTRY_F_DIM_DEFAULT_VALUE = "dimdefaultvalue";

    private static final String ENTRY_DIMENSION = "dimensionmapentry";
    /**
     * Readable condition text on a dimension row; its payload is kept in the tag field below and
     * is cleared whenever this text is blanked.
     */
    private static final String ENTRY_F_DIMCONDITIONDESC = "dimconditiondesc";
    private static final String ENTRY_F_DIMCONDITIONVAL = "dimconditionval_tag";

    // 取数
    private static final String ENTRY_MEASURE = "measuremapentry";
    /**
     * Display name of the measure dimension field; the key it names is stored in "dimmeasurefield"
     * on the same row.
     */
    private static final String ENTRY_F_DIMMEASURE_FIELDNAME = "dimmeasurefieldname";

    /**
     * Both the column-to-row text and the condition description keep their payload in the measure
     * row's condition_tag, so clearing either one clears that tag.
     */
    private static final String ENTRY_F_COL2ROWTXT = "col2rowtxt";
    private static final String ENTRY_F_CONDITION_TXT = "conditiondesc";

    // 选择自助维度字段
    private static final String ACTION_SET_SOURCE_DIMENSIONFIELD = "setsourcedimensionfield";
    // 选择度量维度字段
    private static final String ACTION_SET_SOURCE_MEASUREFIELD = "setsourcemeasurefield";
    // "取数条件"回调事件ID
    private static final String ACTION_SET_MEASURECONDITION = "measurecondition";
    // 选择起始维度的值 dimconditiondesc回调事件ID
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    /**
     * Cancels opening when the caller lacks permission on psa_anasystemsetting, checked against
     * the show parameter; the cancel message comes from the same helper, so the user sees why the
     * form did not open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "psa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting"));
            }
        }
    }

    /**
     * Text fields that open dialogs get click listeners routed to clickSafe, the advcontoolbarap
     * toolbar is routed to itemClickSafe, and the three base-data fields get F7 filtering. A new
     * dialog field must be registered here as well as handled in clickSafe.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(ENTRY_F_DIMENSIONFIELD_NAME, ENTRY_F_DIM_DEFAULT_VALUE_NAME, ENTRY_F_DIMMEASURE_FIELDNAME);
        addClickListeners(ENTRY_F_DIMCONDITIONDESC);
        addClickListeners(ENTRY_F_CONDITION_TXT, ENTRY_F_COL2ROWTXT);
        addItemClickListeners("advcontoolbarap");
        BasedataEdit analysisModel = this.getControl(FIELD_MODEL);
        analysisModel.addBeforeF7SelectListener(this);
        BasedataEdit dataSource = this.getControl(FIELD_DATASOURCE);
        dataSource.addBeforeF7SelectListener(this);
        BasedataEdit mappingRelation = this.getControl("mappingrelationship");
        mappingRelation.addBeforeF7SelectListener(this);
    }

    /**
     * Each branch cancels the lookup with a tip when a prerequisite header field is empty;
     * otherwise it replaces the list filter of the F7 about to open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        if (FIELD_MODEL.equals(key)) {
            // A model can only be picked after a system, because the system id feeds
            // getAllModelQFilter to list that system's models.
            Object analysisSystem = getModel().getValue("model");
            if (analysisSystem == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFSyncDataSchemaEdit_1",
                        "fi-psa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
            QFilter filter = ModelBusinessServiceHelper.getAllModelQFilter(((DynamicObject) analysisSystem).get("id"));
            lsp.getListFilterParameter().setFilter(filter);
        } else if (FIELD_DATASOURCE.equals(key)) {
            DynamicObject analysisModel = (DynamicObject) getModel().getValue(FIELD_MODEL);
            if (analysisModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "FAFSyncDataSchemaEdit_2", "fi-psa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // For the data source, a DataSyncModel is built from the chosen model, and an
            // EntitySyncSchema over the current data entity returns the filter of data sources it
            // can match; the third constructor argument is passed as null.
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(analysisModel.getPkValue());

            EntitySyncSchema syncSchema = new EntitySyncSchema(getModel().getDataEntity(), dataSyncModel, null);
            QFilter qFilter = syncSchema.matchDataSources();

            ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
            lsp.getListFilterParameter().setFilter(qFilter);
        } else if ("mappingrelationship".equals(key)) {
            // The row comes from the event, so the filter is computed for the dimension of the row
            // being edited, not for the grid's current row.
            int row = event.getRow();
            Long dimensionPkvalue = (Long) getModel().getValue("dimension_id", row);

            DataSyncSchema<? extends DataSource> syncSchema =
                    BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));

            Set<Long> mappingIds;
            // GL balance mapping is used only when all three conditions hold: the row's dimension
            // is the model's period field, the period entity is psa_analysisperiod and the data
            // source entity is gl_balance. In every other case matchMapping supplies the candidate
            // ids.
            if (dimensionPkvalue.equals(syncSchema.getSyncModel().getPeriodField().getLong("id"))
                    && syncSchema.getSyncModel().getPeriodEntitynumber().equals("psa_analysisperiod")
                    && syncSchema.getDataSource().getEntityNumber().equals("gl_balance")) {
                mappingIds = syncSchema.matchGlBalanceMapping(dimensionPkvalue);
            } else {
                mappingIds = syncSchema.matchMapping(dimensionPkvalue);
            }

            ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
            // The list is limited to the computed ids with single selection, since a dimension row
            // holds exactly one mapping relationship.
            lsp.getListFilterParameter().setFilter(new QFilter("id", "in", mappingIds));
            lsp.setMultiSelect(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When opened from the analysis system page with a positive anaSystemId custom parameter,
        // the system is preset and locked, and bizapp is filled from that setting's modulerange. A
        // null or non-positive id leaves the form blank and editable.
        super.afterCreateNewData(e);
        // 在分析体系界面新增 带过来的
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            this.getModel().setValue(FIELD_SYSTEM, anaSystemId);
            // 锁住分析体系字段
            this.getView().setEnable(false, FIELD_SYSTEM);
            // 设置 所属应用字段
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(anaSystemId);
            getModel().setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        try {
            initDimensinMeasureEntryRow();
            resetEntryMeasureSelectSetting();
            refreshEntrySetting();
            this.getModel().setDataChanged(false);
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        try {
            initDimensinMeasureEntryRow();
            resetEntryMeasureSelectSetting();
            refreshEntrySetting();
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            AnalysisSystemConfigEdit.refreshParentPageAfterSave(getView());
        }
    }

    @Override
    public void propertyChangedSafe(PropertyChangedArgs e) {

        ChangeDataDTO dto = new ChangeDataDTO(e);
        switch (dto.getPropName()) {
            // A system change clears everything below it (see changeModel), including bizapp when
            // the system is emptied.
            case FIELD_SYSTEM:
                changeModel((DynamicObject) dto.getNewValue());
                break;
            case FIELD_MODEL:
                // Only the data source is cleared here; emptying the grids is left to the
                // data-source branch below, which accepts a null source and resets both grids.
                getModel().setValue(FIELD_DATASOURCE, null);
                break;
            case FIELD_DATASOURCE:
                // A new data source is kept only if the schema validates. Otherwise the old value
                // is restored between beginInit and endInit, so the restore does not re-enter this
                // branch, and updateView then shows the restored value.
                if (validateAnaModelAndDataSource()) {
                    resetDimensionAndMeasureEntry();
                } else {
                    getModel().beginInit();
                    getModel().setValue(FIELD_DATASOURCE, dto.getOldValue());
                    getModel().endInit();
                    getView().updateView(FIELD_DATASOURCE);
                }
                break;
            case ENTRY_F_DIMENSIONFIELD_NAME:
                // Clearing the display name also clears the row's field key and its condition text
                // and tag, since a condition on a source field means nothing without that field.
                if (StringUtils.isEmpty(Objects.toString(dto.getNewValue(), ""))) {
                    getModel().setValue(ENTRY_F_DIMENSIONFIELD, null, dto.getRowIndex());
                    getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, dto.getRowIndex());
                    getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, dto.getRowIndex());
                }
                break;
            case ENTRY_F_DIMENSIONFIELD:
            // A changed source dimension field or measure field reloads the combo items for
            // dimension select type, measure select type and measure field from a freshly built
            // schema.
            case "measurefield":
                resetEntryMeasureSelectSetting();
                break;
            case "selecttype":
                // Changing a measure's select type discards everything set under the previous
                // type: condition tag, measure dimension field and name, and column-to-row text.
                // These calls omit a row index. The type-specific columns are then shown or hidden
                // again.
                getModel().setValue("condition_tag", null);
                getModel().setValue("dimmeasurefield", null);
                getModel().setValue(ENTRY_F_DIMMEASURE_FIELDNAME, null);
                getModel().setValue(ENTRY_F_COL2ROWTXT, null);
                refreshMeasureEntryVisible();
                break;
            case "dimdefaultvaluename":
                // Copies the new display text into the stored default value of the changed
                // dimension row; the NonBaseDataDimension callback writes both fields in init mode
                // to avoid this copy.
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, dto.getNewValue(), dto.getRowIndex());
                break;
            case "dimensionselecttype":
                int rowIndex = dto.getRowIndex();
                // Choosing column-to-row is refused in these cases: the row's target dimension is
                // the model's org dimension, it is the period dimension, it has the date scene
                // type, or a measure row already has column-to-row text. Checks run in that order;
                // the first failure resets the type to empty, shows a tip and returns.
                if (Objects.equals(DimensionSelectTypeEnum.COL2ROW.getCode(), dto.getNewValue())) {
                    DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModel()
                            .getValue("analysismodel_id"));
                    // 目标模型组织维度不为空不能选列转行
                    DynamicObject dimension = (DynamicObject) getModel().getValue("dimension", rowIndex);
                    if (dataSyncModel.isOrg(dimension)) {
                        getView().showTipNotification(ResManager.loadKDString("目标模型维度为“组织”必要维度时，“取值类型”不可设置为列转行。"
                                , "FAFSyncDataSchemaEdit_19", "fi-psa-formplugin", new Object[0]));
                        // The return skips the row clearing further down for this pass, so the
                        // row's existing settings are left as they were.
                        getModel().setValue("dimensionselecttype", "");
                        return;
                    }
                    // 目标模型时间还期间不为空不能选列转行
                    if (dataSyncModel.isPeriod(dimension)) {
                        getView().showTipNotification(ResManager.loadKDString("目标模型维度为“时间/期间”必要维度时，“取值类型”不可设置为列转行。"
                                , "FAFSyncDataSchemaEdit_20", "fi-psa-formplugin", new Object[0]));
                        getModel().setValue("dimensionselecttype", "");
                        return;
                    }
                    // 目标模型时间维度不为空不能选列转行
                    if (FAFDimensionTypeEnum.DATE.eqScene(dimension)) {
                        getView().showTipNotification(ResManager.loadKDString("目标模型维度的维度类型为“时间维度”时，“取值类型”不可设置为列转行。"
                                , "FAFSyncDataSchemaEdit_21", "fi-psa-formplugin", new Object[0]));
                        getModel().setValue("dimensionselecttype", "");
                        return;
                    }

                    if (!isEnableCol2Row()) {
                        getView().showTipNotification(ResManager.loadKDString("请先清空度量的列转行配置。"
                                , "FAFSyncDataSchemaEdit_22", "fi-psa-formplugin", new Object[0]));
                        getModel().setValue("dimensionselecttype", "");
                        return;
                    }

                    // Only one row may be column-to-row, so the first other row holding that type
                    // is reset to empty. The break relies on this very rule keeping at most one
                    // such row.
                    int entryRowCount = getModel().getEntryRowCount(ENTRY_DIMENSION);
                    for (int i = 0; i < entryRowCount; i++) {
                        if (i != rowIndex) {
                            Object type = getModel().getValue("dimensionselecttype", i);
                            if (Objects.equals(type, DimensionSelectTypeEnum.COL2ROW.getCode())) {
                                getModel().setValue("dimensionselecttype", "", i);
                                break;
                            }
                        }
                    }
                }
                // Every accepted change of select type wipes the row's source field, condition,
                // mapping relationship and default value, because each belongs to a particular
                // select type. Dimension column visibility is then recomputed for the new mix of
                // types.
                getModel().setValue(ENTRY_F_DIMENSIONFIELD, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMENSIONFIELD_NAME, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                // 映射关系与默认值字段都填充清空，且不管枚举类型、固定值、维度字段类型，都需要清空
                getModel().setValue("mappingrelationship", null, rowIndex);
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, null, rowIndex);
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, null, rowIndex);
                refreshDimensionEntryVisible();
                break;
            case ENTRY_F_DIMMEASURE_FIELDNAME:
                // Emptying the measure field name also drops its key, so the row never keeps a key
                // without a visible name.
                if (StringUtils.isEmpty(Objects.toString(dto.getNewValue(), ""))) {
                    getModel().setValue("dimmeasurefield", null, dto.getRowIndex());
                }
                break;
            case ENTRY_F_DIMCONDITIONDESC:
                // A blank condition description drops the condition tag of the same row.
                if (StringUtils.isBlank(dto.getNewValue())) {
                    getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, dto.getRowIndex());
                }
                break;
            // Column-to-row text on any measure row locks the dimension rows already set to
            // column-to-row (see isEnableCol2Row), so the dimension grid must be refreshed after
            // either text changes.
            case ENTRY_F_CONDITION_TXT:
            case ENTRY_F_COL2ROWTXT:
                // 度量的条件
                if (StringUtils.isBlank(dto.getNewValue())) {
                    getModel().setValue("condition_tag", null, dto.getRowIndex());
                }
                // 控制度量列转行在维度上可修改
                refreshDimensionEntryVisible();
                break;
            // A new mapping relationship can add or remove target dimension rows, and the
            // select-type mix of the grid changes with it, so visibility is refreshed afterwards.
            case "mappingrelationship":
                // 更改映射分录，增加或删除目标模型维度分录
                changeMappingRelationShip();
                refreshDimensionEntryVisible();
                break;
            default:
                break;
        }

    }

    /**
     * 更改映射关系时，增加分录行，并删除原有的分录行
     */
    private void changeMappingRelationShip() {
        // The schema is built from the data entity that already holds the newly chosen
        // relationship, so getAllMappingSourceDimension reflects that choice.
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));

        Set<Long> sourceDimensions = syncSchema.getAllMappingSourceDimension();

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_DIMENSION);

        // Ids of the dimensions already in the grid, of any select type, so no dimension gets a
        // second row.
        Set<Long> targetDimensions = entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("dimension_id"))
                .collect(Collectors.toSet());

        // Rows are added and deleted in init mode, so the new rows raise no property-change
        // cascades; endInit and updateView at the end push the result to the grid.
        getModel().beginInit();
        for (Long sourceDimension : sourceDimensions) {
            if (targetDimensions.contains(sourceDimension)) {
                continue;
            }

            // Each missing dimension gets a new row tagged MAPPING_DIM, and the cleanup pass below
            // removes only rows carrying that tag.
            int entryRow = getModel().createNewEntryRow(ENTRY_DIMENSION);
            getModel().setValue("dimension", sourceDimension, entryRow);
            getModel().setValue("dimensionselecttype", DimensionSelectTypeEnum.MAPPING_DIM.getCode(), entryRow);
        }

        // The cleanup removes MAPPING_DIM rows whose dimension is no longer a mapping source; rows
        // of other types stay. Example: sources {10,20}, grid [10 MAPPING_DIM, 30 MAPPING_DIM, 40
        // SOURCE_DIMENSION]. The first pass appends 20, and then the row at index 1 (dimension 30)
        // is deleted.
        List<Integer> list = new ArrayList<>();

        // The grid is read again after the inserts, so the collected indexes match the current
        // rows.
        DynamicObjectCollection entryEntity2 = getModel().getEntryEntity(ENTRY_DIMENSION);
        for (int i = 0; i < entryEntity2.size(); i++) {
            DynamicObject entry = entryEntity2.get(i);
            // 移除变更映射关系后，取值类型为通过映射带入维度的分录行
            if (DimensionSelectTypeEnum.MAPPING_DIM.getCode().equals(entry.getString("dimensionselecttype"))
                    && !sourceDimensions.contains(entry.getLong("dimension_id"))) {
                list.add(i);
            }
        }

        if (!list.isEmpty()) {
            // All indexes are deleted in one call, so earlier deletions do not shift the positions
            // of later ones.
            int[] intArray = list.stream().mapToInt(Integer::intValue).toArray();
            getModel().deleteEntryRows(ENTRY_DIMENSION, intArray);
        }

        getModel().endInit();
        getView().updateView(ENTRY_DIMENSION);
    }


    @Override
    public void clickSafe(EventObject evt) {
        // Routes clicks on the registered text fields to their dialogs; each dialog's result comes
        // back through closedCallBackSafe under its own action id.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case ENTRY_F_DIMENSIONFIELD_NAME:
                showSelectSourceDimensionDialog();
                break;
            case ENTRY_F_DIMCONDITIONDESC:
                showDimensionConditionDialog();
                break;
            case ENTRY_F_DIMMEASURE_FIELDNAME:
                showSelectSourceMeasureDialog();
                break;
            case ENTRY_F_CONDITION_TXT:
                showCondition();
                break;
            case ENTRY_F_COL2ROWTXT:
                showCol2RowInput();
                break;
            case ENTRY_F_DIM_DEFAULT_VALUE_NAME:
                showDefaultValueSelectPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClickSafe(ItemClickEvent evt) {
        // The automatch toolbar item runs dimension matching in autoMatch mode on rows still
        // lacking a source field, then refreshes visibility and redraws the dimension grid.
        String itemKey = evt.getItemKey();
        if ("automatch".equals(itemKey)) {
            matchDimensionEntry("autoMatch");
            refreshEntrySetting();
            getView().updateView(ENTRY_DIMENSION);
        }
    }

    /**
     * 对话框确认后选择自助分录的字段数据，然后设置回模型相应的字段中
     */
    @Override
    public void closedCallBackSafe(ClosedCallBackEvent event) {
        // Dispatches on the action id set when each dialog was opened; every branch writes into
        // the current row of the grid the dialog was opened from.
        String actionId = event.getActionId();
        // The field dialog returns a map of field key to display name. Only its first entry is
        // written to the current dimension row, and a result that is not a map leaves the row
        // unchanged.
        if (ACTION_SET_SOURCE_DIMENSIONFIELD.equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {

                @SuppressWarnings("unchecked")
                Map<String, String> selectFields = (Map<String, String>) FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, next.getValue(), dimensionEntryIndex);
                    model.setValue(ENTRY_F_DIMENSIONFIELD, next.getKey(), dimensionEntryIndex);
                }
            }
        } else if (ACTION_SET_MEASURECONDITION.equals(actionId)) {
            // The condition dialog returns JSON. It is stored raw in condition_tag and
            // deserialized only to show its description; a blank result leaves the row unchanged.
            String returnData = (String) event.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                CRValByConditions valByConditions = (CRValByConditions) SerializationUtils.fromJsonString(returnData,
                        CRValByConditions.class);
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
                getModel().setValue("condition_tag", returnData, currentRowIndex);
                getModel().setValue("conditiondesc", valByConditions.getDescription(), currentRowIndex);
            }

        } else if ("DatabaseOrAssistantDimension".equals(actionId)) { // 基础资料/选择辅助资料，以及维度非通用类
            // F7 result for base data, assistant data and period dimensions: TagTextFiledData
            // turns the returned selection into the name and value pair and writes both into the
            // dimension grid.
            TagTextFiledData filedData = new TagTextFiledData(ENTRY_F_DIM_DEFAULT_VALUE_NAME, ENTRY_F_DIM_DEFAULT_VALUE);
            filedData.callBackValue(event.getReturnData());
            filedData.fillValue(getModel());
        } else if ("NonBaseDataDimension".equals(actionId)) {
            //默认值维度非基础资料、辅助资料的，更新默认值
            DefaultField returnData = (DefaultField) event.getReturnData();

            // A null result leaves the row unchanged.
            if (returnData == null) {
                return;
            }
            // The value is stored and the name is shown. Text uses the same string for both. A
            // date is stored as yyyy-MM-dd text, and a missing date leaves both null, which clears
            // the default. A combo stores the key and shows the title whose key matches in the
            // enum map, or null when none matches.
            String value = null, name = null;
            switch (returnData.getType()) {
                case TEXT:
                    value = ((DefaultText)returnData).getValue();
                    name = value;
                    break;
                case DATE:
                    Date date = ((DefaultDate)returnData).getDate();
                    if(date != null) {
                        value = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        name = value;
                    }
                    break;
                case COMBO:
                    DefaultCombo combo = (DefaultCombo)returnData;
                    Map<String, String> comboEnumMap = combo.getComboEnumMap();
                    value = combo.getValue();
                    name = comboEnumMap.entrySet().stream().filter(entry -> entry.getKey().equals(combo.getValue()))
                            .map(Map.Entry::getValue).findFirst().orElse(null);
                    break;
                // Any other default field type is rejected with a business exception.
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型", "FAFSyncDataSchemaEdit_9",
                            "fi-psa-formplugin", new Object[0]));
            }

            int dimensionEntryIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Both fields are set in init mode, so writing the name does not fire the
            // dimdefaultvaluename branch of propertyChangedSafe, which would copy a combo's title
            // over its stored key.
            getModel().beginInit();
            getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, value, dimensionEntryIndex);
            getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, name, dimensionEntryIndex);
            getModel().endInit();
            refreshEntrySetting();
            getView().updateView(ENTRY_DIMENSION);
        } else if (ACTION_SET_SOURCE_MEASUREFIELD.equals(actionId)) {
            // Same handling as the dimension field dialog, but the first entry is written to the
            // current measure row as dimmeasurefield and its display name.
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> selectFields = (Map<String, String>) FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_MEASURE);
                    model.setValue(ENTRY_F_DIMMEASURE_FIELDNAME, next.getValue(), dimensionEntryIndex);
                    model.setValue("dimmeasurefield", next.getKey(), dimensionEntryIndex);
                }
            }
        } else if (ACTIONID_SET_VALUE_BYDIALOG.equals(actionId) && event.getReturnData() != null) {
            // The condition dialog returns a TagTextFiledData, which writes its own description
            // and tag values into the model.
            TagTextFiledData data = (TagTextFiledData) FAFUtils.cast(event.getReturnData());
            if (data != null) {
                data.fillValue(getModel());
            }
        }
    }

    /**
     * 重置取数映射和维度映射分录数据
     */
    private void resetDimensionAndMeasureEntry() {
        // 重置行数据
        getModel().deleteEntryData(ENTRY_DIMENSION);
        // Both grids are emptied first, so switching the data source discards all manual mapping.
        // Rebuilding happens only when both the model and the data source are set.
        getModel().deleteEntryData(ENTRY_MEASURE);

        DynamicObject analysisModel = (DynamicObject) getModel().getValue(FIELD_MODEL);
        DynamicObject dataSource = (DynamicObject) getModel().getValue(FIELD_DATASOURCE);
        if (analysisModel != null && dataSource != null) {
            // Rows must exist before combo items, field matching in matchImport mode and measure
            // matching can act on them. Visibility is computed last, and the cached field tree is
            // dropped because it was built for the previous data source.
            initDimensinMeasureEntryRow();
            resetEntryMeasureSelectSetting();
            matchDimensionEntry("matchImport");
            matchImportMeasureEntry();
            refreshEntrySetting();
            getPageCache().remove(PAGE_FIELDNODE);
        }
        getView().updateView(ENTRY_DIMENSION);
        getView().updateView(ENTRY_MEASURE);
    }

    /**
     * 刷新数据选择字段是否可见，以及维度数据取值设置是否可编辑
     */
    private void refreshEntrySetting() {
        // 维度取值设置
        refreshDimensionEntryVisible();
        // 取数设置
        refreshMeasureEntryVisible();
    }

    /**
     * Recomputes per-row locks and column visibility for the dimension grid from the current row
     * values and data source type; called after every change that alters select types.
     */
    private void refreshDimensionEntryVisible() {
        // Computed once for all rows: a column-to-row row stays editable only while no measure row
        // holds column-to-row text.
        Boolean isEnableCol2Row = isEnableCol2Row();
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModel()
                .getValue("analysismodel_id"));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_DIMENSION);
        boolean showDimconditiondesc = false;
        Set<String> dimensionselecttypeSet = new HashSet<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Object object = dynamicObject.get("dimension_id");
            // 维度是必要维度 则不可设置起始维度的过滤条件
            boolean necessity = dataSyncModel.isNecessity(object);
            if (necessity) {
                getView().setEnable(Boolean.FALSE, i, ENTRY_F_DIMCONDITIONDESC);
            }
            // 取值类型为数据源维度且不是必要维度时，才需要显示字段过滤
            String dimensionselecttype = dynamicObject.getString("dimensionselecttype");
            if (StringUtils.isNotEmpty(dimensionselecttype)) {
                // The condition column is shown when at least one non-required row uses
                // SOURCE_DIMENSION; blank select types are not collected.
                if (!necessity && DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionselecttype)) {
                    showDimconditiondesc = true;
                }
                dimensionselecttypeSet.add(dimensionselecttype);
            }
            if (DimensionSelectTypeEnum.COL2ROW.getCode().equals(dimensionselecttype)) {
                // Rows already set to column-to-row are locked while measures carry column-to-row
                // text, so the user must clear that text first.
                getView().setEnable(isEnableCol2Row, i, "dimensionselecttype");
            }
        }

        // 字段起始维度的过滤
        getView().setVisible(showDimconditiondesc, ENTRY_F_DIMCONDITIONDESC);
        // 根据选择的取值方式，设置对应的字段可见
        getView().setVisible(Boolean.FALSE, ENTRY_F_DIMENSIONFIELD_NAME, "mappingrelationship",
                ENTRY_F_DIM_DEFAULT_VALUE_NAME);
        // The three type-specific columns were hidden just above; here the control of each select
        // type used on any row is shown again, so a column is visible when at least one row needs
        // it.
        for (DimensionSelectTypeEnum value : DimensionSelectTypeEnum.values()) {
            if (dimensionselecttypeSet.contains(value.getCode())) {
                getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }
        // 存货期间余额数据源，期间维度不可编辑
        Object value = getModel().getValue(FIELD_DATASOURCE);
        // For inventory period balance sources, the model's period dimension row gets its select
        // type set to a single space and is locked together with its source field name. For BCM
        // and EPM sources the condition column is hidden whatever the rows contain.
        if (value instanceof DynamicObject) {
            DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(((DynamicObject) value).getPkValue());
            DataSourceTypeEnum type = dataSource.getType();
            if (DataSourceTypeEnum.INV_PERIODBALANCE == type) {
                Object modelPkvalue = getModel().getValue("analysismodel_id");
                DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue);
                String periodNumber = syncModel.getPeriodNumber();
                DynamicObjectCollection dimensionEntry = getModel().getEntryEntity(ENTRY_DIMENSION);
                for (int i = 0; i < dimensionEntry.size(); i++) {
                    DynamicObject entry = dimensionEntry.get(i);
                    String dimNum = entry.getDynamicObject("dimension").getString("number");
                    if (Objects.equals(periodNumber, dimNum)) {
                        getModel().setValue("dimensionselecttype", " ", i);
                        getView().setEnable(Boolean.FALSE, i, "dimensionselecttype");
                        getView().setEnable(Boolean.FALSE, i, "dimensionfieldname");
                    }
                }
            } else if (DataSourceTypeEnum.BCM == type || DataSourceTypeEnum.EPM == type) {
                // BCM、EPM数据源不显示维度条件
                getView().setVisible(Boolean.FALSE, ENTRY_F_DIMCONDITIONDESC);
            }
            // Pushes the value, enable and visibility changes above to the grid; this only happens
            // when a data source is set.
            getView().updateView(ENTRY_DIMENSION);
        }
    }

    /**
     * Returns true when no measure row has column-to-row text; an empty measure grid also gives
     * true.
     */
    private boolean isEnableCol2Row() {
        DynamicObjectCollection mEntry = getModel().getEntryEntity(ENTRY_MEASURE);
        for (DynamicObject entry : mEntry) {
            if (StringUtils.isNotBlank(entry.getString(ENTRY_F_COL2ROWTXT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据当前选择的取值方式，设置对应的取值方式相关联的那些字段为可见或不可见
     */
    private void refreshMeasureEntryVisible() {
        // Shows each select-type control exactly when some measure row uses that type and hides it
        // otherwise; rows with an empty type are ignored, so an empty grid hides all of them.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_MEASURE);
        Set<String> dimensionselecttypeSet = entryEntity.stream().map(dynamicObject -> dynamicObject.getString(
                "selecttype")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        for (SelectTypeEnum value : SelectTypeEnum.values()) {
            if (!dimensionselecttypeSet.contains(value.getCode())) {
                getView().setVisible(Boolean.FALSE, value.getShowControlKey());
            } else {
                getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }
        getView().updateView(ENTRY_MEASURE);
    }

    /**
     * 如果新模型中 存在和原模型相同的维度，这原模型维度的值不变，尝试将映射过来，若有则映射
     */
    private void matchDimensionEntry(String matchModel) {
        // matchModel (autoMatch or matchImport) is handed to the schema before matching, and its
        // matchFields then runs in that mode.
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        syncSchema.setMatchModel(matchModel);
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(ENTRY_DIMENSION);
        // 只匹配取值类型为"1"或"A"且尚未设置数据源维度字段的行
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if ((Objects.equals(model.getValue("dimensionselecttype", rowIndex), "1")
                    || Objects.equals(model.getValue("dimensionselecttype", rowIndex), "A"))
                    && StringUtils.isBlank(model.getValue(ENTRY_F_DIMENSIONFIELD, rowIndex))) {
                Long dimensionId = (Long) model.getValue("dimension_id", rowIndex);
                Map<String, String> matchFields = syncSchema.matchFields(dimensionId);
                // Before matching, the row's mapping relationship and default value are cleared
                // even when no field is found. A field is filled only when exactly one candidate
                // matches: {"org":"Org"} sets key org and name Org, while zero or two candidates
                // leave the field for the user.
                model.setValue("mappingrelationship", null, rowIndex);
                model.setValue(ENTRY_F_DIM_DEFAULT_VALUE, null, rowIndex);
                model.setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, null, rowIndex);
                if (matchFields.size() == 1) {
                    for (Map.Entry<String, String> entry : matchFields.entrySet()) {
                        model.setValue(ENTRY_F_DIMENSIONFIELD, entry.getKey(), rowIndex);
                        model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, entry.getValue(), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 如果新模型中 存在和原模型相同度量，这原模型度量的值不变
     */
    private void matchImportMeasureEntry() {
        // For each measure row, asks the schema for a source field matching the measure id. A hit
        // switches the row to MEASUREFIELD and sets that field; a miss leaves the row untouched.
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));

        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(ENTRY_MEASURE);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Long measureId = (Long) model.getValue("measure_id", rowIndex);
            Object measurefield = syncSchema.matchMeasureField(measureId);
            if (measurefield != null) {
                getModel().setValue("selecttype", SelectTypeEnum.MEASUREFIELD.getCode(), rowIndex);
                getModel().setValue("measurefield", measurefield, rowIndex);
            }
        }
    }

    /**
     * 打开选择自助维度字段的对话框
     */
    private void showSelectSourceDimensionDialog() {
        // dimension_id is read without a row index. The dialog lists the fields matching that
        // dimension, preselects the current key and returns under
        // ACTION_SET_SOURCE_DIMENSIONFIELD.
        Object dimensionPkvalue = getModel().getValue("dimension_id");
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        Map<String, String> availableField = syncSchema.matchFields(dimensionPkvalue);
        SelectFieldDialogPlugin.openBy(this, availableField, (String) getModel().getValue("dimensionfield"),
                ACTION_SET_SOURCE_DIMENSIONFIELD);
    }

    /**
     * 打开起始维度设置的对话框
     */
    private void showDimensionConditionDialog() {
        // A condition needs a source field, so the dialog is refused with a tip until the row has
        // one.
        Object value = getModel().getValue(ENTRY_F_DIMENSIONFIELD_NAME);
        if (StringUtils.isBlank(value)) {
            getView().showTipNotification(ResManager.loadKDString("请输入数据源维度。", "FAFSyncDataSchemaEdit_18",
                    "fi-psa-formplugin", new Object[0]));
            return;
        }
        // pickValue reads the current description and tag from the dimension grid, and the
        // analysis model id is added as a dialog parameter.
        TagTextFiledData data = new TagTextFiledData(ENTRY_F_DIMCONDITIONDESC,
                ENTRY_F_DIMCONDITIONVAL).pickValue(getModel(), ENTRY_DIMENSION);
        data.getParams().put("model", getModel().getValue("analysismodel_id"));
        SyncDataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
    }

    /**
     * 打开选择度量字段的对话框
     */
    private void showSelectSourceMeasureDialog() {
        // Nothing opens without a data source. Only business voucher sources offer the measure
        // dimension field list; other source types do nothing on click.
        Object datasourcePkvalue = getModel().getValue(FIELD_DATASOURCE + "_id");
        if (datasourcePkvalue == null) {
            return;
        }
        DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(datasourcePkvalue);
        if (DataSourceTypeEnum.BIZVOUCHER == dataSource.getType()) {
            SelectFieldDialogPlugin.openBy(this,
                    DataSyncBusinessHelper.getAIasstacttypeMeasureFields(),
                    (String) getModel().getValue("dimmeasurefield"), ACTION_SET_SOURCE_MEASUREFIELD);
        }
    }

    /**
     * 分析模型和数据源相匹配
     */
    private boolean validateAnaModelAndDataSource() {
        // Returns true when either side is empty, so clearing the model or the data source is
        // always accepted.
        DynamicObject dataSource = (DynamicObject) getModel().getValue(FIELD_DATASOURCE);
        DynamicObject analysisModel = (DynamicObject) getModel().getValue(FIELD_MODEL);
        if (dataSource == null || analysisModel == null) {
            return true;
        }

        // Any exception from validModelMatchDataSource counts as a mismatch. It is logged, its
        // message is shown as a tip, and the caller then restores the previous data source.
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(false));
        try {
            // 校验模型匹配数据源，是否能匹配维度，和度量
            syncSchema.validModelMatchDataSource();
            return true;
        } catch (Exception ex) {
            logger.info("faf-sync-data: schema_edit", ex);
            getView().showTipNotification(ex.getMessage());
        }
        return false;
    }

    /**
     * 重置度量和维度明细中选择和度量字段的下拉选择中的项目
     */
    private void resetEntryMeasureSelectSetting() {
        // Combo items for dimension select type, measure select type and measure field all come
        // from a schema built from the current data. They are reloaded on load, on copy, on data
        // source reset and when a dimension or measure field changes.
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        // 取值类型
        ComboEdit comboEdit = (ComboEdit) getControl("dimensionselecttype");
        comboEdit.setComboItems(syncSchema.getDimSelectTypeComboItems());

        // 选择类型
        ComboEdit selectTypeCombo = (ComboEdit) getControl("selecttype");
        selectTypeCombo.setComboItems(syncSchema.getSelectTypeComboItems());
        // 度量字段
        ComboEdit measureFieldCombo = (ComboEdit) getControl("measurefield");
        measureFieldCombo.setComboItems(syncSchema.matchMeasureFields());
    }

    /**
     * 设置度量维度明细的辅助项
     */
    private void initDimensinMeasureEntryRow() {
        // Does nothing until both the model and the data source are chosen.
        Object modelObj = getModel().getValue(FIELD_MODEL);
        Object datasourceObj = getModel().getValue(FIELD_DATASOURCE);

        if (modelObj == null || datasourceObj == null) {
            return;
        }

        IDataModel model = getModel();
        // Rows and values are added in init mode, so none of them triggers the propertyChangedSafe
        // cascades; endInit closes the block at the end.
        model.beginInit();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(dataEntity);

        // 设置维度分录
        // 已经存在于schema的维度ID
        Map<Long, DynamicObject> schemaDimMap = syncSchema.getDimensionMapEntry().stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("dimension_id"), o -> o));
        // 设置模型的维度行数据
        DataSyncModel syncModel = syncSchema.getSyncModel();
        // Model dimensions already in the schema keep their saved row, and missing ones get a new
        // row. The toMap above throws if the schema grid holds the same dimension id twice.
        DynamicObjectCollection modelDimEntry = syncModel.getDimensionEntry();
        for (DynamicObject object : modelDimEntry) {
            DynamicObject dimension = object.getDynamicObject("dimension");
            // 维度ID存在于方案分录，直接带出值，否则新增分录行
            if (schemaDimMap.containsKey(dimension.getLong("id"))) {
                DynamicObject entry = schemaDimMap.get(dimension.getLong("id"));
                // Saved MAPPING_DIM rows whose dimension is also a model dimension are switched to
                // SOURCE_DIMENSION. seq is 1-based, so a row with seq 3 updates index 2.
                if (DimensionSelectTypeEnum.MAPPING_DIM.getCode().equals(entry.getString("dimensionselecttype"))) {
                    getModel().setValue("dimensionselecttype",
                            DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode(),
                            entry.getInt("seq") - 1);
                }
                continue;
            }
            int row = model.createNewEntryRow(ENTRY_DIMENSION);
            model.setValue("dimension", dimension, row);
        }

        // 设置度量分录
        DynamicObjectCollection measureEntry = syncModel.getMeasureEntry();
        Set<Long> measureSet = syncSchema.getMeasureMapEntry().stream().map(dynamicObject -> dynamicObject.getLong(
                "measure_id")).collect(Collectors.toSet());
        // Same for measures: only measures missing from the schema's measure grid get a new row,
        // and existing rows keep their saved settings.
        for (DynamicObject dynamicObject : measureEntry) {
            DynamicObject measure = dynamicObject.getDynamicObject("measure");
            if (measureSet.contains(measure.getLong("id"))) {
                continue;
            }
            int row = model.createNewEntryRow("measuremapentry");
            model.setValue("measure", measure, row);
        }

        // 显示表格之前，重新设置已经匹配的默认值名称字段
        Map<String, String> allAvailableField = syncSchema.matchFields(null);
        // matchFields(null) yields all available fields, used to turn stored keys into display
        // names; an unknown key is shown as itself, for example "org" when absent. The loop pairs
        // the i-th setting dimension with grid row i.
        List<DataSyncDimension> dimensionList = syncSchema.getSettingSyncDimensionList();
        for (int i = 0; i < dimensionList.size(); i++) {
            DataSyncDimension syncDimension = dimensionList.get(i);
            String defaultValueText = syncDimension.getDefaultValueText();
            if (StringUtils.isNotEmpty(defaultValueText)) {
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, defaultValueText, i);
            }
            // 匹配源字段名称
            String numberKey = (String) model.getValue(ENTRY_F_DIMENSIONFIELD, i);
            model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, allAvailableField.getOrDefault(numberKey, numberKey), i);
        }
        // Measure dimension field names are restored from the business voucher field list, and
        // rows with a blank key are skipped.
        Map<String, String> measureDimensionFields = DataSyncBusinessHelper.getAIasstacttypeMeasureFields();
        if (!measureDimensionFields.isEmpty()) {
            int mRowCount = model.getEntryRowCount("measuremapentry");
            for (int i = 0; i < mRowCount; i++) {
                String value = (String) model.getValue("dimmeasurefield", i);
                if (StringUtils.isNotBlank(value)) {
                    model.setValue(ENTRY_F_DIMMEASURE_FIELDNAME, measureDimensionFields.getOrDefault(value, value), i);
                }
            }
        }
        model.endInit();
    }

    /**
     * 更改分析体系时，清空分录数据
     *
     * @param model 分析体系
     */
    private void changeModel(DynamicObject model) {
        // Clears the model, data source and both grids, then fills bizapp from the new system's
        // modulerange, or sets it to null when the system was cleared.
        IDataModel dataModel = getModel();
        dataModel.setValue(FIELD_MODEL, null);
        dataModel.setValue(FIELD_DATASOURCE, null);
        dataModel.deleteEntryData(ENTRY_DIMENSION);
        dataModel.deleteEntryData(ENTRY_MEASURE);
        if (model == null) {
            dataModel.setValue("bizapp", null);
        } else {
            // 设置 所属应用字段
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(model.getPkValue());
            dataModel.setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }


    /**
     * 设置取数条件
     */
    private void showCondition() {
        // Needs a data source (otherwise a tip) and a current measure row (otherwise nothing
        // opens).
        DynamicObject dataSource = (DynamicObject) getModel().getValue(FIELD_DATASOURCE);
        if (dataSource == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "FAFSyncDataSchemaEdit_3", "fi-psa-formplugin",
                    new Object[0]));
            return;
        }
        int rowCount = getModel().getEntryRowCount(ENTRY_MEASURE);
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
        if (rowCount > 0 && currentRowIndex > -1) {
            String conditionJson = (String) getModel().getValue("condition_tag", currentRowIndex);
            // The field tree for the source entity is built once and cached under PAGE_FIELDNODE;
            // later clicks reuse it until the data source changes.
            String entityNumber = FAFDataSourceConfigHelper.queryEntityById(dataSource.getPkValue());
            String fieldNodeJson = getPageCache().get(PAGE_FIELDNODE);
            if (StringUtils.isBlank(fieldNodeJson)) {
                fieldNodeJson = GetValByConditionFormPlugin.fieldNode(entityNumber, true);
                getPageCache().put(PAGE_FIELDNODE, fieldNodeJson);
            }
            // Existing condition JSON preloads the dialog, and the result returns under
            // ACTION_SET_MEASURECONDITION.
            GetValByConditionFormPlugin.openForm(conditionJson, entityNumber, fieldNodeJson, this,
                    ACTION_SET_MEASURECONDITION);
        }
    }


    /**
     * 弹出列转行设置按钮的弹窗
     */
    private void showCol2RowInput() {
        // Edits col2rowtxt and condition_tag of the current measure row. It needs the dimension
        // chosen as column-to-row and passes the schema's measure fields as candidates.
        TagTextFiledData data = new TagTextFiledData(ENTRY_F_COL2ROWTXT, "condition_tag");
        Long col2RowDimension = getCol2RowDimension();
        if (col2RowDimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先在维度映射分录中指定一个取值类型为“列转行”的目标模型维度。", "FAFSyncDataSchemaEdit_23",
                    "fi-psa-formplugin", new Object[0]));
            return;
        }
        data.getParams().put("dimension", col2RowDimension);
        DataSyncSchema<? extends DataSource> syncSchema =
                BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(false));
        data.getParams().put("matchMeasureFields", syncSchema.getMeasureFields());
        data.pickValue(getModel(), "measuremapentry");
        SyncdataschemaCol2RowPlugin.openBy(this, data);
    }

    /**
     * Returns the dimension id of the last column-to-row row, or null when there is none;
     * propertyChangedSafe keeps at most one such row.
     */
    private Long getCol2RowDimension() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_DIMENSION);
        Long dimensionPk = null;
        for (DynamicObject entry : entryEntity) {
            String dimensionselecttype = entry.getString("dimensionselecttype");
            if (Objects.equals(DimensionSelectTypeEnum.COL2ROW.getCode(), dimensionselecttype)) {
                dimensionPk = entry.getLong("dimension_id");
            }
        }
        return dimensionPk;
    }

    /**
     * 显示维度的默认值填写页面
     */
    private void showDefaultValueSelectPage() {
        // Opens the editor that matches the row's dimension type. Base data, assistant data and
        // period use an F7 list whose result returns as DatabaseOrAssistantDimension; other, date
        // and enum types use the non-base-data page with a typed DefaultField.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModel()
                .getValue("analysismodel_id"));
        DataSyncDimension syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(getModel()
                .getValue("dimension_id", rowIndex));

        // The stored value is passed as the F7 preselection and cast to String in
        // openF7setDefaultValue.
        Object defaultVal = getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, rowIndex);
        switch (syncDimension.getDimensiontype()) {
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                openF7setDefaultValue(syncModel.getEntitynumber(), syncDimension.getNumber(),
                        defaultVal, syncDimension.getQFilter());
                break;
            case OTHER:
                String text = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                NonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultText(text));
                break;
            case DATE:
                Date date = null;
                try {
                    // Dates are stored as yyyy-MM-dd text. A value that does not parse raises a
                    // business exception instead of opening the page, and a blank value opens it
                    // with no date.
                    String dateStr = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                    if (StringUtils.isNotBlank(dateStr)) {
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                    }
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadKDString("时间格式解析错误", "FAFSyncDataSchemaEdit_10",
                            "fi-psa-formplugin", new Object[0]));
                }
                NonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultDate(date));
                break;
            case DENUMS:
                String comboValue = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                DynamicObject comboDimension = (DynamicObject)getModel().getValue("dimension", getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                // Enum options come from the dimension's entryentityenums, mapping value to title
                // in grid order; for a duplicate value the first title is kept.
                LinkedHashMap<String,String> comboEnumMap = comboDimension.getDynamicObjectCollection( "entryentityenums")
                        .stream().collect(Collectors.toMap(dy -> dy.getString("value"),
                                dy -> dy.getString("title"),(o1,o2) -> o1, LinkedHashMap::new));
                NonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultCombo(comboValue,comboEnumMap));
                break;
            default:
                // Any other dimension type is rejected with a business exception.
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFSyncDataSchemaEdit_11", "fi-psa-formplugin",
                        new Object[0]));
        }
    }

    private void openF7setDefaultValue(String entitynumber, String propName, Object pkId, QFilter qFilter) {
        // Builds the F7 list for field propName of entity entitynumber through BaseDataUtil with
        // pkId as the current value. The dimension's QFilter, if present, is appended to the list
        // filters, and the close callback routes the result to closedCallBackSafe.
        ListShowParameter lsp = BaseDataUtil.createFieldF7ShowParameter(entitynumber, propName, false,
                (String) pkId);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "DatabaseOrAssistantDimension"));
        getView().showForm(lsp);
    }

}
