/*
 * Drives the measure edit form: opening is refused unless the caller has permission on
 * psa_anasystemsetting, the measure and dimension pickers are limited to the chosen analysis
 * system, and the calculation field set (aggregation type, measure, dimension, dimension
 * attribute) is shown or hidden by measure type. Changing the system, measure type, situation type
 * or dimension clears the fields that depend on it, so old calculation settings are not kept. The
 * dimension attribute is chosen in a modal dialog, and its rows come back through closedCallBack
 * as joined numbers and names. After binding, lockCtrls disables fields on saved records, and a
 * successful save-and-new enables them again.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;
import kd.fi.psa.common.base.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

public class MeasureEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Keys of the fields that lockCtrls disables together and unlockCtrls enables together; a
     * field added here follows both.
     */
    private final String[] conentpanel = new String[]{"number","system","measuretype","situationtype","aggregationtype","measure","dimension","dimensionattr"};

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

    @Override
    public void registerListener(EventObject evt) {
        this.addClickListeners(new String[]{"dimensionattr"});
        BasedataEdit measureBaseDataEdit = this.getView().getControl("measure");
        measureBaseDataEdit.addBeforeF7SelectListener(this);
        BasedataEdit dimensionBaseDataEdit = this.getView().getControl("dimension");
        dimensionBaseDataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject system = this.getSystem();
        if (system == null) {
            e.setCancel(true);
            return;
        }
        switch (key) {
            case "measure":
                // Measure lookup keeps only ordinary measures of the same system, and only those
                // of the current situation type when one is set, so the referenced measure is
                // always an ordinary one.
                e.addCustomQFilter(new QFilter("system", "=", system.getPkValue()));
                String situationType = (String) this.getModel().getValue("situationtype");
                if (situationType != null) {
                    e.addCustomQFilter(new QFilter("situationtype", "=", situationType));
                }
                e.addCustomQFilter(new QFilter("measuretype", "=", String.valueOf(MeasureTypeEnum.ORDINARY.getCode())));
                break;
            case "dimension":
                // Dimension lookup keeps dimensions of the same system whose type is not the date
                // code and whose dimensionsource equals bd_period.
                e.addCustomQFilter(new QFilter("system", "=", system.getPkValue()));
                e.addCustomQFilter(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.DATE.getCode()));
                e.addCustomQFilter(new QFilter("dimensionsource", "=", "bd_period"));
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("measuretype", MeasureTypeEnum.ORDINARY.getCode());
        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap"});
        // A system id passed as a custom param (MeasureList.beforeShowBill sets it) is prefilled
        // and the field disabled; null or 0 means no preset, and the user picks the system.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("system");
        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("system", anaSystemId);
            this.getView().setEnable(Boolean.FALSE, new String[]{"system"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.lockCtrls();
        String measureType = (String) this.getModel().getValue("measuretype");
        if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measureType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap"});
        } else if (MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measureType)) {
            this.setMustInputOfCalculation(true);
        }
    }


    /**
     * 保存成功后刷新父页面，保存且新建后解锁相关字段
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After a successful save, the nameChanged flag set in propertyChanged is reset to false
        // and the parent configuration page is refreshed through AnalysisSystemConfigEdit.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            String nameChanged = (String)this.getPageCache().get("nameChanged");
            if("true".equals(nameChanged)) {
                try {
                    this.getPageCache().put("nameChanged","false");
                } catch (Exception exception) {
                    throw new KDBizException(new ErrorCode("",exception.getMessage()),exception.getMessage(),exception);
                }
            }
            AnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
        //保存且新建时触发
        if (args.getSource() instanceof SaveAndNew) {
            // Save-and-new enables the conentpanel fields again, since lockCtrls may have disabled
            // them for the record just saved; this is done only when the operation succeeded.
            if (operationResult.isSuccess()) {
                unlockCtrls();
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "measuretype"://切换度量类型
                this.changeMeasureType();
                break;
            case "dimension"://切换维度
                this.clearDimensionAttr();
                break;
            case "system"://系统【分析体系id】
                this.clearComputationalFields();
                break;
            case "number"://小写
                // Lowercases the number in place, e.g. "ABC" becomes "abc"; if the write fires
                // this case again, the value does not change a second time.
                String number = (String) this.getModel().getValue("number");
                number = StringUtils.lowerCase(number);
                this.getModel().setValue("number", number);
                break;
            case "measure"://此处处理场景，当没有填充情景类型的时候可以根据度量带出来填入进去
                this.changeMeasure();
                break;
            case "situationtype"://情景类型：清空度量
                // The measure picker filters by situation type, so a new situation type clears the
                // chosen measure.
                this.getModel().setValue("measure", null);
                break;
            case "name":
                // Only the first change-set entry is read; a real name change sets the page-cache
                // flag that afterDoOperation resets after a successful save.
                Object oldValue = e.getChangeSet()[0].getOldValue() ;
                Object newValue = e.getChangeSet()[0].getNewValue() ;
                if(!ObjectUtils.nullSafeEquals(oldValue, newValue)) {
                    this.getPageCache().put("nameChanged","true");
                }
                break;
            case "dimensionattr":
                // When the attribute names are blanked, the matching numbers are cleared too, so
                // dimensionattr and dimensionattrnb stay in step.
                if (e.getChangeSet() != null && kd.bos.dataentity.utils.StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                    this.getModel().setValue("dimensionattrnb", null);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("dimensionattr".equals(key)){
            this.showAggregationAttribute();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("dimensionattr".equals(actionId)) {
            String showNumber = returnData.stream().map(e -> e.getString("shownumber")).collect(Collectors.joining(","));
            String showName = returnData.stream().map(e -> e.getString("showname")).collect(Collectors.joining(","));
            this.getModel().setValue("dimensionattrnb", showNumber);
            this.getModel().setValue("dimensionattr", showName);
        }
    }


    /**
     * Sets the mandatory flag on aggregation type, dimension and measure together: all three are
     * required for calculation measures and none for ordinary ones.
     */
    private void setMustInputOfCalculation(boolean isMustInput) {
        ComboEdit aggregationTypeControl = (ComboEdit) this.getControl("aggregationtype");
        BasedataEdit dimensionControl = (BasedataEdit) this.getControl("dimension");
        BasedataEdit measureControl = (BasedataEdit) this.getControl("measure");
        aggregationTypeControl.setMustInput(isMustInput);
        dimensionControl.setMustInput(isMustInput);
        measureControl.setMustInput(isMustInput);
    }


    /**
     * Copies the situation type from the chosen measure only when the form's own value is blank,
     * so a value already entered is never overwritten; if the measure also has none, nothing
     * changes.
     */
    private void changeMeasure() {
        String situationTypeOld = (String) this.getModel().getValue("situationtype");
        if (StringUtils.isBlank(situationTypeOld)) {
            DynamicObject measure = (DynamicObject) this.getModel().getValue("measure");
            String situationTypeNew = measure != null ? measure.getString("situationtype") : null;
            if (StringUtils.isNotBlank(situationTypeNew)) {
                this.getModel().setValue("situationtype", situationTypeNew);
            }
        }
    }

    /**
     * 清空维度属性字段(dimensionattr dimensionattrnb)
     */
    private void clearDimensionAttr() {
        this.getModel().setValue("dimensionattr", null);
        this.getModel().setValue("dimensionattrnb", null);
    }

    /**
     * Switching to ordinary hides the panel, clears its fields and drops the mandatory flags, so
     * hidden empty fields cannot block a save; switching to calculation shows the panel and makes
     * the fields mandatory. Unknown codes change nothing.
     */
    private void changeMeasureType() {
        String measureType = (String) this.getModel().getValue("measuretype");
        MeasureTypeEnum measureTypeEnum = MeasureTypeEnum.getEnum(measureType);
        if (MeasureTypeEnum.ORDINARY == measureTypeEnum) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap"});
            this.clearComputationalFields();
            this.setMustInputOfCalculation(false);
        } else if (MeasureTypeEnum.CALCULATION == measureTypeEnum) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap"});
            this.setMustInputOfCalculation(true);
        }
    }

    /**
     * 清空聚合算法、度量、核算维度及维度属性
     */
    private void clearComputationalFields() {
        // Called both when the type becomes ordinary and when the system changes, because measure
        // and dimension were picked under the old system's filter.
        this.getModel().setValue("aggregationtype", null);
        this.getModel().setValue("measure", null);
        this.getModel().setValue("dimension", null);
        this.clearDimensionAttr();
    }

    /**
     * Chooses which entity the attribute dialog lists: bos_assistantdata_detail by default, the
     * number of the dimension's own source for DATABASE dimensions, and PeriodAttributeShow for
     * PERIOD dimensions. Nothing opens when no dimension is selected. The modal returns under
     * action id dimensionattr, which closedCallBack handles.
     */
    private void showAggregationAttribute() {
        DynamicObject dimensionAttr = (DynamicObject) this.getModel().getValue("dimension");
        if (dimensionAttr == null) {
            return;
        }
        String dimensionType = dimensionAttr.getString("dimensiontype");
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getCode(dimensionType);
        String entityName = "bos_assistantdata_detail";
        if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
            DynamicObject dimensionSource = dimensionAttr.getDynamicObject("dimensionsource");
            entityName = dimensionSource.getString("number");
        } else if (DimensionTypeEnum.PERIOD == dimensionTypeEnum) {
            entityName = "PeriodAttributeShow";
        }
        if (entityName != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("psa_aggregationattribute");
            fsp.setCustomParam("entityName", entityName);
            fsp.setCloseCallBack(new CloseCallBack(this, "dimensionattr"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }

    }

    /**
     * Locks only saved records (positive primary key). A default measure has every conentpanel
     * field disabled, any other only system, and a measure that BaseDataRefrenceHelper reports as
     * referenced is fully locked in either case. Whether or not the record is saved, a BCM or EPM
     * import source also disables number and measure type.
     */
    private void lockCtrls() {

        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            Boolean isdefault = (Boolean) getModel().getValue("isdefault");
            if (Boolean.TRUE.equals(isdefault)){
                this.getView().setEnable(Boolean.FALSE, conentpanel);
            }else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"system"});
            }

            if (BaseDataRefrenceHelper.isRefrenced("psa_measure", pkValue)) {
                this.getView().setEnable(Boolean.FALSE, conentpanel);
            }

        }
        //从BCM、EPM导入的度量不可修改编码和度量类型
        String systemSource = (String) getModel().getValue("systemsource");
        if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource)
                ||ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"measuretype"});
        }
    }

    /**
     * 当【新建界面】点击【保存且新建】按钮后，重新启用被锁定的字段。
     */
    private void unlockCtrls() {
        this.getView().setEnable(Boolean.TRUE, conentpanel);
    }

    /**
     * Returns the selected analysis system; when none is set it shows a tip asking for one and
     * returns null, which beforeF7Select treats as a reason to cancel.
     */
    private DynamicObject getSystem() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFMeasureEdit_1", "fi-psa-formplugin",new Object[0]));
            return null;
        }
        return dy;
    }
}
