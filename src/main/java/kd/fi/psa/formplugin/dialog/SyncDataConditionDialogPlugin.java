/*
 * Modal dialog in which the user builds a filter over the model's dimension fields and ordinary
 * measure fields; the result goes back to the opener as a TagTextFiledData. openBy passes the data
 * and a callback id. afterBindData reads the model from the data's model parameter, limits and
 * trims the filter grid's columns, and restores any condition saved before. btnOk checks and
 * normalizes the entered rows, stores the condition JSON and a text description in the data, and
 * returns it. F7 selections on dimension columns get an extra filter from the matching dimension.
 */
package kd.fi.psa.formplugin.dialog;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;

/**
 * <pre>
 *   增量同步数据过滤条件对话框
 *   可过滤字段：维度字段和普通指标字段，日期时间类型字段除外
 * </pre>
 **/
public class SyncDataConditionDialogPlugin extends SetValueAbstractDialogPlugin {

    private static final Log logger = LogFactory.getLog(SyncDataConditionDialogPlugin.class);

    private static final String FORMID = "psa_setconditiondialog";
    private static final String CTRL_FILTERGRIDAP = "filtergridap";

    /**
     * The close callback carries actionId so the opener can tell which action the returned data
     * answers. The dialog's status is copied from the opener, and the caption is set only when one
     * is given.
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (data.getCaption() != null) {
            fsp.setCaption(data.getCaption());
        }
        fsp.setFormId(FORMID);
        fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        fsp.setStatus(plugin.getView().getFormShowParameter().getStatus());
        plugin.getView().showForm(fsp);
    }

    /**
     * Compare type ids removed from every filter column, matched by id string.
     */
    private static final Set<String> excludeSet = new HashSet<>();
    private static final Set<String> excludeSet2 = new HashSet<>();

    static {
        excludeSet.add("-1");
        excludeSet.add("-2");
        excludeSet.add("-3");
        excludeSet.add("-4");
        excludeSet.add("-5");
        excludeSet.add("-6");
        excludeSet.add("103");
        excludeSet.add("104");
        // 维度字段额外去除的比较类型
        excludeSet2.add("21");
        excludeSet2.add("36");
        excludeSet2.add("19");
        excludeSet2.add("65");
    }

    /**
     * Edits the column's compareTypes list in place, so the grid offers only what remains; a
     * column without that list is left as it is.
     */
    private void clearSomeCpOption(Map<String, Object> fc) {
        List<CompareTypeDto> list = (List<CompareTypeDto>)FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) {
            list.removeIf(dto -> excludeSet.contains(dto.getId()));
        }
    }

    /**
     * Same as clearSomeCpOption, but with excludeSet2.
     */
    private void clearSomeCpOption2(Map<String, Object> fc) {
        List<CompareTypeDto> list = (List<CompareTypeDto>)FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) {
            list.removeIf(dto -> excludeSet2.contains(dto.getId()));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.addBeforeF7SelectListener(evt -> {
            /**增加f7过滤**/
            QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
            if (qFilter != null) {
                evt.addCustomQFilter(qFilter);
            }

        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // The entity number from the model drives both the grid and the metadata used to list
        // candidate columns.
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModelPkValue());
        String entityNumber = dataSyncModel.getEntitynumber();
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.setEntityNumber(entityNumber);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> allFilterColumns = getAllFilterColumns(entityType);
        List<String> dimensionFields = dataSyncModel.getAllDimensionFields();

        Set<String> set = new HashSet<>();

        // 剔除参数 "exclude" 中传入的维度字段
        Object object = this.getTagTextFiledData().getParams().get("exclude");
        // The exclude parameter is used only when it is a Collection. Its fields are removed from
        // the dimension list before that list feeds the allowed set and the per-column check
        // below.
        if (object instanceof Collection) {
            List<String> excludeFields = (List<String>)FAFUtils.cast(object);
            dimensionFields.removeAll(excludeFields);
        }

        set.addAll(dimensionFields);
        set.addAll(dataSyncModel.getOrdinaryMeasure());

        // A column is kept when its field is allowed, or, for a dotted name, when the part before
        // the first dot is; e.g. a.b is judged as a. Datetime columns are dropped. Dotted or
        // dimension columns then lose the excludeSet2 types, and every kept column loses the
        // excludeSet types, all while the stream is collected.
        List<Map<String, Object>> list = allFilterColumns.stream().filter(fc -> {
            String fieldName = (String)fc.get("fieldName");
            if (fieldName.contains(".")) {
                // 带属性的字段按所属字段判断
                return set.contains(fieldName.substring(0, fieldName.indexOf(".")));
            }
            return set.contains(fieldName);
        }).filter(fc -> {
            //剔除日期时间类型字段
            return !"datetime".equals(fc.getOrDefault("type", ""));
        }).peek(fc -> {
            String fieldName = (String)fc.get("fieldName");
            if (fieldName.contains(".") || dimensionFields.contains(fieldName)) {
                clearSomeCpOption2(fc);
            }
        }).peek(this::clearSomeCpOption).collect(Collectors.toList());

        filterGrid.setFilterColumns(list);

        TagTextFiledData data = this.getTagTextFiledData();

        // A value saved by an earlier use of this dialog is read back into the grid, so the user
        // edits the previous condition.
        if (StringUtils.isNotBlank(data.getValue())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(data.getValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    /**
     * Overridable so the column source can be replaced.
     */
    protected List<Map<String, Object>> getAllFilterColumns(MainEntityType entityType) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        return entityTypeUtil.getFilterColumns(entityType);
    }

    /**
     * 确定按钮点击事件
     */
    @Override
    protected void btnOk() {
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        String entityNumber = filterGrid.getEntityNumber();
        TagTextFiledData data = this.getTagTextFiledData();
        // With no entity number the grid is skipped and the data goes back unchanged.
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterBuilder filterBuilder = getFilterBuilder(dataType, filterGridState);
                FilterObject filterObject = filterBuilder.getFilterObject();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // Only after buildFilter is the filter text read from filterObject and copied into
                // the condition, where it later becomes the display text.
                filterBuilder.buildFilter(false);
                filterCondition.setFilter(filterObject.getFilter());
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
                for (SimpleFilterRow row : filterRow) {
                    FilterField filterField = allFilterFields.get(row.getFieldName());
                    IDataEntityProperty fieldProp = filterField.getFieldProp();
                    // Decimal values get a two-digit fraction when none is typed; e.g. 12 becomes
                    // 12.00 and 12. becomes 12.00, while 12.5 is kept. Only the first value of a
                    // row is touched.
                    if (fieldProp.getClass() == DecimalProp.class) {
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        if (!valueOf.contains(".")) {
                            filterValue.setValue(valueOf + ".00");
                        } else {
                            if (valueOf.endsWith(".")) {
                                filterValue.setValue(valueOf + "00");
                            }
                        }
                    } else if (fieldProp.getClass() == IntegerProp.class) {
                        // Integer values are parsed only as a check. The first failure shows the
                        // field caption with the parser message and keeps the dialog open,
                        // returning nothing.
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        try {
                            JavaTypeParseChecker.parseInt(valueOf);
                        } catch (KDBizException kex) {
                            this.getView().showTipNotification(String.format("%1$s：%2$s", filterField.getCaption(), kex.getMessage()));
                            return;
                        }
                    }
                }
                // With at least one row, the JSON and a description capped at 200 characters are
                // stored. With no rows both are cleared, so the opener receives an empty
                // condition.
                if (!filterRow.isEmpty()) {
                    String conditionJson = SerializationUtils.toJsonString(filterCondition);
                    String desc = filterCondition.getFilter();
                    data.setText(desc.substring(0, Math.min(desc.length(), 200)));
                    data.setValue(conditionJson);
                } else {
                    data.setText("");
                    data.setValue("");
                }
            } catch (Exception ex) {
                // Any failure is logged and shown, and the dialog stays open with nothing
                // returned.
                logger.error("data-sync-schema-set-value", ex);
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
        }
        // 无论保存空字符串还是合法数据，都将数据返回给主页面
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * Overridable so a different builder can be used.
     */
    protected FilterBuilder getFilterBuilder(MainEntityType dataType, FilterGrid.FilterGridState filterGridState) {
        return new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
    }

    private QFilter getDimensionTypeQFilter(String fieldName) {
        // The dimension number is the field name up to its last dot, e.g. x.y.z gives x.y. It is
        // compared with the number of each dimension in the model's dimension entry; any match
        // supplies the filter, otherwise null is returned. The model is rebuilt on every call.
        String dimensionNumber = fieldName.substring(0, fieldName.lastIndexOf("."));
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModelPkValue());
        List<DynamicObject> dynamicObjects = dataSyncModel.getDimensionEntry();
        Optional<DynamicObject> any = dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("dimension"))
                .filter(dynamicObject -> Objects.equals(dimensionNumber, dynamicObject.getString("number"))
                ).findAny();
        return any.map(FAFIndexBusinessHelper::getQFilterByDimension).orElse(null);
    }

    public Long getModelPkValue() {
        // The model id comes from the data's model parameter, so openers must put it there.
        TagTextFiledData data = this.getTagTextFiledData();
        Object object = data.getParams().get("model");
        return FAFUtils.toLongPkvalue(object);
    }

}
