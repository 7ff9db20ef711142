/*
 * Runs index model data synchronization from a form and follows its progress. The model's period
 * type decides which of period, period2 or daterange is shown and which one execute reads. The
 * execute operation passes the page id as request id to the executor and, on success, starts the
 * progress bar. onProgress then polls ExecuteCache with that same page id, moving viewstatus to
 * "3" on error or "4" on completion. On completion, materialization runs for each period2 value.
 * Changes to viewstatus swap the status image.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.business.base.bservice.index.exec.IndexModelSyncDataExecutor;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.helper.anls.IndexMaterializationServiceHelper;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;

/**
 * 指标同步数据插件
 */
public class IndexModelSyncDataFormPlugin extends AbstractFormPlugin implements ProgresssListener, BeforeF7SelectListener {

    /**
     * Values set in this class: "1" from the back button, "2" at start, "3" on error, "4" on
     * completion; resetImageap reacts only to entering or leaving "2".
     */
    private static final String VIEWSTATUS = "viewstatus";
    private static final String F_SYSTEM = "system";
    private static final String F_MODEL = "indexmodel";

    /**
     * 创建显示对象
     */
    public static FormShowParameter createShowParameter() {
        // Builds the parameters that open psa_indexmodelsyncdata in a new main tab.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("psa_indexmodelsyncdata");
        return fsp;
    }

    @Override
   public void registerListener(EventObject e){
        super.registerListener(e);
        // The progress listener makes the bar call onProgress; both org and period get the F7
        // hook, but beforeF7Select acts only on period.
        this.addClickListeners("btnbackexec","btnviewdata");
        ProgressBar progressBar=(ProgressBar)this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        BasedataEdit orgF7=(BasedataEdit)this.getControl("org");
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit periodF7=(BasedataEdit)this.getControl("period");
        periodF7.addBeforeF7SelectListener(this);
   }
    @Override
   public void beforeF7Select(BeforeF7SelectEvent event){
        String propertyName = event.getProperty().getName();
        Object modelVal = getModel().getValue(F_MODEL);
       if(propertyName.equals("period")){
            // The period list depends on the model's period type, so the picker is cancelled with
            // a tip until a model is chosen.
            if(!( modelVal instanceof DynamicObject)){
                getView().showTipNotification(ResManager.loadKDString("请先选择“指标模型”。",
                        "IBAIndexModelSyncDataFormPlugin_0", "fi-psa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject)modelVal).getPkValue());
           // The model supplies the filter that limits the period list to its own period type.
           event.addCustomQFilter(dynamic.getPeriodTypeFilter());
        }
   }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with only the period field visible, matching the no-model case in
        // propertyChanged.
        this.getView().setVisible(false, "period2","daterange");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
       if ("execute".equals(operateKey)){
            // Synchronization runs after the "execute" operation completes, not before it.
            this.execute();
       }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeDataDTO changeDataDTO=new ChangeDataDTO(e);
        switch (key){
            case VIEWSTATUS:
                this.resetImageap(changeDataDTO);
                break;
            case F_SYSTEM:
                // Clearing the model is itself a property change and so also clears the period and
                // date fields below.
                this.getModel().setValue(F_MODEL, null);
                break;
            case F_MODEL:
                // All period and date values are cleared, because they were picked for the
                // previous model's period type.
                this.getModel().setValue("period", null);
                this.getModel().setValue("period2",null);
                this.getModel().setValue("startdate",null);
                this.getModel().setValue("enddate",null);
                // With no model, the view returns to the initial layout, where only period is
                // shown.
                if(changeDataDTO.getNewValue()==null){
                    this.getView().setVisible(false, "period2","daterange");
                    this.getView().setVisible(true,  "period");
                    break;
                }
                // All three inputs are hidden first, so changeIndexModel leaves exactly one of
                // them visible.
                this.getView().setVisible(false, "period","period2","daterange");
                this.changeIndexModel();
                break;
        }
    }

    /**
     * Shows period for BD_PERIOD, period2 for PA_PERIOD and daterange for DATE; any other period
     * type leaves all three hidden.
     */
    private void changeIndexModel() {
        Object indexmodel = this.getModel().getValue(F_MODEL);
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if(IndexModelPeriodType.BD_PERIOD.eq(periodType)) {

                this.getView().setVisible(true,  "period");
            }else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                this.getView().setVisible(true,  "period2");
            }else if(IndexModelPeriodType.DATE.eq(periodType)) {
                this.getView().setVisible(true,  "daterange");
            }
        }
    }

    @Override
   public void click(EventObject evt){
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key=control.getKey();
        switch (key){
            case "btnbackexec":
                // Shows the right panel again; setting viewstatus "1" restores the static image if
                // the previous status was "2".
                this.getView().setVisible(true,"flexright");
                this.getModel().setValue(VIEWSTATUS,"1");
                break;
            case "btnviewdata":
                this.viewdata();
                break;

        }
   }

    /**
     * Requires a selected model, since its value is cast to DynamicObject. Orgs are sent as ids,
     * plus their names joined with ";", e.g. orgs "A" and "B" give "A;B". The period type decides
     * which field supplies the period ids and names.
     */
    private void execute() {
        Object indexmodel = this.getModel().getValue(F_MODEL);
        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        params.setRequestId(this.getPageCache().getPageId());
        params.setPkvalue(((DynamicObject) indexmodel).getPkValue());
        params.setOrgList(getMultiFieldValue("org"));
        DynamicObjectCollection orgDyCol = (DynamicObjectCollection) this.getModel().getValue("org");
        List<String> orgNameSet = orgDyCol.stream().map(dy -> (String) dy.getString("fbasedataid.name")).collect(Collectors.toList());
        String orgText = String.join(";", orgNameSet);
        params.setOrgText(orgText);
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(params.getPkvalue());
        IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
        params.setPeriodType(periodType);
        // Stays null for the DATE type, where the executor gets the start and end dates instead.
        String periodText = null;
        if(IndexModelPeriodType.BD_PERIOD.eq(periodType)){
            params.setPeriodList(getMultiFieldValue("period"));
            DynamicObjectCollection period = (DynamicObjectCollection) this.getModel().getValue("period");
            List<String> periodNameSet = period.stream().map(dy -> (String) dy.getString("fbasedataid.name")).collect(Collectors.toList());
             periodText = String.join(";", periodNameSet);
        }else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)){
            params.setPeriodList(getMultiFieldValue("period2"));
            DynamicObjectCollection period = (DynamicObjectCollection) this.getModel().getValue("period2");
            List<String> periodNameSet = period.stream().map(dy -> (String) dy.getString("fbasedataid.name")).collect(Collectors.toList());
             periodText = String.join(";", periodNameSet);
        }else if (IndexModelPeriodType.DATE.eq(periodType)){
            params.setStartDate((Date) this.getModel().getValue("startdate"));
            params.setEndDate((Date) this.getModel().getValue("enddate"));
        }
        params.setPeriodText(periodText);
        IndexModelSyncDataExecutor executor = IndexModelSyncDataExecutor.create(params);
        // Only the code "success" starts progress polling; any other result shows its message and
        // leaves the view unchanged.
        ErrorCode exec = executor.syncExecute();
        if ("success".equals(exec.getCode())) {
            this.start();
        } else {
            getView().showTipNotification(exec.getMessage());
        }

    }

    /**
     * Hides the right panel, clears old execution info and starts the bar at 0 percent, which
     * begins the onProgress calls.
     */
    private void start() {
        this.getView().setVisible(false, "flexright");
        this.getModel().setValue(VIEWSTATUS, "2");
        this.getModel().setValue("executioninfo", "");
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        ExcuteCacheInfo cache = ExecuteCache.getCache(this.getPageCache().getPageId());
        this.getModel().setValue("executioninfo", cache.getRollMessage());
        if (StringUtils.isNotEmpty(cache.getTipMessage())) {
            this.getView().showTipNotification(cache.getTipMessage());
        }
        if (StringUtils.isNotEmpty(cache.getErroMessage())) {
            this.getModel().setValue("executioninfo", cache.getErroMessage());
            this.getModel().setValue(VIEWSTATUS, "3");
            progressBar.stop();
        } else if (cache.isComplete()) {
            String message = cache.getMessage();
            if (StringUtils.isBlank(message)) {
                // Falls back to a generic completion text when the cache gives a blank message.
                message = ResManager.loadKDString("执行完成。", "FAFIndexModelSyncDataFormPlugin_1", "fi-psa-formplugin", new Object[0]);
            }
            this.getModel().setValue("executioninfo", message);
            this.getModel().setValue(VIEWSTATUS, "4");
            progressBar.stop();
            // Materialization runs only on successful completion, never on the error path.
            this.indexMaterialization();
        }

        // The cached progress is reported on every tick, including the final one.
        progressEvent.setProgress(cache.getProgress());
    }

    private void resetImageap(ChangeDataDTO changeDataDTO) {
        // Leaving "2" restores the static image and entering "2" sets the animated gif; moving
        // between two other values, or from "2" to "2", changes nothing.
        if (!"2".equals(changeDataDTO.getNewValue()) && "2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap();
            data.put("imageKey", "/images/pc/other/zncw_cwgx_200_200.png");
            this.getView().updateControlMetadata("imageap", data);
        }
        if ("2".equals(changeDataDTO.getNewValue()) && !"2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap();
            data.put("imageKey", "/icons/pc/other/zncw_sjtb_214_214.gif");
            this.getView().updateControlMetadata("imageap", data);
        }
    }

    /**
     * Returns each selected row's fbasedataid_id as a Long, in selection order; an empty selection
     * gives an empty list.
     */
    private List<Long> getMultiFieldValue(String propName) {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(propName);
        return collection.stream().map(dynamicObject -> {
            return dynamicObject.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
    }

    /**
     * Opens the psa_indexmodelrpt report with the current system, model, org and all period and
     * date filters, whichever of them is shown.
     */
    private void viewdata() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setFormId("psa_indexmodelrpt");
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem(F_SYSTEM, this.getModel().getValue(F_SYSTEM));
        param.getFilter().addFilterItem(F_MODEL, this.getModel().getValue(F_MODEL));
        param.getFilter().addFilterItem("period", this.getModel().getValue("period"));
        param.getFilter().addFilterItem("period2", this.getModel().getValue("period2"));
        param.getFilter().addFilterItem("startdate", this.getModel().getValue("startdate"));
        param.getFilter().addFilterItem("enddate", this.getModel().getValue("enddate"));
        param.getFilter().addFilterItem("org", this.getModel().getValue("org"));
        rsp.setQueryParam(param);
        this.getView().showForm(rsp);
    }

    /**
     * Calls the helper once for each selected period2 value, passing the system id, the model id,
     * that period id and all org ids. For example, 2 periods and 3 orgs give 2 calls, each with
     * the 3 org ids. An empty period2 selection makes no calls.
     */
    private void indexMaterialization() {
        IDataModel model = this.getModel();
        DynamicObject system = (DynamicObject) model.getValue(F_SYSTEM);
        DynamicObject indexmodel = (DynamicObject) model.getValue(F_MODEL);
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("org");
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObjectCollection periods = (DynamicObjectCollection) model.getValue("period2");
        for (DynamicObject periodDyn : periods) {
            IndexMaterializationServiceHelper.updateGeneralReceipt(
                    system.getLong("id"),
                    indexmodel.getLong("id"),
                    periodDyn.getLong("fbasedataid_id"),
                    orgIds);
        }
    }
}
