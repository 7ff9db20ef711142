/*
 * Supplies the contract-detail type to the general analysis report: it fills filter defaults from
 * the open parameters, resolves the organization range before querying, and reads contracts in the
 * chosen period from mscon_contract. The report then calls processRowData to scale amounts by the
 * selected unit, and a click on a bill number opens that contract. dataServiceId is instance state
 * set in getFilterControlMap and read in beforeQuery, so both must run on the same instance and in
 * that order.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.business.helper.anls.AnlsParamHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 公共分析类型“合同明细”：映射组织范围内、分析期间内签订的合同（mscon_contract），金额按金额单位折算，合同号可联查合同
 */
public class ContractDataStrategy implements IDataStrategy {
    /** 打开参数中的数据服务 id，查询前据其映射取组织范围 */
    private Long dataServiceId;

    @Override
    public Set<String> getHyperLinkKey() {
        // Only the bill number column is clickable.
        return Collections.singleton("billno");
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        // Insertion order is the display order; a null title keeps the field's own caption.
        Map<String, LocaleString> columns = new LinkedHashMap<>(8);
        columns.put("billno", null);
        columns.put("billname", null);
        columns.put("orgname", new LocaleString("签约组织"));
        columns.put("biztime", null);
        columns.put("amount", new LocaleString("签约金额"));
        columns.put("currencyname", null);
        return columns;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event, IDataModel model, IFormView view) {
        DynamicObject row = event.getRowData();
        // Rows without an id, such as total rows, open nothing; the id comes from the query's id
        // field.
        if (row == null || row.get("id") == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mscon_contract");
        parameter.setPkId(row.get("id"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> params = param.getCustomParams();
        Object id = params.get("dataServiceId");
        // Converted through toString, so a number or numeric string both work; absent gives null.
        dataServiceId = id == null ? null : Long.valueOf(id.toString());
        Map<String, Object> values = new HashMap<>(8);
        values.put("type", AnlsCommonTypeEnum.CONTRACT.getValue());
        Object org = params.get("org");
        // Only the first organization of a list is used as the filter default; an empty list or a
        // non-list value sets none.
        if (org instanceof List && !((List<?>) org).isEmpty()) {
            values.put("org", ((List<?>) org).get(0));
        }
        // Period, amount unit and end date are copied only when present, so missing keys keep the
        // filter's own defaults.
        if (params.containsKey("period")) {
            values.put("period", params.get("period"));
        }
        if (params.containsKey("amountunit")) {
            values.put("amountunit", params.get("amountunit"));
        }
        if (params.containsKey("enddate")) {
            values.put("enddate", params.get("enddate"));
        }
        return values;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam, IDataModel model) {
        // Unit is read from the filter model, not the query parameter.
        BigDecimal unit = unitOf((String) model.getValue("amountunit"));
        for (DynamicObject row : rowData) {
            BigDecimal amount = (BigDecimal) row.get("amount");
            if (amount != null) {
                // Example: 123456789 with unit "3" becomes 123456789 / 10000 = 12345.68; null
                // amounts are left as they are.
                row.set("amount", amount.divide(unit, 2, RoundingMode.HALF_UP));
            }
        }
    }

    /** 金额单位：1 元、2 千元、3 万元、4 亿元 */
    private static BigDecimal unitOf(String amountUnit) {
        // Null or unknown codes fall to the default, a divisor of 1.
        switch (amountUnit == null ? "" : amountUnit) {
            case "2":
                return new BigDecimal(1000);
            case "3":
                return new BigDecimal(10000);
            case "4":
                return new BigDecimal(100000000);
            default:
                return BigDecimal.ONE;
        }
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        // Results are shown as a flat list.
        event.setTreeReportList(false);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        Map<String, Object> custom = queryParam.getCustomParam();
        // The contract type value is put into the custom parameters before the query; the data
        // plugin chooses its strategy by this type.
        custom.put("type", AnlsCommonTypeEnum.CONTRACT.getValue());
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no data service id no mapping is loaded, and a null organization range is passed
        // on.
        DynamicObject mapping = dataServiceId == null ? null : AnlsDataServiceHelper.getIbaServiceMapping(dataServiceId);
        if (org != null) {
            // When no organization is selected no orgs entry is written, and query then filters
            // with a null value.
            custom.put("orgs", AnlsParamHelper.getOrgIds(org.getLong("id"), mapping == null ? null : mapping.getString("orgrange")));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Both organization and period must be chosen; query reads the period without a null
        // check.
        return queryParam.getFilter().getDynamicObject("org") != null && queryParam.getFilter().getDynamicObject("period") != null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        DynamicObject period = queryParam.getFilter().getDynamicObject("period");
        Object orgs = queryParam.getCustomParam().get("orgs");
        // Inclusive on both ends of the period's start and end dates.
        QFilter filter = new QFilter("org", "in", orgs).and("biztime", ">=", period.getDate("startdate"))
                .and("biztime", "<=", period.getDate("enddate"));
        // The aliases amount, orgname and currencyname match the column keys; id is read for the
        // hyperlink even though it is not a shown column. Rows are sorted by bill number.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "mscon_contract",
                "id,billno,billname,org.name as orgname,biztime,signallamount as amount,settlecurrency.name as currencyname",
                filter.toArray(), "billno");
    }
}
