/*
 * Controls the psa_recpayanalysis list in one of two modes, picked by whether a "mainpageid"
 * custom parameter was passed. When it is present, filterContainerInit reads the organization,
 * analysis period and currency from that calling page's data entity. It can widen the organization
 * and period ranges through a service mapping found by the "pluginname" parameter, presets the
 * common filters, and hides the filter and toolbar panels, while setFilter limits rows to overdue
 * ones. Without it, the period filter defaults to the leaf period covering today and the currency
 * to "1". Clicking a bill number opens the row's source bill.
 */
package kd.fi.psa.formplugin.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.fi.psa.common.enums.DateRangeEnum;

/**
 * <p>应收应付逾期列表界面插件</p>
 */
public class RecPayAnalysisListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String fieldName = e.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            // Looks up the focused row's source bill type and id, so the click opens the
            // originating bill form rather than this list's own record.
            DynamicObject bill = QueryServiceHelper.queryOne("psa_recpayanalysis",
                    "sourcebilltype,sourcebillid",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            if (bill == null) {
                e.setCancel(true);
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(bill.getLong("sourcebillid"));
            billShowParameter.setFormId(bill.getString("sourcebilltype"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(billShowParameter);
            // Cancelling suppresses the list's default hyperlink handling, so only the source bill
            // tab opens.
            e.setCancel(true);
        }
    }

    /**
     * 添加通用参数过滤
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object mainPageId = params.get("mainpageid");
        if (mainPageId != null) {
            // The calling page is fetched from the current session by its page id; when this
            // returns null, no defaults are applied and the panels stay visible.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(mainPageId.toString());
            if (view != null) {
                DynamicObject entity = view.getModel().getDataEntity();
                long orgId = entity.getLong("bos_org.id");
                // Ids are passed to the filter columns as strings; if no mapping is found, these
                // single-element lists stay the defaults.
                List<Object> orgIds = Collections.singletonList(String.valueOf(orgId));
                long periodId = entity.getLong("psa_analysisperiod.id");

                List<Object> periodIds = Collections.singletonList(String.valueOf(periodId));
                String pluginName = (String) params.get("pluginname");
                //添加全局参数设置的过滤项
                if (!ObjectUtils.isEmpty(pluginName)) {
                    // pluginname must hold numeric text, because Long.parseLong throws on anything
                    // else.
                    DynamicObject ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(Long.parseLong(pluginName));
                    if (ibaServiceMapping != null) {
                        //1、处理orgIds
                        //如果是包含子组织的，则将待查询的组织范围提供，否则，组织范围默认单据界面组织
                        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                        //全组织
                        if (orgId == rootOrgId && "allsubordinate".equals(ibaServiceMapping.getString("orgrange"))) {
                            // A null org list means every organization, which happens only when
                            // the page's org is the root and the range is allsubordinate; the org
                            // filter column then gets a single-space default.
                            orgIds = null;
                        } else {
                            // Every other case lets AnlsParamHelper.getOrgIds expand the page org
                            // by the mapping's orgrange, and the resulting ids are converted to
                            // strings.
                            List<Long> orgIdList = AnlsParamHelper.getOrgIds(orgId, ibaServiceMapping.getString("orgrange"));
                            orgIds = new ArrayList<>(orgIdList.size());
                            for (Long aLong : orgIdList) {
                                orgIds.add(String.valueOf(aLong));
                            }
                        }
                        //2、处理日期范围
                        params.put("psa_analysisperiod", periodId);
                        // handleFilter works on the shared custom parameters, so the page's period
                        // id has to be stored under psa_analysisperiod first; the key is read back
                        // right after the call.
                        AnlsDataServiceHelper.handleFilter(params, DateRangeEnum.getEnum(ibaServiceMapping.getString("daterange")));
                        Object newPeriod = params.get("psa_analysisperiod");
                        //期间有数据
                        if (!ObjectUtils.isEmpty(newPeriod) && newPeriod instanceof Set) {
                            Set<Object> periodset = (Set<Object>) newPeriod;
                            periodIds = new ArrayList<>(periodset.size());
                            for (Object period : periodset) {
                                periodIds.add(period.toString());
                            }
                        }

                    }
                    //在组织、期间、币别上，赋值默认信息
                    for (FilterColumn column : filterColumnList) {
                        if ("org.name".equals(column.getFieldName())) {
                            if (ObjectUtils.isEmpty(orgIds)) {
                                // 系统参数为全局组织时，orgIds==null
                                column.setDefaultValue(" ");
                            } else {
                                column.setDefaultValues(orgIds);
                            }
                        } else if ("analysisperiod.name".equals(column.getFieldName())) {
                            column.setDefaultValues(periodIds);
                        } else if ("settlecurrency.name".equals(column.getFieldName())) {
                            // The currency default comes from the calling page's entity, not from
                            // the mapping.
                            long currencyId = entity.getLong("currency.id");
                            column.setDefaultValue(String.valueOf(currencyId));
                        } else if ("paydirect".equals(column.getFieldName())) {
                            column.setDefaultValue("REC");
                        }
                    }
                }
                // Hidden only in main-page mode, so the preset filters cannot be changed from this
                // list.
                getView().setVisible(Boolean.FALSE, "filtercontainerap", "toolbarap");
            }
        } else {
            for (FilterColumn column : filterColumnList) {
                if ("analysisperiod.name".equals(column.getFieldName())) {
                    // Finds a leaf, non-adjustment period whose start and end dates enclose the
                    // date that ContractHelper.getDataFormat derives from now.
                    QFilter filter = new QFilter("isleaf", "=", true);
                    Date now = ContractHelper.getDataFormat(new Date(), true);
                    filter.and("startdate", "<=", now);
                    filter.and("enddate", ">=", now);
                    filter.and("isadjust", "=", Boolean.valueOf(false));
                    DynamicObject analysisPeriod = BusinessDataServiceHelper.loadSingleFromCache("psa_analysisperiod", "id", new QFilter[]{filter});
                    // When no period matches, the column keeps no default.
                    if (analysisPeriod != null) {
                        column.setDefaultValue(analysisPeriod.getString("id"));
                    }
                } else if ("settlecurrency.name".equals(column.getFieldName())) {
                    column.setDefaultValue("1");
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object mainPageId = params.get("mainpageid");
        // 从主页面进入列表时，只显示逾期台账
        if (mainPageId != null) {
            // Only in main-page mode is the list restricted to overdue rows; a direct open shows
            // all rows.
            e.getQFilters().add(new QFilter("isoverdue", "=", Boolean.TRUE));
        }
    }
}
