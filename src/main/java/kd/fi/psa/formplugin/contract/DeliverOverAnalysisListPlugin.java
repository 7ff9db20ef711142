/*
 * List plugin for delivery-overdue analysis rows. A billno click opens the row's source bill in a
 * new main tab. Filter defaults come from a main page named by "mainpageid", or, without one, from
 * the leaf analysis period that covers today. setFilter keeps only overdue rows when a main page
 * is given. Unlike the contract analysis list, it matches filter columns by exact field name and
 * fills defaults only when a plugin name is also passed.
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

public class DeliverOverAnalysisListPlugin extends AbstractListPlugin {

    /**
     * The source bill is always looked up in psa_deliveroveranalysis by the focused row's primary
     * key, whatever entity the list shows. The default link action is cancelled after the form is
     * shown.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String fieldName = e.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            DynamicObject bill = QueryServiceHelper.queryOne("psa_deliveroveranalysis", "sourcebilltype,sourcebillid", new QFilter[]{new QFilter("id", "=", pkId)});
            if (bill == null) {
                e.setCancel(true);
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(bill.getLong("sourcebillid"));
            billShowParameter.setFormId(bill.getString("sourcebilltype"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
            e.setCancel(true);

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //主页面id
        Object mainPageId = params.get("mainpageid");
        if (mainPageId != null) {
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(mainPageId.toString());
            if (view != null) {
                DynamicObject model = view.getModel().getDataEntity();
                long orgId = model.getLong("bos_org.id");
                // Starts as the main page's single org. It is replaced only when a service mapping
                // exists for the plugin name.
                List<Object> orgIds = Collections.singletonList(String.valueOf(orgId));
                long periodId = model.getLong("psa_analysisperiod.id");
                List<Object> periodIds = Collections.singletonList(String.valueOf(periodId));
                String pluginName = (String) params.get("pluginname");
                // Without a plugin name, no filter defaults are set, but the filter bar and
                // toolbar are still hidden below.
                if (!ObjectUtils.isEmpty(pluginName)) {

                    DynamicObject ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(Long.parseLong(pluginName));
                    if (ibaServiceMapping != null) {
                        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                        // Root org with the "allsubordinate" range means no org restriction, so
                        // orgIds becomes null and the org column later gets a blank default.
                        if (orgId == rootOrgId && "allsubordinate".equals(ibaServiceMapping.getString("orgrange"))) {
                            orgIds = null;
                        } else {
                            List<Long> orgIdList = AnlsParamHelper.getOrgIds(orgId, ibaServiceMapping.getString("orgrange"));
                            orgIds = new ArrayList<>(orgIdList.size());
                            for (Long aLong : orgIdList) {
                                orgIds.add(String.valueOf(aLong));
                            }
                        }

                        // The period id goes into the form's custom params for handleFilter. When
                        // a Set comes back under the same key, every period in it becomes a
                        // default; otherwise the single period stays.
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
                    // Columns are matched by exact field name, so any column with another name
                    // keeps its own default.
                    for (FilterColumn column : filterColumnList) {
                        if ("org.name".equals(column.getFieldName())) {
                            if (ObjectUtils.isEmpty(orgIds)) {
                                column.setDefaultValue(" ");
                            } else {
                                column.setDefaultValues(orgIds);
                            }
                        } else if ("analysisperiod.name".equals(column.getFieldName())) {
                            column.setDefaultValues(periodIds);
                        } else if ("settlecurrency.name".equals(column.getFieldName())) {
                            long currencyId = model.getLong("currency.id");
                            column.setDefaultValue(String.valueOf(currencyId));
                        } else if ("paydirect".equals(column.getFieldName())) {
                            // This list always defaults the pay direction to PAY.
                            column.setDefaultValue("PAY");
                        }
                    }
                }
                this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "toolbarap");
            }
        } else {
            // 未从主页面进入时，默认取当前日期所在的末级分析期间
            for (FilterColumn column : filterColumnList) {
                // For the period column, picks a leaf, non-adjusting period whose start and end
                // dates enclose the normalised current date. If none is found, the column keeps
                // its own default.
                if ("analysisperiod.name".equals(column.getFieldName())) {
                    QFilter filter = new QFilter("isleaf", "=", true);
                    Date now = ContractHelper.getDataFormat(new Date(), true);
                    filter.and("startdate", "<=", now);
                    filter.and("enddate", ">=", now);
                    filter.and("isadjust", "=", false);
                    DynamicObject analysisPeriod = BusinessDataServiceHelper.loadSingleFromCache("psa_analysisperiod", "id", new QFilter[]{filter});
                    if (analysisPeriod != null) {
                        column.setDefaultValue(analysisPeriod.getString("id"));
                    }
                } else if ("settlecurrency.name".equals(column.getFieldName())) {
                    // The settlement currency default is "1" on this path.
                    column.setDefaultValue("1");
                }
            }
        }

    }

    /**
     * Does not call the superclass. It adds the overdue condition whenever a main page id is
     * present, without checking that the view still exists.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //主页面id
        Object mainPageId = params.get("mainpageid");
        if (mainPageId != null) {
            e.getQFilters().add(new QFilter("isdeliveryoverdue", "=", Boolean.TRUE));
        }
    }
}
