/*
 * Runs the edit form of an analysis model. It sets defaults on a new model, keeps the dimension
 * and measure entry grids in step with the chosen analysis system, and checks entry deletes and
 * log clearing before they run. Dimensions and measures are added through hidden multi-select F7
 * fields: a toolbar click goes to clickF7, beforeF7Select narrows the list with
 * ModelFieldsValidator filters and sets a close callback, and closedCallBack turns the returned
 * keys into entry rows. After dimension rows change, refreshAccountTable derives the period type
 * and account table from the rows' necessity codes, and refreshLock sets which cells stay
 * editable. refreshLock also writes the "reference" flag into the page cache, and
 * cancelDeleteEntry reads that flag later.
 */
package kd.fi.psa.formplugin.system.model;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.system.ModelFieldsValidator;
import kd.fi.psa.business.base.system.ModelMarks;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.ModelVersionEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.system.AnalysisSystemConfigEdit;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewFormPlugin;

/**
 * @desc: 分析模型编辑表单
 */
public class AnalysisModelEdit extends AnalysisModelOperationPlugin implements BeforeF7SelectListener
{

    /**
     * Key of the dimension entry grid, used by the row loops, the F7 filters, the delete checks
     * and the view refreshes below.
     */
    public final static String ENTRY_DIMENSION = "dimension_entry";

    /**
     * Key of the measure entry grid, filled in batch by the measure_mulbase callback and checked
     * before measure rows are deleted.
     */
    public final static String ENTRY_MEASURE = "measure_entry";

    /**
     * Used only by showViewData, to record failures that are not KDBizException.
     */
    private final static Log logger = LogFactory.getLog(AnalysisModelEdit.class);

    /**
     * 判断当前是否支持选择db类型。
     */
    private boolean enableMultiDB()
    {
        if (!Objects.equals("1", getModel().getValue("version")))
        {
            return false;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo("psa");
        AppParam appParam = new AppParam(appInfo.getId(), OrgUnitServiceHelper.getRootOrgId());
        Object multidbtype = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "multidbtype");
        return Boolean.parseBoolean(String.valueOf(multidbtype));
    }

    /**
     * 修改展示的表格名称；
     */
    private void changeTableNumber()
    {
        // 根据当前模型数据，刷新展示的动态表编码和动态表名；
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(getModel().getDataEntity());
        // Both view fields are recomputed from the whole data entity rather than from one field,
        // so calling this again after any change picks up the new values; propertyChanged does so
        // when databasetype changes.
        getModel().setValue("tablenumberview", dynamic.getTableNumberView());
        getModel().setValue("tablenameview", dynamic.getTableNameView());
    }

    @Override
    public void registerListener(EventObject evt)
    {
        // The item-click keys are toolbar containers whose items are handled in itemClick; of the
        // click keys, click() acts on field_name only.
        super.registerListener(evt);
        // itemClick
        this.addItemClickListeners(new String[] {"dim_advcontool", "measure_advcontool", "tbmain"});
        // click
        this.addClickListeners(new String[] {"field_name", "measure_fieldname"});
    }

    /**
     * 数据创建完成后，给默认的分析体系带入到表单上一个默认的值
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        IFormView view = this.getView();
        // The opening form may pass the analysis system id as a custom parameter; when it is null
        // or 0, the field stays empty and the user must pick a system before clickF7 will open any
        // picker.
        Long anaSystemId = (Long)view.getFormShowParameter().getCustomParam("analysis_system");
        if (anaSystemId != null && anaSystemId != 0)
        {
            getModel().setValue("analysis_system", anaSystemId);
        }
        // Marks and version are set on every new model, whether or not an analysis system was
        // passed in.
        getModel().setValue("marks", ModelMarks.defaultMarks());
        getModel().setValue("version", ModelVersionEnum.new_version.getCodeStr());
    }

    /**
     * 界面加载完成后，将界面的部分字段设置为false状态；
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // 锁定数据库类型字段
        getView().setEnable(false, new String[] {"databasetype"});
        // The derived fields are refreshed before the dirty flag is cleared, so opening a record
        // is not counted as an edit; refreshLock runs last because it changes only enablement and
        // the page cache, not data.
        changeTableNumber();
        refreshAccountTable();
        getModel().setDataChanged(false);
        refreshLock();
    }

    /**
     * Handles each changed field separately: it keeps necessity codes unique across dimension
     * rows, clears the stored field keys when field_name is emptied, empties both entries when the
     * analysis system changes, and recomputes the table view fields when databasetype changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        IDataModel model = this.getModel();
        String changeName = e.getProperty().getName();
        switch (changeName)
        {
            case "necessity_dim":
                // Only the first change record is read, so the row index and the new code both
                // come from that single edit.
                ChangeData changeSet = e.getChangeSet()[0];
                // 开启接口数据模型的初始化状态
                model.beginInit();
                int rowIndex = changeSet.getRowIndex();
                String newValue = changeSet.getNewValue() == null ? null : changeSet.getNewValue().toString();
                int entryRowCount = model.getEntryRowCount(ENTRY_DIMENSION);
                // Example: if row 2 is set to code "1" and row 0 already holds "1", the loop
                // clears row 0's code and sets row 2's dim_default_hide to false. After the loop,
                // each code is held by at most one row.
                for (int i = 0; i < entryRowCount; i++)
                {
                    if (rowIndex == i)
                    {
                        // 如果当前是选中的行，则不能隐藏
                        model.setValue("dim_default_hide", Boolean.FALSE, i);
                    }
                    else
                    {
                        // 如果 模型中有数据为选中的值，则原先的值置空；
                        Object value = model.getValue("necessity_dim", i);
                        if (newValue != null && newValue.equals(value))
                        {
                            model.setValue("necessity_dim", null, i);
                        }
                    }
                }
                // The grid is refreshed only after init mode ends. Then the period and account
                // fields and the cell locks are recomputed, because all of them depend on the new
                // necessity codes.
                model.endInit();
                this.getView().updateView(ENTRY_DIMENSION);
                refreshAccountTable();
                this.refreshLock();
                break;
            case "field_name":
                // Clearing the displayed field names also drops the stored field keys, so the
                // picker opened in click() gets no earlier selection through had_selectField.
                if (e.getChangeSet() != null && StringUtils.isBlank(e.getChangeSet()[0].getNewValue()))
                {
                    model.setValue("field_number_tag", null);
                }
                break;
            case "analysis_system":
                // 当分析体系切换的时候，重新去选择分析对象和指标；
                // 分录情况
                model.deleteEntryData(ENTRY_DIMENSION);
                model.deleteEntryData(ENTRY_MEASURE);
                // 字段数据
                model.setValue("dim_mulbase", null);
                model.setValue("measure_mulbase", null);
                break;
            case "databasetype":
                // The displayed table number and name are rebuilt from the changed entity.
                changeTableNumber();
                break;
        }
    }

    /**
     * 维度页签、度量页签删除前的自定义验证逻辑，以及清除后台日志前的校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        // The parent's checks run first. An entry delete is cancelled when cancelDeleteEntry finds
        // a selected row that is already saved and must stay.
        FormOperate formOperate = (FormOperate)args.getSource();
        if ("deleteentry_dim".equals(formOperate.getOperateKey()))
        {
            args.setCancel(cancelDeleteEntry(ENTRY_DIMENSION, "dimension"));
        }
        else if ("deleteentry_measure".equals(formOperate.getOperateKey()))
        {
            args.setCancel(cancelDeleteEntry(ENTRY_MEASURE, "measure"));
        }
        else if ("droplog".equals(formOperate.getOperateKey()))
        {
            // 未保存的分析模型不允许清除后台日志
            Long id = (Long)this.getModel().getValue("id");
            // An id of 0 means the model has no stored record yet.
            if (id == 0)
            {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "fi-psa-formplugin"));
                args.setCancel(true);
            }
            else
            { // 当前分析模型已创建数据表的情况下，不能让用户去清理后台日志；
                // tablenumberview is filled by changeTableNumber; a non-blank value stops the log
                // clearing.
                Object tableNumber = getModel().getValue("tablenumberview");
                if (StringUtils.isNotBlank(tableNumber))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("已创建数据表的分析模型不允许清除后台记录。",
                        "FAFAnalysisModelEdit_37", "fi-psa-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save refreshes the parent page; a failed save leaves it unchanged.
        if ("save".equals(operateKey) && operationResult.isSuccess())
        {
            // 保存成功后，会强制去刷新父面板
            AnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
        else if ("deleteentry_dim".equals(operateKey))
        {
            // Deleting dimension rows moves the remaining rows to new indexes, and refreshLock
            // sets enablement by index, so it runs again here.
            refreshLock();
        }
        else if ("droplog".equals(operateKey))
        {
            // Log clearing continues in the modal psa_droprecord form, which receives the model id
            // and its name (an empty string when the name is null). Its "droplog" close callback
            // leads to the success tip in closedCallBack.
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("psa_droprecord");
            fsp.setCustomParam("analysisModelId", this.getModel().getValue("id"));
            fsp.setCustomParam("analysisModelName",
                this.getModel().getValue("name") == null ? "" : this.getModel().getValue("name").toString());
            fsp.setCloseCallBack(new CloseCallBack(this, "droplog"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * Returns true after showing a tip when a selected row in the given entry is already saved and
     * the model is either flagged as referenced or has a physical table (tablenumber or
     * tablenumberck is filled). keyfield names the base-data field whose name appears in the
     * message. Unsaved rows never block a delete, and only the first blocking row is reported.
     */
    private boolean cancelDeleteEntry(String entryKey, String keyfield)
    {
        // The flag is put into the page cache by refreshLock. When it is absent, the
        // physical-table check below applies instead.
        if ("true".equals(this.getPageCache().get("reference")))
        { // 被引用的分析模型，已保存的分录不可删除
            EntryGrid entryGrid = this.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows)
            {
                Object pkValue = this.getModel().getEntryRowEntity(entryKey, selectRow).getPkValue();
                // A row that has a primary key is already saved. Newly added rows have none yet
                // and may always be removed.
                if (FAFUtils.idNotNull(pkValue))
                {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryKey, selectRow).getDynamicObject(keyfield);
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("由于分析模型存在引用，第%1$s行“%2$s”已保存，不可删除，请重新选择。",
                            "FAFAnalysisModelEdit_34", "fi-psa-formplugin"),
                        selectRow + 1, dynamicObject.getString("name")));
                    return true;
                }
            }
        }
        else if (StringUtils.isNotBlank(this.getModel().getValue("tablenumber")) || StringUtils.isNotBlank(this.getModel().getValue("tablenumberck")))
        { // 如果该分析模型已经创建了物理表，已保存的分录不允许删除
            EntryGrid entryGrid = this.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows)
            {
                Object pkValue = this.getModel().getEntryRowEntity(entryKey, selectRow).getPkValue();
                if (FAFUtils.idNotNull(pkValue))
                {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryKey, selectRow).getDynamicObject(keyfield);
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%1$s行“%2$s”已创建对应的数据表字段，不可删除，请重新选择。", "FAFAnalysisModelEdit_35",
                            "fi-psa-formplugin"),
                        selectRow + 1, dynamicObject.getString("name")));
                    return true;
                }
            }
        }
        // Reached when nothing is selected or every selected row is unsaved; the delete then goes
        // ahead.
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String key = evt.getItemKey();
        // add_dim and add_measure open the hidden multi-select fields through clickF7, so the
        // analysis-system check and the F7 filters apply; viewdata opens the data preview.
        switch (key)
        {
            case "add_dim":
                // 维度建模
                this.clickF7("dim_mulbase");
                break;
            case "add_measure":
                // 指标度量添加
                this.clickF7("measure_mulbase");
                break;
            case "viewdata":
                // 分析模型：预览
                showViewData();
                break;
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control)evt.getSource()).getKey();
        // Opens the field picker for the current dimension row. It passes the keys already chosen
        // for that row and the dimension's map of available field keys to names. The result comes
        // back under the dim_fieldselect_popup_callback action.
        if (key.equals("field_name"))
        {
            int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
            Dimension dimension = Dimension.create(this.getModel().getValue("dimension_id"));
            Map<String, String> availableField = dimension.getAvailableFields();
            // 显示字段选择页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("psa_fieldselectpopup");
            parameter
                .setCaption(ResManager.loadKDString("请选择字段", "FAFAnalysisModelEdit_8", "fi-psa-formplugin"));
            parameter.setCustomParam("had_selectField", model.getValue("field_number_tag", dimensionEntryIndex));
            parameter.setCustomParam("param_available_field", availableField);
            // 关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
        super.closedCallBack(event);
        try
        {
            Object returnData = event.getReturnData();
            // A popup that closes without returning data changes nothing, whatever its action.
            if (returnData == null)
            {
                return;
            }
            String actionId = event.getActionId();
            // actionId is the callback name set when the popup was opened: the property key from
            // beforeF7Select, the field picker name from click(), or droplog from
            // afterDoOperation.
            switch (actionId)
            {
                case "dim_mulbase":
                    // 维度多选完成后，进行一次去重校验
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)FAFUtils.cast(returnData);
                    // getAnalysisSystemId builds a fresh validator each time, so the current
                    // entries must be set on it before it decides which selected dimensions to
                    // add.
                    ModelFieldsValidator validator = getAnalysisSystemId();
                    validator.setDimensionEntry(getModel().getEntryEntity(ENTRY_DIMENSION));
                    validator.setMeasureEntry(getModel().getEntryEntity(ENTRY_MEASURE));
                    // 已有的维度不可以再用了
                    validator.setDimensions(Arrays.asList(listSelectedRows.getPrimaryKeyValues()), true);
                    // 开启接口数据模型的初始化状态
                    getModel().beginInit();
                    // 存储维度分录
                    addDimensionEntryBySelect(validator.getAddDynamic());
                    // After the new rows are added, the period and account fields and the cell
                    // locks are recomputed from the necessity codes now in the grid.
                    refreshAccountTable();
                    refreshLock();
                    break;
                case "measure_mulbase":
                    // The measure path adds one row per returned primary key in a single batch,
                    // and each new row has only its measure field set.
                    ListSelectedRowCollection listSelectedRows1 = (ListSelectedRowCollection)FAFUtils.cast(returnData);
                    ModelFieldsValidator validator1 = getAnalysisSystemId();
                    validator1.setDimensionEntry(getModel().getEntryEntity(ENTRY_DIMENSION));
                    validator1.setMeasureEntry(getModel().getEntryEntity(ENTRY_MEASURE));
                    // 已经存在的指标不能再添加了
                    validator1.setMeasures(Arrays.asList(listSelectedRows1.getPrimaryKeyValues()), true);
                    // 开启接口数据模型的初始化状态
                    getModel().beginInit();
                    // 使用包含字段方式构建新的表的表值设置器
                    TableValueSetter tvs = new TableValueSetter();
                    tvs.addField("measure");
                    for (Object primaryKey : listSelectedRows1.getPrimaryKeyValues())
                    {
                        tvs.addRow(new Object[] {primaryKey});
                    }
                    ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow(ENTRY_MEASURE, tvs);
                    getModel().endInit();
                    // 刷新界面
                    getView().updateView(ENTRY_MEASURE);
                    break;
                case "dim_fieldselect_popup_callback":
                    // The picker returns a map of field key to display name. Keys and names are
                    // joined from the same map, so the Nth name matches the Nth key. Example:
                    // {number=Code, name=Name} gives field_name "Code,Name" and field_number_tag
                    // "number,name".
                    Map<String, String> selectFields = (Map<String, String>)FAFUtils.cast(event.getReturnData());
                    int dimensionEntryIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    DynamicObjectCollection dimEntry = getModel().getEntryEntity(ENTRY_DIMENSION);
                    DynamicObject entry = (DynamicObject)dimEntry.get(dimensionEntryIndex);
                    entry.set("field_name", StringUtils.join(selectFields.values().toArray(new String[0]), ','));
                    entry.set("field_number_tag", StringUtils.join(selectFields.keySet().toArray(new String[0]), ','));
                    this.refreshLock();
                    break;
                case "droplog":
                    // The droprecord form returns the string success when the logs were cleared;
                    // any other return value shows nothing.
                    if ("success".equals(returnData))
                    {
                        this.getView().showSuccessNotification(
                            ResManager.loadKDString("清除成功。", "FAFAnalysisModelEdit_39", "fi-psa-formplugin"));
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            // An error from any branch is shown to the user and does not propagate out of the
            // callback.
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * 维度分录选择后自动添加到分录
     * @param dynamicObjectMap 待选中的维度集合
     */
    private void addDimensionEntryBySelect(Map<Object, DynamicObject> dynamicObjectMap)
    {
        // 以下这一段将默认维度找出来，并记录在map中
        Map<Object, String> defaultDimensionPrimaryKeyMap = new HashMap<>(3);
        // A default dimension gets a necessity code from its number: org gives "0", period gives
        // "1", and any other default gives "2". Non-default dimensions get no code.
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet())
        {
            // 默认维度按编码确定其必填类型
            if (entry.getValue().getBoolean("isdefault"))
            {
                String number = entry.getValue().getString("number");
                if ("org".equals(number))
                {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "0");
                }
                else if ("period".equals(number))
                {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "1");
                }
                else
                {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "2");
                }
            }
        }
        // Codes already held by existing rows are collected, so that a new default dimension does
        // not take a code another row already holds.
        Set<String> existNecessity = new HashSet<>(3);
        int rowCount = this.getModel().getEntryRowCount(ENTRY_DIMENSION);
        for (int i = 0; i < rowCount; i++)
        {
            Object value = this.getModel().getValue("necessity_dim", i);
            if (value != null)
            {
                existNecessity.add(value.toString());
            }
        }
        // 开启接口数据模型的初始化状态
        getModel().beginInit();
        // 将选中的维度数据，更新到表单的分录中
        for (Object primaryKey : dynamicObjectMap.keySet())
        {
            String necessity;
            int entryRow;
            // Default dimensions are inserted at index 0, so each one inserted later appears above
            // the earlier ones; other dimensions are appended at the end.
            if ((necessity = defaultDimensionPrimaryKeyMap.get(primaryKey)) != null)
            {
                // 默认维度插入界面第一行；
                entryRow = getModel().insertEntryRow(ENTRY_DIMENSION, 0);
            }
            else
            { // 非默认维度，数据正常插入分录
                entryRow = getModel().createNewEntryRow(ENTRY_DIMENSION);
            }
            getModel().setValue("dimension", primaryKey, entryRow);
            // 设置是否必填
            if (necessity != null && !existNecessity.contains(necessity))
            { // 如果是必须项，只能有一个，如果存在了，则该值不设置；
                getModel().setValue("necessity_dim", necessity, entryRow);
                existNecessity.add(necessity);
            }
        }
        // 控制字段属性
        rowCount = this.getModel().getEntryRowCount(ENTRY_DIMENSION);
        for (int i = 0; i < rowCount; i++)
        {
            Dimension dimension = Dimension.create(this.getModel().getValue("dimension_id", i));
            FAFDimensionTypeEnum dimensionType = dimension.getDimensiontype();
            // OTHER and DENUMS rows lock both cells, ASSISTANTDATA rows lock only necessity, and
            // DATE rows lock only field name; rows of other types keep their current state.
            if (FAFDimensionTypeEnum.OTHER == dimensionType || FAFDimensionTypeEnum.DENUMS == dimensionType)
            {
                this.getView().setEnable(Boolean.FALSE, i, "field_name", "necessity_dim");
            }
            else if (FAFDimensionTypeEnum.ASSISTANTDATA == dimensionType)
            {
                this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
            }
            else if (FAFDimensionTypeEnum.DATE == dimensionType)
            {
                this.getView().setEnable(Boolean.FALSE, i, "field_name");
            }
            // 字段名称为空时，默认取名称字段
            if (this.getModel().getValue("field_name", i) == null
                || StringUtils.isEmpty(this.getModel().getValue("field_name", i).toString()))
            {
                // Only the available field whose key is name is copied; a dimension without that
                // key keeps an empty field name.
                Map<String, String> availableFields = dimension.getAvailableFields();
                Set<Map.Entry<String, String>> entries = availableFields.entrySet();
                for (Map.Entry<String, String> entry : entries)
                {
                    if (("name").equals(entry.getKey()))
                    {
                        this.getModel().setValue("field_name", entry.getValue(), i);
                        this.getModel().setValue("field_number_tag", entry.getKey(), i);
                    }
                }
            }
        }
        // Closes the init mode opened above in this method.
        getModel().endInit();
    }

    /**
     * Acts only on the two multi-select fields, and only when the picker is a list. It adds the
     * validator's filters so that dimensions or measures already in use are not offered. It also
     * sets a close callback named after the property, so closedCallBack can tell the two results
     * apart.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        try
        {
            String key = e.getProperty().getName();
            if (key.equals("dim_mulbase"))
            {
                // 选择维度前；
                if (e.getFormShowParameter() instanceof ListShowParameter)
                {
                    // 多选时，剔除已添加的维度
                    ModelFieldsValidator validator = getAnalysisSystemId();
                    // 已有的维度不可以再用了
                    validator.setDimensionEntry(getModel().getEntryEntity(ENTRY_DIMENSION));
                    // 已有的指标
                    validator.setMeasureEntry(getModel().getEntryEntity(ENTRY_MEASURE));
                    ListShowParameter lsp = (ListShowParameter)e.getFormShowParameter();
                    // The filters are added to those the list already has, not put in their place.
                    lsp.getListFilterParameter().getQFilters().addAll(validator.getDimensionQFilters());
                    CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
                    e.getFormShowParameter().setCloseCallBack(closeCallBack);
                }
            }
            else if (key.equals("measure_mulbase"))
            {
                // 选择指标前；
                if (e.getFormShowParameter() instanceof ListShowParameter)
                {
                    // 多选时，剔除已添加的指标
                    ModelFieldsValidator validator = getAnalysisSystemId();
                    validator.setDimensionEntry(getModel().getEntryEntity(ENTRY_DIMENSION));
                    validator.setMeasureEntry(getModel().getEntryEntity(ENTRY_MEASURE));
                    ListShowParameter lsp = (ListShowParameter)e.getFormShowParameter();
                    lsp.getListFilterParameter().getQFilters().addAll(validator.getMeasureQFilters());
                    CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
                    e.getFormShowParameter().setCloseCallBack(closeCallBack);
                }
            }
        }
        catch (Exception ex)
        {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * 预览当前分析模型的数据；
     */
    private void showViewData()
    {
        // An unsaved model has a primary key of 0, so only saved models reach the preview.
        Long analysisModelId = (Long)this.getModel().getDataEntity().getPkValue();
        if (analysisModelId > 0)
        { // 去查看当前分析模型下查询出来的数据情况
            try
            {
                // 校验当前模型是否可以使用
                ModelBusinessDynamic businessDynamic = ModelBusinessDynamic.create(getModel().getDataEntity(false));
                // A KDBizException from the check or from opening the form is shown as a tip; any
                // other failure is logged and shown as an error.
                businessDynamic.validToUse();
                // 跳转到数据页面
                Long analysisSystemId = (Long)this.getModel().getValue("analysis_system_id");
                FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(analysisSystemId, analysisModelId);
                DataQueryReviewFormPlugin.showForm(this, formDTO);
            }
            catch (KDBizException ex)
            {
                getView().showTipNotification(ex.getMessage());
            }
            catch (Exception ex)
            {
                logger.error("[faf]edit,model", ex);
                getView().showErrorNotification(ex.getMessage());
            }
        }
        else
        {
            getView().showTipNotification(ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "fi-psa-formplugin"));
        }
    }

    /**
     * 选择分析对象或者指标时，打开的F7界面需要过滤
     * @param key 多选基础资料字段标识
     */
    private void clickF7(String key)
    {
        // 必须先选择分析体系；
        Object analysisSystem = getModel().getValue("analysis_system");
        // A selected analysis system is held as a DynamicObject. When it is empty, a tip is shown
        // and no picker opens, because the filters built in beforeF7Select need
        // analysis_system_id.
        if (analysisSystem instanceof DynamicObject)
        {
            BasedataEdit edit = getControl(key);
            // The listener is added before click() opens the picker, so beforeF7Select runs for
            // this opening.
            edit.addBeforeF7SelectListener(this);
            edit.click();
        }
        else
        {
            getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFAnalysisModelEdit_36", "fi-psa-formplugin"));
        }
    }

    /**
     * 刷新对应的会计科目表或期间类型
     */
    private void refreshAccountTable()
    {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_DIMENSION);
        // Both fields are cleared first, so they stay empty when no row holds the matching
        // necessity code; the loop then fills them from the rows.
        this.getModel().setValue("periodtype", null);
        this.getModel().setValue("accounttable", null);
        for (DynamicObject dyn : collection)
        {
            DynamicObject dimension = Dimension.create(dyn.get("dimension_id")).getDynamic();
            String necessity = dyn.getString("necessity_dim");
            // 期间
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity))
            {
                // Only a period-necessity dimension grouped by bd_period_type sets the period
                // type, using its group id.
                if ("bd_period_type".equals(dimension.getString("grouptype")))
                {
                    this.getModel().setValue("periodtype", dimension.get("group_id"));
                }
            }
            // 会计科目
            else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity))
            {
                // For account necessity, a dimension sourced from psa_account or bd_accountview
                // sets itemclasstypefield to its own group type and accounttable to its group id.
                // Any other source sets itemclasstypefield to bd_accounttable and leaves
                // accounttable empty.
                if (!StringUtils.equals(dimension.getString("dimensionsource_id"), "psa_account")
                    && !StringUtils.equals(dimension.getString("dimensionsource_id"), "bd_accountview"))
                {
                    this.getModel().setValue("itemclasstypefield", "bd_accounttable");
                }
                else
                {
                    this.getModel().setValue("itemclasstypefield", dimension.getString("grouptype"));
                    this.getModel().setValue("accounttable", dimension.get("group_id"));
                }

            }
        }
        // The base info panel is refreshed once, after all rows are processed.
        this.getView().updateView("fs_baseinfo");

    }

    /**
     * 刷新部分控件的锁定；
     */
    private void refreshLock()
    {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_DIMENSION);
        Long id = (Long)getModel().getValue("id");
        // An id of 0 means the model is unsaved and skips the reference lookup. A referenced model
        // locks the header fields and the necessity column (row index -1) and sets the reference
        // flag that cancelDeleteEntry reads.
        if ((id != 0) && BaseDataRefrenceHelper.isRefrenced(this.getView().getEntityId(), id))
        {
            // 如果分析模型已经被引用，不能再修改相关字段；
            this.getView().setEnable(false, new String[] {"number", "analysis_system", "periodtype", "accounttable"});
            this.getView().setEnable(false, -1, new String[] {"necessity_dim"});
            getPageCache().put("reference", "true");
        }
        for (int i = 0; i < collection.size(); i++)
        {
            // The type is read through the row's dimension reference. DATABASE-scene rows may edit
            // both cells, DATE rows only necessity, ASSISTANTDATA rows only field name, and all
            // other rows neither.
            String dimensionType = ((DynamicObject)collection.get(i)).getString("dimension.dimensiontype");
            // 按维度类型控制字段名称和必填类型的可编辑性
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType))
            {
                this.getView().setEnable(Boolean.TRUE, i, "field_name");
                this.getView().setEnable(Boolean.TRUE, i, "necessity_dim");
            }
            else
            {
                if (FAFDimensionTypeEnum.DATE.eq(dimensionType))
                {
                    this.getView().setEnable(Boolean.TRUE, i, "necessity_dim");
                }
                else
                {
                    this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
                }
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType))
                {
                    this.getView().setEnable(Boolean.TRUE, i, "field_name");
                }
                else
                {
                    this.getView().setEnable(Boolean.FALSE, i, "field_name");
                }
            }
            String necessityDim = ((DynamicObject)collection.get(i)).getString("necessity_dim");
            // Rows holding necessity code "1" lock dim_default_hide. "1" is the code
            // addDimensionEntryBySelect gives a default dimension numbered period.
            if (StringUtils.equals("1", necessityDim))
            {
                this.getView().setEnable(Boolean.FALSE, i, "dim_default_hide");
            }
        }
        this.getView().updateView(ENTRY_DIMENSION);
    }

    /**
     * Builds a new ModelFieldsValidator from the current analysis_system_id on every call, so
     * callers share no state and each caller must fill it with the current entries.
     */
    protected ModelFieldsValidator getAnalysisSystemId()
    {
        return new ModelFieldsValidator(getModel().getValue("analysis_system_id"));
    }
}
