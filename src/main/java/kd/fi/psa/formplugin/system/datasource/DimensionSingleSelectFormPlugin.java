/*
 * Shows a modal single-choice list of the dimensions configured for a data source and hands the
 * chosen one back to the caller. openF7 loads the configured dimensions, drops the ones to hide,
 * and passes the rest as JSON in a custom parameter. When new data is created, the popup turns
 * that JSON into one row per dimension. OK then returns the selected row as an FAFF7Return through
 * the caller's close callback.
 */
package kd.fi.psa.formplugin.system.datasource;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.FAFF7Return;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.util.EntryUtil;

/**
 * 维度单选
 */
public class DimensionSingleSelectFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String olapDimmension = (String) formShowParameter.getCustomParam("olapDimmension");
        List<OlapServerDimemsionMetaInfo> list = SerializationUtils.fromJsonStringToList(olapDimmension, OlapServerDimemsionMetaInfo.class);
        // A missing or empty list leaves the entry with no rows.
        if (list != null && list.size() > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", list.size());
            int i = 0;
            for (OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo : list) {
                // The index is incremented only on the last setValue, so all three fields of one
                // dimension land on the same row.
                this.getModel().setValue("dimnumber", olapServerDimemsionMetaInfo.getNumber() , i);
                this.getModel().setValue("dimname", olapServerDimemsionMetaInfo.getName() , i);
                this.getModel().setValue("dimid", olapServerDimemsionMetaInfo.getId(), i++);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // returnData is run for the selected row; it returns the value and closes the form.
            EntryUtil.selectToDo(this, "entryentity", this::returnData);
        }
    }

    private void returnData(DynamicObject dynamicObject) {
        String number = dynamicObject.getString("dimnumber");
        String name = dynamicObject.getString("dimname");
        Long id = dynamicObject.getLong("dimid");
        FAFF7Return faff7Return = new FAFF7Return(id, name, number);
        IFormView view = this.getView();
        // Unlike the multi-member form, this returns the FAFF7Return object itself, not a JSON
        // string.
        view.returnDataToParent(faff7Return);
        view.close();
    }

    public static void openF7(AbstractFormPlugin that,OlapFromServiceEnum olapFromServiceEnum, String paramsrc, Set<Long> notNeedShowDimIds, String closeCallBackName) {
        // A null exclusion set is treated as excluding nothing.
        if (notNeedShowDimIds == null) {
            notNeedShowDimIds = Collections.EMPTY_SET;
        }
        Collection<OlapServerDimemsionMetaInfo> values =
                FAFDataSourceConfigHelper.getDimensionFromParamSetting(olapFromServiceEnum, paramsrc);
        // A separate effectively final copy is needed because the lambda below cannot capture the
        // reassigned parameter.
        Set<Long> finalDimIds = notNeedShowDimIds;
        // removeIf changes the helper's returned collection in place, so dimensions whose id is in
        // the set are never shown.
        values.removeIf(p -> finalDimIds.contains(p.getId()));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("olapDimmension", SerializationUtils.toJsonString(values));
        formShowParameter.setFormId("psa_dimensionselectf7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(that, closeCallBackName));
        that.getView().showForm(formShowParameter);
    }
}
