/*
 * Backs the editing form of an agent index. It limits the index and dimension pickers to the
 * chosen analysis system and the chosen indexes. It keeps the derived-index rows in step with the
 * header number, name and chart unit, and rebuilds the dimension entry whenever any general index
 * changes. The mulaspect flag switches between two modes: one header index with plain derived
 * rows, or an index entry plus sub-rows under each derived row. Much of the code clears whichever
 * side is not in use. Confirm and close callbacks carry state across round trips, and the import
 * hooks prepare, filter and complete imported rows.
 */
package kd.fi.psa.formplugin.fas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.enums.AgentIndexEnum;
import kd.fi.psa.common.base.enums.DeriveIndexFetchTypeEnum;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.util.BaseDataUtil;

/**
 * 智能体指标表单插件
 */
public class AgentIndexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Header property keys. The four index keys (fasindex, index_fasindex, derive_fasindex,
     * subderive_fasindex) get the same analysis-system filter in beforeF7Select and all lead to
     * updateDimEntry in propertyChanged.
     */
    private static final String FIELD_ANASYSTEM = "anasystem";
    private static final String FIELD_MULASPECT = "mulaspect";
    private static final String FIELD_CHARTUNIT = "chartunit";
    private static final String FIELD_FASINDEX = "fasindex";
    private static final String FIELD_INDEX_FASINDEX = "index_fasindex";
    private static final String FIELD_SUBDERIVE_FASINDEX = "subderive_fasindex";
    private static final String FIELD_INDEX_ANALYSISSCENE = "index_analysisscene";

    /**
     * Dimension entry keys. updateDimEntry treats rows 0 and 1 of this entry as the organisation
     * and period rows.
     */
    private static final String ENTRY_DIM = "dimentry";
    private static final String FIELD_DIMENSION = "dimension";
    private static final String FIELD_DIMNESSTYPE = "dimnesstype";

    /**
     * indexentry is used only in multi-dimension mode. entryentity holds the derived rows in both
     * modes.
     */
    private static final String ENTRY_INDEX = "indexentry";
    private static final String ENTRY_DERIVEINDEX = "entryentity";
    /**
     * deriveindexsubentry is a sub-entry under each derived row. Code reaches it either through
     * the current derived row or through each row's own collection.
     */
    private static final String ENTRY_SUBDERIVEINDEX = "deriveindexsubentry";
    private static final String FIELD_DERIVE_INDEXNUM = "deriveindex";
    private static final String FIELD_DERIVE_INDEXNAME = "deriveindexname";
    private static final String FIELD_DERIVE_FASINDEX = "derive_fasindex";
    private static final String FIELD_DERIVE_COMPARISONTYPE = "comparisontype";
    private static final String FIELD_DERIVE_FETCHTYPE = "derive_fetchtype";
    private static final String FIELD_DERIVE_PRESET = "derive_preset";
    private static final String FIELD_DERIVE_INDEXTYPE = "derive_indextype";
    private static final String FIELD_DERIVE_CHARTUNIT = "derive_chartunit";

    /**
     * Shown description and stored member id of a dimension's default member. setDimTotalValue
     * always writes the two together.
     */
    private static final String FIELD_DIM_TOTAL_DESC = "dimtotaldesc";
    private static final String FIELD_DIM_TOTAL_VALUE = "dimtotalvalue";

    /**
     * Sent with the confirm box in propertyChanged and matched again in confirmCallBack.
     */
    private static final String CALLBACK_CHANGE_ANASYSTEM = "change_anasystem";

    /**
     * Tags the member-list close callback so closedCallBack can recognise it.
     */
    private static final String ACTION_SETFILTER = "setfilter";

    /**
     * A single listener instance serves all six pickers, and beforeF7Select tells them apart by
     * property name. A new picker therefore needs registering here and a branch there.
     */
    @Override
    public void registerListener(EventObject evt) {
        BasedataEdit anaSystem = (BasedataEdit) this.getControl(FIELD_ANASYSTEM);
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit fasIndex = (BasedataEdit) this.getControl(FIELD_FASINDEX);
        fasIndex.addBeforeF7SelectListener(this);

        BasedataEdit indexFasIndex = (BasedataEdit) this.getControl(FIELD_INDEX_FASINDEX);
        indexFasIndex.addBeforeF7SelectListener(this);

        BasedataEdit deriveFasIndex = (BasedataEdit) this.getControl(FIELD_DERIVE_FASINDEX);
        deriveFasIndex.addBeforeF7SelectListener(this);

        BasedataEdit subDeriveFasIndex = (BasedataEdit) this.getControl(FIELD_SUBDERIVE_FASINDEX);
        subDeriveFasIndex.addBeforeF7SelectListener(this);

        BasedataEdit dimension = (BasedataEdit) this.getControl(FIELD_DIMENSION);
        dimension.addBeforeF7SelectListener(this);

        // Clicks on the default-member description open a member list through click() instead of
        // letting the field be typed.
        this.addClickListeners(FIELD_DIM_TOTAL_DESC);
    }

    /**
     * Applies the mode-dependent mandatory flags, comparison-type enablement and rollup visibility
     * each time data is bound to the form.
     */
    @Override
    public void afterBindData(EventObject evt) {
        try {
            // 设置是否必录
            this.setIndexMustInput();
            // 设置派生指标可编辑性
            this.setIndexEnable();
            // 设置滚动统计字段可见性
            this.setIndexRollUpVisible();

            // setIndexEnable writes null into the comparison type of system-calculated rows.
            // Without this reset, a freshly loaded record would already count as modified.
            this.getModel().setDataChanged(false);

        } catch (Exception e) {
            // Every handler routes failures through PluginExceptionHelper so they reach the user
            // as business exceptions.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Only the first entry of the change set is read. For entry fields, most branches then work on
     * the entry's current row, not on the row recorded in the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        Object newValue = args.getChangeSet()[0].getNewValue();

        IDataModel model = this.getModel();

        try {
            // A change to the header number, name or chart unit only refreshes the derived rows
            // and skips every other branch.
            if ("number".equals(key) || "name".equals(key)
                    || FIELD_CHARTUNIT.equals(key)) {
                this.updateDeriveIndexEntry(key);
                return;
            }

            if (FIELD_ANASYSTEM.equals(key)) {
                // Picking the first analysis system (old value null) needs no confirmation. On a
                // real switch the new value is already in the model, so the clearing or the revert
                // happens only in confirmCallBack.
                if (oldValue != null) {
                    // The property name and change set are serialised into the box's custom value
                    // so the old value can be written back if the user declines.
                    ChangeDataDTO changeDataDTO = new ChangeDataDTO(key, args.getChangeSet());
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CHANGE_ANASYSTEM, this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("切换分析体系会清空已选指标和维度，请确认是否继续操作？", "AgentIndexFormPlugin_4", "fi-psa-formplugin", new Object[0]),
                            null,
                            MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(changeDataDTO));
                }
            }
            else if (FIELD_FASINDEX.equals(key) || FIELD_INDEX_FASINDEX.equals(key)
                    || FIELD_DERIVE_FASINDEX.equals(key) || FIELD_SUBDERIVE_FASINDEX.equals(key)) {
                // Runs for every index key, including when an index is cleared (newValue null),
                // because the common dimensions depend on the whole set of chosen indexes.
                this.updateDimEntry();

                // 单一指标，编码和名称赋值
                if (FIELD_FASINDEX.equals(key) && newValue != null) {
                    String number = (String) model.getValue("number");
                    // Number and name are copied from the picked index only while empty, so values
                    // the user has typed are kept.
                    if (StringUtils.isEmpty(number)) {
                        model.setValue("number", ((DynamicObject) newValue).getString("number"));
                    }

                    OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
                    if (name == null || StringUtils.isEmpty(name.getLocaleValue())) {
                        model.setValue("name", ((DynamicObject) newValue).getString("name"));
                    }
                }
                // 派生指标，名称赋值
                else if (FIELD_DERIVE_FASINDEX.equals(key) && newValue != null) {
                    // Assumes the row being edited is the current row of the derived entry.
                    int currentRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
                    Boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET, currentRow);
                    // 预置的派生指标不修改名称
                    if (preset != null && preset) {
                        // Preset derived rows keep the name built from the header name plus the
                        // type name, so a picked source index does not replace it.
                        return;
                    }

                    model.setValue(FIELD_DERIVE_INDEXNAME, ((DynamicObject) newValue).getString("name"), currentRow);
                }
                // 多维指标，设置滚动统计字段可见性
                else if (FIELD_INDEX_FASINDEX.equals(key) && newValue != null) {
                    // In multi-dimension mode a new index can change the dimension entry, which
                    // decides whether rollup is shown.
                    this.setIndexRollUpVisible();
                }

            }
            // 多维度切换，清空指标和维度数据
            else if (FIELD_MULASPECT.equals(key)) {
                // The mode has flipped, so mandatory flags, enablement and rollup visibility are
                // recomputed before any data is cleared.
                this.setIndexMustInput();
                this.setIndexEnable();
                this.setIndexRollUpVisible();

                Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
                // Entering multi-dimension mode drops the single-index data: the header index, its
                // unit, and each derived row's source index, unit and comparison type.
                if (mulAspect != null && mulAspect) {
                    this.getModel().setValue(FIELD_FASINDEX, null);
                    this.getModel().setValue(FIELD_CHARTUNIT, null);

                    DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_DERIVEINDEX);
                    for (DynamicObject entry : entrys) {
                        entry.set(FIELD_DERIVE_FASINDEX, null);
                        entry.set(FIELD_DERIVE_CHARTUNIT, null);
                        entry.set(FIELD_DERIVE_COMPARISONTYPE, null);
                    }
                } else {
                    // Leaving multi-dimension mode drops the index entry and the sub-rows, which
                    // only that mode uses.
                    this.getModel().deleteEntryData(ENTRY_INDEX);
                    this.getModel().deleteEntryData(ENTRY_SUBDERIVEINDEX);
                }
                // The dimension entry is derived from the indexes of the old mode, so it is always
                // emptied here.
                this.getModel().deleteEntryData(ENTRY_DIM);
            }
            // 派生指标取数方式变化
            else if (FIELD_DERIVE_FETCHTYPE.equals(key)) {
                int selectRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
                String fetchType = (String) model.getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
                String indexType = (String) model.getValue(FIELD_DERIVE_INDEXTYPE, selectRow);
                String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);
                boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET);

                // 系统计算
                if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
                    // A system-calculated row has no source index. Its sub-rows are cleared as
                    // well, since beforeDoOperation only allows sub-rows on index-value rows.
                    model.setValue(FIELD_DERIVE_FASINDEX, null, selectRow);

                    DynamicObjectCollection subDeriveIndexCol = (DynamicObjectCollection) model.getValue(ENTRY_SUBDERIVEINDEX, selectRow);
                    if (subDeriveIndexCol != null && !subDeriveIndexCol.isEmpty()) {
                        subDeriveIndexCol.clear();
                        this.getView().updateView(ENTRY_SUBDERIVEINDEX);
                    }

                    // 设置默认单位
                    Boolean mulAspect = (Boolean) getModel().getValue(FIELD_MULASPECT);
                    // A default unit is derived from the row's index type and the header unit, for
                    // preset rows in single-index mode only.
                    if (preset && (mulAspect == null || !mulAspect)) {
                        model.setValue(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
                    }
                }
                // 指标取值
                else {
                    // Index-value rows start with comparison code C_00.
                    model.setValue(FIELD_DERIVE_COMPARISONTYPE, FAFComparisonEnum.C_00.getCode(), selectRow);
                }

                // Enables the comparison type for index-value rows. For system-calculated rows it
                // disables the field and clears it.
                this.setIndexEnable(selectRow, fetchType);
            }
            // 维度类型，清空总计字段
            else if (FIELD_DIMNESSTYPE.equals(key)) {
                // 如果不是公共维度类型，则不进行处理
                if (!DimensionNecessityEnum.ORG.getCode().equals(newValue)
                        && !DimensionNecessityEnum.PERIOD.getCode().equals(newValue)) {
                    return;
                }
                this.setDimTotalValue(null, null);
            }
            // 总计描述，清空总计值
            else if (FIELD_DIM_TOTAL_DESC.equals(key)) {
                // Visibility is recomputed first. Clearing the description then also clears the
                // stored id, so the two never disagree.
                this.setIndexRollUpVisible();
                if (StringUtils.isEmpty((String) newValue)) {
                    this.setDimTotalValue(null, null);
                }
            }
            // 换维度清空总计描述和总计成员值
            else if (FIELD_DIMENSION.equals(key)) {
                // A different dimension makes the old default member meaningless, so both
                // description and id are cleared.
                this.setIndexRollUpVisible();
                this.setDimTotalValue(null, null);
            } else if (FIELD_INDEX_ANALYSISSCENE.equals(key)) {
                // Rollup enablement depends on the analysis scenes, so it is recomputed and the
                // changed row's rollup flag is reset to false. For example, adding monthly
                // analysis to a row that had rollup ticked unticks it.
                this.setRollUpEnable();
                if (args.getChangeSet().length > 0 && args.getChangeSet()[0] != null) {
                    int rowIndex = args.getChangeSet()[0].getRowIndex();
                    this.getModel().setValue("indexrollup", false, rowIndex);
                }
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The returned QFilter list belongs to the picker's show parameter. Filters added to it
        // apply to the list that opens.
        String key = event.getProperty().getName();

        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();

        try {
            // 通用指标
            if (FIELD_FASINDEX.equals(key) || FIELD_INDEX_FASINDEX.equals(key)
                    || FIELD_DERIVE_FASINDEX.equals(key) || FIELD_SUBDERIVE_FASINDEX.equals(key)) {
                DynamicObject anaSystemDy = (DynamicObject) this.getModel().getValue(FIELD_ANASYSTEM);
                // Index pickers are cancelled until an analysis system is chosen, because the
                // filter below needs its id.
                if (anaSystemDy == null) {
                    event.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择分析体系。", "AgentIndexFormPlugin_0", "fi-psa-formplugin", new Object[0]));
                    return;
                }

                // 如果是派生指标的取值，则判断取数方式是否是指标取值
                if (FIELD_DERIVE_FASINDEX.equals(key)) {
                    // The derived row's source index can only be picked when that row's fetch type
                    // is index-value. System-calculated rows have no source.
                    int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
                    String fetchType = (String) this.getModel().getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
                    if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("取数方式为“指标取值”时，才能选取“衍生指标来源”。", "AgentIndexFormPlugin_5", "fi-psa-formplugin", new Object[0]));
                        event.setCancel(true);
                        return;
                    }
                }

                // 过滤所属分析体系
                Long anaSystemId = anaSystemDy.getLong("id");
                // Limits candidates to indexes whose "system" matches the chosen analysis system.
                qFilters.add(new QFilter("system", "=", anaSystemId));
            }
            // 通用维度过滤
            else if (FIELD_DIMENSION.equals(key)) {
                // 维度是根据指标过滤的
                List<Long> fafIndexList = this.parseFAFIndexIdList();

                if (!fafIndexList.isEmpty()) {
                    // 维度不可选排除已选择的维度
                    List<Long> selectedDimIdList = this.getModel().getEntryEntity(ENTRY_DIM).stream()
                            .map(dy -> (DynamicObject)dy.getDynamicObject(FIELD_DIMENSION))
                            .filter(Objects::nonNull)
                            .map(dy -> dy.getLong("id"))
                            .collect(Collectors.toList());

                    // 过滤指标下的基础资料类型维度
                    List<Long> dimIdList = FAFIndexBusinessHelper.loadAllDimensions(fafIndexList.toArray())
                            .stream()
                            .filter(dy -> {
                                // Keeps only dimensions whose type reports isDataBaseType.
                                FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
                                return dimensionType.isDataBaseType();
                            })
                            .map(dy -> dy.getLong("id"))
                            .collect(Collectors.toList());
                    qFilters.add(new QFilter("id", "in", dimIdList));

                    // The not-in filter keeps each dimension in at most one row, which
                    // setIndexRollUpVisible relies on when it keys a map by dimension id.
                    qFilters.add(new QFilter("id", "not in", selectedDimIdList));
                } else {
                    // With no index chosen there is nothing to derive dimensions from, so the
                    // picker is cancelled with a tip.
                    event.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择指标。", "AgentIndexFormPlugin_1", "fi-psa-formplugin", new Object[0]));
                }
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the default-member description is registered for clicks, but the key is still
        // checked.
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();

        try {
            if (FIELD_DIM_TOTAL_DESC.equals(key)) {
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
                // Works on the current dimension row, which is also the row that setDimTotalValue
                // later writes to.
                String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, rowIndex);
                // 如果是公共维度类型，则不进行处理
                if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType)
                        || DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。", "AgentIndexFormPlugin_8", "fi-psa-formplugin", new Object[0]));
                    return;
                }

                String dimValue = (String) model.getValue(FIELD_DIM_TOTAL_VALUE, rowIndex);
                Long dimId = (Long) model.getValue("dimension_id", rowIndex);
                // Both null and 0 mean no dimension is chosen in this row.
                if (dimId == null || dimId.equals(0L)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择“维度”。", "AgentIndexFormPlugin_6", "fi-psa-formplugin", new Object[0]));
                    return;
                }

                // Opens a picker on the dimension's source entity with the current value passed
                // in. The picked member comes back through closedCallBack under ACTION_SETFILTER.
                Dimension dimension = this.getDimension(dimId);
                this.showFilterForm(dimension, dimValue);
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        try {
            // 保存之前
            if ("save".equals(operateKey)) {
                // Leftover data from the unused mode and blank dimension rows are removed before
                // the save runs, so they are never stored.
                this.clearInvalidFieldValue();
            }
            // 删除衍生指标
            else if ("delderive".equals(operateKey)) {
                // Preset derived rows are protected from deletion. Only rows the user added can be
                // removed.
                int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
                Boolean preset = (Boolean) this.getModel().getValue(FIELD_DERIVE_PRESET, selectRow);
                if (preset != null && preset) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预置的衍生指标不能删除。", "AgentIndexFormPlugin_2", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if ("addsubderive".equals(operateKey)) {
                // Sub-rows carry source indexes, so they may only be added under an index-value
                // derived row.
                int deriveIndexSelectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
                String fetchType = (String) this.getModel().getValue(FIELD_DERIVE_FETCHTYPE, deriveIndexSelectRow);
                if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有衍生指标的取数方式为“指标取值”时，才能添加衍生指标子分录行。", "AgentIndexFormPlugin_3", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Blocks deleting dimension rows whose dimension id appears in the dimensionids_tag list
        // of any psa_indexbudget record that points at this index.
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (ENTRY_DIM.equals(entryName)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
            int[] rowIndexs = e.getRowIndexs();
            // Maps dimension id to the selected row index. If two selected rows hold the same
            // dimension, only the later row is reported.
            Map<Long, Integer> dimIds = new HashMap<>();
            for(int row : rowIndexs) {
               DynamicObject entry = (DynamicObject)entryEntity.get(row);
               if (entry != null) {
                   DynamicObject dimension = entry.getDynamicObject("dimension");
                   if (dimension != null) {
                       dimIds.put((Long)dimension.getPkValue(), row);
                   }
               }
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(false);

            // Budget records are looked up by this form's primary key through the "index"
            // property.
            QFilter q = new QFilter("index", "=", dataEntity.getPkValue());
            DynamicObjectCollection query = QueryServiceHelper.query("psa_indexbudget", "dimensionids_tag", new QFilter[]{q});
            if (query != null) {
                for (DynamicObject budget : query) {
                    String dimensionidsJson = budget.getString("dimensionids_tag");
                    if (StringUtils.isNotEmpty(dimensionidsJson)) {
                        List<Long> dimensionids = SerializationUtils.fromJsonString(dimensionidsJson, List.class);
                        for (Map.Entry<Long, Integer> entry : dimIds.entrySet()) {
                            if (dimensionids.contains(entry.getKey())) {
                                // The message shows the row number counted from 1, so row index 2
                                // is reported as row 3. A tip is raised for each matching
                                // dimension of each budget, and any match cancels the whole
                                // deletion.
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行数据，被“AI语义指标预算数配置”引用，不允许删除。", "AgentIndexFormPlugin_9", "fi-psa-formplugin", new Object[0]), entry.getValue() + 1));
                                e.setCancel(true);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Once the last index row is gone no dimensions can be derived, so the dimension entry is
        // emptied and refreshed.
        if (ENTRY_INDEX.equals(entryName)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
            if (entryEntity == null || entryEntity.size() == 0) {
                this.getModel().deleteEntryData(ENTRY_DIM);
                this.getView().updateView(ENTRY_DIM);
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs evt) {
        IDataModel model = this.getModel();

        try {
            // Only new derived rows get a number. User-added rows are numbered with the non-preset
            // flag.
            if (!(ENTRY_DERIVEINDEX.equals(evt.getEntryProp().getName()))) return;

            String indexNumber = (String) model.getValue("number");
            // Without a header number nothing is generated yet. updateDeriveIndexEntry numbers
            // every row once the number is entered.
            if (StringUtils.isEmpty(indexNumber)) return;

            RowDataEntity[] rowDataEntities = evt.getRowDataEntities();

            for (RowDataEntity rowEntity : rowDataEntities) {
                model.setValue(FIELD_DERIVE_INDEXNUM, createDeriveIndexNumber(indexNumber, false), rowEntity.getRowIndex());
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        try {
            if (CALLBACK_CHANGE_ANASYSTEM.equals(callBackId)) {
                String customVaule = evt.getCustomVaule();
                // The DTO written in propertyChanged carries the property name and old value
                // needed to undo the switch.
                ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);

                MessageBoxResult result = evt.getResult();
                if (MessageBoxResult.Yes.equals(result)) {
                    // On Yes the new system stays and the data tied to the old one is cleared.
                    // setIndexEnable then reapplies the comparison-type state to the remaining
                    // rows.
                    this.switchAnaSystem();
                    this.setIndexEnable();
                } else {
                    // The revert runs in init mode, so writing the old value back does not fire
                    // the analysis-system branch of propertyChanged and ask again.
                    model.beginInit();
                    Object oldValue = dto.getOldValue();
                    // After the JSON round trip the old base-data value may come back as a Map.
                    // Its id is then what gets written back.
                    if (oldValue instanceof Map) {
                        model.setValue(dto.getPropName(), ((Map) oldValue).get("id"));
                    } else {
                        model.setValue(dto.getPropName(), oldValue);
                    }

                    model.endInit();
                    view.updateView(FIELD_ANASYSTEM);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        try {
            if (ACTION_SETFILTER.equals(actionId)) {
                // A null return means the picker was closed without a choice, so the existing
                // default member is kept.
                if (evt.getReturnData() == null) {
                    return;
                }

                ListSelectedRowCollection data = (ListSelectedRowCollection) evt.getReturnData();
                if (data != null && !data.isEmpty()) {
                    // Only the first selected row is used. Its display name becomes the
                    // description and its primary key the stored value.
                    ListSelectedRow selectedRow = data.get(0);
                    this.setDimTotalValue(selectedRow.getName(), selectedRow.getPrimaryKeyValue());
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        try {
            // The source map is changed in place, so removing keys here keeps those fields out of
            // the import.
            Map<String, Object> currentModel = e.getSourceData();
            //校验智能体指标组，不存在则创建
            validAgentIndexGroup(currentModel);
            // The group check runs first, so a missing group is created before the fields of the
            // unused mode are removed.
            removeNoImptFields(currentModel);
        }
        catch (Exception exception) {
            PluginExceptionHelper.throwKDBizException(exception);
        }
    }

    private void removeNoImptFields(Map<String, Object> currentModel) {
        Object mulaspect = currentModel.get(FIELD_MULASPECT);
        // A multi-dimension import drops the single-index fields. Otherwise the index entry and
        // each derived row's sub-rows are dropped. For example, a single-index row that carries
        // indexentry arrives without it.
        if (mulaspect != null && (boolean)mulaspect) {
            currentModel.remove(FIELD_FASINDEX);
            currentModel.remove("unitcategory");
            currentModel.remove(FIELD_CHARTUNIT);
        }
        else {
            currentModel.remove("indexentry");
            List<Object> entryList = null;
            if (currentModel.get(ENTRY_DERIVEINDEX) != null) {
                entryList = (List<Object>)currentModel.get(ENTRY_DERIVEINDEX);
            }
            if (entryList != null) {
                for(Object entryObj : entryList) {
                    // Each derived entry in the source data is treated as a map, so removing the
                    // sub-entry key drops its sub-rows.
                    Map<String, Object> entry = (Map)entryObj;
                    entry.remove(ENTRY_SUBDERIVEINDEX);
                }
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        IDataModel model = this.getModel();

        // 默认指标目标达成方向与排名一致
        String commentType = (String) model.getValue("commenttype");
        // The goal-attainment direction is defaulted to the imported ranking direction
        // (commenttype).
        model.setValue("goalattainment", commentType);

        String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);
        String indexNumber = (String) this.getModel().getValue("number");
        OrmLocaleValue indexName = (OrmLocaleValue) model.getValue("name");

        // 指标度量的赋值
        DynamicObjectCollection deriveIndexCol = (DynamicObjectCollection) this.getModel().getValue(ENTRY_DERIVEINDEX);
        // Imported derived rows are copied aside and the entry is emptied. Preset rows are then
        // added first and the imported rows appended, so presets always lead the entry.
        List<DynamicObject> imptDeriveIndexCol = new ArrayList<>(deriveIndexCol.size());
        imptDeriveIndexCol.addAll(deriveIndexCol);
        deriveIndexCol.clear();

        // 所有的默认指标类型
        Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();
        DynamicObjectType entryType = deriveIndexCol.getDynamicObjectType();
        // One system-calculated preset row is built for each default type. Its unit comes from
        // calculateDefaultChartUnit and its number carries the preset flag.
        for (String indexType : defaultDeriveIndexTypes) {
            DynamicObject deriveIndexDy = new DynamicObject(entryType);
            deriveIndexDy.set(FIELD_DERIVE_FETCHTYPE, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode());
            deriveIndexDy.set(FIELD_DERIVE_PRESET, true);
            deriveIndexDy.set(FIELD_DERIVE_INDEXTYPE, indexType);
            deriveIndexDy.set(FIELD_DERIVE_CHARTUNIT, calculateDefaultChartUnit(indexType, chartUnit));

            String deriveIndexNumber = createDeriveIndexNumber(indexNumber, true);
            deriveIndexDy.set(FIELD_DERIVE_INDEXNUM, deriveIndexNumber);

            // 派生指标名称赋值:指标名称+指标类型名称
            AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
            if (agentIndexEnum != null) {
                // The name is the header name's string form followed by the type name. Types
                // without an AgentIndexEnum entry get no name.
                deriveIndexDy.set(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName());
            }

            deriveIndexCol.add(deriveIndexDy);
        }

        deriveIndexCol.addAll(imptDeriveIndexCol);

        // The loop also covers the new preset rows. Their numbers are already set, so only
        // imported rows without a number get one.
        for (DynamicObject deriveIndexDy : deriveIndexCol) {
            boolean preset = deriveIndexDy.getBoolean(FIELD_DERIVE_PRESET);

            // 派生指标编码为空时生成
            String number = deriveIndexDy.getString(FIELD_DERIVE_INDEXNUM);
            if (StringUtils.isEmpty(number)) {
                String deriveIndexNumber = createDeriveIndexNumber(indexNumber, preset);
                deriveIndexDy.set(FIELD_DERIVE_INDEXNUM, deriveIndexNumber);
            }

            // 非预置的派生指标，取数方式默认为"1"
            if( !preset ) {
                // Imported non-preset rows are always forced to fetch type "1", whatever the file
                // held.
                deriveIndexDy.set(FIELD_DERIVE_FETCHTYPE, "1");
            }

            String deriveFetchType = deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE);
            // Rows with fetch type "0" lose their comparison type.
            if ("0".equals(deriveFetchType)) {
                deriveIndexDy.set(FIELD_DERIVE_COMPARISONTYPE, null);
            }
        }

        DynamicObjectCollection dimEntrys = (DynamicObjectCollection) this.getModel().getValue(ENTRY_DIM);
        for (DynamicObject dimEntry : dimEntrys) {
            String dimNessType = dimEntry.getString(FIELD_DIMNESSTYPE);
            // 如果是公共维度类型，则不进行处理
            if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType)
                    || DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType)) {
                continue;
            }

            String dimtotaldesc = dimEntry.getString("dimtotaldesc");
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");

            // Rows without a description or without a dimension keep whatever member id they had.
            if (StringUtils.isEmpty(dimtotaldesc) || ObjectUtils.isEmpty(dimension)) continue;

            String entityNumber = dimension.getString("dimensionsource.number");
            QFilter qFilter = new QFilter("name", "=", dimtotaldesc);
            // The member is looked up by name in the dimension's source entity, narrowed by the
            // dimension's own filter.
            qFilter.and(FAFIndexBusinessHelper.getQFilterByDimension(dimension));

            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, -1);

            // Exactly one match is required. For example, a description matching no record or two
            // records aborts the import with a business exception.
            if (primaryKeys.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("默认成员值“%1$s”不是有效的默认成员值。", "AgentIndexFormPlugin_10", "fi-psa-opplugin", new Object[]{dimtotaldesc}));
            }
            if (primaryKeys.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("默认成员值“%1$s”存在多条相同数据，请检查。", "AgentIndexFormPlugin_11", "fi-psa-opplugin",
                        new Object[]{dimtotaldesc}));
            }

            dimEntry.set("dimtotalvalue", primaryKeys.get(0));
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        try {
            // Runs after the import has found candidate ids for each base-data reference. It
            // narrows them by analysis system.
            if (Objects.isNull(e.getSource()) || e.getSearchResult() == null || e.getSearchResult().isEmpty()) {
                return;
            }

            RowMapper source = (RowMapper)e.getSource();

            Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
            // The analysis system number is taken from this row's source data or the nearest
            // parent row that has one.
            Object anaSystemNumber = this.getAnaSystemNumberRecursive(source);

            for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
                BasedataItem queryCriteria = entry.getKey();
                List<Object> idList = entry.getValue();
                if (Objects.isNull(queryCriteria) || CollectionUtils.isEmpty(idList)) {
                    continue;
                }

                Map<Object, DynamicObject> indexMap = new HashMap<>();
                // Index and dimension candidates are reloaded, keeping only those whose
                // system.number equals the row's analysis system number.
                if ("psa_fasindex".equals(queryCriteria.getEntityNumber())) {
                    QFilter[] filters = new QFilter[]{ new QFilter("id", "in", idList), new QFilter("system.number", "=", anaSystemNumber) };
                    indexMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", filters);
                }
                else if ("psa_dimension".equals(queryCriteria.getEntityNumber())) {
                    QFilter[] filters = new QFilter[]{ new QFilter("id", "in", idList), new QFilter("system.number", "=", anaSystemNumber) };
                    indexMap = BusinessDataServiceHelper.loadFromCache("psa_dimension", filters);
                }
                else {
                    continue;
                }

                // The candidate list is edited in place. It ends with one id only when exactly one
                // record matched. For example, two indexes in the same system with that number
                // leave it empty.
                idList.clear();

                if (indexMap != null && indexMap.size() == 1) {
                    idList.add(indexMap.keySet().stream().findFirst().get());
                }
            }
        } catch (Exception exception) {
            PluginExceptionHelper.throwKDBizException(exception);
        }
    }

    /**
     * Walks from an entry row up through its parents. This lets a derived or sub-entry row use the
     * anasystem value given at header level.
     */
    private Object getAnaSystemNumberRecursive(RowMapper rowMapper) {
        if (rowMapper == null) {
            return null;
        }

        Map<String, Object> sourceObj = rowMapper.getSourceObj();
        if (sourceObj != null && sourceObj.get("anasystem") != null) {
            // The anasystem value is expected as a JSON object, and its "number" entry is
            // returned.
            return ((JSONObject)sourceObj.get("anasystem")).get("number");
        }

        RowMapper parent = rowMapper.getParent();
        if (parent != null) {
            return getAnaSystemNumberRecursive(parent);
        }
        return null;
    }

    /**
     * 清理无效数据：
     * 没有选择维度和维度类型的维度分录
     * 多维时清空单一指标数据；单维时清空多维指标数据
     */
    private void clearInvalidFieldValue() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 删除没有填写维度和维度属性的维度分录
        DynamicObjectCollection dimCol = model.getEntryEntity(ENTRY_DIM);
        // Indices are collected first and deleted in one call, so the loop never skips rows while
        // the entry shrinks. For example, blank rows 1 and 3 become deleteEntryRows with [1, 3].
        List<Integer> deleteIndexList = new ArrayList<>(dimCol.size());
        for (int i = 0; i < dimCol.size(); i++) {
            Object dimension = model.getValue(FIELD_DIMENSION, i);
            String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, i);
            // A row is kept if either the dimension or its type is filled.
            if (dimension == null && StringUtils.isEmpty(dimNessType)) {
                deleteIndexList.add(i);
            }
        }

        if (!deleteIndexList.isEmpty()) {
            model.deleteEntryRows(ENTRY_DIM, deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 清理无效的数据
        Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
        // Same split as the mode switch in propertyChanged: multi-dimension mode keeps the index
        // entry and sub-rows, single mode keeps the header and derived source indexes.
        if (mulAspect != null && mulAspect) {
            model.setValue(FIELD_FASINDEX, null);
            this.getView().updateView(FIELD_FASINDEX);

            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
            }
            view.updateView(ENTRY_DERIVEINDEX);

        } else {
            model.deleteEntryData(ENTRY_INDEX);
            this.getView().updateView(ENTRY_INDEX);

            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                deriveIndexDy.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX).clear();
            }
            view.updateView(ENTRY_SUBDERIVEINDEX);
        }
    }

    /**
     * 更新派生指标的名称和流水号
     */
    private void updateDeriveIndexEntry(String key) {
        IDataModel model = this.getModel();
        // The values are read once before the loop and applied to every derived row.
        String indexNumber = (String) model.getValue("number");
        OrmLocaleValue indexName = (OrmLocaleValue) model.getValue("name");
        String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);

        // An empty number or name leaves the derived rows unchanged. A later non-empty value does
        // the update.
        if ("number".equals(key) && StringUtils.isEmpty(indexNumber)) {
            return;
        }
        if ("name".equals(key) && (indexName == null || StringUtils.isEmpty(indexName.getLocaleValue()))) {
            return;
        }

        // 获取所有默认的指标类型
        Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();
        DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
        // 排除当前已存在的类型，剩下的为需要新建的派生指标类型
        Set<String> currentDeriveIndexType = deriveIndexCol.stream().map(deriveIndexDy -> deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        defaultDeriveIndexTypes.removeAll(currentDeriveIndexType);


        // The many setValue calls below run in init mode. The entry is refreshed once after
        // endInit.
        model.beginInit();

        // 更新派生指标信息
        int oldDeriveIndexCount = deriveIndexCol.size();
        for (int i = 0; i < oldDeriveIndexCount; i++) {
            DynamicObject deriveIndexDy =(DynamicObject) deriveIndexCol.get(i);
            String indexType = deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE);
            boolean preset = deriveIndexDy.getBoolean(FIELD_DERIVE_PRESET);
            String fetchType = deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE);

            // Each key updates only its own field. A new number regenerates every row's number,
            // keeping each row's preset flag.
            if ("number".equals(key)) {
                String deriveIndexNumber = createDeriveIndexNumber(indexNumber, preset);
                deriveIndexDy.set(FIELD_DERIVE_INDEXNUM, deriveIndexNumber);

            } else if ("name".equals(key)) {
                // 只处理默认类型的派生指标
                AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
                if (agentIndexEnum == null) {
                    continue;
                }

                deriveIndexDy.set(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName());

            } else if (FIELD_CHARTUNIT.equals(key) && preset && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
                deriveIndexDy.set(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
            }

            // Comparison enablement is reapplied to every existing row, which also nulls it on
            // system-calculated rows.
            this.setIndexEnable(i, fetchType);
        }

        // 补充缺少的默认派生指标
        if (!defaultDeriveIndexTypes.isEmpty()) {
            // New rows are added after the existing ones, so index = i + old count. For example,
            // with 3 rows and 2 missing types the new rows are 3 and 4.
            model.batchCreateNewEntryRow(ENTRY_DERIVEINDEX, defaultDeriveIndexTypes.size());
            List<String> defaultDeriveIndexTypeList = new ArrayList<>(defaultDeriveIndexTypes);
            for (int i = 0; i < defaultDeriveIndexTypeList.size(); i++) {
                int index = i + oldDeriveIndexCount;
                String indexType = defaultDeriveIndexTypeList.get(i);

                model.setValue(FIELD_DERIVE_FETCHTYPE, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode(), index);
                model.setValue(FIELD_DERIVE_PRESET, true, index);
                model.setValue(FIELD_DERIVE_INDEXTYPE, indexType, index);

                // New rows only get the field tied to the key that changed. The unit and fetch
                // type are set regardless.
                if ("number".equals(key)) {
                    String deriveIndexNumber = createDeriveIndexNumber(indexNumber, true);
                    model.setValue(FIELD_DERIVE_INDEXNUM, deriveIndexNumber, index);

                } else if ("name".equals(key)) {
                    AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
                    if (agentIndexEnum == null) {
                        continue;
                    }

                    model.setValue(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName(), index);
                }

                model.setValue(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit), index);
                this.setIndexEnable(index, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode());
            }
        }

        model.endInit();
        this.getView().updateView(ENTRY_DERIVEINDEX);
    }

    /**
     * 创建派生指标编码：
     * 指标编码 + 预置标识（0：预置，1：非预置）+ 4位随机串
     */
    private static String createDeriveIndexNumber(String indexNumber, boolean preset) {
        // The suffix is the first four characters of a random UUID. For example, "IDX01" with
        // preset gives "IDX010" followed by four hex characters. The suffix differs on every call.
        String substring = UUID.randomUUID().toString().substring(0, 4);
        return indexNumber + (preset ? "0" : "1") + substring;
    }

    /**
     * 解析出已选择的通用指标id列表
     */
    private List<Long> parseFAFIndexIdList() {
        // Duplicate ids are kept. The list follows entry order and can be empty.
        IDataModel model = this.getModel();
        List<Long> fasIndexIds = new ArrayList<>(4);

        Boolean mulAspect = (Boolean) model.getValue(FIELD_MULASPECT);
        // Multi-dimension mode gathers indexes from the index entry and from the sub-rows of
        // index-value derived rows.
        if (mulAspect != null && mulAspect) {
            // 指标分录中的通用指标数据
            DynamicObjectCollection indexCol = model.getEntryEntity(ENTRY_INDEX);
            for (DynamicObject indexEntryDy : indexCol) {
                DynamicObject fasIndexDy = indexEntryDy.getDynamicObject(FIELD_INDEX_FASINDEX);
                if (fasIndexDy == null) continue;
                fasIndexIds.add(fasIndexDy.getLong("id"));
            }

            // 收集衍生指标子分录中的通用指标数据
            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE))) {
                    DynamicObjectCollection subDeriveIndexCol = deriveIndexDy.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
                    for (DynamicObject subDeriveIndexDy : subDeriveIndexCol) {
                        DynamicObject indexDy = subDeriveIndexDy.getDynamicObject(FIELD_SUBDERIVE_FASINDEX);
                        if (indexDy == null) continue;
                        fasIndexIds.add(indexDy.getLong("id"));
                    }
                }
            }
        } else {
            // Single mode returns an empty list while the header index is empty, even if derived
            // rows hold source indexes.
            DynamicObject fasIndexDy = (DynamicObject) model.getValue(FIELD_FASINDEX);
            if (fasIndexDy == null) return fasIndexIds;
            fasIndexIds.add(fasIndexDy.getLong("id"));

            // 衍生指标取值
            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE))) {
                    DynamicObject indexDy = deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX);
                    if (indexDy == null) continue;
                    fasIndexIds.add(indexDy.getLong("id"));
                }
            }
        }

        return fasIndexIds;
    }

    /**
     * 根据指标更新维度信息:
     * 1. 维度分录预置公共维度-组织和期间维度
     * 2. 将公共维度赋值到对应的分录行中
     */
    private void updateDimEntry() {
        // All model writes below run in init mode, so clearing and setting dimensions does not
        // fire the dimension branches of propertyChanged.
        IDataModel model = this.getModel();
        model.beginInit();

        DynamicObjectCollection entryCol = model.getEntryEntity(ENTRY_DIM);
        // 加载已选的通用指标
        List<FAFIndex> fafIndexList = this.parseFAFIndexIdList().stream()
                .map(fasIndexId -> FAFIndexDynamicObject.create(fasIndexId).getRoot())
                .collect(Collectors.toList());

        // 指定了通用指标，就计算其适用到所有通用指标的公共维度数据
        if (!fafIndexList.isEmpty()) {
            Long orgDimId = null;
            Long periodDimId = null;
            Set<Long> fasIndexPublicDimIds = null;

            // Organisation and period ids start null and take the first index's value. Any later
            // index that differs sets them to 0, which then stays 0. For example, organisations 5,
            // 5 and 7 give 0.
            for (FAFIndex fafIndex : fafIndexList) {
                long tmpOrgDimId = 0L;
                long tmpPeriodDimId = 0L;

                DynamicObject dimensionOrg = fafIndex.getDimensionOrg();
                DynamicObject dimensionPeriod = fafIndex.getDimensionPeriod();
                if (dimensionOrg != null) {
                    tmpOrgDimId = dimensionOrg.getLong("id");
                }
                if (dimensionPeriod != null) {
                    // A period dimension counts only when its type is a base-data type. Otherwise
                    // the index contributes period 0.
                    FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimensionPeriod.getString("dimensiontype"));
                    if (dimensionType.isDataBaseType()) {
                        tmpPeriodDimId = dimensionPeriod.getLong("id");
                    }
                }

                if (orgDimId == null) {
                    orgDimId = tmpOrgDimId;
                }
                // 组织维度不一致，则置空
                else if (orgDimId != tmpOrgDimId) {
                    orgDimId = 0L;
                }

                if (periodDimId == null) {
                    periodDimId = tmpPeriodDimId;
                }
                // 期间维度不一致，则置空
                else if (periodDimId != tmpPeriodDimId) {
                    periodDimId = 0L;
                }

                // 计算所有指标共有的维度
                Set<Long> fasIndexDimIds = fafIndex.getDimensions()
                        .stream()
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toSet());
                if (fasIndexPublicDimIds == null) {
                    fasIndexPublicDimIds = fasIndexDimIds;
                } else {
                    // The intersection keeps only dimensions that every chosen index has. For
                    // example, {1, 2, 3} and {2, 3, 4} give {2, 3}.
                    fasIndexPublicDimIds.retainAll(fasIndexDimIds);
                }
            }

            if (entryCol.size() < 2) {
                // Rows 0 and 1 are reserved for the common organisation and period dimensions, so
                // at least two rows must exist.
                model.batchCreateNewEntryRow(ENTRY_DIM, 2 - entryCol.size());
            }

            entryCol = model.getEntryEntity(ENTRY_DIM);
            for (int i = 0; i < entryCol.size(); i++) {
                Long dimensionId = (Long) model.getValue("dimension_id", i);
                // Rows holding a dimension outside the common set lose the dimension and its
                // default member. Every row's dimension type is then cleared and set again below.
                if (!fasIndexPublicDimIds.contains(dimensionId)) {
                    model.setValue(FIELD_DIMENSION, null, i);
                    model.setValue(FIELD_DIM_TOTAL_DESC, null, i);
                    model.setValue(FIELD_DIM_TOTAL_VALUE, null, i);
                }

                // 清空维度类型
                model.setValue(FIELD_DIMNESSTYPE, null, i);
            }

            // 第1、2行用于存放公共维度
            if (orgDimId != 0L) {
                model.setValue(FIELD_DIMENSION, orgDimId, 0);
                model.setValue(FIELD_DIMNESSTYPE, "0", 0);
            }
            if (periodDimId != 0L) {
                model.setValue(FIELD_DIMENSION, periodDimId, 1);
                model.setValue(FIELD_DIMNESSTYPE, "1", 1);
            }

        } else {
            // 没有指定通用指标，则清空维度数据
            for (int i = 0; i < entryCol.size(); i++) {
                // With no index chosen every row is blanked, but the rows themselves stay.
                model.setValue(FIELD_DIMENSION, null, i);
                model.setValue(FIELD_DIMNESSTYPE, null, i);
                model.setValue(FIELD_DIM_TOTAL_DESC, null, i);
                model.setValue(FIELD_DIM_TOTAL_VALUE, null, i);
            }
        }

        model.endInit();
        this.getView().updateView(ENTRY_DIM);
    }

    /**
     * 切换分析体系之后需要做的清理工作:
     * 1. 根据多维度来清空对应的字段数据
     * 2. 维度数据全部清空
     */
    private void switchAnaSystem() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);

        // Runs in init mode so the clearing writes do not set off further change handling.
        model.beginInit();

        // 指标和衍生指标根据是否使用多维度来清空
        if (mulAspect != null && mulAspect) {
            model.deleteEntryData(ENTRY_INDEX);
            view.updateView(ENTRY_INDEX);

            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            int i = 0;
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
                // deleteEntryData on the sub-entry acts on the current derived row, so each row is
                // made current in turn before its sub-rows are removed.
                model.setEntryCurrentRowIndex(ENTRY_DERIVEINDEX, i);
                model.deleteEntryData(ENTRY_SUBDERIVEINDEX);
                i++;
            }
            view.updateView(ENTRY_DERIVEINDEX);
            view.updateView(ENTRY_SUBDERIVEINDEX);
        } else {
            model.setValue(FIELD_FASINDEX, null);
            view.updateView(FIELD_FASINDEX);

            DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                // Derived rows without a source index are left untouched.
                if (deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX) != null) {
                    deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
                }
            }
            view.updateView(ENTRY_DERIVEINDEX);
        }

        // 维度数据全部清空
        model.deleteEntryData(ENTRY_DIM);
        view.updateView(ENTRY_DIM);

        model.endInit();

        // 刷新单位分类字段
        view.updateView("unitcategory");
    }

    // region 字段显隐赋值
    private void setIndexMustInput() {
        Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
        // Multi-dimension mode requires an index and analysis scene on each index row. Single mode
        // requires only the header index.
        if (mulAspect != null && mulAspect) {
            ((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX)).setMustInput(true);
            ((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE)).setMustInput(true);
            ((FieldEdit) this.getControl(FIELD_FASINDEX)).setMustInput(false);
        } else {
            ((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX)).setMustInput(false);
            ((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE)).setMustInput(false);
            ((FieldEdit) this.getControl(FIELD_FASINDEX)).setMustInput(true);
        }
    }

    private void setIndexEnable(int selectRow, String fetchType) {
        // A row with no fetch type is left as it is.
        if (StringUtils.isNotEmpty(fetchType)) {
            // 系统计算,对比类型赋值为空
            if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
                // This writes into the model. Calling it on loaded data marks the form changed,
                // which afterBindData resets.
                this.getModel().setValue(FIELD_DERIVE_COMPARISONTYPE, null, selectRow);
                this.getView().setEnable(false, selectRow, FIELD_DERIVE_COMPARISONTYPE);
            }
            // 指标取值，对比类型可编辑
            else {
                this.getView().setEnable(true, selectRow, FIELD_DERIVE_COMPARISONTYPE);
            }
        }
    }

    private void setIndexEnable() {
        // Applies the comparison-type rule to every derived row, using each row's stored fetch
        // type.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_DERIVEINDEX);
        for (int index = 0; index < entryentity.size(); index++) {
            String fetchType = entryentity.get(index).getString(FIELD_DERIVE_FETCHTYPE);
            this.setIndexEnable(index, fetchType);
        }
    }

    private String calculateDefaultChartUnit(String indexType, String mainChartUnit) {
        // Actual-value types inherit the header unit, percent types always get unit code "7", and
        // every other type gets null.
        if (AgentIndexEnum.isActualValueType(indexType)) {
            return mainChartUnit;
        } else if (AgentIndexEnum.isPercentValueType(indexType)) {
            return "7";
        } else {
            return null;
        }
    }

    public void showFilterForm(Dimension dimension, String valueids) {
        // Only base-data-type dimensions have a list of members to pick from. Any other type is
        // rejected with a business exception.
        if (dimension.getDimensionType().isDataBaseType()) {
            DynamicObject dimensionDy = dimension.getDimensionDy();
            QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimensionDy);
            this.showF7FilterForm(dimension.getSrcEntityNum(), qFilter, valueids);
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持该维度类型。", "AgentIndexFormPlugin_7", "fi-psa-formplugin", new Object[0]));
        }
    }

    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {
        // The current value text is passed on to createF7ShowParameter. The dimension's filter is
        // added only when one is returned.
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, false, pkIdsText);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }

        // The close callback ties the result to closedCallBack through ACTION_SETFILTER.
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
        this.getView().showForm(lsp);
    }

    private void setDimTotalValue(String valueDesc, Object valueId) {
        IDataModel model = this.getModel();
        // Always targets the current dimension row. Callers rely on that row being the one the
        // user clicked or edited.
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
        model.setValue(FIELD_DIM_TOTAL_DESC, valueDesc, rowIndex);
        model.setValue(FIELD_DIM_TOTAL_VALUE, valueId, rowIndex);
    }

    private void validAgentIndexGroup(Map<String, Object> sourceData) {
        // The import source must carry a "group" JSON object with a number and a name.
        String number = (String) ((JSONObject) sourceData.get("group")).get("number");
        String name = (String) ((JSONObject) sourceData.get("group")).get("name");

        QFilter[] filters = new QFilter[]{ new QFilter("number", "=", number) };
        Map<Object, DynamicObject> paFasindexgroup = BusinessDataServiceHelper.loadFromCache("psa_agentindexgroup", filters);

        // A group is created only when none has this number. It is saved right away with level 1
        // and its number and name as long number and full name, before the index itself is
        // imported.
        if (paFasindexgroup == null || paFasindexgroup.isEmpty()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("psa_agentindexgroup");
            dynamicObject.set("number", number);
            dynamicObject.set("name", name);
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", 1);
            dynamicObject.set("level", 1);
            dynamicObject.set("longnumber", number);
            dynamicObject.set("fullname", name);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }

    private void setRollUpEnable() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_INDEX);
        for (int index = 0; index < entryentity.size(); index++) {
            // Each row starts disabled. It is enabled only if its scenes include annual or
            // quarterly analysis and no monthly analysis. For example, {annual, quarterly} enables
            // the row, while {annual, monthly} keeps it disabled.
            this.getView().setEnable(false, index, "indexrollup");
            DynamicObject obj = (DynamicObject) entryentity.get(index);
            if (Objects.isNull(obj)) {
                continue;
            }

            DynamicObjectCollection typeColl = obj.getDynamicObjectCollection("index_analysisscene");
            if (CollectionUtils.isNotEmpty(typeColl)) {
                // The lambda cannot assign a local variable, so the monthly flag lives in an
                // AtomicReference. collect() runs the filter over every scene, so the flag sees
                // them all.
                AtomicReference<Boolean> existMonthlyAnalysis = new AtomicReference<>(false);
                List<DynamicObject> collect = typeColl.stream()
                        .filter(Objects::nonNull)
                        .filter(typeObj -> {
                            DynamicObject indexAnalysisSceneItem = typeObj.getDynamicObject("fbasedataid");
                            if (Objects.isNull(indexAnalysisSceneItem)) {
                                return false;
                            }
                            String number = indexAnalysisSceneItem.getString("number");
                            if ("monthly_analysis".equals(number)) {
                                existMonthlyAnalysis.set(true);
                            }
                            return "annual_analysis".equals(number) || "quarterly_analysis".equals(number);

                        })
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect) && !existMonthlyAnalysis.get()) {
                    this.getView().setEnable(true, index, "indexrollup");
                }
            }
        }
    }

    private void setIndexRollUpVisible() {
        Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
        // In multi-dimension mode rollup starts hidden. It is shown only if a dimension row has
        // type "1" and a dimension whose source entity is psa_analysisperiod. Single mode never
        // changes the visibility here.
        if (mulAspect != null && mulAspect) {
            this.getView().setVisible(false, "indexrollup");
            DynamicObjectCollection dimentryColl = (DynamicObjectCollection) this.getModel().getEntryEntity(ENTRY_DIM);
            if (CollectionUtils.isNotEmpty(dimentryColl)) {
                // Collectors.toMap rejects duplicate keys, so each dimension must sit in only one
                // row. The dimension picker's not-in filter keeps it that way.
                Map<Long, String> dimIdTypeMap = dimentryColl.stream()
                        .filter(Objects::nonNull)
                        .filter(dy -> Objects.nonNull(dy.getDynamicObject(FIELD_DIMENSION)))
                        .filter(dy -> {
                            DynamicObject dimObj = dy.getDynamicObject(FIELD_DIMENSION);
                            return dimObj != null && Objects.nonNull(dimObj.getLong("id"));
                        })
                        .filter(dy -> Objects.nonNull(dy.getString(FIELD_DIMNESSTYPE)))
                        .collect(Collectors.toMap(
                                        dy -> dy.getDynamicObject(FIELD_DIMENSION).getLong("id"),
                                        dy -> dy.getString(FIELD_DIMNESSTYPE)
                                )
                        );
                for (Map.Entry<Long, String> entry : dimIdTypeMap.entrySet()) {
                    Long dimensionId = entry.getKey();
                    String dimensionType = entry.getValue();
                    Dimension dimension = this.getDimension(dimensionId);

                    if ("1".equals(dimensionType)
                            && "psa_analysisperiod".equals(dimension.getSrcEntityNum())) {
                        // On the first qualifying row rollup is shown, per-row enablement is
                        // applied, and the method returns.
                        this.getView().setVisible(true, "indexrollup");
                        this.setRollUpEnable();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A new Dimension is built from the id on each call. Being protected, it can be overridden to
     * supply dimensions another way.
     */
    protected Dimension getDimension(Long dimensionId) {
        return new Dimension(dimensionId);
    }

    // endregion
}
