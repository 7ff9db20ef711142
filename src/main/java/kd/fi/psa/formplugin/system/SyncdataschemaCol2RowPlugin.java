/*
 * Runs a modal dialog that maps data source measures to rows of a dimension. The dialog builds its
 * entry columns at runtime and stores the mapping as JSON inside a TagTextFiledData. A parent
 * opens it with openBy, which passes the data as JSON and registers a close callback. The lazily
 * built entryApBuilder is shared by initialize, getEntityType, afterCreateNewData and btnOk, so
 * all four see the same columns. afterCreateNewData loads earlier JSON back into the entry. btnOk
 * checks the rows, writes them back as JSON with column names and SQL types, and returns the data
 * to the parent.
 */
package kd.fi.psa.formplugin.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.meta.DimensionDynamicField;
import kd.fi.psa.business.base.bservice.meta.DynamicEntryApBuilder;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

public class SyncdataschemaCol2RowPlugin extends SetValueAbstractDialogPlugin {

    private final static String FORMID = "psa_syncdataschemacol2row";
    private final static String ENTRY_ENTITY = "entryentity";

    /**
     * Created once by createDynamicEntryApBuilder and reused, so the entity type and the row meta
     * used in btnOk describe the same columns.
     */
    private DynamicEntryApBuilder entryApBuilder;


    /**
     * Any failure is shown on the parent view, and the dialog is then not opened. That includes a
     * status string that OperationStatus.valueOf rejects.
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            // The parent plugin gets the returned TagTextFiledData in its closedCallBack under
            // this action id.
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showNotification(plugin.getView(), "", ex);
        }
    }

    private DynamicEntryApBuilder createDynamicEntryApBuilder() {
        // Later calls skip this block and return the cached builder. Its columns depend on the
        // params at first call.
        if (this.entryApBuilder == null) {
            this.entryApBuilder = getEntryApBuilder();
            TagTextFiledData data = getTagTextFiledData();
            Map<String, String> measureFieldsMap = FAFUtils.cast(data.getParams().get("matchMeasureFields"));
            // Without a "matchMeasureFields" param, no measure combo and no dimension field are
            // added to the entry.
            if (measureFieldsMap != null) {
                List<ComboItem> list = new ArrayList<>(measureFieldsMap.size());
                Set<Map.Entry<String, String>> entries = measureFieldsMap.entrySet();
                int i = 0;
                for (Map.Entry<String, String> entry : entries) {
                    // Each map entry becomes one option built from its value and key. Options are
                    // numbered from 0 in the map's iteration order.
                    list.add(new ComboItem(i++, new LocaleString(entry.getValue()), entry.getKey()));
                }
                entryApBuilder
                    .addComboField("measurefield", new LocaleString(SelectTypeEnum.MEASUREFIELD.getText()), list)
                    .getField().setMustInput(true);

                // When no "dimension" param is given, 0L is used as the key.
                Object dimensionPk = data.getParams().getOrDefault("dimension", 0L);
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk, "psa_dimension");
                DimensionDynamicField dynamicField = new DimensionDynamicField(dimension);
                // Both added columns are mandatory.
                entryApBuilder.addField(dynamicField).getField().setMustInput(true);
            }
        }
        return this.entryApBuilder;
    }

    /**
     * Subclasses can override this to supply another builder for the same entry.
     */
    protected DynamicEntryApBuilder getEntryApBuilder() {
        return new DynamicEntryApBuilder(getView(), ENTRY_ENTITY);
    }


    @Override
    public void initialize() {
        super.initialize();
        // Builds the dynamic columns before the form requests its entity type.
        createDynamicEntryApBuilder().initialize();
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Delegating here puts the dynamic columns into the entity type that the data model is
        // built from.
        createDynamicEntryApBuilder().getEntityType(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            createDynamicEntryApBuilder().afterCreateNewData();
            TagTextFiledData data = getTagTextFiledData();
            Object dimensionPk = data.getParams().getOrDefault("dimension", 0L);
            // The header "dimension" field gets the same key used to build the dynamic dimension
            // column.
            getModel().setValue("dimension", dimensionPk);
            String value = data.getValue();
            if (StringUtils.isNotBlank(value)) {
                // Expects the layout btnOk writes: a "fieldNames" list and an "entryentity" list
                // of rows whose values match those names by position.
                Map<String, Object> entryData = SerializationUtils.fromJsonString(value, Map.class);
                List<String> fieldNames = FAFUtils.cast(entryData.get("fieldNames"));
                List<List<Object>> list = FAFUtils.cast(entryData.get(ENTRY_ENTITY));
                TableValueSetter vs = new TableValueSetter(fieldNames.toArray(new String[0]));
                for (List<Object> objects : list) {
                    vs.addRow(objects.toArray());
                }
                // Existing rows are cleared only when saved rows exist, so an empty saved list
                // keeps the new form's default rows.
                if (vs.getCount() > 0) {
                    getModel().deleteEntryData(ENTRY_ENTITY);
                    ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTRY_ENTITY, vs);
                }
                getView().updateView(ENTRY_ENTITY);
            }
        } catch (Exception ex) {
            // Any parse or load failure is shown as a notification, and the dialog stays open.
            ViewHelper.showNotification(getView(), "", ex);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 确定
     */
    @Override
    protected void btnOk() {
        TagTextFiledData data = getTagTextFiledData();
        Map<String, Object> map = new LinkedHashMap<>();

        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        map.put("dimension", dimension.getPkValue());

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        RowMeta rowMeta = createDynamicEntryApBuilder().getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        map.put("fieldNames", fieldNames);
        // Holds one SQL type code per column, in the same order as "fieldNames".
        Object[] datatypes = Arrays.stream(rowMeta.getDataTypes()).map(DataType::getSqlType).toArray();
        map.put("fieldDataTypes", datatypes);

        List<Object[]> list = new ArrayList<>(entryEntity.size());
        // 校验一维字段是否配置重复
        Map<String, Integer> duplicate = new HashMap<>();
        for (int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(row);
            Object[] objs = new Object[fieldNames.length];
            // Reference values are stored as their primary key and nulls as "", so every row has
            // one plain value per column.
            for (int i = 0; i < fieldNames.length; i++) {
                Object object = dynamicObject.get(fieldNames[i]);
                if (object instanceof DynamicObject) {
                    objs[i] = ((DynamicObject) object).getPkValue();
                } else if (object != null) {
                    objs[i] = object;
                } else {
                    objs[i] = "";
                }
            }
            // The first column's value is the duplicate key. A row whose first value is empty is
            // left out of the result. If rows 1 and 3 share a value, the message names rows 1 and
            // 3, because the map keeps 1-based row numbers.
            String collect = String.valueOf(objs[0]);
            if (!StringUtils.isEmpty(collect)) {
                if (duplicate.containsKey(collect)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("映射值设置第%1$s行与第%2$s行的“数据源度量”重复，请修改后重试。", "SyncdataschemaCol2RowPlugin_1", "fi-psa-formplugin", new Object[0]),
                            duplicate.get(collect), row + 1));
                    return;
                } else {
                    duplicate.put(collect, row + 1);
                    list.add(objs);
                }
            }
        }
        // An empty map means no row had a first-column value, so nothing is returned and the
        // dialog stays open.
        if (duplicate.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写“映射值设置”。", "SyncdataschemaCol2RowPlugin_2", "fi-psa-formplugin", new Object[0]));
            return;
        }
        map.put(ENTRY_ENTITY, list);

        // The mapping goes back as JSON in value, and the text becomes the "configured" label.
        // returnDataToParent followed by close fires the parent's callback.
        data.setValue(SerializationUtils.toJsonString(map));
        data.setText(ResManager.loadKDString("已配置", "SyncdataschemaCol2RowPlugin_3", "fi-psa-formplugin", new Object[0]));
        getView().returnDataToParent(data);
        getView().close();
    }

}
