/*
 * Runs a dashboard home page that keeps an organization, an analysis period and an amount unit in
 * the form model, shows them in three top labels, and feeds them into an iframe that embeds a
 * report page. The three values come first from the parent view, then from the opening custom
 * params, then from defaults. They can be changed later through a modal query form, whose close
 * callback rewrites the model and rebuilds the labels and iframe. Tab selection reopens one of
 * five analysis forms with the same values. Chart clicks arrive as custom events carrying JSON and
 * are routed to a risk detail report, an index model report, or a data service's trace bill or
 * report.
 */
package kd.fi.psa.formplugin.anls;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.psa.business.anls.strategy.report.AnlsShowFormHelper;
import kd.fi.psa.business.contract.extract.ContractHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.business.helper.anls.AnlsParamHelper;
import kd.fi.psa.common.constant.ConcGbsDataServiceConstant;
import kd.fi.psa.common.enums.DateRangeEnum;

/**
 * 监管分析-合同驾驶舱首页 控制器
 */
public class ConcCockpitHomePlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Control keys for the close, reset and refresh buttons and the three top labels;
     * registerListener registers them all and click dispatches on them.
     */
    private static final String BTNCLOSE = "btnclose";
    private static final String BTN_RESET = "btndefaultset";
    private static final String BTN_REFRESH = "btnrefresh";
    private static final String LABELORG = "labelorg";
    private static final String LABELANALYSISPERIOD = "labelanalysisperiod";
    private static final String LABELAMOUNTUNIT = "labelamountunit";
    /**
     * Action id that links the modal opened by showQueryPage to the branch in closedCallBack that
     * applies its result.
     */
    private static final String QUERY_CALL_BACK = "queryCallBack";
    /**
     * Holds the same key as BTN_REFRESH, and the refresh case in click is matched through this
     * constant.
     */
    private static final String BTNREFRESH = "btnrefresh";
    /**
     * Key of the tab strip: tabSelected turns its selections into form openings, and activeTab
     * keeps it pointed at the tab for the current form.
     */
    private static final String TABAP = "tabap";

    private static final Log logger = LogFactory.getLog(ConcCockpitHomePlugin.class);

    /**
     * Every registered button and label click reaches click, and tab changes reach tabSelected
     * because this plugin registers itself as the tab listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNCLOSE, BTN_RESET, BTN_REFRESH, LABELORG, LABELANALYSISPERIOD, LABELAMOUNTUNIT);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // 先将页签恢复为当前页面对应的页签
        this.activeTab();
        String tabKey = event.getTabKey();
        // Keys other than the four listed, including the cockpit tab itself, fall back to
        // psa_concockpit; for example, the key "paycon" selects psa_payconanalysis.
        String formid = "psa_concockpit";
        if ("reccon".equals(tabKey)) {
            formid = "psa_recconanalysis";
        } else if ("paycon".equals(tabKey)) {
            formid = "psa_payconanalysis";
        } else if ("recconrisk".equals(tabKey)) {
            formid = "psa_recconriskanalysis";
        } else if ("payconrisk".equals(tabKey)) {
            formid = "psa_payconriskanalysis";
        }
        String fromId = getView().getEntityId();
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        DynamicObject analysisPeriod = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
        // Nothing opens when the chosen form is the one already shown, or when org or period is
        // unset, so clicking the current tab only re-activates it.
        if (!formid.equals(fromId) && !ObjectUtils.isEmpty(org) && !ObjectUtils.isEmpty(analysisPeriod)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Org and period are passed as primary keys and the amount unit as its raw value,
            // under the same keys that afterCreateNewData reads from custom params.
            Map<String, Object> params = new HashMap<>(8);
            params.put("bos_org", org.getPkValue());
            params.put("psa_analysisperiod", analysisPeriod.getPkValue());
            params.put("amountunit", this.getModel().getValue("amountunit"));
            showParameter.getCustomParams().putAll(params);
            FormShowParameter currentParameter = this.getView().getFormShowParameter();
            // Under a psa_boardnavigation parent with a page id, the show parameter is handed back
            // to that parent and this view closes instead of opening the form itself; otherwise
            // the form opens as a new main tab.
            if (!ObjectUtils.isEmpty(currentParameter) && !ObjectUtils.isEmpty(currentParameter.getParentPageId()) && "psa_boardnavigation".equals(currentParameter.getParentFormId())) {
                this.getView().returnDataToParent(showParameter);
                this.getView().close();
            } else {
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Model values are filled in layers, each able to override the one before: parent view fields,
     * then opening custom params, then defaults for a blank org or period. Start and end dates are
     * then reset from whatever period results.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            // A field is copied only when the parent view has a control with that key, so a parent
            // without a field leaves it untouched here.
            if (!ObjectUtils.isEmpty(parentView.getControl("bos_org"))) {
                this.getModel().setValue("bos_org", parentView.getModel().getValue("bos_org"));
            }
            if (!ObjectUtils.isEmpty(parentView.getControl("psa_analysisperiod"))) {
                this.getModel().setValue("psa_analysisperiod", parentView.getModel().getValue("psa_analysisperiod"));
            }
            if (!ObjectUtils.isEmpty(parentView.getControl("amountunit"))) {
                this.getModel().setValue("amountunit", parentView.getModel().getValue("amountunit"));
            }
            if (!ObjectUtils.isEmpty(parentView.getControl("startdate"))) {
                this.getModel().setValue("startdate", parentView.getModel().getValue("startdate"));
            }
            if (!ObjectUtils.isEmpty(parentView.getControl("enddate"))) {
                this.getModel().setValue("enddate", parentView.getModel().getValue("enddate"));
            }
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!ObjectUtils.isEmpty(formShowParameter)) {
            // The close button is shown only under the navigation parent, where its click in click
            // returns data to that parent before closing.
            if (!ObjectUtils.isEmpty(formShowParameter.getParentPageId()) && "psa_boardnavigation".equals(formShowParameter.getParentFormId())) {
                this.getView().setVisible(Boolean.TRUE, BTNCLOSE);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNCLOSE);
            }
            Map<String, Object> currentParams = formShowParameter.getCustomParams();
            if (!ObjectUtils.isEmpty(currentParams)) {
                if (currentParams.containsKey("bos_org")) {
                    this.getModel().setValue("bos_org", currentParams.get("bos_org"));
                }
                if (currentParams.containsKey("psa_analysisperiod")) {
                    this.getModel().setValue("psa_analysisperiod", currentParams.get("psa_analysisperiod"));
                }
                if (currentParams.containsKey("amountunit")) {
                    this.getModel().setValue("amountunit", currentParams.get("amountunit"));
                }
                if (currentParams.containsKey("startdate")) {
                    this.getModel().setValue("startdate", currentParams.get("startdate"));
                }
                if (currentParams.containsKey("enddate")) {
                    this.getModel().setValue("enddate", currentParams.get("enddate"));
                }
            }
        }
        // A blank org falls back to the org id of the current request context.
        if (ObjectUtils.isEmpty(this.getModel().getValue("bos_org"))) {
            this.getModel().setValue("bos_org", RequestContext.get().getOrgId());
        }
        if (ObjectUtils.isEmpty(this.getModel().getValue("psa_analysisperiod"))) {
            // May return 0 when no enabled period qualifies, and that 0 is written into the model
            // as is.
            long defaultAnalysisPeriod = this.getDefaultAnalysisPeriod();
            this.getModel().setValue("psa_analysisperiod", defaultAnalysisPeriod);
        }
        // Dates always follow the resolved period, so any startdate or enddate passed in above is
        // overwritten whenever a period exists.
        DynamicObject period = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
        if (!ObjectUtils.isEmpty(period)) {
            this.getModel().setValue("startdate", period.get("startdate"));
            this.getModel().setValue("enddate", period.get("enddate"));
        }
        // 顶部背景图
        Container containerTop = (Container) this.getControl("hometop");
        containerTop.setBackgroundImg("/kingdee/tmc/images/pc/tda/bg/tda_blue_hometop_new.png");
        // Labels and iframe source are built only after every model value is final, because both
        // read straight from the model.
        this.setBlueTopLabel();
        this.initQingBroadSrc();
    }

    /**
     * 默认分析期间.
     * 
     * 1.基准日期在某四级期间的时间范围内；
     * 2.基准日期在某个期间（不限级次）的时间范围内；
     * 3.结束日期不晚于基准日期的最近一个四级期间
     */
    protected long getDefaultAnalysisPeriod() {
        // Zero means nothing found yet. Each later tier runs only while the id is still zero, so
        // the first tier that matches an enabled period decides the result, and 0 comes back if
        // none match.
        long analysisPeriodId = 0L;
        // The base date that all three tiers compare against, derived from the current time by
        // ContractHelper.getDataFormat.
        Date lastMonth = ContractHelper.getDataFormat(new Date(), Boolean.TRUE);
        // 1
        QFilter qFilter = new QFilter("startdate", "<=", lastMonth).and("enddate", ">=", lastMonth).and("enable", "=", Boolean.TRUE).and("hierarchical", "=", "4");
        // queryOne returns a single row with no sort order given, so if several level-4 periods
        // contain the base date, any one of them may come back.
        DynamicObject analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod", "id", qFilter.toArray());
        if (!ObjectUtils.isEmpty(analysisPeriodObj)) {
            analysisPeriodId = (Long) analysisPeriodObj.get("id");
        }
        // 2
        if (analysisPeriodId == 0) {
            qFilter = new QFilter("startdate", "<=", lastMonth).and("enddate", ">=", lastMonth).and("enable", "=", Boolean.TRUE);
            analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod", "id", qFilter.toArray());
            if (!ObjectUtils.isEmpty(analysisPeriodObj)) {
                analysisPeriodId = (Long) analysisPeriodObj.get("id");
            }
        }

        // 3
        if (analysisPeriodId == 0) {
            qFilter = new QFilter("enddate", "<=", lastMonth).and("enable", "=", Boolean.TRUE).and("hierarchical", "=", "4");
            // Rows come back ordered by enddate, and the last row is taken as the latest one; for
            // example, level-4 periods ending in January and February, with a base date in March
            // and no period containing it, yield the February period.
            DynamicObjectCollection analysisPeriodObjs = QueryServiceHelper.query("psa_analysisperiod", "id", qFilter.toArray(), "enddate");
            if (!ObjectUtils.isEmpty(analysisPeriodObjs)) {
                analysisPeriodId = (Long) analysisPeriodObjs.get(analysisPeriodObjs.size() - 1).get("id");
            }

        }
        return analysisPeriodId;
    }

    /**
     * The tab is re-synced after data binding so the strip shows the tab that matches this form
     * when the page opens.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.activeTab();
    }

    /**
     * Maps the current entity id to a tab key, the reverse of the mapping in tabSelected. Any
     * other id, including psa_concockpit, maps to "cockpit".
     */
    private void activeTab() {
        // 处理当前的tab
        String tabKey = "cockpit";
        String fromId = getView().getEntityId();
        if ("psa_recconanalysis".equals(fromId)) {
            tabKey = "reccon";
        } else if ("psa_payconanalysis".equals(fromId)) {
            tabKey = "paycon";
        } else if ("psa_recconriskanalysis".equals(fromId)) {
            tabKey = "recconrisk";
        } else if ("psa_payconriskanalysis".equals(fromId)) {
            tabKey = "payconrisk";
        }

        Tab tab = this.getView().getControl(TABAP);
        // Activation happens only when the strip is on a different tab, so no redundant activation
        // is issued.
        if (!tabKey.equals(tab.getCurrentTab())) {
            tab.activeTab(tabKey);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTNCLOSE:
                // The close button key itself is returned to the parent as the result data before
                // the view closes.
                this.getView().returnDataToParent(BTNCLOSE);
                this.getView().close();
                break;
            case BTNREFRESH:
                this.initQingBroadSrc();
                break;
            case BTN_RESET:
            case LABELORG:
            case LABELANALYSISPERIOD:
            case LABELAMOUNTUNIT:
                // Reset and the three labels all open the same query modal, with an empty enable
                // list.
                this.showQueryPage(new ArrayList<>(0));
                break;
            default:
                break;
        }
    }

    /**
     * 显示查询条件
     */
    protected void showQueryPage(List<String> enableLst) {
        // Opens the query form as a modal with no title, passing psa_analysisperiod as its date
        // field; its result returns through closedCallBack under QUERY_CALL_BACK.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_userqueryset");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("datefield", "psa_analysisperiod");
        showParameter.setCloseCallBack(new CloseCallBack(this, QUERY_CALL_BACK));
        showParameter.setCustomParam("enableLst", enableLst);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if (QUERY_CALL_BACK.equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // Only a Map result is applied, so closing the modal without returning one leaves the
            // model unchanged.
            if (!ObjectUtils.isEmpty(returnData) && returnData instanceof Map) {
                Map returnMap = (Map) returnData;
                // Each value is set straight from the map, so a key missing from the map sets that
                // field to null.
                this.getModel().setValue("bos_org", returnMap.get("bos_org"));
                this.getModel().setValue("psa_analysisperiod", returnMap.get("psa_analysisperiod"));
                this.getModel().setValue("amountunit", returnMap.get("amountunit"));
                DynamicObject period = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
                if (!ObjectUtils.isEmpty(period)) {
                    this.getModel().setValue("startdate", period.get("startdate"));
                    this.getModel().setValue("enddate", period.get("enddate"));
                }
                // Labels and iframe are rebuilt after the model and dates change so both show the
                // new selection.
                this.setBlueTopLabel();
                this.initQingBroadSrc();
            }
        }
    }

    /**
     * 蓝色label赋值
     * 
     */
    private void setBlueTopLabel() {
        // Org and period labels show each object's name, or an empty string when unset.
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        Label label = this.getView().getControl(LABELORG);
        label.setText(ObjectUtils.isEmpty(org) ? "" : org.getString("name"));
        DynamicObject analysisperiod = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
        label = this.getView().getControl(LABELANALYSISPERIOD);
        label.setText(ObjectUtils.isEmpty(analysisperiod) ? "" : analysisperiod.getString("name"));
        label = this.getView().getControl(LABELAMOUNTUNIT);
        // The amount unit label shows the display name of the combo item whose value equals the
        // model value; it is cleared only when the metadata has no items.
        List<ValueMapItem> enumProperty = this.getEnumItemsByProperty("amountunit");
        if (!ObjectUtils.isEmpty(enumProperty)) {
            for (ValueMapItem valueMapItem : enumProperty) {
                if (valueMapItem.getValue().equals(this.getModel().getValue("amountunit"))) {
                    label.setText(String.valueOf(valueMapItem.getName()));
                    break;
                }
            }
        } else {
            label.setText("");
        }

    }

    /**
     * Always reads the psa_concockpit metadata, whatever form is showing, and returns an empty
     * list when the property is absent. The cast assumes that property is a combo field.
     */
    private List<ValueMapItem> getEnumItemsByProperty(String property) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("psa_concockpit");
        DynamicProperty propertyObj = dataEntityType.getProperty(property);
        if (propertyObj == null) {
            return Collections.<ValueMapItem>emptyList();
        }
        ComboProp comboType = (ComboProp) propertyObj;
        return comboType.getComboItems();
    }

    /**
     * 生成报表页面地址
     * 
     */
    private void initQingBroadSrc() {
        // Builds the iframe URL from org, period and amount unit. If any of the three is empty,
        // the iframe source is left as it was.
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        DynamicObject analysisPeriod = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
        String amountUnit = (String) this.getModel().getValue("amountunit");
        if (!ObjectUtils.isEmpty(org) && !ObjectUtils.isEmpty(analysisPeriod) && !ObjectUtils.isEmpty(amountUnit)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // App id and entity id are URL-encoded with the platform default charset, since they
            // are placed directly into the query string.
            String appId = URLEncoder.encode(formShowParameter.getAppId());
            String fromId = URLEncoder.encode(this.getView().getEntityId());
            // 组织
            String encodeOrg = "";
            // Ids are wrapped in brackets before encoding; for example, org id 100 becomes
            // "[100]", then "%5B100%5D", giving "&bos_org=%5B100%5D".
            String orgValue = "[" + org.getLong("id") + "]";
            try {
                String encodedValue = URLEncoder.encode(orgValue, "UTF-8");
                encodeOrg = String.format("&%1$s=%2$s", "bos_org", encodedValue);
            } catch (UnsupportedEncodingException e1) {
                // If encoding fails, the error is logged and the org parameter is simply left out
                // of the URL.
                logger.error(e1.getMessage());
            }
            // 分析期间
            String encodePeriod = "";
            String periodValue = "[" + analysisPeriod.getLong("id") + "]";
            try {
                String encodedValue = URLEncoder.encode(periodValue, "UTF-8");
                encodePeriod = String.format("&%1$s=%2$s", "psa_analysisperiod", encodedValue);
            } catch (UnsupportedEncodingException e1) {
                logger.error(e1.getMessage());
            }

            // The entity id serves as both configtag and entityname, and a new random UUID each
            // call means no two generated sources are identical. The amount unit is appended
            // without encoding.
            StringBuilder src = new StringBuilder(".?formId=gbs_rp_design_show&configtag=").append(fromId).append("&mainpageid=").append(this.getView().getPageId())
                    .append("&randomStr=").append(UUID.randomUUID().toString()).append("&appnum=").append(appId).append("&entityname=").append(fromId)
                    .append("&permitemid=47150e89000000ac").append("&delaytime=500").append(String.format("&%1$s=%2$s", "amountunit", amountUnit)).append(encodeOrg).append(encodePeriod);
            IFrame iFrame = this.getControl("iframecockpit");
            iFrame.setSrc(src.toString());
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        // Only the part before the first slash is used to select a case; for example,
        // "clickcharts/x" becomes "clickcharts".
        eventName = !ObjectUtils.isEmpty(eventName) && eventName.contains("/") ? eventName.substring(0, eventName.indexOf("/")) : eventName;
        switch (eventName) {
            // 监听云报表点击事件并进行解析。

            case "invokeCustomEvent":
            case "clickcharts":
                try {
                    if (!ObjectUtils.isEmpty(args)) {
                        // The args must be JSON holding content.param.pluginname; a missing param
                        // object makes the next line throw, which the catch below logs.
                        JSONObject jsonArgs = JSONObject.parseObject(args);
                        if (!ObjectUtils.isEmpty(jsonArgs) && !ObjectUtils.isEmpty(jsonArgs.get("content"))) {
                            // 获取点击的图表信息
                            JSONObject argsObject = jsonArgs.getJSONObject("content").getJSONObject("param");
                            String pluginName = argsObject.getString("pluginname");
                            // These three plugin names open the risk detail report, but only after
                            // checkGraph finds their parameter; in either case handling stops
                            // here.
                            if ("2360920092373668864".equals(pluginName) || "2361138168373540864".equals(pluginName) || "2361138760416327680".equals(pluginName)) {
                                if (this.checkGraph(pluginName)) {
                                    this.showConRiskRptForm(pluginName);
                                }
                                return;

                            }
                            // Any other plugin name is read as a gbs_dataservice id, so a
                            // non-numeric name throws NumberFormatException, which is caught and
                            // logged.
                            DynamicObject dataServiceDy = QueryServiceHelper.queryOne("gbs_dataservice", "id,number,name,bizdataserviceid,servicetype,tracebill",
                                    new QFilter("id", "=", Long.valueOf(pluginName)).toArray());
                            if (!ObjectUtils.isEmpty(dataServiceDy)) {
                                boolean isCommonReport = false;
                                long ibaserviceId = 0L;
                                List<String> indexNames = new ArrayList<>(8);
                                DynamicObject ibaServiceMapping = null;
                                String tracebill = dataServiceDy.getString("tracebill");
                                // With no trace bill, the index model report opens only if the
                                // plugin is not in notTraceIndexModelSet, the service type is
                                // mservice, and the mapping gives a positive psa_dataservice_id.
                                if (ObjectUtils.isEmpty(tracebill)) {
                                    // 未配置追溯单据时按指标模型报表打开
                                    if (!isCommonReport) {
                                        if (!ConcGbsDataServiceConstant.notTraceIndexModelSet.contains(pluginName)) {
                                            String servicetype = dataServiceDy.getString("servicetype");
                                            if ("mservice".equals(servicetype)) {
                                                ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(Long.parseLong(pluginName));
                                                if (!ObjectUtils.isEmpty(ibaServiceMapping)) {
                                                    ibaserviceId = ibaServiceMapping.getLong("psa_dataservice_id");
                                                    List<String> tmpNames = this.getShowIndexNameByIbaServiceMapping(ibaServiceMapping);
                                                    if (!ObjectUtils.isEmpty(tmpNames)) {
                                                        // The empty default list is replaced only when the
                                                        // mapping lists at least one index name.
                                                        indexNames = tmpNames;
                                                    }

                                                }
                                            }
                                            Map<String, Object> map = this.getParam(ibaserviceId, indexNames, ibaServiceMapping);
                                            if (ibaserviceId > 0) {
                                                showFormByIBA(map, indexNames);
                                            }
                                        }
                                    }

                                } else {
                                    // With a trace bill configured, the bill list or report named
                                    // by it is opened instead.
                                    showFormByService(e, args, dataServiceDy);
                                }

                            }

                        }
                    }
                } catch (Exception ex) {
                    // Any failure while parsing or opening is logged, and the event is otherwise
                    // ignored.
                    logger.error(ex);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Loads the psa app parameters for the current org. Each of the three plugin names needs its
     * own parameter (lrcurl, pcrcurl, pcrurl) to be non-empty, or a tip is shown and false is
     * returned. Any other name passes.
     */
    private boolean checkGraph(String pluginName) {
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), RequestContext.get().getOrgId());
        Map<String, Object> appParam = SystemParamServiceHelper.loadAppParameterFromCache(param);
        String url = "";
        switch (pluginName) {
            case "2360920092373668864":
                url = (String) appParam.get("lrcurl");
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。",
                            "ConcCockpitHomePlugin_3", "fi-psa-formplugin"));
                    return false;
                }
                break;
            case "2361138168373540864":
                url = (String) appParam.get("pcrcurl");
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。",
                            "ConcCockpitHomePlugin_3", "fi-psa-formplugin"));
                    return false;
                }
                break;
            case "2361138760416327680":
                url = (String) appParam.get("pcrurl");
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。",
                            "ConcCockpitHomePlugin_3", "fi-psa-formplugin"));
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Requires org, startdate, enddate and currency to be set in the model, since each is
     * dereferenced without a null check.
     */
    private void showConRiskRptForm(String pluginName) {
        Map<String, Object> param = new HashMap<>();
        // 组织、期间、币别
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        // The selected org is expanded to itself plus its subordinates, and every id is passed to
        // the report as a string.
        List<Long> orgIds = AnlsParamHelper.getAllSubordinateOrgs(Collections.singletonList((Long) org.getPkValue()));
        List<String> stringList = orgIds.stream().map(String::valueOf).collect(Collectors.toList());
        param.put("orgs", stringList);
        Date startdate = (Date) this.getModel().getValue("startdate");
        // Each Date is rendered as its calendar day in the system default time zone and formatted
        // as yyyy-MM-dd, and the pair is passed as the period list.
        LocalDate localStartdate = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String startdateStr = localStartdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        Date enddate = (Date) this.getModel().getValue("enddate");
        LocalDate localEnddate = enddate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String enddateStr = localEnddate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        param.put("period", Arrays.asList(startdateStr, enddateStr));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        param.put("currency", String.valueOf(currency.getPkValue()));
        param.put("pluginName", pluginName);
        param.put("entity", this.getView().getEntityId());
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        reportShowParameter.setFormId("psa_conriskdetail");
        // No query param is set; the report gets everything through custom params.
        reportShowParameter.setQueryParam(null);
        reportShowParameter.setCustomParams(param);
        this.getView().showForm(reportShowParameter);
    }

    /**
     * Builds the parameter map that showFormByIBA turns into report params. It reaches the index
     * model through the data service, adds an optional index-name filter, and resolves org, dates,
     * amount unit and period.
     */
    private Map<String, Object> getParam(long ibaserviceId, List<String> indexNames, DynamicObject ibaServiceMapping) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject indexmodel = null;
        if (ibaserviceId > 0) {
            // Both loads go through the cache: first the data service, to read its index model,
            // then the index model with its system and index entries.
            DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(ibaserviceId, "psa_dataservice", "indexmodel");
            if (value != null) {
                indexmodel = value.getDynamicObject("indexmodel");
                if (indexmodel != null) {
                    indexmodel = BusinessDataServiceHelper.loadSingleFromCache(indexmodel.getPkValue(), "psa_indexmodel", "system,indexentry.index");
                }
            }
        }

        if (indexmodel != null) {
            DynamicObject system = indexmodel.getDynamicObject("system");
            result.put("anasystem", system.getPkValue());
            result.put("indexmodel", indexmodel.getPkValue());
            // All index names become a single IN row on index_pk.name, serialized as JSON under
            // dataservice_filterConditionJson.
            if (!ObjectUtils.isEmpty(indexNames)) {
                List<SimpleFilterRow> filterRowList = new ArrayList<>(8);
                List<FilterValue> valueList = new ArrayList<>(1);
                indexNames.forEach(indexName -> {
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(indexName);
                    valueList.add(filterValue);
                });
                SimpleFilterRow currentFilter = new SimpleFilterRow("", CompareTypeEnum.IN.getId(), "index_pk.name", "", "", valueList);
                filterRowList.add(currentFilter);
                FilterCondition indexFilterCondition = new FilterCondition();
                indexFilterCondition.setFilterRow(filterRowList);
                indexFilterCondition.setForList(false);
                result.put("dataservice_filterConditionJson", SerializationUtils.toJsonString(indexFilterCondition));
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("bos_org");
        if (!ObjectUtils.isEmpty(org)) {
            // Org ids come from AnlsParamHelper.getOrgIds using the selected org and the mapping's
            // orgrange, which requires ibaServiceMapping to be non-null at this point.
            List<Long> orgIds = AnlsParamHelper.getOrgIds(org.getLong("id"), ibaServiceMapping.getString("orgrange"));
            result.put("org", orgIds);
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        if (!ObjectUtils.isEmpty(startDate)) {
            result.put("startdate", startDate);
        }
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (!ObjectUtils.isEmpty(endDate)) {
            result.put("enddate", endDate);
        }
        String amountUnit = (String) this.getModel().getValue("amountunit");
        if (!ObjectUtils.isEmpty(amountUnit)) {
            result.put("amountunit", amountUnit);
        }
        DynamicObject analysisPeriod = (DynamicObject) this.getModel().getValue("psa_analysisperiod");
        if (!ObjectUtils.isEmpty(analysisPeriod)) {
            if (!ObjectUtils.isEmpty(ibaServiceMapping)) {
                result.put("psa_analysisperiod", analysisPeriod.getPkValue());
                // handleFilter receives the period key and the mapping's date range and may
                // replace psa_analysisperiod in the map, sometimes with a Set.
                AnlsDataServiceHelper.handleFilter(result, DateRangeEnum.getEnum(ibaServiceMapping.getString("daterange")));
                Object newPeriod = result.get("psa_analysisperiod");
                if (!ObjectUtils.isEmpty(newPeriod)) {
                    // A Set of periods is copied into a List<Long> under "period"; any single
                    // value is passed as is.
                    if (newPeriod instanceof Set) {
                        Set<Object> periodset = (Set<Object>) newPeriod;
                        List<Long> periods = new ArrayList<>(periodset.size());
                        for (Object period : periodset) {
                            periods.add((Long) period);
                        }
                        result.put("period", periods);
                    } else {
                        result.put("period", newPeriod);
                    }
                }

            } else {
                // Without a mapping, no date range is applied and the period is just the selected
                // primary key.
                result.put("period", analysisPeriod.getPkValue());
            }
        }
        return result;
    }

    /**
     * Collects the name of each base-data entry in the mapping's showindex collection, skipping
     * entries whose base data is empty; returns an empty list when there are none.
     */
    private List<String> getShowIndexNameByIbaServiceMapping(DynamicObject ibaServiceMapping) {
        List<String> indexNumbers = new ArrayList<>(8);
        DynamicObjectCollection showIndex = ibaServiceMapping.getDynamicObjectCollection("showindex");
        if (!ObjectUtils.isEmpty(showIndex)) {
            for (DynamicObject showIndexItem : showIndex) {
                DynamicObject indexObj = showIndexItem.getDynamicObject("fbasedataid");
                if (!ObjectUtils.isEmpty(indexObj)) {
                    indexNumbers.add(indexObj.getString("name"));
                }
            }
        }
        return indexNumbers;
    }

    /**
     * Renames keys for the report, anasystem to system and period to period2; keys missing from
     * the map are put as null. Each entry is added both as a custom param and as a query filter
     * item.
     */
    private void showFormByIBA(Map<String, Object> map, List<String> indexNames) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("system", map.get("anasystem"));
        paramMap.put("indexmodel", map.get("indexmodel"));
        if (map.containsKey("period")) {
            paramMap.put("period2", map.get("period"));
        }
        paramMap.put("org", map.get("org"));
        paramMap.put("startdate", map.get("startdate"));
        paramMap.put("enddate", map.get("enddate"));
        paramMap.put("dataservice_filterConditionJson", map.get("dataservice_filterConditionJson"));
        ReportQueryParam param = new ReportQueryParam();
        paramMap.forEach((k, v) -> param.getFilter().addFilterItem(k, v));
        AnlsShowFormHelper.showForm("psa_indexmodelrpt", paramMap, param, this.getView());
    }

    /**
     * 根据服务页面弹出报表或单据
     */
    private void showFormByService(CustomEventArgs e, String args, DynamicObject dataServiceDy) {
        // Opens the trace form in a new main tab: a bill opens as its list, a report as a report,
        // and any other model type opens nothing.
        String formid = dataServiceDy.getString("tracebill");
        if (ObjectUtils.isEmpty(formid)) {
            return;
        }
        String modelType = FormMetadataCache.getFormConfig(formid).getModelType();
        String pluginName = dataServiceDy.getString("id");
        if ("bill".equals(modelType)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(formid);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.setCustomParam(parameter, formid, args, (IFormView) e.getSource(), pluginName);
            this.getView().showForm(parameter);
        } else if ("report".equals(modelType)) {
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId(formid);
            this.setCustomParam(showParameter, formid, args, (IFormView) e.getSource(), pluginName);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 设置自定义参数
     */
    private void setCustomParam(FormShowParameter showParameter, String formid, String args, IFormView formView, String pluginName) {
        // Custom params are merged in order: the click args JSON first, then the event source
        // view's custom params, so the view's values win on shared keys. mainpageid and pluginname
        // are set last. The event source must be an IFormView.
        showParameter.setAppId(FormMetadataCache.getFormAppId(formid));
        showParameter.getCustomParams().putAll(JSONObject.parseObject(args));
        // 当前查询条件
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        showParameter.getCustomParams().putAll(formShowParameter.getCustomParams());
        // 查询条件
        Map<String, Object> paramMap = formView.getFormShowParameter().getCustomParams();
        showParameter.getCustomParams().putAll(paramMap);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("mainpageid", this.getView().getPageId());
        showParameter.setCustomParam("pluginname", pluginName);
    }

}
