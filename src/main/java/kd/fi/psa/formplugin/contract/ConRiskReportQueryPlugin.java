/*
 * Builds the rows of the contract risk report. query takes pluginName and entity out of the custom
 * parameters and posts the rest as JSON to a query URL chosen by pluginName. It then parses the
 * returned contract list and ids, loads the matching contracts of the right pay direction, and
 * emits one row per contract and counterparty entry. The pay side and pluginName also add keys to
 * hiddenFields, and getColumns hides only the keys query has added on this instance. Only the
 * amount column that belongs to pluginName gets the signed amount, while the other two get zero.
 */
package kd.fi.psa.formplugin.contract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

public class ConRiskReportQueryPlugin extends AbstractReportListDataPlugin{
    private static final Log logger = LogFactory.getLog(ConRiskReportQueryPlugin.class);
    /**
     * Column order of every output row, which must stay aligned index by index with dataTypes in
     * query, e.g. riskscore at index 7 matches BigDecimalType and date at index 12 matches
     * DateType.
     */
    private static final String[] fieldNames = {"id", "org", "billno", "billname", "customer", "supplier", "direction", "riskscore", "lrcamount", "pcramount", "pcrcamount", "currency", "date", "risklevel", "description"};
    /**
     * Filled by query; repeated keys do no harm because getColumns only tests membership.
     */
    private List<String> hiddenFields = new ArrayList<>();//需要隐藏的字段

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Treats every column as a ReportColumn and drops those whose field key is in
        // hiddenFields.
        columns.removeIf(column -> hiddenFields.contains(((ReportColumn) column).getFieldKey()));
        return columns;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        logger.info("reportQueryParam:" + reportQueryParam.getCustomParam());
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // pluginName and entity are removed so they are not part of the posted body; a missing
        // pluginName makes the switch below throw NullPointerException.
        String pluginName = (String) customParam.remove("pluginName");
        String entity = (String) customParam.remove("entity");
        // Any entity other than psa_recconriskanalysis counts as the payment side, e.g.
        // psa_recconriskanalysis gives REC and hides supplier, while anything else gives PAY and
        // hides customer.
        String payDirect = "psa_recconriskanalysis".equals(entity) ? "REC" : "PAY";//合同付款方向REC收款，PAY付款
        this.hiddenFields.add(payDirect.equals("REC") ? "supplier" : "customer");
        customParam.put("params",null);
        
        String paramJson = JSON.toJSONString(customParam);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Expect", "");
        String url = "";//知识图谱查询接口地址
        String dataType = "";
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), Long.valueOf(RequestContext.get().getOrgId()));
        Map<String, Object> appParam = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // Each known pluginName picks a query URL and a one-letter dataType, and hides the two
        // amount columns it does not fill; e.g. the second name gives pcrcurl and B, leaving only
        // pcrcamount visible.
        switch (pluginName) {
            case "2360920092373668864":
                url = (String) appParam.get("lrcurl");
                dataType = "A";
                this.hiddenFields.add("pcramount");//需要隐藏的字段
                this.hiddenFields.add("pcrcamount");//需要隐藏的字段
                break;
            case "2361138168373540864":
                url = (String) appParam.get("pcrcurl");
                dataType = "B";
                this.hiddenFields.add("pcramount");//需要隐藏的字段
                this.hiddenFields.add("lrcamount");//需要隐藏的字段
                break;
            case "2361138760416327680":
                url = (String) appParam.get("pcrurl");
                dataType = "C";
                this.hiddenFields.add("lrcamount");//需要隐藏的字段
                this.hiddenFields.add("pcrcamount");//需要隐藏的字段
                break;
            default:
                break;
        }
        logger.info("paramJson:" + paramJson);
        List<Map<String, Object>> datas = new ArrayList<>();
        Algo algo = Algo.create(this.getClass().getName());
        DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.DateType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = new RowMeta(fieldNames, dataTypes);
        // With no URL, including an unknown pluginName, an empty data set with the full row layout
        // is returned, so the report still gets its columns.
        if (StringUtils.isEmpty(url)) {
            return algo.createDataSet(new ArrayList<>(), rowMeta);
        }

        // Unlike the form plugin, an IOException from this post is not caught and leaves query.
        String dataJson = HttpClientUtils.postjson(url, header, paramJson, 60000, 600000);
        if(StringUtils.isEmpty(dataJson)) {
            return algo.createDataSet(new ArrayList<>(), rowMeta);
        }
        logger.info("dataJson:" + dataJson);
        // The reply must hold details.contract_list and contract_ids; if either is absent the
        // calls below receive null and throw.
        JSONObject object = JSON.parseObject(dataJson);
        //提取详细数据
        JSONObject details = object.getJSONObject("details");
        JSONArray contract_list = details.getJSONArray("contract_list");
        Map<Long, List<Map<String, Object>>> partParam = new HashMap<>();
        for (Object obj : contract_list) {
            JSONObject jo = (JSONObject) obj;
            // contract_id and counterparty_id must be digit strings and risk_score must be
            // numeric, otherwise parseLong, the casts or the conversion throw.
            Long contract_id = Long.parseLong((String) jo.get("contract_id"));
            Long counterparty_id = Long.parseLong((String) jo.get("counterparty_id"));
            String counterparty_type = (String) jo.get("counterparty_type");
            BigDecimal risk_score = jo.getBigDecimal("risk_score");
            Map<String, Object> map = new HashMap<>();
            map.put("counterparty_id", counterparty_id);//交易对手ID
            map.put("counterparty_type", counterparty_type);//交易对手类型
            map.put("risk_score", risk_score);//中心节点风险评分
            map.put("conclusion", jo.get("conclusion"));//中心节点风险结论
            map.put("risk_level", jo.get("risk_level"));//中心节点风险等级
            // Entries are grouped by contract id, so a contract with two counterparties gets a
            // list of two and later two report rows.
            partParam.computeIfAbsent(contract_id, key -> new ArrayList<>()).add(map);
        }
        // contract_ids, not contract_list, decides which contracts are loaded; a loaded contract
        // with no contract_list entry is skipped below.
        List<String> contractIdArr = object.getJSONArray("contract_ids").toJavaList(String.class);
        List<Long> conIds = new ArrayList<>();
        contractIdArr.forEach(c -> conIds.add(Long.parseLong(c)));

        //合同
        QFilter q = new QFilter("id", "in", conIds);
        // Only contracts whose type's pay direction equals the report side are kept, and the 10000
        // passed last caps the rows read.
        QFilter q1 = new QFilter("conttype.paydirect", "=", payDirect);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mscon_contract",
                "id,org,billno,billname,biztime,signallamount,settlecurrency",
                new QFilter[]{q, q1}, null, 10000)) {
            if(ds != null) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    List<Map<String, Object>> list = partParam.get(id);
                    if (list == null) {
                        continue;
                    }
                    for (Map<String, Object> m : list) {
                        String type = (String) m.get("counterparty_type");
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.get("id"));
                        map.put("org", row.get("org"));
                        map.put("billno", row.get("billno"));
                        map.put("billname", row.get("billname"));
                        // Only one of customer and supplier is set, according to
                        // counterparty_type, and a type that is neither leaves both null.
                        map.put("customer", "customer".equals(type) ? m.get("counterparty_id") : null);
                        map.put("supplier", "supplier".equals(type) ? m.get("counterparty_id") : null);
                        map.put("direction", payDirect);
                        map.put("riskscore", m.get("risk_score"));
                        // signallamount goes only into the column matching dataType, e.g. A puts
                        // it in lrcamount and zero in pcrcamount and pcramount.
                        map.put("lrcamount", dataType.equals("A") ? row.get("signallamount") : BigDecimal.ZERO);
                        map.put("pcrcamount", dataType.equals("B") ? row.get("signallamount") : BigDecimal.ZERO);
                        map.put("pcramount", dataType.equals("C") ? row.get("signallamount") : BigDecimal.ZERO);
                        map.put("currency", row.get("settlecurrency"));
                        map.put("date", row.get("biztime"));
                        map.put("description", m.get("conclusion"));
                        map.put("risklevel", m.get("risk_level"));
                        datas.add(map);
                    }
                }
            }
        }
        logger.info("datas:" + datas);
        // Each map is turned into an array in fieldNames order, with a missing key giving null, so
        // it matches rowMeta.
        List<Object[]> values = new ArrayList<>(datas.size());
        for (Map<String, Object> data : datas) {
            List value = new ArrayList<>(fieldNames.length);
            for (String name : fieldNames) {
                value.add(data.get(name));
            }
            values.add(value.toArray());
        }

        return algo.createDataSet(values, rowMeta);
    }

}
