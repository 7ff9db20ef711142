/*
 * Form plugin for editing an index model. It keeps two entries: a dimension entry, whose rows 0
 * and 1 are the required dimensions, and an index entry. Lookups are filtered by the chosen
 * analysis system and by what is already selected. Multi-select lookups return through
 * closedCallBack and are appended only for the keys that IndexModelBusinessDynamic reports as new.
 * Changing the system raises a confirm whose callback clears and rebuilds the entries or restores
 * the old value from a serialized ChangeDataDTO. After most changes, refreshLockEntryDimension
 * recomputes which field and dimension cells stay editable.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.AbstractMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 * 指标模型插件
 */
public class IndexModelEdit extends IndexModelOperationPlugin implements BeforeF7SelectListener {

    /**
     * Entry keys. Every row-index check below assumes rows 0 and 1 of ENTRY_DIMENSION are the
     * required dimensions created by clearAndResetEntry.
     */
    public static final String ENTRY_DIMENSION = "dimensionentry",ENTRY_INDEX="indexentry";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //注册F7事件
        ((BasedataEdit) getControl("mulindex")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("muldimension")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("dimension")).addBeforeF7SelectListener(this);
        // A click on a fieldname cell opens a custom field popup in click, and the tbmain toolbar
        // carries the viewdata item handled in itemClick.
        this.addClickListeners("fieldname");
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new model always starts with an empty index entry and exactly two required dimension
        // rows.
        clearAndResetEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locks depend on saved state (id, references, tablenumberview), so they can only be
        // computed once data is bound.
        refreshLock();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each branch below either opens a lookup in place of the standard operation or refuses
        // it, and cancels the standard operation in those cases.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("newentryindex".equals(operateKey)) {
            //指标
            ((BasedataEdit) getControl("mulindex")).click();
            // Cancelled because index rows are added later in closedCallBack from the "mulindex"
            // lookup selection, not by the standard add-row operation.
            args.setCancel(true);
        } else if ("newentry".equals(operateKey)) {
            //维度
            Object tablenumberview = getModel().getValue("tablenumberview");
            // A non-blank tablenumberview means a model table already exists, so the set of
            // dimensions is frozen.
            if (StringUtils.isNotBlank(tablenumberview)) {
                getView().showTipNotification(ResManager.loadKDString("已创建模型表，不允许新增“维度”。",
                        "FAFIndexModelEdit_0", "fi-faf-formplugin", new Object[0]));
            } else {
                ((BasedataEdit) getControl("muldimension")).click();
            }
            // Cancelled in both cases; when allowed, rows arrive through the "muldimension"
            // callback.
            args.setCancel(true);
        } else if ("deleteentry".equals(operateKey)) {
            //删除维度
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Rows 0 and 1 are the required dimensions. For example, deleting with row 1 selected
            // shows a tip and cancels.
            if (rowIndex < 2) {
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许删除。",
                        "FAFIndexModelEdit_1", "fi-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Rows from index 2 on may be deleted only while no model table exists; otherwise the
            // standard delete proceeds.
            Object tablenumberview = getModel().getValue("tablenumberview");
            if (StringUtils.isNotBlank(tablenumberview)) {
                getView().showTipNotification(ResManager.loadKDString("已创建模型表，不允许删除“维度”。",
                        "FAFIndexModelEdit_2", "fi-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            //移动维度，移动后的顺序，为生成的最终表顺序
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Row order becomes the column order of the generated table, so rows 0–1 stay fixed.
            // Row 2 may not move up, because that would swap it with required row 1.
            if (rowIndex < 2) {
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许移动。",
                        "FAFIndexModelEdit_3", "fi-faf-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (rowIndex == 2 && "moveentryup".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString("不允许继续移动。",
                        "FAFIndexModelEdit_4", "fi-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Operations can change row counts and positions, so editability is recomputed after every
        // operation.
        refreshLockEntryDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {

            String name = e.getProperty().getName();
            // Captures the new and old values so they can be serialized into the confirm dialog
            // and read back in confirmCallBack.
            ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
            switch (name) {
                case "number":
                    //模型编码
                    String number = (String) getModel().getValue("number");
                    // The model number is stored in lower case; for example, "ABC_Model" becomes
                    // "abc_model".
                    number = StringUtils.lowerCase(number);
                    getModel().setValue("number", number);
                    break;
                // Only the first change set entry is inspected. Clearing a field name also clears
                // its field number, set here without a row index.
                case "fieldname":
                    //字段，如果清空，对应字段的编码
                    if (e.getChangeSet() != null && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                        getModel().setValue("fieldnumber", null);
                        this.refreshLockEntryDimension();
                    }
                    break;
                // Clearing a dimension clears both field columns of the current row, so no field
                // of the old dimension remains.
                case "dimension":
                    //维度变化的话，清空字段和默认字段选中
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    if (changeDataDTO.getNewValue() == null) {
                        getModel().setValue("fieldnumber", null, rowIndex);
                        getModel().setValue("fieldname", null, rowIndex);
                    } else {
                        //前两行，默认设置选中
                        if (rowIndex < 2) {
                            // Only required rows 0 and 1 get the dimension's default field filled
                            // in; for other rows, the fields stay as they are until chosen.
                            Object pk = getModel().getValue("dimension_id", rowIndex);
                            Dimension dimension = BusinessDynamicFactory.createDimension(pk);
                            AbstractMap.SimpleEntry<String, String> entry = dimension.getDefaultField();
                            if (entry != null) {
                                getModel().setValue("fieldnumber", entry.getKey(), rowIndex);
                                getModel().setValue("fieldname", entry.getValue(), rowIndex);
                            }
                            refreshLockEntryDimension();
                        }
                    }
                    break;
                case "system":
                    //切换分析体系清空已选指标和维度，没有选值不管
                    if (changeDataDTO.getOldValue() != null) {
                        // The first selection, with no old value, needs no confirm. Otherwise the
                        // serialized DTO travels as the dialog's custom value, while the new
                        // system value is already in the model.
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("callbackid_changedata", this);
                        getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选指标和维度，请确认是否继续操作。",
                                "FAFIndexModelEdit_5", "fi-faf-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(changeDataDTO));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        try {
            String callBackId = event.getCallBackId();
            // The OKCancel dialog answers OK; only OK (or Yes) runs dispatchDroptable.
            if ("dispatchDroptable".equals(callBackId)) {
                if (MessageBoxResult.Yes.equals(event.getResult()) || MessageBoxResult.OK.equals(event.getResult())) {
                    dispatchDroptable();
                }
            } else if ("callbackid_changedata".equals(callBackId)) {
                String customVaule = event.getCustomVaule();
                // Rebuilds the DTO captured in propertyChanged, which carries the property name
                // and the old value needed for restoring.
                ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
                MessageBoxResult result = event.getResult();
                // Yes discards the indexes and dimensions chosen under the old system; any other
                // answer writes the old system value back.
                if (MessageBoxResult.Yes.equals(result)) {
                    if (Objects.equals("system", dto.getPropName())) {
                        this.clearAndResetEntry();
                    }
                } else {
                    //恢复数据
                    if (Objects.equals("system", dto.getPropName())) {
                        resetToOldValue(dto);
                    }
                }
                // Runs for both answers, because either outcome changes which rows and fields may
                // be edited.
                this.refreshLock();
            }

        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the viewdata item is handled here.
        if (evt.getItemKey().equals("viewdata")) {
            //查看数据
            showViewData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        // Opens a modal popup listing the fields the row's dimension offers, with the row's
        // current field numbers preselected. The choice returns under
        // "dim_fieldselect_popup_callback".
        if (key.equals("fieldname")) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
            Dimension dimension = BusinessDynamicFactory.createDimension(model.getValue("dimension_id", rowIndex));
            Map<String, String> availableFields = dimension.getAvailableFields();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("psa_fieldselectpopup");
            parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFIndexModelEdit_6", "fi-faf-formplugin", new Object[0]));
            // This is the comma-joined fieldnumber string written by closedCallBack, so a
            // multi-field row is passed as one string.
            parameter.setCustomParam("had_selectField", model.getValue("fieldnumber", rowIndex));
            parameter.setCustomParam("param_available_field", availableFields);
            parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        try {
            String key = evt.getProperty().getName();
            switch (key) {
                case "dimension": {
                    //根据分析体系来过滤，
                    DynamicObject dy = this.getFsystem();
                    // getFsystem has already shown a tip, so the lookup is just cancelled when no
                    // analysis system is set.
                    if (dy == null) {
                        evt.setCancel(true);
                        return;
                    }
                    //分析体系，搜索数据，需要过滤掉内置的维度
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                    // The "not like" pattern with the % wildcard drops every dimension whose
                    // number starts with "index_", for example "index_x".
                    evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    // Row 0 offers only dimensions sourced from bos_org. Row 1 offers dimension
                    // types "4" or "5", or sources bd_period or psa_analysisperiod, all joined by
                    // OR. Later rows get no extra source filter.
                    if (rowIndex == 0) {
                        evt.getCustomQFilters().add(new QFilter("dimensionsource", "=", "bos_org"));
                    } else if (rowIndex == 1) {
                        //过滤出期间、分析期间
                        QFilter or = new QFilter("dimensionsource", "=", "bd_period").or("dimensionsource", "=", "psa_analysisperiod");
                        QFilter qFilter = new QFilter("dimensiontype", "=", "4").or("dimensiontype", "=", "5").or(or);
                        evt.getCustomQFilters().add(qFilter);
                    }
                    // getDataEntity(true) gives the full entity with its entry rows, from which
                    // the already chosen dimension ids are read.
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                    // Dimensions already present in the entry are excluded, so the same dimension
                    // cannot appear in two rows.
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));//必须以这个为准
                }
                break;
                case "mulindex": {
                    //分析体系不为空
                    DynamicObject dy = this.getFsystem();
                    if (dy == null) {
                        evt.setCancel(true);
                        return;
                    }
                    // The index lookup is limited to indexes of the current system that lie within
                    // the index scope and are not already in the index entry.
                    QFilter qFilter = new QFilter("system", "=", dy.getPkValue());//1分析体系
                    //维度纳入范围作为过滤条件
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getIndexPkIds()));//3去除已选择
                    evt.getCustomQFilters().add(new QFilter("id", "in", dynamic.getIndexScopePkIds()));//2本体过滤
                    evt.getCustomQFilters().add(qFilter);
                    // Routes the multi-selection to closedCallBack under the action id "mulindex".
                    this.showF7CloseCallBack(evt);
                    break;
                }
                case "muldimension": {
                    //维度
                    DynamicObject dy = this.getFsystem();
                    if (dy == null) {
                        evt.setCancel(true);
                        return;
                    }
                    //维度范围作为参数过滤
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    // The same three-step restriction as for indexes, using the dimension scope
                    // and the dimensions already selected.
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));//1分析体系
                    evt.getCustomQFilters().add(new QFilter("id", "in", dynamic.getDimensionScopePkIds()));//2本体过滤
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));//3去除已选择
                    //去除内置维度
                    evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));
                    this.showF7CloseCallBack(evt);
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure while building filters cancels the lookup instead of opening it
            // unfiltered, then shows the error.
            evt.setCancel(true);
            ViewHelper.showNotification(getView(), "", ex);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Three callbacks are handled: the field popup, and the two multi-select lookups named
        // after their properties.
        Object returnData = e.getReturnData();
        //维度字段选择回调
        if (e.getActionId().equals("dim_fieldselect_popup_callback")) {
            if (returnData != null) {
                // The returned map holds field number to field name, and both columns are joined
                // from the same map. For example, {a=A, b=B} gives fieldname "A,B" and fieldnumber
                // "a,b", in matching order.
                Map<String, String> selectFields = (Map<String, String>) FAFUtils.cast(e.getReturnData());
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                getModel().setValue("fieldname", StringUtils.join(selectFields.values().toArray(new String[0]), ','), rowIndex);
                getModel().setValue("fieldnumber", StringUtils.join(selectFields.keySet().toArray(new String[0]), ','), rowIndex);
                refreshLockEntryDimension();
            }
        } else if (e.getActionId().equals("mulindex")) {
            // Anything other than a ListSelectedRowCollection, such as null from a closed lookup,
            // is ignored.
            if (returnData instanceof ListSelectedRowCollection) {
                this.addIndexToEntry(((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
            }
        } else if (e.getActionId().equals("muldimension")) {
            if (returnData instanceof ListSelectedRowCollection) {
                this.addDimensionToEntry(((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
            }
        }
    }

    /**
     * 通用弹出框关闭回显
     */
    public void showF7CloseCallBack(BeforeF7SelectEvent evt) {
        // Only list-style lookups get the callback. Its action id is the property name, which
        // closedCallBack matches, and the preselection is emptied so no rows open checked.
        FormShowParameter fsp = evt.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
            fsp.setCloseCallBack(closeCallBack);
            ((ListShowParameter) fsp).setSelectedRows(new Object[0]);//多选的
        }
    }


    /**
     * 添加的维度
     */
    private void addDimensionToEntry(Object[] primaryKeyValues) {
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
        // IndexModelBusinessDynamic returns only the keys to add; when none remain, the entry is
        // left untouched.
        List<Object> pkList = dynamic.addDimensionToEntry(primaryKeyValues);
        if (pkList.isEmpty()) {
            return;
        }
        // Rows are filled inside an init block, which keeps propertyChanged from running, so the
        // default field is written here for every new row. batchCreateNewEntryRow returns new row
        // indexes that pair with pkList by position.
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow(ENTRY_DIMENSION, pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("dimension", pkList.get(i), indexArr[i]);
            Dimension dimension = BusinessDynamicFactory.createDimension(pkList.get(i));
            AbstractMap.SimpleEntry<String, String> entry = dimension.getDefaultField();
            if (entry != null) {
                getModel().setValue("fieldnumber", entry.getKey(), indexArr[i]);
                getModel().setValue("fieldname", entry.getValue(), indexArr[i]);
            }
        }
        // After the init block, rows are re-locked: added dimensions sit at index 2 or later, so
        // their dimension cell is disabled.
        getModel().endInit();
        refreshLockEntryDimension();
    }

    /**
     * 添加的指标
     */
    private void addIndexToEntry(Object[] primaryKeyValues) {
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
        List<Object> pkList = dynamic.addIndexToEntry(primaryKeyValues);
        if (pkList.isEmpty()) {
            return;
        }
        // Same init-block fill as for dimensions. The view refresh is needed because values set
        // during init are not pushed to the client automatically.
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow(ENTRY_INDEX, pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("index", pkList.get(i), indexArr[i]);
        }
        getModel().endInit();
        getView().updateView(ENTRY_INDEX);
        // Once any index exists, every dimension cell is locked, so the lock state must be
        // recomputed after adding indexes.
        refreshLockEntryDimension();
    }

    /**
     * 重置旧值
     */
    private void resetToOldValue(ChangeDataDTO dto) {
        // Init mode keeps the restore from re-entering propertyChanged and reopening the confirm,
        // and the data-changed flag is reset.
        getModel().beginInit();
        getModel().setDataChanged(false);
        Object oldValue = dto.getOldValue();
        // After the JSON round trip, a single base-data value arrives as a map with "id", and a
        // multi-select value as a list of maps holding "fbasedataid" with "id". Anything else is
        // written back as is.
        if (oldValue instanceof Map) {
            getModel().setValue(dto.getPropName(), ((Map) oldValue).get("id"));
        } else if (oldValue instanceof List) {
            Object[] array = ((List) oldValue).stream().map(o -> ((Map) ((Map) o).get("fbasedataid")).get("id")).toArray();
            getModel().setValue(dto.getPropName(), array);
        } else {
            getModel().setValue(dto.getPropName(), oldValue);
        }
        getModel().endInit();
        // The base info panel is refreshed so the restored system value becomes visible.
        getView().updateView("fs_baseinfo");
    }

    /**
     * 清空明细，重新设置必要维度
     */
    private void clearAndResetEntry() {
        getModel().beginInit();
        //清空明细和新增2行维度数据
        getModel().deleteEntryData("indexentry");
        // Both entries are emptied before the two required rows are recreated, so stale rows from
        // the previous system never survive.
        getModel().deleteEntryData(ENTRY_DIMENSION);
        TableValueSetter tvs = new TableValueSetter();
        // The two new rows get fresh global ids and necessitydim values "0" and "1", which mark
        // them as the required rows.
        tvs.addField("id", new Object[]{DB.genGlobalLongId(), DB.genGlobalLongId()});
        tvs.addField("necessitydim", new Object[]{"0", "1"});
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTRY_DIMENSION, tvs);
        getModel().endInit();
        getView().updateView(ENTRY_INDEX);
        refreshLockEntryDimension();
        // The rebuilt model is written to the cache after the view and lock refresh.
        getModel().updateCache();
    }

    /**
     * 分析体系的获取
     */
    private DynamicObject getFsystem() {
        // Returns the selected analysis system, or null after showing a tip asking the user to
        // choose one first.
        DynamicObject dy = (DynamicObject) getModel().getValue("system");//1分析体系
        if (dy == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。",
                    "FAFIndexModelEdit_7", "fi-faf-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * 编辑锁定
     */
    private void refreshLock() {
        Long id = (Long) getModel().getValue("id");
        // An id of 0 marks an unsaved model, which cannot be referenced yet, so only the row locks
        // below apply.
        if (id != 0L) {
            Object tablenumberview = getModel().getValue("tablenumberview");
            if (BaseDataRefrenceHelper.isRefrenced(getView().getEntityId(), id)) {
                // 1.1 如果模型被引用，那么模型编码、分析体系不可修改，不可增加、删除维度
                getView().setEnable(false, "number", "system");
                // A referenced model freezes its number, system, the add and delete dimension
                // buttons, and the necessitydim column on all rows (-1). The "reference" page
                // cache flag is only set here, never cleared.
                getView().setEnable(false, "newentry", "deleteentry");
                getView().setEnable(false, -1, "necessitydim");
                getPageCache().put("reference", "true");
            } else {
                // 1.2 创建了模型表，分析体系不可修改
                if (StringUtils.isNotBlank(tablenumberview)) {
                    // The system is locked only while a model table exists, and re-enabled
                    // otherwise.
                    getView().setEnable(false, "system");
                } else { // 1.3 没有创建模型表，则可以修改分析体系
                    getView().setEnable(true, "system");
                }
            }
        }
        // Row-level locks are refreshed whether or not the model is saved.
        this.refreshLockEntryDimension();
    }

    /**
     * 维度编辑锁定
     */
    private void refreshLockEntryDimension() {
        //重新判断维度区的行是否可编辑
        int indexCount = getModel().getEntryRowCount(ENTRY_INDEX);
        // Only DATABASE-scene dimensions and assistant-data dimensions allow choosing a field; for
        // all other types, the fieldname cell is disabled.
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_DIMENSION);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            String dimensionType = entry.getString("dimension.dimensiontype");
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
                //实体维度字段可编辑
                this.getView().setEnable(true, i, "fieldname");
            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                //辅助资料，字段可编辑
                this.getView().setEnable(true, i, "fieldname");
            } else {
                this.getView().setEnable(false, i, "fieldname");
            }

            //有指标引用了维度，维度锁定
            //可能新增了维度
            if (indexCount > 0 || i > 1) {
                // The dimension cell is locked on every row once any index exists, and always on
                // rows from 2 on. Enabled cells are never re-enabled here, so only rows 0–1 stay
                // open while there are no indexes.
                this.getView().setEnable(false, i, "dimension");
            }

        }
        this.getView().updateView(ENTRY_DIMENSION);
    }

    /**
     * 查看数据
     */
    private void showViewData() {
        // A primary key of 0 means the model has not been saved, so no data can be shown.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            try {
                IndexModelBusinessDynamic businessDynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                // validToUse throws when the model cannot be queried, and the catch below shows
                // that error instead of opening the report.
                businessDynamic.validToUse();
                //校验
                ReportShowParameter fsp = new ReportShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setFormId("psa_indexmodelrpt");
                ReportQueryParam param = new ReportQueryParam();
                // The report opens filtered to this model's system and id.
                param.getFilter().addFilterItem("system", businessDynamic.getSystemPkvalue());
                param.getFilter().addFilterItem("indexmodel", businessDynamic.getID());

                //当前期间，期间类型更改了的话，这里的处理也要改
                Dimension periodField = businessDynamic.getPeriodField();
                // The current period id is looked up from the period dimension's base entity and
                // filter. It goes to the "period" filter for bd_period or to "period2" for
                // psa_analysisperiod, and no period filter is set for any other entity.
                Object nowPrePeriodId = ModelBusinessServiceHelper.getNowPrePeriodId(periodField.getBaseEntityNumber(), periodField.getOriginQFilter(true));
                if ("bd_period".equals(periodField.getBaseEntityNumber())) {
                    param.getFilter().addFilterItem("period", nowPrePeriodId);
                } else if ("psa_analysisperiod".equals(periodField.getBaseEntityNumber())) {
                    param.getFilter().addFilterItem("period2", nowPrePeriodId);
                }
                fsp.setQueryParam(param);
                getView().showForm(fsp);
            } catch (Exception ex) {
                ViewHelper.showNotification(getView(), "", ex);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先保存指标模型。",
                    "FAFIndexModelEdit_8", "fi-faf-formplugin", new Object[0]));
        }
    }

}
