/*
 * Base plugin for analysis home boards that show an embedded report designer page in an iframe
 * under a shared header of organisation, analysis period, amount unit, rate of change and dates.
 * When a board is created, afterCreateNewData fills those model fields in three layers: parent
 * view values first, then custom show parameters, then defaults for fields that are still empty.
 * Only after that does it activate the tab, set the header labels and build the iframe URL,
 * because all three read the model. Clicking a header label opens a modal query page; its close
 * callback writes the chosen values back, pushes org and period to a sub page, and rebuilds the
 * iframe. Chart click events from the embedded page are routed to index model reports, detail
 * queries, value tree analysis, a general report or the service's trace bill, and text clicks open
 * another board after a permission check. Subclasses pick the date mode through getDateField and
 * may override the other protected steps.
 */
package kd.fi.psa.formplugin.anls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.psa.business.anls.strategy.report.AnlsShowFormHelper;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.formplugin.system.dataquery.DataQueryDetailFormPlugin;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewListPlugin;

/**
 * Listening to the TABAP tab lets a board replace itself with another board form whose form id
 * equals the chosen tab key.
 */
public abstract class AbstractAnlsHomePlugin extends AbstractFormPlugin implements TabSelectListener {

    /**分析报告类型*/
    public static final String KEY_CONFIGTAG = "configtag";
    /**标题*/
    public static final String KEY_TITLE = "title";

    /**
     * Key of the header container whose background image initTopBackground sets.
     */
    public static final String HOMETOP = "hometop";

    /**
     * Action id of the modal query page's close callback. closedCallBack applies the returned map
     * only for this id.
     */
    protected static final String QUERY_CALL_BACK = "queryCallBack";

    /**
     * Action id registered when showFormByText opens another board. closedCallBack in this class
     * has no case for it, so its return data is ignored here.
     */
    protected static final String SHOWFORMBYTEXT_CALL_BACK = "showformByTextCallBack";

    /**
     * Header label keys. Clicking any of them opens the query page, and setTopLabel writes their
     * texts from the model.
     */
    protected static final String LABELORG = "labelorg";

    protected static final  String LABELANALYSISPERIOD = "labelanalysisperiod";
    protected static final  String LABELRATEOFCHANGE = "labelrateofchange";
    protected static final  String LABELAMOUNTUNIT = "labelamountunit";
    protected static final  String LABELDATE = "labeldate";
    /**
     * The close button is visible only when the board was opened under psa_boardnavigation; see
     * afterCreateNewData.
     */
    protected static final  String BTNREFRESH = "btnrefresh";
    protected static final  String BTNCLOSE = "btnclose";
    /**
     * Key of the tab control whose item keys are the form ids of sibling boards. The same string
     * is also handled as a close callback action id.
     */
    protected static final  String TABAP = "tabap";

    /**
     * Custom param naming the page id of a sub page; postMessage pushes org and period changes
     * into that page.
     */
    protected static final  String SUB_PAGE_ID = "subpageid";

    private static final Log logger  = LogFactory.getLog(AbstractAnlsHomePlugin.class);

    private boolean formDenied = false;

    /**
     * The labels and buttons get both click and item click listeners for the same keys. This
     * plugin also becomes the TABAP select listener, so tabSelected runs on tab switches.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{LABELORG,LABELANALYSISPERIOD,LABELRATEOFCHANGE,LABELAMOUNTUNIT,LABELDATE,BTNREFRESH,BTNCLOSE });
        this.addItemClickListeners(new String[]{LABELORG,LABELANALYSISPERIOD,LABELRATEOFCHANGE,LABELAMOUNTUNIT,LABELDATE,BTNREFRESH,BTNCLOSE});
        Tab tabController = this.getView().getControl(TABAP);
        tabController.addTabSelectListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e){
        super.createNewData(e);
        // The background does not depend on model values, so it is set before data is filled in.
        initTopBackground();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Parent view values come first, custom params override them, and defaults only fill
        // fields that are still empty, so defaults never overwrite a passed value.
        IFormView parentView = this.getView().getParentView();
        if(!ObjectUtils.isEmpty(parentView)){
            // A field is copied only when the parent form has a control with that key; otherwise
            // the parent model value is not read.
            if(!ObjectUtils.isEmpty(parentView.getControl("bos_org"))){
                this.getModel().setValue("bos_org",parentView.getModel().getValue("bos_org"));
            }
            if(!ObjectUtils.isEmpty(parentView.getControl("psa_analysisperiod"))){
                this.getModel().setValue("psa_analysisperiod",parentView.getModel().getValue("psa_analysisperiod"));
            }
            if(!ObjectUtils.isEmpty(parentView.getControl("amountunit"))){
                this.getModel().setValue("amountunit",parentView.getModel().getValue("amountunit"));
            }
            if(!ObjectUtils.isEmpty(parentView.getControl("rateofchange"))){
                this.getModel().setValue("rateofchange",parentView.getModel().getValue("rateofchange"));
            }
            if(!ObjectUtils.isEmpty(parentView.getControl("startdate"))){
                this.getModel().setValue("startdate",parentView.getModel().getValue("startdate"));
            }
            if(!ObjectUtils.isEmpty(parentView.getControl("enddate"))){
                this.getModel().setValue("enddate",parentView.getModel().getValue("enddate"));
            }
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(!ObjectUtils.isEmpty(formShowParameter)){
            // Close is offered only to child pages of psa_boardnavigation, because the close click
            // returns BTNCLOSE to that parent before closing.
            if(!ObjectUtils.isEmpty(formShowParameter.getParentPageId()) && "psa_boardnavigation".equals(formShowParameter.getParentFormId())){
                this.getView().setVisible(Boolean.TRUE,new String[]{BTNCLOSE});
            }
            else{
                this.getView().setVisible(Boolean.FALSE,new String[]{BTNCLOSE});
            }
            Map<String, Object> currentParams = formShowParameter.getCustomParams();
            if(!ObjectUtils.isEmpty(currentParams)) {
                if (currentParams.containsKey("bos_org")) {
                    this.getModel().setValue("bos_org", currentParams.get("bos_org"));
                }
                if (currentParams.containsKey("psa_analysisperiod")) {
                    this.getModel().setValue("psa_analysisperiod", currentParams.get("psa_analysisperiod"));
                }
                if (currentParams.containsKey("amountunit")) {
                    this.getModel().setValue("amountunit", currentParams.get("amountunit"));
                }
                if (currentParams.containsKey("rateofchange")) {
                    this.getModel().setValue("rateofchange", currentParams.get("rateofchange"));
                }
                if (currentParams.containsKey("startdate")) {
                    this.getModel().setValue("startdate", currentParams.get("startdate"));
                }
                if (currentParams.containsKey("enddate")) {
                    this.getModel().setValue("enddate", currentParams.get("enddate"));
                }
            }
            // A config tag from the custom params wins. An empty one falls back to the
            // psa_boardmenuset lookup in getConfigtag.
            String configTag = (String)currentParams.get(KEY_CONFIGTAG);
            if(ObjectUtils.isEmpty(configTag)){
                configTag = getConfigtag();
            }

            String title = (String)currentParams.get(KEY_TITLE);
            if(!ObjectUtils.isEmpty(title)){
                Label labeltopname = this.getView().getControl("labeltopname");
                labeltopname.setText(title);
            }

            // Cached so that later initQingBroadSrc calls, made on refresh and after the query
            // page closes, reuse the same tag without querying again.
            this.getPageCache().put(KEY_CONFIGTAG, configTag);

        }

        // Defaults are the current org, the period found by getDefaultAnalysisPeriod, and
        // AnlsDataServiceHelper's current short date for both start and end.
        if(ObjectUtils.isEmpty(this.getModel().getValue("bos_org"))){
            this.getModel().setValue("bos_org", RequestContext.get().getOrgId());
        }
        if(ObjectUtils.isEmpty(this.getModel().getValue("psa_analysisperiod"))){
            this.getModel().setValue("psa_analysisperiod",getDefaultAnalysisPeriod());
        }
        if(ObjectUtils.isEmpty(this.getModel().getValue("startdate"))){
            this.getModel().setValue("startdate",AnlsDataServiceHelper.getCurrentShortDate());
        }
        if(ObjectUtils.isEmpty(this.getModel().getValue("enddate"))){
            this.getModel().setValue("enddate",AnlsDataServiceHelper.getCurrentShortDate());
        }
        // These steps read the final model values, so they must run after all the assignments
        // above. initQingBroadSrc also reads the config tag cached above.
        initTab();
        setTopLabel();
        initQingBroadSrc();
        initDateFieldVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();
        // All five header labels lead to the same query page, so any of them can change every
        // header value at once.
        switch (proKey){
            case LABELORG:
            case LABELANALYSISPERIOD:
            case LABELAMOUNTUNIT:
            case LABELRATEOFCHANGE:
            case LABELDATE:
                // An empty enable list is passed; the query page receives it as its enableLst
                // param.
                showQueryPage(new ArrayList<>(0));
                break;
            case BTNREFRESH:
                reFresh();
                break;
            case BTNCLOSE:
                // BTNCLOSE is returned to the parent before closing, so the parent receives that
                // key as return data rather than a form parameter.
                this.getView().returnDataToParent(BTNCLOSE);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId){
            case QUERY_CALL_BACK:
                // When the query page returns no data, the model and the iframe are left
                // unchanged.
                if(!ObjectUtils.isEmpty(returnData)){
                    Map<String, Object> returnMap = (Map<String, Object>) returnData;
                    this.getModel().setValue("bos_org", returnMap.get("bos_org"));
                    this.getModel().setValue("psa_analysisperiod", returnMap.get("psa_analysisperiod"));
                    this.getModel().setValue("amountunit", returnMap.get("amountunit"));
                    this.getModel().setValue("enddate", returnMap.get("enddate"));
                    // startdate is taken only in daterange mode; other modes keep the current
                    // start date.
                    String dateField = getDateField();
                    if("daterange".equals(dateField)){
                        this.getModel().setValue("startdate", returnMap.get("startdate"));
                        this.getModel().setValue("enddate", returnMap.get("enddate"));
                    }

                    // The returned org and period must be DynamicObjects. Their ids go to the sub
                    // page before the header labels and the iframe are rebuilt.
                    DynamicObject org = (DynamicObject)returnMap.get("bos_org");
                    DynamicObject dynamicObject = (DynamicObject)returnMap.get("psa_analysisperiod");
                    postMessage(org.getString("id"), dynamicObject.getString("id"));

                    setTopLabel();

                    // reFresh rebuilds the iframe only when org, period, currency, amount unit and
                    // end date are all set.
                    reFresh();
                }
                break;
            // A TABAP callback re-activates this form's own tab.
            case TABAP:
                initTab();
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String args = e.getEventArgs();
        // Event names may carry a suffix after a slash. For example, clickcharts/x is matched as
        // clickcharts.
        String eventName = substringEventName(e.getEventName());
        switch (eventName){
            case "invokeCustomEvent":
            case "clickcharts":
                try{
                    //收集穿透操作的参数
                    if(ObjectUtils.isEmpty(args)){
                        break;
                    }
                    // The expected payload is {content:{param:{...}}}. The param object carries
                    // category, type, data, pluginname and pkid, and it is the only part the
                    // routing below reads.
                    JSONObject jsonArgs = JSONObject.parseObject(args);
                    if (ObjectUtils.isEmpty(jsonArgs) || ObjectUtils.isEmpty(jsonArgs.get("content"))) {
                        break;
                    }
                    JSONObject argsObject = jsonArgs.getJSONObject("content").getJSONObject("param");
                    // Text clicks are tried first and end the event when they opened a board.
                    if(showFormByText(argsObject)){
                        break;
                    }
                    // Quota clicks whose value is missing or numerically zero stop here, so no
                    // drill-down opens for them.
                    if (isIndexZero(argsObject)) {
                        break;
                    }
                    // pluginname must be the numeric id of a gbs_dataservice record. A non-numeric
                    // value throws and is logged by the catch below.
                    String pluginName = argsObject.getString("pluginname");
                    DynamicObject dataServiceDy = QueryServiceHelper.queryOne("gbs_dataservice",
                            "id,number,bizdataserviceid,servicetype,tracebill", new QFilter("id","=",Long.valueOf(pluginName)).toArray());
                    if(!ObjectUtils.isEmpty(dataServiceDy)){
                        boolean isCommonReport = false;
                        long ibaserviceId = 0;
                        // Index names start from the chart's data filter selection and may be
                        // replaced by the mapping's show indexes.
                        List<String> indexNames = getIndexNamesById(argsObject.getString("pkid"));
                        logger.info("[AbstractAnlsHomePlugin-clickcharts][getIndexNamesById] indexNames_pkid=" +JSON.toJSONString(indexNames));
                        DynamicObject ibaServiceMapping = null;
                        String tracebill = dataServiceDy.getString("tracebill");
                        String servicetype = dataServiceDy.getString("servicetype");
                        // For mservice, a mapping with a blank or "0" comnontype supplies the
                        // psa_dataservice id and, when it has any, its show index names; any other
                        // comnontype marks a common report. For ibadataservice, the record's
                        // bizdataserviceid is the id.
                        if("mservice".equals(servicetype)){
                            ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(Long.parseLong(pluginName));
                            if(!ObjectUtils.isEmpty(ibaServiceMapping)){
                                if(!StringUtils.isNotBlank(ibaServiceMapping.getString("comnontype")) || ibaServiceMapping.getString("comnontype").equals("0")) {
                                    ibaserviceId = ibaServiceMapping.getLong("psa_dataservice_id");
                                    List<String> tmpNames = getShowIndexNameByIbaServiceMapping(ibaServiceMapping);
                                    if(!ObjectUtils.isEmpty(tmpNames)){
                                        indexNames = tmpNames;
                                    }
                                }else{
                                    isCommonReport = true;
                                }
                                logger.info("[AbstractAnlsHomePlugin-clickcharts][getShowIndexNameByIbaServiceMapping] indexNames_ibaserviceId=" +JSON.toJSONString(indexNames));
                            }
                        }else if("ibadataservice".equals(servicetype)){
                            ibaserviceId = dataServiceDy.getLong("bizdataserviceid");
                        }

                        // Routing: a positive id opens index model, detail or value tree reports;
                        // a common report opens psa_general_report with the service id added to
                        // the map; anything else opens the service's trace bill.
                        Map<String, Object> map = getParam(ibaserviceId, indexNames, ibaServiceMapping);
                        if(ibaserviceId > 0){
                            showFormByIBA(map,indexNames);
                        }else if(isCommonReport){
                            map.put("isCommonReport", true);
                            map.put("dataServiceId",Long.parseLong(pluginName));
                            ReportQueryParam param = new ReportQueryParam();
                            AnlsShowFormHelper.showForm("psa_general_report", map, param, getView());
                        }
                        else{
                            showFormByService(e, args,dataServiceDy);
                        }

                    }
                }catch(Exception ex){
                    // Any failure during drill-down is only logged, so a bad click leaves the
                    // board unchanged.
                    logger.error(ex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for quota/quota clicks whose data is missing, not a string, or zero once a
     * trailing percent sign is removed. For example, "0%" and "0.00" count as zero, while "12%"
     * and "abc" do not.
     */
    private boolean isIndexZero(JSONObject argsObject){
        if(ObjectUtils.isEmpty(argsObject)){
            return false;
        }
        Object dataObj = argsObject.get("data");
        if("quota".equals(argsObject.getString("category")) && "quota".equals(argsObject.getString("type"))
        ){
            if(!ObjectUtils.isEmpty(dataObj) && dataObj instanceof String){
                String data = (String)dataObj;
                if(data.endsWith("%")){
                    return isNumericZero(data.substring(0, data.length()-1));
                }
                return isNumericZero(data);
            }
            // A quota click with no string value is treated the same as a zero value.
            return true;
        }
        return false;
    }

    /**
     * Parses through double, so "-0" and "0e5" also compare equal to zero. Unparseable text
     * returns false instead of throwing.
     */
    private boolean isNumericZero(String data){
        try {
            BigDecimal numericValue = BigDecimal.valueOf(Double.parseDouble(data));
            return numericValue.compareTo(BigDecimal.ZERO) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The default has no model number; overriding classes supply one.
     */
    protected String getModelNumber(){
        return "";
    }

    /**
     * Opens the trace bill read-only in a new main tab. It opens as a list for bill models, as a
     * report for report models, and as a plain form for any other model type.
     */
    private void showFormByService(CustomEventArgs e, String args, DynamicObject dataServiceDy){
        String formid = dataServiceDy.getString("tracebill");
        // With no trace bill set there is nothing to open.
        if(ObjectUtils.isEmpty(formid)){
            return;
        }
        IFormView showFormView = (IFormView)e.getSource();
        Map<String, Object> paramMap = showFormView.getFormShowParameter().getCustomParams();
        FormShowParameter showParameter = new FormShowParameter();
        String modelType = FormMetadataCache.getFormConfig(formid).getModelType();
        if("bill".equals(modelType)){
            showParameter = new ListShowParameter();
            ((ListShowParameter) showParameter).setBillFormId(formid);
        }else if("report".equals(modelType)){
            showParameter = new ReportShowParameter();
        }
        if(!(showParameter instanceof ListShowParameter)){
            showParameter.setFormId(formid);
        }
        showParameter.setAppId(FormMetadataCache.getFormAppId(formid));
        // Each later putAll overrides earlier keys. The raw event JSON goes in first, then the
        // source view's custom params.
        showParameter.getCustomParams().putAll(JSONObject.parseObject(args));
        IFormView formView = (IFormView) e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        showParameter.getCustomParams().putAll(formShowParameter.getCustomParams());//放入母板页参数
        showParameter.getCustomParams().putAll(paramMap);//放入事件传递的参数
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // mainpageid lets the opened page refer back to this board's page.
        showParameter.setCustomParam("mainpageid", getView().getPageId());

        getView().showForm(showParameter);
    }

    private void showFormByIBA(Map<String, Object> map,List<String> indexNames){
        // With zero or several index names, the index model report opens. getParam's keys are
        // renamed to the report's names: anasystem becomes system and period becomes period2.
        if(ObjectUtils.isEmpty(indexNames) || indexNames.size() > 1){
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("system", map.get("anasystem"));
            paramMap.put("indexmodel", map.get("indexmodel"));
            if (map.containsKey("period")){
                paramMap.put("period2", map.get("period"));
            }
            paramMap.put("org", map.get("org"));
            paramMap.put("startdate", map.get("startdate"));
            paramMap.put("enddate", map.get("enddate"));
            paramMap.put("dataservice_filterConditionJson", map.get("dataservice_filterConditionJson"));

            ReportQueryParam param = new ReportQueryParam();
            // Every entry also goes into the report filter, so the same values arrive both as
            // custom params and as filter items.
            paramMap.forEach((k, v) -> param.getFilter().addFilterItem(k, v));
            AnlsShowFormHelper.showForm("psa_indexmodelrpt", paramMap, param, getView());
        }else{
            // getParam sets category only when exactly one index name matched an entry of the
            // index model. Category "0" leads to the detail query path.
            if("0".equals(map.get("category"))){
                ReportQueryParam param = new ReportQueryParam();
                param.getFilter().addFilterItem("anasystem", map.get("anasystem"));
                param.getFilter().addFilterItem("anamodel", map.get("anamodel"));
                // The period and org filters are read directly from the model here, not from the
                // map, and org is passed as a one-element collection.
                param.getFilter().addFilterItem("mulpaperiod", this.getModel().getValue("psa_analysisperiod"));
                DynamicObjectCollection orgs = new DynamicObjectCollection();
                orgs.add((DynamicObject)this.getModel().getValue("bos_org"));
                param.getFilter().addFilterItem("org", orgs);
                // A qFilter entry, when present in the map, is added as a custom filter to narrow
                // the batch query.
                if(map.containsKey("qFilter")){
                    QFilter qFilter = (QFilter)map.get("qFilter");
                    param.getCustomFilter().add(qFilter);
                }
                param.getCustomParam().put("from_linkquery", "true");
                DataQueryReviewListPlugin plugin = new DataQueryReviewListPlugin();
                FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
                queryDetailDTO.setModelId((Long)map.get("anamodel"));
                // The batch query's row ids become the summary ids for the detail page. When it
                // finds no rows or fails, the detail page still opens, without summary ids.
                try (DataSet ds = plugin.queryBatchBy(param)) {
                    if(ds != null && ds.hasNext()){
                        List<Long> summaryIds = new ArrayList<>(8);
                        for(Row row : ds){
                            summaryIds.add(row.getLong("id"));
                        }
                        queryDetailDTO.setSummaryIds(summaryIds);
                    }
                }catch (Exception e){
                    logger.error(e);
                }
                queryDetailDTO.setShowNumber(true);
                queryDetailDTO.setDataRange(DataRangeEnum.ALL.getCode());
                // 打开末级明细表
                DataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
            }else{
                // The value tree report needs an enabled mapping for the index; without one, no
                // form opens.
                DynamicObject mapping = getIbaServiceMapping(map.get("index"));
                if(mapping != null){
                    Object valuetreeschema = mapping.getDynamicObject("valuetreeschema").getPkValue();
                    map.put("valuetreeschema", valuetreeschema);
                    ReportQueryParam param = new ReportQueryParam();
                    param.getFilter().addFilterItem("valuetreeschema", valuetreeschema);
                    if(map.containsKey("period")){
                        param.getFilter().addFilterItem("paperiod", map.get("period"));
                    }
                    DynamicObject org = (DynamicObject)this.getModel().getValue("bos_org");
                    if(!ObjectUtils.isEmpty(org)){
                        param.getFilter().addFilterItem("org", org.getLong("id"));
                    }
                    param.getFilter().addFilterItem("startdate", map.get("startdate"));
                    param.getFilter().addFilterItem("enddate", map.get("enddate"));
                    AnlsShowFormHelper.showReport("psa_valuetreeanalysis", param, getView());
                }
            }
        }
    }

    /**
     * Loads the enabled psa_valuetreemapping whose index equals the given id, through the cache.
     * Callers treat a null result as no mapping.
     */
    public static DynamicObject getIbaServiceMapping(Object indexId){
        return BusinessDataServiceHelper.loadSingleFromCache("psa_valuetreemapping",
                new QFilter("index", "=",indexId).and("enable", "=","1").toArray());
    }

    /**
     * Collects the names of the mapping's show index base data and skips empty entries. The result
     * is empty when no show index is set, and the caller then keeps the chart's names.
     */
    private List<String> getShowIndexNameByIbaServiceMapping(DynamicObject ibaServiceMapping){
        List<String> indexNumbers = new ArrayList<>(8);
        DynamicObjectCollection showIndex = ibaServiceMapping.getDynamicObjectCollection("showindex");
        if(!ObjectUtils.isEmpty(showIndex)){
            for(DynamicObject showIndexItem : showIndex){
                DynamicObject indexObj = showIndexItem.getDynamicObject("fbasedataid");
                if(!ObjectUtils.isEmpty(indexObj)){
                    indexNumbers.add(indexObj.getString("name"));
                }
            }
        }
        return indexNumbers;
    }

    /**
     * Index model keys are added only when ibaserviceId is positive and its psa_dataservice has an
     * index model. Org, dates, amount unit and period come from the model whenever they are set,
     * so a zero id still yields these header values.
     */
    private Map<String, Object> getParam(long ibaserviceId,List<String> indexNames, DynamicObject ibaServiceMapping){
        Map<String, Object> result = new HashMap<>();

        DynamicObject indexmodel = null;
        if(ibaserviceId > 0){
            DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(ibaserviceId, "psa_dataservice", "indexmodel");
            if(value != null){
                indexmodel = value.getDynamicObject("indexmodel");
                if(indexmodel != null){
                    // Reloaded from psa_indexmodel to get the system and the index entry list that
                    // the single-name lookup below walks.
                    indexmodel = BusinessDataServiceHelper.loadSingleFromCache(indexmodel.getPkValue(), "psa_indexmodel", "system,indexentry.index");
                }
            }
        }

        if(indexmodel != null){
            // 传入分析系统、指标模型、指标、当前报告期间、母板页填写的日期、金额单位
            DynamicObject system = indexmodel.getDynamicObject("system");
            result.put("anasystem", system.getPkValue());
            result.put("indexmodel", indexmodel.getPkValue());

            // Several names become one IN row on index_pk.name, serialized to JSON. For example,
            // names A and B give a condition matching either one.
            if(!ObjectUtils.isEmpty(indexNames) && indexNames.size() > 1 ){
                List<SimpleFilterRow> filterRowList = new ArrayList<>(8);
                List<FilterValue> valueList = new ArrayList<>(1);
                indexNames.forEach(indexName -> {
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(indexName);
                    valueList.add(filterValue);
                });
                SimpleFilterRow currentFilter = new SimpleFilterRow("", CompareTypeEnum.IN.getId(),
                        "index_pk.name", "", "", valueList);
                filterRowList.add(currentFilter);
                FilterCondition indexFilterCondition = new FilterCondition();
                indexFilterCondition.setFilterRow(filterRowList);
                indexFilterCondition.setForList(false);
                result.put("dataservice_filterConditionJson", SerializationUtils.toJsonString(indexFilterCondition));
            }else if(!ObjectUtils.isEmpty(indexNames) && indexNames.size() == 1 ) {

                // Only the first entry whose index name equals the single name is used. With no
                // match, category stays unset, so showFormByIBA takes its non-"0" branch.
                String indexName = ObjectUtils.isEmpty(indexNames) ? "" : indexNames.get(0);
                DynamicObjectCollection collection = indexmodel.getDynamicObjectCollection("indexentry");

                for (DynamicObject dynamicObject : collection) {
                    DynamicObject index = dynamicObject.getDynamicObject("index");
                    if (index != null && index.getString("name").equals(indexName)) {
                        index = BusinessDataServiceHelper.loadSingleFromCache(index.getPkValue(), "psa_fasindex", "category,model.id,dimensioncondition_tag");
                        result.put("category", index.getString("category"));
                        // Category "0" indexes belong to an analysis model, whose id and dimension
                        // condition feed the detail query. Other indexes pass their own id for the
                        // value tree mapping lookup.
                        if ("0".equals(index.getString("category"))) {
                            Object analysis = index.get("model.id");
                            result.put("anamodel", analysis);
                            AnlsShowFormHelper.buildFilterCondition(result, index.getString("dimensioncondition_tag"), analysis);
                        } else {
                            result.put("index", index.getPkValue());
                        }

                        break;
                    }
                }
            }
        }

        // 公司组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        if(!ObjectUtils.isEmpty(org)){
            // The org id is wrapped in a one-element list.
            result.put("org", Collections.singletonList(org.getLong("id")));
        }

        // 开始日期
        Date startDate = (Date) this.getModel().getValue("startdate");
        if(!ObjectUtils.isEmpty(startDate)){
            result.put("startdate", startDate);
        }

        // 结束日期
        Date endDate = (Date) this.getModel().getValue("enddate");
        if(!ObjectUtils.isEmpty(endDate)){
            result.put("enddate", endDate);
        }

        // 金额单位
        String amountUnit = (String) this.getModel().getValue("amountunit");
        if(!ObjectUtils.isEmpty(amountUnit)){
            result.put("amountunit", amountUnit);
        }

        // 分析期间
        DynamicObject analysisPeriod = (DynamicObject)this.getModel().getValue("psa_analysisperiod");
        if(!ObjectUtils.isEmpty(analysisPeriod)){
            result.put("period", analysisPeriod.getPkValue());
        }

        return result;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String srctabKey = ((Tab)tabSelectEvent.getSource()).getKey();
        String tabKey = tabSelectEvent.getTabKey();
        switch (srctabKey){
            case TABAP:
                String formId = getCurrentFormId();
                // Switches only when a different tab was chosen and this form is itself one of the
                // tabs. The new board opens with the current header values, and then this page
                // closes.
                if(!formId.equals(tabKey) && isTabForm(formId)){
                    try {
                        formDenied = false;
                        showForm(tabKey,TABAP,null,null);
                        if(!formDenied){
                            this.getView().close();
                        }
                    }catch (Exception ex){
                        logger.error(ex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the largeboard of the psa_boardmenuset entry whose trace bill is this form. When there
     * is no entry or it is blank, the fixed blue navigation tag is used.
     */
    protected String getConfigtag() {
        QFilter filter = new QFilter("tracebill", "=", getCurrentFormId());
        DynamicObject rst = QueryServiceHelper.queryOne("psa_boardmenuset","largeboard", filter.toArray());
        if (!ObjectUtils.isEmpty(rst) && !ObjectUtils.isEmpty(rst.getString("largeboard"))) {
            return rst.getString("largeboard");
        }
        return "psa_anls_navigation_blue";
    }

    /**
     * The default mode is period. Subclasses return enddate or daterange to switch the header, the
     * query page and the close callback to dates.
     */
    protected String getDateField(){
        return "psa_analysisperiod";
    }

    /**
     * Returns without rebuilding when any of the five values is empty, including currency.
     */
    protected void reFresh(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("bos_org");
        DynamicObject analysisPeriod = (DynamicObject)this.getModel().getValue("psa_analysisperiod");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        String amountUnit = (String)this.getModel().getValue("amountunit");
        Date enddate = (Date)this.getModel().getValue("enddate");
        if(ObjectUtils.isEmpty(org) || ObjectUtils.isEmpty(analysisPeriod) || ObjectUtils.isEmpty(currency)
                || ObjectUtils.isEmpty(amountUnit) || ObjectUtils.isEmpty(enddate)){
            return;
        }

        initQingBroadSrc();
    }

    /**
     * Runs three queries in order: an enabled period with hierarchical "4" that contains the date
     * a month ago, then any enabled period containing that date, then the enabled hierarchical "4"
     * period with the latest end date on or before it. Returns 0 when none exists.
     */
    protected long getDefaultAnalysisPeriod(){
        long analysisPeriodId = 0;
        //默认为上个月
        Date lastMonth = AnlsDataServiceHelper.getLastMonthShortDate(TimeServiceHelper.now());
        QFilter qFilter = new QFilter("startdate","<=",lastMonth).and("enddate",">=",lastMonth).and("enable","=", Boolean.TRUE).and("hierarchical","=","4");
        DynamicObject analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod","id" ,qFilter.toArray());
        if(!ObjectUtils.isEmpty(analysisPeriodObj)){
            analysisPeriodId = (long)analysisPeriodObj.get("id");
        }
        if(analysisPeriodId == 0){
            qFilter = new QFilter("startdate","<=",lastMonth).and("enddate",">=",lastMonth).and("enable","=", Boolean.TRUE);
            analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod","id" ,qFilter.toArray());
            if(!ObjectUtils.isEmpty(analysisPeriodObj)){
                analysisPeriodId = (long)analysisPeriodObj.get("id");
            }
        }
        if(analysisPeriodId == 0){
            qFilter = new QFilter("enddate","<=",lastMonth).and("enable","=", Boolean.TRUE).and("hierarchical","=","4");
            // Results are ordered by enddate, so the last row is the latest period that ended by
            // that date.
            DynamicObjectCollection analysisPeriodObjs = QueryServiceHelper.query("psa_analysisperiod","id" ,qFilter.toArray(), "enddate");
            if(!ObjectUtils.isEmpty(analysisPeriodObjs)){
                analysisPeriodId = (long)analysisPeriodObjs.get(analysisPeriodObjs.size() - 1).get("id");
            }
        }

        return analysisPeriodId;
    }

    /**
     * Cuts at the first slash, so "a/b/c" gives "a". Null, empty or slash-free names are returned
     * unchanged.
     */
    protected String substringEventName(String eventName){
        return (!ObjectUtils.isEmpty(eventName) && eventName.contains("/")) ?
                eventName.substring(0, eventName.indexOf("/")) : eventName;
    }

    protected void initQingBroadSrc(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFrame iFrame = this.getControl("iframeap");
        // The random UUID makes every generated URL differ, even when the filters are unchanged.
        String srcValue = String.format(".?formId=gbs_rp_design_show&configtag=%1$s&randomStr=%2$s&mainpageid=%3$s&appnum=%4$s&entityname=%5$s&permitemid=%6$s"
                , getPageCache().get(KEY_CONFIGTAG), UUID.randomUUID(), getView().getPageId(), formShowParameter.getAppId(), formShowParameter.getFormId(), "47150e89000000ac");

        // 公司组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        if(!ObjectUtils.isEmpty(org)){
            // Org and period are sent as bracketed ids and URL-encoded. For example, id 100
            // becomes [100] and then %5B100%5D.
            String orgValue = "[" + org.getLong("id") + "]";
            try {
                String encodedValue = URLEncoder.encode(orgValue, "UTF-8");
                srcValue += String.format("&%1$s=%2$s","bos_org",encodedValue);
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage());
            }
        }

        // 分析期间
        DynamicObject analysisPeriod = (DynamicObject)this.getModel().getValue("psa_analysisperiod");
        if(!ObjectUtils.isEmpty(analysisPeriod)){
            String periodValue = "[" + analysisPeriod.getLong("id") + "]";
            try {
                String encodedValue = URLEncoder.encode(periodValue, "UTF-8");
                srcValue += String.format("&%1$s=%2$s","psa_analysisperiod",encodedValue);
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage());
            }
        }

        // 开始日期
        Date queryDate = (Date) this.getModel().getValue("startdate");
        if(!ObjectUtils.isEmpty(queryDate)){
            // Dates are formatted as yyyy-MM-dd HH:mm:ss and appended without encoding, as is the
            // amount unit below.
            srcValue += String.format("&%1$s=%2$s","startdate", DateUtils.formatDate(queryDate, "yyyy-MM-dd HH:mm:ss"));
        }

        // 结束日期
        queryDate = (Date) this.getModel().getValue("enddate");
        if(!ObjectUtils.isEmpty(queryDate)){
            srcValue += String.format("&%1$s=%2$s","enddate", DateUtils.formatDate(queryDate, "yyyy-MM-dd HH:mm:ss"));
        }

        // 金额单位
        String amountUnit = (String) this.getModel().getValue("amountunit");
        if(!ObjectUtils.isEmpty(amountUnit)){
            srcValue += String.format("&%1$s=%2$s","amountunit", amountUnit);
        }

        iFrame.setSrc(srcValue);
    }

    /**
     * Does nothing unless the subpageid custom param names a view that exists. It builds one
     * batchInvokeAction request that calls customEvent on the sub page with invokeCustomEvent and
     * a change-panel-new-filter message carrying the org and period ids.
     */
    protected void postMessage(String orgId,String periodId){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String subPageId = (String)formShowParameter.getCustomParam(SUB_PAGE_ID);
        if(StringUtils.isNotBlank(subPageId)) {
            IFormView view = this.getView().getView(subPageId);
            if (view != null) {

                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("org", orgId);
                paramsMap.put("period",periodId);

                List<Map<String, Object>> arrayList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                map.put("key", "");
                map.put("methodName", "customEvent");
                List<Object> argsList = new ArrayList<>();
                Map<String, Object> eventArgs = new HashMap<>();
                Map<String, Object> eventContent = new HashMap<>();
                eventArgs.put("content", eventContent);
                eventContent.put("msgType", "change-panel-new-filter");
                eventContent.put("params", paramsMap);
                argsList.add(subPageId);
                argsList.add("invokeCustomEvent");
                argsList.add(SerializationUtils.toJsonString(eventArgs));
                map.put("args", argsList);
                map.put("postData", new ArrayList<>());
                arrayList.add(map);

                String paramsJson = SerializationUtils.toJsonString(arrayList);

                // The bos FormService runs the request on the server and returns JSON actions.
                // They reach the client only because they are added below to this view's proxy as
                // sendDynamicFormAction for the sub page.
                String resultActionJson = (String) DispatchServiceHelper.invokeBOSService("bos",
                        "FormService", "batchInvokeAction", new Object[] { subPageId,paramsJson });
                List<Object> resultActions = (List<Object>) SerializationUtils.fromJsonString(resultActionJson, List.class);

                Map<String, Object> resultArg = new HashMap<>();
                resultArg.put("pageId", subPageId);
                resultArg.put("actions", resultActions);
                ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("sendDynamicFormAction",resultArg);
            }
        }
    }

    protected void initTopBackground(){
        // The image path is fixed, so subclasses override this method to change the background.
        Container containerTop = this.getControl(HOMETOP);
        //设置为蓝色
        containerTop.setBackgroundImg("/kingdee/tmc/images/pc/tda/bg/tda_blue_hometop_new.png");
    }

    protected void setTopLabel(){
        Label label;
        DynamicObject org = (DynamicObject)this.getModel().getValue("bos_org");
        label = this.getView().getControl(LABELORG);
        label.setText(ObjectUtils.isEmpty(org) ? "" :  org.getString("name"));

        DynamicObject analysisperiod = (DynamicObject)this.getModel().getValue("psa_analysisperiod");
        label = this.getView().getControl(LABELANALYSISPERIOD);
        label.setText(ObjectUtils.isEmpty(analysisperiod) ? "" :  analysisperiod.getString("name"));

        label = this.getView().getControl(LABELAMOUNTUNIT);
        // The amount unit label shows the combo item name whose value matches the model. With no
        // match the label keeps its previous text; only a missing combo property clears it.
        List<ValueMapItem> enumProperty = getEnumItemsByProperty("amountunit");
        if(!ObjectUtils.isEmpty(enumProperty)){
            for(ValueMapItem valueMapItem : enumProperty){
                if(valueMapItem.getValue().equals(this.getModel().getValue("amountunit"))){
                    label.setText(String.valueOf(valueMapItem.getName()));
                    break;
                }
            }
        }else{
            label.setText("");
        }

        Date enddate = (Date)this.getModel().getValue("enddate");
        label = this.getView().getControl(LABELDATE);
        String dateField = getDateField();
        // In daterange mode the label reads yyyy-MM-dd~yyyy-MM-dd; otherwise it shows only the end
        // date.
        if("daterange".equals(dateField)){
            Date startdate = (Date)this.getModel().getValue("startdate");
            String dStr = DateUtils.formatDate(startdate, "yyyy-MM-dd")+"~"+DateUtils.formatDate(enddate, "yyyy-MM-dd");
            label.setText(ObjectUtils.isEmpty(dStr) ? "" : dStr);
        } else {
            label.setText(ObjectUtils.isEmpty(enddate) ? "" : DateUtils.formatDate(enddate, "yyyy-MM-dd"));
        }
    }


    /**
     * Returns an empty list when this form's entity has no such property. Otherwise the property
     * is cast to a combo and its items are returned.
     */
    protected List<ValueMapItem> getEnumItemsByProperty(String property){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getCurrentFormId());
        DynamicProperty propertyObj = dataEntityType.getProperty(property);
        if(propertyObj == null){
            return Collections.emptyList();
        }
        return ((ComboProp)propertyObj).getComboItems();
    }

    protected String getCurrentFormId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getFormId();
    }

    /**
     * Activates the tab whose key equals this form id, so the tab strip marks the current board.
     * Forms without a matching tab skip this, and activation errors are only logged.
     */
    protected void initTab(){
        String formId = getCurrentFormId();
        if(!isTabForm(formId)){
            return;
        }
        Tab tabController = this.getView().getControl(TABAP);
        try {
            tabController.activeTab(formId);
        }catch (Exception e){
            logger.error(e);
        }
    }

    /**
     * A form counts as a tab form when some TABAP item key equals its form id.
     */
    protected boolean isTabForm(String formId){
        Tab tabController = this.getView().getControl(TABAP);
        for(Control item : tabController.getItems()){
            if(formId.equals(item.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * Opens psa_userqueryset modally and tells it the date mode. Its result comes back through
     * closedCallBack under QUERY_CALL_BACK.
     */
    protected void showQueryPage(List<String> enableLst){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_userqueryset");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("datefield",getDateField());
        showParameter.setCloseCallBack(new CloseCallBack(this,QUERY_CALL_BACK));
        showParameter.setCustomParam("enableLst", enableLst);
        this.getView().showForm(showParameter);
    }

    protected void initDateFieldVisible(){
        // The enddate and daterange modes show the date panel and hide the period panel; any other
        // mode does the reverse.
        if("enddate".equals(getDateField()) || "daterange".equals(getDateField())){
            this.getView().setVisible(false, new String[]{"flexpanelap_period"});
            this.getView().setVisible(true, new String[]{"flexpanelap_date"});
        }
        else{
            this.getView().setVisible(true, new String[]{"flexpanelap_period"});
            this.getView().setVisible(false, new String[]{"flexpanelap_date"});
        }
    }

    /**
     * 打开动态表单
     * @param argsObject
     */
    protected boolean showFormByText(JSONObject argsObject){
        // Handles text/text clicks: the clicked text is looked up as a psa_boardmenuset name, and
        // that entry's trace bill opens with its config tag and title, which the opened board's
        // afterCreateNewData reads. Returns false when no matching entry has a trace bill, so the
        // caller continues with the data service route.
        if(ObjectUtils.isEmpty(argsObject)){
            return false;
        }
        Object dataObj = argsObject.get("data");
        if("text".equals(argsObject.getString("category")) && "text".equals(argsObject.getString("type"))
                && !ObjectUtils.isEmpty(dataObj) && dataObj instanceof String
        ){
            String data = (String)dataObj;
            QFilter filter = new QFilter("name", "=", data);
            DynamicObject rst = QueryServiceHelper.queryOne("psa_boardmenuset","tracebill,largeboard,title", filter.toArray());
            if (ObjectUtils.isEmpty(rst) || ObjectUtils.isEmpty(rst.getString("tracebill"))) {
                return false;
            }

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("configtag",rst.getString("largeboard"));
            customParams.put("title",rst.getString("title"));
            showForm(rst.getString("tracebill"), SHOWFORMBYTEXT_CALL_BACK , customParams, data);
            return true;
        }
        return false;
    }

    /**
     * 打开动态表单
     * @param formId
     * @param callbackActionId
     * @param customParams
     * @param caption
     */
    protected void showForm(String formId, String callbackActionId, Map<String, Object> customParams, String caption){
        // Header values travel as custom params: org and period as primary keys, amount unit and
        // end date as raw values. The start date is not passed.
        if(ObjectUtils.isEmpty(formId)){
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Object value = getModel().getValue("bos_org");
        if(!ObjectUtils.isEmpty(value)){
            param.getCustomParams().put("bos_org", ((DynamicObject)value).getPkValue());
        }
        value = getModel().getValue("psa_analysisperiod");
        if(!ObjectUtils.isEmpty(value)){
            param.getCustomParams().put("psa_analysisperiod", ((DynamicObject)value).getPkValue());
        }
        value = getModel().getValue("amountunit");
        if(!ObjectUtils.isEmpty(value)){
            param.getCustomParams().put("amountunit", value);
        }
        value = getModel().getValue("enddate");
        if(!ObjectUtils.isEmpty(value)){
            param.getCustomParams().put("enddate", value);
        }

        if(!ObjectUtils.isEmpty(callbackActionId)){
            param.setCloseCallBack(new CloseCallBack(this, callbackActionId));// 设置动作回调
        }
        if(customParams != null){
            // Caller params are added last and override header values that share a key, such as
            // configtag and title from showFormByText.
            param.getCustomParams().putAll(customParams);// 传过去的参数
        }
        if(caption != null){
            param.setCaption(caption);// 标题
        }

        //如果没有权限，给出提示语
        FormShowParameter currentParameter = getView().getFormShowParameter();
        final Long userId = RequestContext.get().getCurrUserId();
        String appId = param.getAppId();
        // Falls back to the psa app when the parameter carries no app id. The same fixed
        // permission item is also used in the iframe URL.
        appId = kd.bos.util.StringUtils.isEmpty(appId) ? "psa" : appId;
        if (!PermissionServiceHelper.checkPermission(userId, appId, formId, "47150e89000000ac")) {
            String perm = ResManager.loadKDString("查询","OrgHelper_0", "fi-psa-common");
            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            LocaleString displayName = dataEntityType.getDisplayName();
            // The message names the entity by its display name, or by its entity name when the
            // display name is empty.
            String name = (null != displayName && kd.bos.util.StringUtils.isNotEmpty(displayName.toString())) ? displayName.toString() : dataEntityType.getName();
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "OrgHelper_2", "fi-psa-common", name, perm));
            formDenied = true;
            return;
        }
        // When this board was opened from psa_boardnavigation, the parameter goes back to that
        // parent and this page closes instead of opening a new tab.
        if(!ObjectUtils.isEmpty(currentParameter) && !ObjectUtils.isEmpty(currentParameter.getParentPageId()) && "psa_boardnavigation".equals(currentParameter.getParentFormId())){
            //如果是通过分析面板打开，需要把参数放入，并且关闭当前页面
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        else{
            // 设置新页,不替换掉原来的页
            this.getView().showForm(param);
        }
    }

    private static List<String> getIndexNamesById(String pkid){
        // Reads the diagram's datafilter_tag JSON array and returns the selectkey values of the
        // first item whose data.key is index_pk. For example,
        // [{data:{key:index_pk},selectkey:[A,B]}] gives [A,B]. A blank pkid or blank filter gives
        // an empty list.
        if(StringUtils.isBlank(pkid)){
            return new ArrayList<>(8);
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(pkid), "gbs_diagram", "name,datafilter_tag");
        String dataFilterJson = dy.getString("datafilter_tag");
        if(StringUtils.isBlank(dataFilterJson)){
            return new ArrayList<>(2);
        }

        JSONArray jsonArray = JSON.parseArray(dataFilterJson);
        List<String> selectKeyValues = new ArrayList<>();

        // 遍历JSONArray
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);

            // 检查data中的key是否是index_pk
            JSONObject data = item.getJSONObject("data");
            if (data != null && "index_pk".equals(data.getString("key"))) {
                // 获取selectkey数组
                JSONArray selectKeys = item.getJSONArray("selectkey");
                if (selectKeys != null && !selectKeys.isEmpty()) {
                    // 遍历selectkey数组，收集结果
                    for (int j = 0; j < selectKeys.size(); j++) {
                        String key = selectKeys.getString(j);
                        // Null keys are skipped, so the list holds only real names.
                        if(key != null){
                            selectKeyValues.add(key);
                        }
                    }
                }
                // Only the first index_pk item counts; later items are never examined.
                break;
            }
        }

        return selectKeyValues;
    }
}
