/*
 * Edit-form plugin for a dimension member permission record with two entries: permobjectentity
 * lists the users, user groups or roles the permission applies to, and memberscopeentity lists the
 * dimensions and their data scopes. A toolbar select operation opens its selection list only after
 * it succeeds, leaving out items already on the form, and closedCallBack routes each returned
 * selection by action id into the matching entry. Clicking the datascope field opens a dialog
 * chosen by dimension type through ViewHelper, and the result returns under
 * actionid_set_value_by_dialog. Changing the system field asks for confirmation when scope rows
 * exist, then either clears those rows or restores the previous system.
 */
package kd.fi.psa.formplugin.bservice.perm;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.fi.psa.common.base.bservice.perm.DataPermTypeEnum;
import kd.fi.psa.common.base.bservice.perm.PermObjectTypeEnum;
import kd.fi.psa.common.base.bservice.perm.PermissionTypeEnum;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.util.BaseDataUtil;

public class DimensionMemberPermEdit extends AbstractFormPlugin {

    /**
     * Key of the clickable text field in memberscopeentity; it is paired with F_E_VALUE_tag
     * whenever a TagTextFiledData is built.
     */
    public static final String F_E_VALUE_TEXT = "datascope";

    public static final String F_E_VALUE_tag = "datascopev_tag";

    /**
     * Confirm-box id that links the system-change prompt in propertyChanged to its handling in
     * confirmCallBack.
     */
    private static final String CALLBACKID_changedata = "callbackid_changedata";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the datascope field gets a click listener, and click ignores any other key.
        addClickListeners(F_E_VALUE_TEXT);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        try {
            ChangeDataDTO dto = new ChangeDataDTO(e);
            // Each handled field resets the fields that depend on it: a data-permission type of
            // MEMBER_ONLY or MEMBER_AND_SUMMARY forces permission type IN, any other type clears
            // it, and a new permission type clears the data scope.
            if("datapermtype".equals(dto.getPropName())){
                if(DataPermTypeEnum.MEMBER_ONLY.eq(dto.getNewValue()) || DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(dto.getNewValue())){
                    getModel().setValue("permissiontype", PermissionTypeEnum.IN.getCode());
                }else{
                    getModel().setValue("permissiontype", null);
                }
            }else if("permissiontype".equals(dto.getPropName())){
                getModel().setValue("datascope", null);
            }else if("datascope".equals(dto.getPropName())){
                getModel().setValue("datascope", null);
                getModel().setValue("datascopev_tag", null);
            }else if("system".equals(dto.getPropName())){
                // With no scope rows the system change goes ahead without a prompt. Otherwise the
                // whole DTO, old value included, travels as JSON in the confirm box's custom
                // value, so confirmCallBack can restore the old system.
                int entryRowCount = getModel().getEntryRowCount("memberscopeentity");
                //需要确认一次是否可以执行
                if(entryRowCount > 0){
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                    getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选维度成员范围，请确认是否继续操作。", "DimensionMemberPermEdit_0", "fi-psa-formplugin"),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(dto));
                }
            }
        }catch (Exception ex){
            ViewHelper.showTip(getView(), ex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Cancelling selectdimension when no system is chosen means openSelectDimension never runs
        // without one; getFsystem has already shown the prompt.
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("selectdimension".equals(formOperate.getOperateKey())) {
            DynamicObject fsystem = getFsystem();
            if (fsystem == null) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            OperationResult result = args.getOperationResult();
            // Each select operation opens its list only if the operation succeeded. The entity
            // name also serves as the close-callback action id that closedCallBack later matches.
            if ("selectuser".equals(args.getOperateKey()) && result.isSuccess()) {
                openSelect("bos_user");
            }else if ("selectusergroup".equals(args.getOperateKey()) && result.isSuccess()) {
                openSelect(PermObjectTypeEnum.BOS_USRGRP.getCode());
            }else if ("selectpermrole".equals(args.getOperateKey()) && result.isSuccess()) {
                openSelect("perm_role");
            }else if("selectdimension".equals(args.getOperateKey()) && result.isSuccess()){
                openSelectDimension();
            }
        }catch (Exception e){
            ViewHelper.showTip(getView(), e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        if(F_E_VALUE_TEXT.equals(key)){
            // Reads the dimension of the entry's current row; a null or 0L id means no dimension
            // has been picked yet.
            int rowIndex = model.getEntryCurrentRowIndex("memberscopeentity");
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            if(pkvalue != null && !pkvalue.equals(0L)) {
                TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag);
                data.pickValue(getModel());
                ViewHelper.showDimensionF7(this, pkvalue, data);
            }else{
                getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "DimensionMemberPermEdit_1", "fi-psa-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        try{
            String actionId = e.getActionId();
            // List selections with return data go to addPermObjectEntry or addMemberscopeentity.
            // Everything else, including any dialog closed without return data, falls through to
            // the last branch. That branch writes values only for actionid_set_value_by_dialog,
            // but it always refreshes memberscopeentity.
            if (e.getReturnData() != null && (
                    actionId.equals("bos_user") ||
                    actionId.equals(PermObjectTypeEnum.BOS_USRGRP.getCode()) ||
                            actionId.equals("perm_role")
            )) {
                addPermObjectEntry(actionId, (ListSelectedRowCollection) e.getReturnData());
            }else if(e.getReturnData() != null && actionId.equals("psa_dimension")){
                addMemberscopeentity((ListSelectedRowCollection) e.getReturnData());
            }else{
                getModel().beginInit();
                if("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData() != null){
                    // The returned payload is read through a TagTextFiledData bound to the
                    // datascope and tag fields, then filled into the model inside the init
                    // bracket.
                    TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag).cast(e.getReturnData());
                    data.callBackValue(e.getReturnData());
                    data.fillValue(getModel());
                }
                getModel().endInit();
                getView().updateView("memberscopeentity");
            }
        }catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        try {
            String callBackId = event.getCallBackId();
            // Answering Yes deletes every scope row, because those rows belong to the previous
            // system; any other answer puts the old system value back through resetToOldValue.
            if(CALLBACKID_changedata.equals(callBackId)) {
                String customVaule = event.getCustomVaule();
                ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
                MessageBoxResult result = event.getResult();
                if (MessageBoxResult.Yes.equals(result)) {
                    if (Objects.equals("system", dto.getPropName())) {
                        getModel().beginInit();
                        getModel().deleteEntryData("memberscopeentity");
                        getModel().endInit();
                        getView().updateView("memberscopeentity");
                    }
                }else{
                    if (Objects.equals("system", dto.getPropName())) {
                        ViewHelper.resetToOldValue(getView(), dto);
                    }
                }
            }
        }catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }
    }


    /**
     * Appends one permobjectentity row per selected list row. Each row records the action id as
     * the object type, plus the selection's key, number and name. The new rows from
     * batchCreateNewEntryRow are matched to the selections by position.
     */
    private void addPermObjectEntry(String permobjecttype, ListSelectedRowCollection listSelectedRows) {
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow("permobjectentity", listSelectedRows.size());
        for (int i = 0; i < indexArr.length; ++i) {
            ListSelectedRow listSelectedRow = listSelectedRows.get(i);
            getModel().setValue("permobjecttype", permobjecttype, indexArr[i]);
            getModel().setValue("permobjectid", listSelectedRow.getPrimaryKeyValue(), indexArr[i]);
            getModel().setValue("objectnumber", listSelectedRow.getNumber(), indexArr[i]);
            getModel().setValue("objectname", listSelectedRow.getName(), indexArr[i]);
        }
        getModel().endInit();
        this.getView().updateView("permobjectentity");
    }


    /**
     * Same pattern for memberscopeentity, but only the dimension is set; the scope values are
     * filled later through the datascope dialog.
     */
    private void addMemberscopeentity(ListSelectedRowCollection listSelectedRows) {
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow("memberscopeentity", listSelectedRows.size());
        for (int i = 0; i < indexArr.length; ++i) {
            ListSelectedRow listSelectedRow = listSelectedRows.get(i);
            getModel().setValue("dimension", listSelectedRow.getPrimaryKeyValue(), indexArr[i]);
        }
        getModel().endInit();
        this.getView().updateView("memberscopeentity");
    }

    /**
     * Returns the chosen system, or null after showing the prompt itself, so callers need not
     * notify again.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "DimensionMemberPermEdit_2", "fi-psa-formplugin"));
            return null;
        } else {
            return dy;
        }
    }

    /**
     * Filters the entity's list to ids not already recorded for that object type on this form, so
     * the dialog cannot add the same user, group or role twice.
     */
    private void openSelect(String entityName) {
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(entityName, true, "");
        DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(getModel().getDataEntity(true));
        lsp.getListFilterParameter().setFilter(new QFilter("id", "not in", dynamic.getPermObjectPks(entityName)));
        lsp.setCloseCallBack(new CloseCallBack(this, entityName));
        this.getView().showForm(lsp);
    }

    private void openSelectDimension() {
        DynamicObject fsystem = this.getFsystem();
        assert fsystem != null;
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter("psa_dimension", true, "");
        // 所有条件合并为一个过滤，setFilter 会覆盖之前设置的过滤
        QFilter filter = new QFilter("system", QCP.equals, fsystem.getPkValue());
        // DATE and OTHER dimensions never appear in this list, and the not-in filter below also
        // excludes dimensions already in memberscopeentity.
        filter.and(new QFilter("dimensiontype", QCP.not_equals, FAFDimensionTypeEnum.DATE.getCode()));
        filter.and(new QFilter("dimensiontype", QCP.not_equals, FAFDimensionTypeEnum.OTHER.getCode()));
        DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(getModel().getDataEntity(true));
        filter.and(new QFilter("id", "not in", dynamic.getMemberScopePks()));
        lsp.getListFilterParameter().setFilter(filter);
        // The psa_dimension action id routes the selection to addMemberscopeentity.
        lsp.setCloseCallBack(new CloseCallBack(this, "psa_dimension"));
        this.getView().showForm(lsp);
    }
}
