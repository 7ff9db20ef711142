/*
 * Drives the editor form for a value tree (indicator tree) schema. The user picks an analysis
 * system, then an indicator model filtered by that system, then one top indicator and several sub
 * indicators through list F7 pop-ups. Each choice is mirrored three ways: as label controls in the
 * top and sub panels, as rows of the entry "entryentity", and as indicator info pushed to the
 * front-end custom control. Changing the system, model or top indicator clears what depends on it.
 * That change first asks for confirmation; the page cache keeps the old id so a "No" can restore
 * it, and it also holds flags that stop chained value changes from prompting again. On close or
 * after a save, the record id or a submit flag goes back to the parent form.
 */
package kd.fi.psa.formplugin.valuetree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.diagnosis.index.front.FrontEventRequest;
import kd.fi.psa.business.diagnosis.index.front.IndexInfo;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.enums.IndexFrontActionEnum;
import kd.fi.psa.common.util.ModelTableHelper;
import kd.fi.psa.formplugin.valuetree.helper.FrontMessageHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexTreeSchema;
import kd.fi.psa.formplugin.valuetree.helper.ValueTreeHelper;

/**
 * 指标编辑器，指标树编辑
 */
public class IBAIndexTreeSchemaEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(IBAIndexTreeSchemaEdit.class);

    /**
     * These keys serve three roles at once: model property names, page-cache keys that hold the
     * value from before a change, and confirm callback ids. beforePropertyChanged and
     * confirmCallBack depend on the same string matching in all three roles.
     */
    private static final String KEY_ANASYSTEM = "anasystem";
    private static final String KEY_INDEXMODEL = "indexmodel";
    private static final String AP_INDEXINFO = "indexinfoap";

    /**
     * Marker placed in the save operation's options after the unused-indicator prompt has been
     * answered, so beforeDoOperation lets that save through without asking again.
     */
    private static final String CONFIRMSAVE = "confirmSave";

    /**
     * TOPINDEX and SUBINDEXS are model properties. ADDINDEX and ADDSUBINDEX serve both as the F7
     * close-callback action ids and as control or operation keys.
     */
    private static final String TOPINDEX = "topindex";
    private static final String SUBINDEXS = "subindexs";
    private static final String TOPINDEXCHANGE = "topindexchange";
    private static final String ADDINDEX = "addindex";
    private static final String ADDSUBINDEX = "addsubindex";
    private static final String INDEXDATAINFO_TAG = "indexdatainfo_tag";
    /**
     * Key of the front-end custom control that draws the tree; it receives the pushed indicator
     * info and the save and submit method calls.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // A missing "iscopy" parameter counts as false, so only an explicit true takes the copy
        // path.
        Boolean isCopy = getView().getFormShowParameter().getCustomParam("iscopy") == null ? Boolean.FALSE :
            (Boolean)getView().getFormShowParameter().getCustomParam("iscopy");
        if(Boolean.TRUE.equals(isCopy)){
            getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }else{
            // In copy mode the form skips the read-only label display and only hides the panel.
            setInitMode();
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // The indexmodel F7 gets a listener so beforeF7Select can limit it to the chosen analysis
        // system.
        BasedataEdit modelF7 = (BasedataEdit)getControl(KEY_INDEXMODEL);
        modelF7.addBeforeF7SelectListener(this);
        this.addClickListeners(TOPINDEXCHANGE,"addsubindexicon");
        this.addItemClickListeners("tbmain1");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    private void setInitMode() {
        try {
            IDataModel model = this.getModel();
            // New records (id null or 0) have nothing to display yet, so the editable selectors
            // stay as they are.
            if(model.getValue("id")== null || 0 == ((long)model.getValue("id"))){
                return;
            }
            IFormView view = this.getView();
            // A saved schema is shown read-only: the add and change controls are hidden and the
            // chosen values are written into labels.
            view.setVisible(Boolean.FALSE, ADDSUBINDEX, "subchangeap", TOPINDEXCHANGE, "subindexap");
            Label labelName = (Label)this.getView().getControl("labelname");
            Label labelNumber = (Label)this.getView().getControl("labelnumber");
            Label labelGroup = (Label)this.getView().getControl("labelgroup");
            Label labelSystem = (Label)this.getView().getControl("labelsystem");
            Label labelIndexModel = (Label)this.getView().getControl("labelindexmodel");
            Label labelAnalysisType = (Label)this.getView().getControl("labelanalysistype");

            labelName.setText(model.getValue("name").toString());
            labelNumber.setText(model.getValue("number").toString());
            DynamicObject group = (DynamicObject)model.getValue("group");
            if(group != null){
                labelGroup.setText(group.getString("name"));
            }
            labelSystem.setText(((DynamicObject)model.getValue(KEY_ANASYSTEM)).getString("name"));
            labelIndexModel.setText(((DynamicObject)model.getValue(KEY_INDEXMODEL)).getString("name"));
            DynamicObjectCollection analysistype = (DynamicObjectCollection)model.getValue("analysistype");
            if(analysistype != null){
                // Joins the multi-select base data names with ";", e.g. two types A and B become
                // "A;B".
                labelAnalysisType.setText((String) analysistype.stream().map(v -> v.getString("fbasedataid.name")).collect(Collectors.joining(";")));
            }
            DynamicObject topIndex = (DynamicObject)model.getValue(TOPINDEX);
            IndexTreeSchema.addLabel(topIndex,  "topindexap", "#DBEDFF", this.getView());
            //加载下级指标
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<Object> indexList = new ArrayList<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject index = dynamicObject.getDynamicObject("fasindex");
                indexList.add(index.getLong("id"));
                // Rows marked as used get the darker fill #DBEDFF; unused ones get #F1F5FF, the
                // same colours propertyChanged uses when it rebuilds the panel.
                String color = dynamicObject.getBoolean("isuse") ? "#DBEDFF" : "#F1F5FF";
                IndexTreeSchema.addLabel(index,  "subindexap", color, view);
            }
            Label selectCountLb = (Label)this.getControl("selectcountlb");
            selectCountLb.setText(String.valueOf(entryEntity.size()));
            //指标总数减一
            Label totalCountLb = (Label)this.getControl("totalcountlb");
            DynamicObjectCollection indexEntry = getIndexEntry();
            // Example: an indicator model with 5 index entries shows "/5 - 1" = "/4". An empty
            // model or a missing one shows "/0", because the result is clamped at zero.
            totalCountLb.setText("/" + (indexEntry == null ? 0 : Math.max(0, indexEntry.size() -1)));
            // Back-filling inside beginInit/endInit keeps the SUBINDEXS write from firing
            // propertyChanged, which would otherwise rebuild the entry rows and labels that were
            // just drawn.
            model.beginInit();
            //回填下级指标
            model.setValue(SUBINDEXS, indexList.toArray());
            model.endInit();
            // Loading the saved values must not leave the form looking edited.
            model.setDataChanged(false);
        }catch (NullPointerException e) {
            logger.info("[fi-psa-IBAIndexTreeSchemaEdit]:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(new ErrorCode("",ResManager.loadKDString("业务数据异常，请联系管理员。", "IBAIndexTreeSchemaEdit_10", "fi-psa-formplugin", new Object[0])), new Object[]{e});
        }catch (Exception e) {
            logger.info("[fi-psa-IBAIndexTreeSchemaEdit]:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[]{e.getMessage(), e});
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();

        // Null values are mapped to "" so both sides can be compared as id strings. The raw
        // getOldValue null checks below still skip the very first selection, which needs no
        // confirmation.
        Object newValue = changeData[0].getNewValue()==null ? "" : changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue()==null ? "" : changeData[0].getOldValue();
        String id = newValue instanceof DynamicObject ? ((DynamicObject)newValue).getString("id") : newValue.toString();
        String oldId = oldValue instanceof DynamicObject ? ((DynamicObject)oldValue).getString("id") : oldValue.toString();
        //分析体系
        if(KEY_ANASYSTEM.equals(propertyName) &&  changeData[0].getOldValue() != null && !oldId.equals(id)&& !id.equals(getPageCache().get(KEY_ANASYSTEM))){
            getPageCache().put(KEY_ANASYSTEM,oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选指标模型，请确认是否继续操作。", "IBAIndexTreeSchemaEdit_1", "fi-psa-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(KEY_ANASYSTEM, this));
            //顶层指标
        }else if(TOPINDEX.equals(propertyName) &&  changeData[0].getOldValue() != null && !oldId.equals(id)&& !id.equals(getPageCache().get(TOPINDEX))){
            // Set when the indicator model was changed or cleared. Clearing the top index as part
            // of that reset must not ask again, so the flag is used once and removed.
            if("true".equals(getPageCache().get("changeIndexModel"))){
                getPageCache().remove("changeIndexModel");
                return;
            }
            getPageCache().put(TOPINDEX,oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换顶层指标，会清空已选下级指标和指标关系，请确认是否操作。", "IBAIndexTreeSchemaEdit_6", "fi-psa-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(TOPINDEX, this));
        }else if(KEY_INDEXMODEL.equals(propertyName) &&  changeData[0].getOldValue() != null && !oldId.equals(id)
            && !id.equals(getPageCache().get(KEY_INDEXMODEL)) && getPageCache().get("clearSystem") == null){
            // Skipped while "clearSystem" is set, because confirmCallBack is already nulling the
            // model as part of an analysis-system change the user has confirmed.
            getPageCache().put(KEY_INDEXMODEL,oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换指标模型会清空已选指标和已编辑价值树，请确认是否继续操作。", "IBAIndexTreeSchemaEdit_8", "fi-psa-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(KEY_INDEXMODEL, this));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Both buttons open the same indicator F7. The action id decides single or multiple
        // selection and which ids are preselected.
        if(TOPINDEXCHANGE.equals(key)){
            this.openFasIndexF7(ADDINDEX);
        }else if("addsubindexicon".equals(key)){
            this.openFasIndexF7(ADDSUBINDEX);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            // Events raised by the custom control are passed, with their raw args, to an
            // IndexTreeSchema bound to this view and control.
            IndexTreeSchema indexTreeSchema = IndexTreeSchema.build(this.getView(), CUSTOM_CONTROL);
            indexTreeSchema.executeActionEvent(e.getEventArgs());
        }catch (Exception exception) {
            logger.info("[fi-psa-IBAIndexTreeSchemaEdit: customEvent]:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            switch (itemKey) {
                case "bar_savetofront":
                    IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                    // Asks the front-end control to run its save or submit action, passing one
                    // empty-string argument.
                    proxy.invokeControlMethod(CUSTOM_CONTROL, IndexFrontActionEnum.SAVE.getCode(),
                            new Object[]{""});
                    break;
                case "bar_submittofront":
                    IClientViewProxy proxy1 = getView().getService(IClientViewProxy.class);
                    proxy1.invokeControlMethod(CUSTOM_CONTROL, IndexFrontActionEnum.SUBMIT.getCode(),
                            new Object[]{""});
                    break;
                default:
                    break;
            }
        }catch (Exception exception){
            throw new KDBizException(exception.getMessage());
        }
     
        
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if(KEY_ANASYSTEM.equals(callBackId)){
            if(MessageBoxResult.Yes.equals(evt.getResult())){
                // "clearSystem" makes beforePropertyChanged skip the model prompt for the next
                // line. propertyChanged then swaps it for "changeIndexModel" when the model
                // becomes null, so clearTopIndex does not prompt either.
                getPageCache().put("clearSystem","true");
                model.setValue(KEY_INDEXMODEL,null);
                model.setValue(INDEXDATAINFO_TAG,"");
                this.clearTopIndex();
                this.clearSubIndex();
                // Removing the cached old id lets the next system change prompt again; the No
                // branch keeps it, so restoring that id is not prompted.
                getPageCache().remove("anasystem");
                this.getView().updateView(AP_INDEXINFO);
            }else {
                // On "No" the cached old id is written back. Because it equals the cached value,
                // beforePropertyChanged lets it through silently.
                model.setValue(KEY_ANASYSTEM, getPageCache().get(KEY_ANASYSTEM));
                this.getView().updateView(AP_INDEXINFO);
            }
        }else if(TOPINDEX.equals(callBackId)){
            if(MessageBoxResult.Yes.equals(evt.getResult())){
                this.clearSubIndex();
                model.setValue(INDEXDATAINFO_TAG,"");
                this.getView().updateView("tabpageap");
                this.clearHistoryPanel("topindexap", getPageCache().get(TOPINDEX));
                // propertyChanged skipped drawing while the cache held the old id. So the old
                // label is removed by its cached id, and the new one is drawn and pushed here
                // before the cache is cleared.
                IndexTreeSchema.addLabel((DynamicObject)model.getValue(TOPINDEX), "topindexap", "#DBEDFF", this.getView());
                getPageCache().remove(TOPINDEX);
                this.sendTopMessage();
            }else {
                model.setValue(TOPINDEX, getPageCache().get(TOPINDEX));
                this.getView().updateView("tabpageap");
            }
        } else if(KEY_INDEXMODEL.equals(callBackId)){
            if(MessageBoxResult.Yes.equals(evt.getResult())){
                // Tells beforePropertyChanged that the coming top-index clear belongs to this
                // confirmed reset and needs no prompt of its own.
                getPageCache().put("changeIndexModel", "true");
                this.clearTopIndex();
                this.clearSubIndex();
                model.setValue(INDEXDATAINFO_TAG,"");
                getPageCache().remove(KEY_INDEXMODEL);
                this.getView().updateView("tabpageap");
            }else {
                model.setValue(KEY_INDEXMODEL, getPageCache().get(KEY_INDEXMODEL));
                this.getView().updateView("tabpageap");
            }
        }else if(StringUtils.equalsIgnoreCase( "clearNotUserIndex", callBackId)){
            // Three-way answer from the save prompt: Cancel aborts the save, Yes drops unused
            // indicators first, and No saves everything as is.
            if(MessageBoxResult.Cancel.equals(evt.getResult())){
                return;
            }
            if(MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Writing SUBINDEXS with only the used rows fires propertyChanged. That rebuild
                // passes its in-use check, because every used indicator is still in the new
                // selection.
                entryEntity.removeIf(next -> Boolean.FALSE.equals(next.getBoolean("isuse")));
                Object[] array = entryEntity.stream().map(x -> x.get("fasindex.id")).toArray();
                model.setValue(SUBINDEXS, array);
            }
            // Re-running save with the CONFIRMSAVE marker lets beforeDoOperation pass it without
            // prompting a second time.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(CONFIRMSAVE, CONFIRMSAVE);
            view.invokeOperation("save", operateOption);
        }
    }
    public void clearTopIndex(){
        IDataModel model = this.getModel();
        DynamicObject topIndex = (DynamicObject)model.getValue(TOPINDEX);
        if(topIndex != null){
            // Labels in the panel are removed by the index id, so the id must be read before the
            // value is set to null.
            clearHistoryPanel("topindexap", topIndex.getString("id"));
            model.setValue(TOPINDEX, null);
            this.getView().setVisible(Boolean.FALSE,ADDSUBINDEX, TOPINDEXCHANGE, "subchangeap","subindexap");
            this.getView().setVisible(Boolean.TRUE, ADDINDEX, "tipsap");
        }
    }
    public void clearSubIndex(){
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Removes the label for each current sub indicator, then empties the entry rows and the
        // SUBINDEXS value. The SUBINDEXS write fires propertyChanged with an empty selection.
        clearHistoryPanel("subindexap",entryEntity.stream().map(x -> x.getString("fasindex.id")).toArray(String[]::new));
        model.deleteEntryData("entryentity");
        model.setValue(SUBINDEXS, new Object[0]);
        this.getView().setVisible(Boolean.FALSE, "subchangeap", "subindexap");
        Label selectCountLb = (Label)this.getControl("selectcountlb");
        selectCountLb.setText(String.valueOf(0));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        if("psa_valuetreeschema_def".equals(formId)){
            // The def form returns 0L for an unsaved record, so the parent always receives a long
            // id.
            if (this.getModel().getValue("id") == null || (long)this.getModel().getValue("id") == 0) {
                this.getView().returnDataToParent(0L);
            }else {
                this.getView().returnDataToParent(getModel().getValue("id"));
            }
        }else if("psa_valuetreeschema".equals(formId)){
            // "submit" is set only by afterDoOperation after a save that carried
            // "sumbit_donothing". Only then does the parent learn of a submit.
            if (!StringUtils.isEmpty(getPageCache().get("submit"))) {
                this.getView().returnDataToParent(Boolean.TRUE);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String formId = this.getView().getFormShowParameter().getFormId();
        // Only saves on the full schema form check for unused indicators; the def form goes to the
        // value tree parameter check below.
        if("psa_valuetreeschema".equals(formId) && "save".equals(formOperate.getOperateKey())){
            OperateOption option = formOperate.getOption();
            // 是否含有不使用指标
            boolean existNotUseIndex = this.getModel().getEntryEntity("entryentity").stream()
                    .anyMatch(x -> Boolean.FALSE.equals(x.getBoolean("isuse")));
            // A save passes without a prompt if it already carries the confirm marker, comes from
            // the submit path, or has no entry row with isuse false.
            if((option != null && (option.containsVariable(CONFIRMSAVE) || option.containsVariable("sumbit_donothing"))) || !existNotUseIndex){
                return;
            }
            // The "ishasright" variable is removed before this save is cancelled; the save that
            // confirmCallBack re-runs uses a new option set with only CONFIRMSAVE.
            formOperate.getOption().removeVariable("ishasright");
            // 按钮键：2 取消，7 否，6 是
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(2,"取消");
            btnNameMaps.put(7, ResManager.loadKDString("否，直接保存。", "IBAIndexTreeSchemaEdit_4", "fi-psa-formplugin", new Object[0]));
            btnNameMaps.put(6,ResManager.loadKDString("是", "IBAIndexTreeSchemaEdit_3", "fi-psa-formplugin", new Object[0]));
             this.getView().showConfirm(
                 ResManager.loadKDString("在您保存时，系统检测存在未使用的指标。", "IBAIndexTreeSchemaEdit_5", "fi-psa-formplugin", new Object[0]),
               ResManager.loadKDString("为了提升功能性能，建议您删除这些未使用的指标。您是否希望保存前系统自动删除这些指标？", "IBAIndexTreeSchemaEdit_2", "fi-psa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("clearNotUserIndex", this), btnNameMaps );
            // This save is always cancelled. The real save is started again from confirmCallBack
            // once the user answers.
            args.setCancel(true);
        }else if ("psa_valuetreeschema_def".equals(formId) && "save".equals(formOperate.getOperateKey())) {
            // Checks the analysis types against the saved schema's stored tree data. The save is
            // cancelled only when a saved schema exists and the check returns false.
            DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"),
                "psa_valuetreeschema");
            if(schema != null && !ValueTreeHelper.checkValueTreeParamValid(this.getView(), (DynamicObjectCollection)this.getModel().getValue("analysistype"), schema.getString("indexdatainfo_tag"))){
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        String formId = this.getView().getFormShowParameter().getFormId();
        // The operators group as (create or save, on any form other than psa_valuetreeschema) or
        // basemodify. Example: a successful basemodify on psa_valuetreeschema still returns the id
        // and closes.
        if(operationResult.isSuccess() &&
                (("create".equals(operateKey) || "save".equals(operateKey)) && !"psa_valuetreeschema".equals(formId) ||
                        "basemodify".equals(operateKey))){
            this.getView().returnDataToParent(getModel().getValue("id"));
            this.getView().close();
        }else if((ADDINDEX.equals(operateKey) || ADDSUBINDEX.equals(operateKey)) && operationResult.isSuccess()){
            this.openFasIndexF7(operateKey);
        }else if("psa_valuetreeschema".equals(formId) && "save".equals(operateKey) && operationResult.isSuccess()){
            OperateOption option = formOperate.getOption();
            // A save run by the submit path is marked in the page cache for beforeClosed, and its
            // success message is hidden.
            if(option != null && option.containsVariable("sumbit_donothing")){
                getPageCache().put("submit", "true");
                args.getOperationResult().setShowMessage(false);
            }
        }
    }

    private DynamicObjectCollection getIndexEntry() {
        DynamicObject indexModel = (DynamicObject)this.getModel().getValue(KEY_INDEXMODEL);
        if(indexModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7", "fi-psa-formplugin", new Object[0]));
            return null;
        }
        // The model on the form is reloaded from cache by its id to get its indexentry rows;
        // callers treat a null return as "no model" after the tip is shown.
        indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "psa_indexmodel");
        return indexModel.getDynamicObjectCollection("indexentry");
    }
    /**
     * 引入F7
     */
    private void openFasIndexF7(String actionId){
        IDataModel model = this.getModel();
        DynamicObject topIndex = (DynamicObject)model.getValue(TOPINDEX);
        // 指标模型内的指标
        DynamicObjectCollection indexEntry = getIndexEntry();
        if(indexEntry != null){
            // Only indicators listed in the model's index entries can be picked, so the F7 is
            // filtered to those index_id values.
            Set<Long> indexIds = indexEntry.stream().map(x -> x.getLong("index_id")).collect(Collectors.toSet());
            boolean multiSelect = false;
            QFilter qFilter = new QFilter("id", "in", indexIds);

            Object[] selectIds;
            // The top index is picked singly, with the current one preselected. Sub indices are
            // picked in one multi-select, with the current ones preselected and the top index left
            // out. Any other action id opens nothing.
            if(ADDINDEX.equals(actionId)){
                // 顶层
                selectIds = topIndex==null ? new Object[0] : new Object[]{topIndex.getPkValue()};
            } else if(ADDSUBINDEX.equals(actionId)){
                // 下级
                multiSelect = true;
                // SUBINDEXS is a multi base-data value whose rows hold the picked record under
                // "fbasedataid".
                MulBasedataDynamicObjectCollection subindexs = (MulBasedataDynamicObjectCollection)model.getValue(SUBINDEXS);
                selectIds = subindexs==null ? new Object[0] : subindexs.stream().map(x -> x.get("fbasedataid.id")).toArray();
                if(topIndex != null){
                    // Stops the top index from also being chosen as its own sub indicator.
                    qFilter = qFilter.and(new QFilter("id", "!=", topIndex.getPkValue()));
                }
            } else {
                return;
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setLookUp(true);
            listShowParameter.setBillFormId("psa_fasindex");
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            // The action id comes back in closedCallBack, where it decides whether the selection
            // fills TOPINDEX or SUBINDEXS.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            listShowParameter.setSelectedRows(selectIds);
            listShowParameter.setMultiSelect(multiSelect);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            getView().showForm(listShowParameter);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Runs only when the cache holds no pending old top id. A change that went through a
        // confirm prompt is drawn by confirmCallBack instead, and a first selection is drawn here.
        if(TOPINDEX.equals(property) && newValue instanceof DynamicObject && StringUtils.isEmpty(getPageCache().get(TOPINDEX))){
            DynamicObject index = (DynamicObject)newValue;
            if(oldValue instanceof DynamicObject){
                clearHistoryPanel("topindexap",((DynamicObject) oldValue).getString("id"));
            }
            IndexTreeSchema.addLabel(index,  "topindexap","#DBEDFF", view);
            sendTopMessage();
        }else if(SUBINDEXS.equals(property) && newValue instanceof MulBasedataDynamicObjectCollection){
            // 回退旧值引起的变更不再处理
            if("true".equals(view.getPageCache().get("oldsubIndexs"))){
                view.getPageCache().remove("oldsubIndexs");
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // 被使用指标
            Set<Long> isUseIndexSet = entryEntity.stream().filter(x -> Boolean.TRUE.equals(x.getBoolean("isuse")))
                    .map(x -> x.getLong("fasindex.id")).collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection)newValue;
            Set<Long> newIndexIds = collection.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Indicators already used in a relation cannot be deselected. Example: used {1,2} and
            // new selection {1,3} fails, so the old collection is restored.
            if(!newIndexIds.containsAll(isUseIndexSet)){
                view.showTipNotification(ResManager.loadKDString("指标已维护指标关系，请先删除指标关系再执行操作。", "IBAIndexTreeSchemaEdit_9", "fi-psa-formplugin", new Object[0]));
                view.getPageCache().put("oldsubIndexs","true");
                model.setValue("subindexs", oldValue);
                return;
            }

            DynamicObject indexModel = (DynamicObject)model.getValue(KEY_INDEXMODEL);
            // A model that is gone only matters when indicators were selected; an empty selection
            // simply ends here.
            if(indexModel == null && !((MulBasedataDynamicObjectCollection) newValue).isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7", "fi-psa-formplugin", new Object[0]));
                return;
            }else if(indexModel == null){
                return;
            }
            indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "psa_indexmodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            String indexModelDyn = null;
            // Values are read from the model's data table view only when that table exists.
            // Otherwise every indicator value stays null and is converted from null.
            if(ModelTableHelper.isTableCreated(modelBusinessDynamic)){
                indexModelDyn = modelBusinessDynamic.getTableNumberView();
            }
            // 同时清空原有下级指标
            if(oldValue instanceof MulBasedataDynamicObjectCollection){
                // All old sub labels are removed before the new selection is drawn, so unchanged
                // indicators are not shown twice.
                MulBasedataDynamicObjectCollection oldCollection = (MulBasedataDynamicObjectCollection)oldValue;
                    for (DynamicObject dyn : oldCollection) {
                        this.clearHistoryPanel("subindexap",dyn.getString("fbasedataid.id"));
                    }
            }
            Map<Long,String> indexValueMap = new HashMap<>(10);
            if(indexModelDyn != null) {
                try(
                        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.rsa.formplugin.penetrate.diagnosis.valuetree.IBAIndexTreeSchemaEdit", indexModelDyn, "index_pk, index_value", null, null);
                ){
                    // Only the first index_value read for each index_pk is kept; later rows for
                    // the same id are ignored.
                    while(dataSet.hasNext()){
                        Row next = dataSet.next();
                        Long indexId = next.getLong("index_pk");
                        if(indexValueMap.get(indexId) == null){
                            indexValueMap.put(indexId, next.getString("index_value"));
                        }
                    }
                }
            }

            // The list sent to the front end starts with the top index, flagged false, and is
            // followed by each sub indicator, flagged true.
            List<IndexInfo> indexInfoList = new ArrayList<>(10);
            DynamicObject topIndex = (DynamicObject)model.getValue(TOPINDEX);
            if(topIndex != null){
                String value = indexValueMap.get(topIndex.getLong("id"));
                // 转换指标值
                value = IndexHelper.convertIndexValue(topIndex, value);
                indexInfoList.add(new IndexInfo(topIndex.getString("id"), topIndex.getString("name"), value, false));
            }
            // 清空entry后按所选指标重建
            model.beginInit();
            // Rows are rebuilt inside beginInit/endInit, so these setValue calls fire no change
            // events. The used flag is carried over from isUseIndexSet, which was taken before the
            // delete.
            model.deleteEntryData("entryentity");
            for (DynamicObject dyn: collection) {
                int entryIndex = model.createNewEntryRow("entryentity");
                DynamicObject index = (DynamicObject)dyn.get("fbasedataid");
                // "1" marks an indicator that was already used before this change; every newly
                // added one starts unused with the lighter fill.
                String color = isUseIndexSet.contains(index.getLong("id")) ? "#DBEDFF" : "#F1F5FF";
                String isUse = isUseIndexSet.contains(index.getLong("id")) ? "1" : "0";
                IndexTreeSchema.addLabel(index,  "subindexap", color, this.getView());
                String value = indexValueMap.get(index.getLong("id"));
                // 转换指标值
                value = IndexHelper.convertIndexValue(index, value);
                indexInfoList.add(new IndexInfo(index.getString("id"), index.getString("name"), value, true));
                model.setValue("fasindex", index.getLong("id"), entryIndex);
                model.setValue("isuse", isUse, entryIndex);
            }
            model.endInit();

            // The entry grid is refreshed on its own because its rows were changed during init.
            view.updateView("entryentity");
            Label selectCountLb = (Label)this.getControl("selectcountlb");
            selectCountLb.setText(String.valueOf(collection.size()));
            //指标总数减一
            Label totalCountLb = (Label)this.getControl("totalcountlb");
            DynamicObjectCollection indexEntry = getIndexEntry();
            // Same count as on load: the model's entry count minus one, clamped at zero.
            totalCountLb.setText("/" + (indexEntry == null ? 0 : Math.max(0, indexEntry.size() -1)));

            //推送修改子指标
            FrontMessageHelper.sendRequestToFront((CustomControl)view.getControl(CUSTOM_CONTROL), FrontEventRequest.of(IndexFrontActionEnum.PICKSUBINDEX.getCode(), indexInfoList));
        }else if(KEY_INDEXMODEL.equals(property) && newValue == null ) {
            // A cleared model ends the analysis-system reset and arms the one-time skip for the
            // following top-index clear.
            getPageCache().remove("clearSystem");
            getPageCache().put("changeIndexModel","true");
        }
    }

    /**
     * 推送顶层指标信息
     */
    public void sendTopMessage(){
        IDataModel model = this.getModel();
        DynamicObject indexModel = (DynamicObject)model.getValue(KEY_INDEXMODEL);
        if(indexModel == null){
            this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7", "fi-psa-formplugin", new Object[0]));
            return;
        }
        // Reads the top index's stored value with a single query on the model's table view;
        // without a table, or with no matching row, the value is converted from null.
        indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "psa_indexmodel");
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
        String indexModelDyn = null;
        if(ModelTableHelper.isTableCreated(modelBusinessDynamic)){
            indexModelDyn = modelBusinessDynamic.getTableNumberView();
        }
        List<IndexInfo> indexInfoList = new ArrayList<>(10);
        String value = null;
        DynamicObject topIndex = (DynamicObject)model.getValue(TOPINDEX);
        if(indexModelDyn != null){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(indexModelDyn, "index_value", new QFilter[]{new QFilter("index_pk", "=", topIndex.getLong("id"))});
            if(dynamicObject != null){
                value = dynamicObject.getString("index_value");
            }
        }
        // 转换指标值
        value = IndexHelper.convertIndexValue(topIndex, value);
        // Sent with the false flag as the only entry, under the PICKTOPINDEX action code, so the
        // front end replaces the tree root.
        indexInfoList.add(new IndexInfo(topIndex.getString("id"), topIndex.getString("name"),value, false));
        FrontMessageHelper.sendRequestToFront((CustomControl)this.getView().getControl(CUSTOM_CONTROL), FrontEventRequest.of(IndexFrontActionEnum.PICKTOPINDEX.getCode(), indexInfoList));
    }

    private void clearHistoryPanel(String ap, String... keys){
        // Deletes child controls of container ap whose keys equal the given ids; a null array
        // removes nothing.
        Container container = (Container)this.getControl(ap);
        if(keys != null){
            for(String key : keys){
                container.deleteControls(new String[]{key});
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = getModel();
        Object result = closedCallBackEvent.getReturnData();
        // A null return means the F7 was closed without a choice, and the model is left unchanged.
        if(result != null){
            switch (actionId) {
                case ADDINDEX:
                    // The top index F7 is single-select, so the first selected row is the choice.
                    // The write then goes through beforePropertyChanged and propertyChanged.
                    model.setValue(TOPINDEX, ((ListSelectedRowCollection) result).get(0).getPrimaryKeyValue());
                    break;
                case ADDSUBINDEX:
                    // Writing the full set of selected ids fires propertyChanged, which checks
                    // used indicators and rebuilds the rows, labels and front-end tree.
                    Object[] idArray = ((ListSelectedRowCollection) result).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                    model.setValue(SUBINDEXS, idArray);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Without a chosen analysis system the model F7 is cancelled after a tip. Otherwise it is
        // limited to that system's models, with enable "1" and tablenumber not " ".
        if (key.equals(KEY_INDEXMODEL)) {
            DynamicObject system = this.getSystem();
            if(system == null){
                evt.setCancel(true);
                return;
            }
            // Built on the primary key of the analysis system currently on the form.
            QFilter filter = new QFilter("system","=",system.getPkValue());
            filter.and("enable","=","1");
            filter.and("tablenumber","!="," ");
            evt.getCustomQFilters().add(filter);
        }
    }

    private DynamicObject getSystem() {
       DynamicObject dy = (DynamicObject)this.getModel().getValue(KEY_ANASYSTEM);
       if(dy == null){
           this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "IBAIndexTreeSchemaEdit_0", "fi-psa-formplugin", new Object[0]));
           return null;
       }
       return dy;
    }
}
