/*
 * Backs several contract analysis result lists. Clicking a bill number or contract number opens
 * the related source bill read-only in a new main tab. When the list is opened from a main page,
 * which is given by the "mainpageid" custom parameter, it copies that page's org, period, currency
 * and pay direction into the filter defaults and hides the filter bar and toolbar. Otherwise it
 * defaults to the leaf analysis period that covers today. filterContainerInit fills the defaults
 * through setDefValue, and setFilter reads the same custom parameters to narrow psa_contractanaly
 * rows according to "pluginname".
 */
package kd.fi.psa.formplugin.contract;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.psa.business.contract.extract.ContractHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.business.helper.anls.AnlsParamHelper;
import kd.fi.psa.common.constant.ConcGbsDataServiceConstant;
import kd.fi.psa.common.enums.DateRangeEnum;

/**
 * 合同分析结果
 */
public class ContractAnalyList extends AbstractListPlugin {
    /**
     * Turns the clicked row into the bill it points at. The list entity chooses the target form,
     * and idKey names the row field that holds that bill's id. For example, a billno click on
     * psa_conlcaseanaly opens conl_case with the row's sourcebillid. For the delivery-overdue and
     * receive/pay lists, "sourcebilltype" is only a marker meaning the real form id is read from
     * the row itself.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        String entityKey = billList.getEntityId();
        String formId = null, idKey = null;
        if (fieldName.equals("billno")) {

            if ("psa_contractanaly".equals(entityKey) || "psa_counterpartanaly".equals(entityKey)) {
                formId = "mscon_contract";
            } else if ("psa_conldisputeanaly".equals(entityKey)) {
                formId = "conl_disputeregistration";
            } else if ("psa_conlcaseanaly".equals(entityKey)) {
                formId = "conl_case";
            } else if ("psa_deliveroveranalysis".equals(entityKey) || "psa_recpayanalysis".equals(entityKey)) {
                formId = "sourcebilltype";
            }
            // idKey is set even when no entity matched. In that case formId stays null, the check
            // below fails and the platform's default link handling goes ahead.
            idKey = "sourcebillid";
        } else if (fieldName.equals("contractbillno")) {
            formId = "mscon_contract";
            idKey = "contractid";
        }
        if (!ObjectUtils.isEmpty(formId)) {
            // The default link action is cancelled only once a target form is known, so the custom
            // open replaces it rather than running beside it.
            args.setCancel(true);
            Object pk = billList.getFocusRowPkId();
            // Only the id field is loaded, plus sourcebilltype when the target form has to be read
            // from the row.
            DynamicObject bill = "sourcebilltype".equals(formId)
                    ? BusinessDataServiceHelper.loadSingle(pk, entityKey, idKey + ",sourcebilltype")
                    : BusinessDataServiceHelper.loadSingle(pk, entityKey, idKey);
            if (bill != null && "sourcebilltype".equals(formId)) {
                formId = bill.getString("sourcebilltype");
            }
            // If the row cannot be loaded or its id field is empty, the click stays cancelled and
            // nothing opens.
            if (bill != null && !ObjectUtils.isEmpty(bill.get(idKey))) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(formId);
                parameter.setPkId(bill.get(idKey));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Picks the common filter columns by field-name prefix. If several columns share a prefix, the
     * last one wins, and both "currency" and "settlecurrency" count as the currency filter.
     * Columns that are not found stay null and setDefValue skips them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonFilterColumn orgFilter = null, periodFilter = null, currencyFilter = null, payDirectFilter = null;
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            if (commonFilter.getFieldName().startsWith("org")) {
                orgFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("analysisperiod")) {
                periodFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("currency") || commonFilter.getFieldName().startsWith("settlecurrency")) {
                currencyFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("paydirect")) {
                payDirectFilter = commonFilter;
            }
        }
        setDefValue(orgFilter, periodFilter, currencyFilter, payDirectFilter);
    }


    /**
     * Has two paths: defaults copied from a live main page, or fallback defaults when no main page
     * id was passed. When the id is present but the view is no longer in the session, no defaults
     * are set and the filter bar stays visible.
     */
    private void setDefValue(CommonFilterColumn orgFilter, CommonFilterColumn periodFilter, CommonFilterColumn currencyFilter, CommonFilterColumn payDirectFilter) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //主页面id
        Object mainPageId = params.get("mainpageid");
        if (mainPageId != null) {
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(mainPageId.toString());
            if (view != null) {
                DynamicObject model = view.getModel().getDataEntity();
                // The period default starts as the main page's single period id, held as a string
                // because the filter defaults are string values.
                long periodId = model.getLong("psa_analysisperiod.id");
                List<Object> periodIds = Collections.singletonList(String.valueOf(periodId));
                String pluginName = (String) params.get("pluginname");
                String orgrange = "allsubordinate";
                // Only plugin names outside the trace set that have a service mapping may widen
                // the org range or the period range. pluginName must parse as a long here.
                if (!ObjectUtils.isEmpty(pluginName) && !ConcGbsDataServiceConstant.traceConAnalyFilterSet.contains(pluginName)) {

                    DynamicObject ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(Long.parseLong(pluginName));
                    if (!ObjectUtils.isEmpty(ibaServiceMapping)) {
                        // For these plugin names the mapping's orgrange is ignored and the full
                        // subordinate range is kept.
                        if ("2345123252889963520".equals(pluginName) || "2352313464292560896".equals(pluginName) || "2352317036203790336".equals(pluginName)) {
                            orgrange = "allsubordinate";
                        } else {
                            orgrange = ibaServiceMapping.getString("orgrange");

                        }
                        // The period id is written into the form's own custom params map so
                        // handleFilter can read it. If handleFilter leaves a Set under that key,
                        // every period in it becomes a default; any other value keeps the single
                        // period.
                        params.put("psa_analysisperiod", periodId);
                        AnlsDataServiceHelper.handleFilter(params, DateRangeEnum.getEnum(ibaServiceMapping.getString("daterange")));
                        Object newPeriod = params.get("psa_analysisperiod");
                        if (!ObjectUtils.isEmpty(newPeriod) && newPeriod instanceof Set) {
                            Set<Object> periodset = (Set) newPeriod;
                            periodIds = new ArrayList<>(periodset.size());
                            for (Object period : periodset) {
                                periodIds.add(period.toString());
                            }
                        }
                    }
                }

                long orgId = model.getLong("bos_org.id");
                List<Object> orgIds = null;
                // orgIds stays null only for the root org with the "allsubordinate" range, which
                // puts no org restriction on the list. For example, a root org with an orgrange
                // taken from the mapping still goes through getOrgIds.
                if (orgId != OrgUnitServiceHelper.getRootOrgId() || !"allsubordinate".equals(orgrange)) {
                    List<Long> orgIdList = AnlsParamHelper.getOrgIds(orgId, orgrange);
                    orgIds = new ArrayList<>(orgIdList.size());
                    for (Long aLong : orgIdList) {
                        orgIds.add(String.valueOf(aLong));
                    }
                }
                if (orgFilter != null && !ObjectUtils.isEmpty(orgFilter)) {
                    if (ObjectUtils.isEmpty(orgIds)) {
                        // A blank default is used when no org ids were collected, so the filter is
                        // not narrowed to any org.
                        orgFilter.setDefaultValue(" ");
                    } else {
                        orgFilter.setDefaultValues(orgIds);
                    }
                }
                // The period default is applied only when at least one period id is present.
                if (periodFilter != null && !ObjectUtils.isEmpty(periodIds) && !ObjectUtils.isEmpty(periodFilter)) {
                    periodFilter.setDefaultValues(periodIds);
                }
                if (currencyFilter != null && !ObjectUtils.isEmpty(currencyFilter)) {
                    // The currency default is the main page's currency id.
                    long currencyId = model.getLong("currency.id");
                    currencyFilter.setDefaultValue(String.valueOf(currencyId));
                }
                if (payDirectFilter != null && !ObjectUtils.isEmpty(payDirectFilter)) {
                    // Pay direction follows the main page's entity: REC for the receivable
                    // analyses, PAY for the payable ones, and a blank value for any other entity.
                    String payDirect = " ";
                    String fromId = view.getEntityId();
                    if ("psa_recconanalysis".equals(fromId) || "psa_recconriskanalysis".equals(fromId)) {
                        payDirect = "REC";
                    } else if ("psa_payconanalysis".equals(fromId) || "psa_payconriskanalysis".equals(fromId)) {
                        payDirect = "PAY";
                    }
                    payDirectFilter.setDefaultValue(payDirect);
                }
                // With the defaults driven by the main page, the user cannot change the filter or
                // use the toolbar.
                this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "toolbarap");


            }

        } else {
            // 未从主页面进入时，默认取当前日期所在的末级分析期间
            QFilter filter = new QFilter("isleaf", "=", true);
            // The normalised current date must fall within the period's start and end dates. Only
            // leaf, non-adjusting periods qualify, and if none matches the period default is left
            // unset.
            Date now = ContractHelper.getDataFormat(new Date(), true);
            filter.and("startdate", "<=", now);
            filter.and("enddate", ">=", now);
            filter.and("isadjust", "=", false);
            DynamicObject period = QueryServiceHelper.queryOne("psa_analysisperiod", "id", new QFilter[]{filter});
            if (periodFilter != null && !ObjectUtils.isEmpty(periodFilter) && !ObjectUtils.isEmpty(period)) {
                periodFilter.setDefaultValue(period.getString("id"));
            }
            if (currencyFilter != null && !ObjectUtils.isEmpty(currencyFilter)) {
                // The currency default "1" is set whether or not a period was found.
                currencyFilter.setDefaultValue("1");
            }

        }
    }


    /**
     * Adds extra conditions only for psa_contractanaly. It needs both mainpageid and pluginname,
     * and the main view must still be in the session; otherwise the list is unfiltered beyond the
     * platform's own conditions.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList billList = (BillList) e.getSource();
        String entityKey = billList.getEntityId();
        if (!"psa_contractanaly".equals(entityKey)) {
            return;
        }
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object mainPageId = params.get("mainpageid");
        String pluginName = (String) params.get("pluginname");
        if (!ObjectUtils.isEmpty(mainPageId) && !ObjectUtils.isEmpty(pluginName)) {
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(mainPageId.toString());
            if (view == null) {
                return;
            }
            List<QFilter> filters = e.getQFilters();
            if (ConcGbsDataServiceConstant.traceConAnalyFilterSet.contains(pluginName)) {
                // For this plugin the selected province comes from content.param.data.name. If
                // data is empty, "1!=1" returns no rows. If content or param is missing, no
                // condition is added at all.
                if ("2355235556373728256".equals(pluginName)) {
                    // 按选中的省份过滤，未选中时不返回数据
                    JSONObject content = (JSONObject) params.get("content");
                    if (!ObjectUtils.isEmpty(content)) {
                        JSONObject argsObject = content.getJSONObject("param");
                        if (!ObjectUtils.isEmpty(argsObject)) {
                            JSONObject data = argsObject.getJSONObject("data");
                            if (ObjectUtils.isEmpty(data)) {
                                filters.add(QFilter.of("1!=1"));
                            } else {
                                String name = (String) data.get("name");
                                filters.add(new QFilter("province.name", "=", name));
                            }
                        }
                    }
                } else if ("2285678623660845056".equals(pluginName) || "2351040068506279936".equals(pluginName) || "2351040407850637312".equals(pluginName)) {
                    filters.add(new QFilter("changestatus", "=", "B"));
                } else if ("2345143485138717696".equals(pluginName) || "2352314349592694784".equals(pluginName) || "2352317593576460288".equals(pluginName)) {
                    filters.add(new QFilter("internalcount", ">", 0));
                } else if ("2361182677295693824".equals(pluginName) || "2361180709697355776".equals(pluginName) || "2361181587867172864".equals(pluginName)) {
                    filters.add(new QFilter("modelcount", ">", 0));
                } else if ("2361183986681905152".equals(pluginName) || "2361185331778419712".equals(pluginName)) {
                    filters.add(new QFilter("offdelaycount", ">", 0));
                } else if ("2361184753308401664".equals(pluginName) || "2361185732267342848".equals(pluginName)) {
                    filters.add(new QFilter("backdatingcount", ">", 0));
                }
            } else {
                // Outside the trace set, only this plugin name adds a condition: it keeps rows
                // with a risk count above zero.
                if ("2345123252889963520".equals(pluginName)) {
                    filters.add(new QFilter("riskcount", ">", 0));
                }
            }

        }
    }
}
