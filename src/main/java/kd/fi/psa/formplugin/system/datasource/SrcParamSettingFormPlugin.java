/*
 * Drives a dialog that edits the parameters of a BCM or EPM data source as rows of the
 * "entryentity" grid, each row holding a field key, a label, a chosen id and its display name. The
 * type and the stored JSON value are read from the "F7PARAM" custom parameter, and beforeBindData
 * lays out one row for BCM or three chained rows (system, model, dataset) for EPM. Clicking a
 * row's value link opens an F7 list, closedCallBack writes the pick into the current row, and
 * changing an upper EPM row clears the rows below it. Save returns a map of ids and names to the
 * parent view and closes.
 */
package kd.fi.psa.formplugin.system.datasource;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.util.BaseDataUtil;

/**
 * 数据源参数设置
 */
public class SrcParamSettingFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener{


    /**
     * Keys looked up inside the "F7PARAM" map by parseCustomParam.
     */
    public static final String PARAM_DATA_SOURCE_TYPE = "dataSourceType";
    public static final String PARAM_DATA_SOURCE_PARAM_VALUE = "dataSourceParamValue";
    /**
     * One action id is shared by every F7 list opened here, so closedCallBack can tell these
     * callbacks apart from others.
     */
    private static final String ACTION_OPENF7 = "openF7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("save");
        // Routes hyperlink clicks on grid cells to hyperLinkClick below.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        try {
            FormParam formParam = parseCustomParam();
            // Any other type, or a missing parameter, leaves the grid with no rows.
            if (DataSourceTypeEnum.BCM.getCode().equals(formParam.dataSourceType)
                    || DataSourceTypeEnum.EPM.getCode().equals(formParam.dataSourceType)) {
                this.dataSourceInit(formParam.dataSourceType, formParam.dataSourceParamValue);
            }
        } catch (Exception e) {
            // Failures in parsing or row setup are rethrown through PluginExceptionHelper.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        try {
            if (key.equals("save")) {
                this.save();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        try {
            String fieldKey = evt.getFieldName();
            if (!"fieldvaluename".equals(fieldKey)) {
                return;
            }
            FormParam formParam = parseCustomParam();
            if (DataSourceTypeEnum.BCM.getCode().equals(formParam.dataSourceType)) {
                // BCM has a single row, so the clicked row does not need checking.
                BaseDataUtil.openF7List(this, "bcm_model", ACTION_OPENF7, null, null, Collections.emptyMap());
                return;
            }
            if (!DataSourceTypeEnum.EPM.getCode().equals(formParam.dataSourceType)) {
                return;
            }
            int rowIndex = evt.getRowIndex();
            // The row's field key, set by dataSourceInit, decides which list to open.
            String fieldNumber = (String) this.getModel().getValue("fieldnumber", rowIndex);
            if ("system".equals(fieldNumber)) {
                BaseDataUtil.openF7List(this, "epm_model", ACTION_OPENF7, null, null, Collections.emptyMap());
                return;
            }
            if ("model".equals(fieldNumber)) {
                // Row 0 always holds the system for EPM; an empty value becomes 0, meaning nothing
                // is chosen yet.
                String systemIdStr = (String) this.getModel().getValue("fieldvalue", 0);
                Long systemId = StringUtils.isNotEmpty(systemIdStr) ? Long.parseLong(systemIdStr) : 0L;
                if (systemId == 0L) {
                    this.getView().showTipNotification("请先选择预算体系。");
                    return;
                }
                // Filters the model list by its "model" field on the chosen system, e.g. system
                // "1001" gives the filter set {1001}.
                BaseDataUtil.openF7List(this, "eb_businessmodel", ACTION_OPENF7, "model", Collections.singleton(systemId), Collections.emptyMap());
                return;
            }
            if (!"dataset".equals(fieldNumber)) {
                return;
            }
            // Row 1 holds the model, which restricts the dataset list.
            String modelIdStr = (String) this.getModel().getValue("fieldvalue", 1);
            Long modelId = StringUtils.isNotEmpty(modelIdStr) ? Long.parseLong(modelIdStr) : 0L;
            if (modelId != 0L) {
                BaseDataUtil.openF7List(this, "eb_dataset", ACTION_OPENF7, "businessmodel", Collections.singleton(modelId), Collections.emptyMap());
                return;
            }
            this.getView().showTipNotification("请先选择业务模型。");
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IDataModel model = this.getModel();
        String actionId = evt.getActionId();
        try {
            if (!ACTION_OPENF7.equals(actionId)) {
                return;
            }
            FormParam formParam = parseCustomParam();
            // The current row is the one whose link was clicked, so the pick lands in that row.
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            Object returnData = evt.getReturnData();
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows != null) {
                if (!DataSourceTypeEnum.EPM.getCode().equals(formParam.dataSourceType)
                        && !DataSourceTypeEnum.BCM.getCode().equals(formParam.dataSourceType)) {
                    return;
                }
                // Only the first selected row is used, and its primary key is stored as a string.
                this.updateEntryRow(rowIndex, selectedRows.get(0).getName(),
                        this.idToString(selectedRows.get(0).getPrimaryKeyValue()));
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void dataSourceInit(String dataSourceType, String dataSourceParamValue) {
        IDataModel model = this.getModel();
        Map<String, Object> paramValueMap = new HashMap<>();
        if (StringUtils.isNotEmpty(dataSourceParamValue)) {
            // The JSON uses the same layout save returns: the field key maps to the id and the key
            // plus "name" maps to the display name.
            paramValueMap = (Map)SerializationUtils.fromJsonString(dataSourceParamValue, Map.class);
        }
        if (DataSourceTypeEnum.BCM.getCode().equals(dataSourceType)) {
            model.batchCreateNewEntryRow("entryentity", 1);
            this.setEntryRow(0, "system", "合并体系", (String)paramValueMap.get("systemname"), this.idToString(paramValueMap.get("system")));
        } else if (DataSourceTypeEnum.EPM.getCode().equals(dataSourceType)) {
            model.batchCreateNewEntryRow("entryentity", 3);
            this.setEntryRow(0, "system", "预算体系", (String)paramValueMap.get("systemname"), this.idToString(paramValueMap.get("system")));
            this.setEntryRow(1, "model", "业务模型", (String)paramValueMap.get("modelname"), this.idToString(paramValueMap.get("model")));
            this.setEntryRow(2, "dataset", "数据集", (String)paramValueMap.get("datasetname"), this.idToString(paramValueMap.get("dataset")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String propName = evt.getProperty().getName();
        if ("fieldvalue".equals(propName)) {
            FormParam formParam = parseCustomParam();
            if (DataSourceTypeEnum.EPM.getCode().equals(formParam.dataSourceType)) {
                // Only the first entry of the change set is inspected.
                int rowIndex = evt.getChangeSet()[0].getRowIndex();
                // A new system makes the model and dataset stale, and a new model makes the
                // dataset stale; a dataset change clears nothing.
                if (rowIndex == 0) {
                    this.updateEntryRow(1, null, null);
                    this.updateEntryRow(2, null, null);
                } else if (rowIndex == 1) {
                    this.updateEntryRow(2, null, null);
                }
            }
        }
    }

    private void save() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        Map<String, Object> returnData = new HashMap<>(8);
        for (DynamicObject entry : entryEntity) {
            String fieldNumber = entry.getString("fieldnumber");
            String fieldName = entry.getString("fieldname");
            String fieldValue = entry.getString("fieldvalue");
            String fieldValueName = entry.getString("fieldvaluename");
            // The first row without a value stops the save with a prompt naming that row's label,
            // and nothing is returned.
            if (StringUtils.isEmpty(fieldValue)) {
                this.getView().showTipNotification("请选择" + fieldName + "。");
                return;
            }
            // E.g. row "model" with value "2002" and name "M1" yields model=2002L and
            // modelname="M1".
            returnData.put(fieldNumber, Long.parseLong(fieldValue));
            returnData.put(fieldNumber + "name", fieldValueName);
        }
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * Passing null for key and label leaves them as they are, because setEntryRow skips empty
     * values.
     */
    private void updateEntryRow(int rowIndex, String fieldValueName, String fieldValue) {
        this.setEntryRow(rowIndex, null, null, fieldValueName, fieldValue);
    }

    private void setEntryRow(int rowIndex, String fieldNumber, String fieldName, String fieldValueName, String fieldValue) {
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(fieldNumber)) {
            model.setValue("fieldnumber", fieldNumber, rowIndex);
        }
        if (StringUtils.isNotEmpty(fieldName)) {
            model.setValue("fieldname", fieldName, rowIndex);
        }
        // An empty or "0" value counts as not chosen: the row shows the "请选择" placeholder and a
        // null value, so save will refuse it.
        if (StringUtils.isNotEmpty(fieldValue) && !"0".equals(fieldValue)) {
            model.setValue("fieldvaluename", fieldValueName, rowIndex);
            model.setValue("fieldvalue", fieldValue, rowIndex);
        } else {
            model.setValue("fieldvaluename", "请选择", rowIndex);
            model.setValue("fieldvalue", null, rowIndex);
        }
    }

    private String idToString(Object id) {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    private FormParam parseCustomParam() {
        FormParam formParam = new FormParam();
        // Without "F7PARAM" both fields stay null, which matches no type, so every handler does
        // nothing.
        Map<String, Object> f7Param = (Map) this.getView().getFormShowParameter().getCustomParam("F7PARAM");
        if (f7Param != null) {
            formParam.dataSourceType = (String) f7Param.get(PARAM_DATA_SOURCE_TYPE);
            formParam.dataSourceParamValue = (String) f7Param.get(PARAM_DATA_SOURCE_PARAM_VALUE);
        }
        return formParam;
    }

    /**
     * Holds the two values from "F7PARAM"; they are read again from the view on each call rather
     * than kept.
     */
    private final static class FormParam {

        private String dataSourceType;
        private String dataSourceParamValue;
    }

}
