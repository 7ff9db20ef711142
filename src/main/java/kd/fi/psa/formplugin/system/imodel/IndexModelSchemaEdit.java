/*
 * Keeps the dimension filter entry of an index model scheme form in step with the chosen index
 * model. Choosing a model rebuilds the entry with one row per model dimension, each with compare
 * type "9". refreshLock then forces "9" and disables the compare type on rows whose dimension is
 * the model's org or period field, and afterBindData runs the same lock when data loads. Clicking
 * a row's value text opens a dimension picker, and closedCallBack writes the picked text and tag
 * back into the row.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 * 指标模型方案编辑插件
 */
public class IndexModelSchemaEdit extends AbstractFormPlugin {
    /**
     * Key of the clickable value text field on a filter row; click() compares the control key
     * against the same literal.
     */
    public static final String F_E_VALUE_TEXT = "comparevdesc";
    public static final String ENTRY_FILTER = "dimensionfilter";
    /**
     * Hidden companion of the value text; the two are always cleared together or filled together
     * from the picker.
     */
    public static final String F_E_VALUE_tag = "comparev_tag";
    private static final String F_E_COMPARETYPE = "comparetype";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without this registration click() is never called for the value text field.
        this.addClickListeners(F_E_VALUE_TEXT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the org and period row locks on every data bind, so a loaded scheme shows the
        // same locked rows as a newly chosen model.
        this.refreshLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeDataDTO changeDataDTO=new ChangeDataDTO(e);
        if (name.equals("number")) {
            String number = (String) this.getModel().getValue("number");
            // Normalizes the number to lower case before storing it back, e.g. "ABC" is stored as
            // "abc".
            number = StringUtils.lowerCase(number);
            this.getModel().setValue("number", number);
        } else if ("system".equals(name)) {
            // Clearing the model through setValue is a further property change, which reaches the
            // indexmodel branch below and rebuilds the filter entry.
            this.getModel().setValue("indexmodel", null);
        } else if ("indexmodel".equals(name)) {
            // Order matters: refreshLock reads the rows that initEntryFilter has just created.
            this.initEntryFilter();
            this.refreshLock();
        }else if(F_E_VALUE_TEXT.equals(name)){
            if(StringUtils.isEmpty(Objects.toString(changeDataDTO.getNewValue(), ""))) {
                // Clearing the shown text also clears the tag on the same row, so the two stay
                // paired.
                this.getModel().setValue(F_E_VALUE_tag, null,changeDataDTO.getRowIndex());
            }
        }else if(F_E_COMPARETYPE.equals(name)){
            // Values picked for the old compare type no longer apply, so both the text and the tag
            // on that row are cleared.
            this.getModel().setValue(F_E_VALUE_TEXT, null,changeDataDTO.getRowIndex());
            this.getModel().setValue(F_E_VALUE_tag, null,changeDataDTO.getRowIndex());
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        if ("comparevdesc".equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FILTER);
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            // Both null and 0L count as no dimension selected, and the user gets a tip instead of
            // a picker.
            if (pkvalue == null || pkvalue.equals(0L)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "FAFIndexModelSchemaEdit_0",
                        "fi-psa-formplugin", new Object[0]));
            } else {
                Object value = this.getModel().getValue(F_E_COMPARETYPE,rowIndex);
              // Only a compare type equal to COMPARE_IN_0 opens the picker; any other compare type
              // makes the click do nothing.
              if(FAFParamsCompareEnum.COMPARE_IN_0.eq(value)){
                  // Bundles the text and tag keys with the filter entry's values and passes them,
                  // with the row's dimension id, to the dimension picker.
                  TagTextFiledData data=new TagTextFiledData(F_E_VALUE_TEXT,F_E_VALUE_tag).pickValue(getModel(),ENTRY_FILTER);
                  ViewHelper.showDimensionF7(this,pkvalue,data);
              }

            }
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        try{
            String actionId = e.getActionId();
            // Writes between beginInit and endInit do not fire propertyChanged, so filling the
            // text does not run the clearing branch for comparevdesc.
            getModel().beginInit();
            if ("actionid_set_value_by_dialog".equals(actionId)&&e.getReturnData()!=null) {
                TagTextFiledData data=new TagTextFiledData(F_E_VALUE_TEXT,F_E_VALUE_tag).cast(e.getReturnData());
                data.callBackValue(e.getReturnData());
                data.fillValue(getModel());
            }
            getModel().endInit();
            // The entry is refreshed on the client because its values changed while change events
            // were suspended.
            getView().updateView(ENTRY_FILTER);
        }catch (Exception ex){
           // Any failure while applying the dialog result is reported as a notification rather
           // than thrown to the caller.
           ViewHelper.showNotification(getView(),"",ex);
        }
    }

    /**
     * Deletes every filter row, then adds one row per dimension of the selected model. For
     * example, a model with 3 dimensions gives rows 0 to 2, each with its dimension and compare
     * type "9". With no model, or a model with no dimensions, the entry is left empty. Writes are
     * wrapped in beginInit/endInit, so setting comparetype does not trigger the clearing in
     * propertyChanged.
     */
    private void initEntryFilter() {
        this.getModel().beginInit();
        getModel().deleteEntryData(ENTRY_FILTER);
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            List<Dimension> dimensions = dynamic.getDimensions();
            if (!dimensions.isEmpty()) {
                int[] ints = this.getModel().batchCreateNewEntryRow(ENTRY_FILTER, dimensions.size());
                for (int i = 0; i < ints.length; i++) {
                    this.getModel().setValue("dimension", dimensions.get(i).getID(), ints[i]);
                    this.getModel().setValue("comparetype", "9", ints[i]);
                }

            }

        }
        getModel().endInit();
        getView().updateView("dimensionfilter");
    }

    /**
     * Does nothing unless indexmodel_id holds an id. A row whose dimension_id equals the model's
     * org field id or period field id gets compare type "9" and a disabled compare type; every
     * other row is enabled again, so rows from an earlier model are unlocked.
     */
    private void refreshLock() {
        Object indexmodelId = this.getModel().getValue("indexmodel_id");
        if (FAFUtils.idNotNull(indexmodelId)) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(indexmodelId);
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_FILTER);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = (DynamicObject) collection.get(i);
                if (Objects.equals(dynamic.getOrgField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue("comparetype", "9", i);
                    getView().setEnable(Boolean.FALSE, i, new String[]{F_E_COMPARETYPE});
                } else if (Objects.equals(dynamic.getPeriodField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue("comparetype", "9", i);
                    getView().setEnable(Boolean.FALSE, i, new String[]{F_E_COMPARETYPE});
                } else {
                    getView().setEnable(Boolean.TRUE, i, new String[]{F_E_COMPARETYPE});
                }
            }
            getView().updateView(ENTRY_FILTER);
        }
    }
}
