/*
 * Imports joint-query configuration rows in batches, where each row names a datasource, an account
 * and a template by number. beforeSave runs initData first, which groups the batch by datasource
 * number, loads the datasources that exist and caches one JointQueryConfigImportDto per datasource
 * in datasourceMap, with the account ids resolved. save then checks each row against that cache,
 * following the import type taken from the context option "importtype". It gathers the records to
 * create or update, writes them in one transaction and returns one result map per row. save
 * depends on datasourceMap, so beforeSave must run before it.
 */
package kd.fi.psa.formplugin.anls.jointquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.psa.business.helper.anls.JointQueryConfigHelper;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;
import kd.fi.psa.common.enums.ImportOperateTypeEnum;
import kd.fi.psa.formplugin.anls.jointquery.dto.BillResult;
import kd.fi.psa.formplugin.anls.jointquery.dto.JointQueryConfigImportDto;

public class JointQueryConfigImportPlugin extends BatchImportPlugin {

    /**
     * Number of rows handed to beforeSave and save at once; getBatchImportSize returns it.
     */
    public static final int BATCH_SIZE = 1000;
    /**
     * Keyed by datasource number and filled by initData. validateBillData reads it, and a row
     * whose datasource number has no entry fails with message _01.
     */
    private Map<String, JointQueryConfigImportDto> datasourceMap = new HashMap<>(16);

    /**
     * 批量导入大小
     * @return
     */
    @Override
    protected int getBatchImportSize() {
        return BATCH_SIZE;
    }

    /**
     * 指定更新判定的字段
     * @return
     */
    @Override
    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * 只保留id作为覆盖判定字段
     * @return
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Keeps only the "id" item from the parent's override choices, so an override is matched
        // by id alone. If the parent offers no "id" item, the list comes back empty.
        List<ComboItem> onlyNumberShow = new ArrayList<>(10);
        for (ComboItem item : super.getOverrideFieldsConfig() ) {
            if ("id".equals(item.getValue())) {
                onlyNumberShow.add(item);
            }
        }
        return onlyNumberShow;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // This must come before save, because validateBillData only sees datasources that initData
        // put into datasourceMap.
        initData(billdatas);
    }

    private void initData(List<ImportBillData> billdatas) {
        ImportOperateTypeEnum importType = ImportOperateTypeEnum.codeOf((String) ctx.getOption().get("importtype"));
        //数据源编码-{科目编码集合, 模板编码集合}
        Map<String,Map<String,Set<String>>> map = new HashMap<>(16);
        // getValue turns a missing value into "", so rows with no datasource group under the ""
        // key. Example: rows (D1,A1,T1), (D1,A2,T1) and (D2,A1,T2) give D1 → account {A1,A2},
        // template {T1} and D2 → account {A1}, template {T2}.
        for (ImportBillData billData : billdatas) {
            String datasourceNumber = getValue(billData, "datasource.number").toString();
            String accountNumber = getValue(billData,"account.number").toString();
            String templateNumber = getValue(billData,"template.number").toString();
            if (!map.containsKey(datasourceNumber)) {
                Map<String,Set<String>> dataMap = new HashMap<>(16);
                dataMap.put("account",new HashSet<>(Collections.singletonList(accountNumber)));
                dataMap.put("template", new HashSet<>(Collections.singletonList(templateNumber)));
                map.put(datasourceNumber,dataMap);
            } else {
                map.get(datasourceNumber).get("account").add(accountNumber);
                map.get(datasourceNumber).get("template").add(templateNumber);
            }
        }

        // A single query covers every datasource number in the batch.
        DynamicObjectCollection collection = FAFDataSourceConfigHelper.queryData(new QFilter[]{new QFilter("number","in",
                map.keySet())});
        // When nothing matches, this batch adds nothing to datasourceMap, so rows whose number is
        // not already cached fail in validateBillData.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        //数据源number:数据源... 只是需要验证是否存在
        Map<String ,DynamicObject> sourceMap = collection.stream()
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));

        for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            DynamicObject datasource = sourceMap.get(entry.getKey());
            if (Objects.isNull(datasource)) {
                //数据源编码不存在，不用额外的数据
                continue;
            }

            // The templates and existing mappings come from initByDatasource. Only the account
            // numbers collected above are turned into ids here, within the dto's model type and
            // model id.
            JointQueryConfigImportDto dto = new JointQueryConfigImportDto();
            dto.initByDatasource(datasource,importType);
            Map<String, Long> accounts = JointQueryConfigHelper.getAccounts(dto.getModelType(), dto.getModelId(),
                    entry.getValue().get("account"));
            // A null result becomes an empty map, so every account lookup for this datasource
            // fails with message _03 instead of throwing.
            dto.setAccounts(accounts == null ? new HashMap<>(16) : accounts);

            datasourceMap.put(datasource.getString("number"),dto);
        }
    }


    /**
     * Checks run in order: datasource, then template, then account. The first failure returns
     * FALSE with its message and adds nothing to needSaveData. A row that passes all three goes to
     * the handler for its import type, which may append a record to needSaveData.
     */
    private Pair<Boolean,String> validateBillData(ImportBillData rowData,
                                                  ImportOperateTypeEnum importType,
                                                  List<DynamicObject> needSaveData) {
        String datasourceNumber = getValue(rowData,"datasource.number").toString();
        JointQueryConfigImportDto dto = datasourceMap.get(datasourceNumber);

        if (Objects.isNull(dto)) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString(
                    String.format("数据源%1$s编码不存在，请检查修改。",datasourceNumber),
                    "JointQueryConfigImportPlugin_01", "fi-psa-formplugin", new Object[0]));
        }

        String templateNumber = getValue(rowData,"template.number").toString();
        Long templateId = dto.getTemplates().get(templateNumber);

        if (Objects.isNull(templateId)) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString(
                    String.format("数据源%1$s体系报表模板编码不存在，请检查修改。",datasourceNumber),
                    "JointQueryConfigImportPlugin_02", "fi-psa-formplugin", new Object[0]));
        }

        String accountNumber = getValue(rowData,"account.number").toString();
        Long accountId = dto.getAccounts().get(accountNumber);
        if (Objects.isNull(accountId)) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString(
                    String.format("数据源%1$s体系科目编码不存在，请检查修改。",datasourceNumber),
                    "JointQueryConfigImportPlugin_03", "fi-psa-formplugin", new Object[0]));
        }

        switch (importType) {
            case NEW:
                return validateNew(dto,accountId,templateId,needSaveData);
            case OVERRIDE:
                return validateOverride(dto,accountId,templateId,needSaveData);
            case OVERRIDENEW:
                return validateOverrideNew(dto,accountId,templateId,needSaveData);
            // Any other import type passes the row without queuing a record.
            default:
                return new Pair<>(Boolean.TRUE,"");
        }
    }

    private Pair<Boolean,String> validateNew(JointQueryConfigImportDto dto,Long accountId,Long templateId,
                                             List<DynamicObject> needSaveData) {
        // The add on the dto's existing-id set fails both for an account already mapped and for
        // one added by an earlier row of the same run. Example: two rows with account id 5 make
        // the second row fail.
        if (!dto.getExistAccountIds().add(accountId)) {
            return new Pair<>(Boolean.FALSE,
                    ResManager.loadKDString("数据源与科目组合已存在映射关系，请检查修改。",
                    "JointQueryConfigImportPlugin_04", "fi-psa-formplugin", new Object[0]));
        }
        // The new record takes the datasource id and the account and template types from the dto,
        // plus the resolved account and template ids.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("psa_jointqueryconfig");
        dy.set("datasource",dto.getDatasourceId());
        dy.set("accounttype",dto.getAccountType());
        dy.set("account",accountId);
        dy.set("templatetype",dto.getTemplateType());
        dy.set("template",templateId);
        needSaveData.add(dy);
        return new Pair<>(Boolean.TRUE,"");
    }

    private Pair<Boolean,String> validateOverride(JointQueryConfigImportDto dto,Long accountId,Long templateId,
                                                  List<DynamicObject> needSaveData) {
        // An override needs an existing mapping for the account. Only its template is changed, and
        // the loaded record is queued for saving.
        if (!dto.getExistAccounts().containsKey(accountId)) {
            return new Pair<>(Boolean.FALSE,ResManager.loadKDString(
                    "科目没有存在映射关系，请检查修改。",
                    "JointQueryConfigImportPlugin_05", "fi-psa-formplugin", new Object[0]));
        }
        DynamicObject dy = dto.getExistAccounts().get(accountId);
        dy.set("template",templateId);
        needSaveData.add(dy);
        return new Pair<>(Boolean.TRUE,"");
    }

    private Pair<Boolean,String> validateOverrideNew(JointQueryConfigImportDto dto,Long accountId,Long templateId,
                                                     List<DynamicObject> needSaveData) {
        // The row is created when the account has no mapping yet and overridden when it has one.
        if (!dto.getExistAccounts().containsKey(accountId)) {
            return validateNew(dto,accountId,templateId,needSaveData);
        }
        return validateOverride(dto,accountId,templateId,needSaveData);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ImportOperateTypeEnum importType = ImportOperateTypeEnum.codeOf((String) ctx.getOption().get("importtype"));
        List<Map<String, Object>> datas = new ArrayList<>(16);
        Boolean b = Boolean.TRUE;
        //需要保存的数据
        List<DynamicObject> needSaveData = new ArrayList<>(16);
        // One BillResult is reused for every row, and toMap is called on it before the next row
        // sets new values.
        BillResult item = new BillResult();
        int dataIndex = 0;
        //逐条导入，因为可更新、可新增、可覆盖新增
        for (ImportBillData rowdata: rowdatas) {
            Pair<Boolean, String> res = validateBillData(rowdata,importType,needSaveData);
            // One failed row makes the overall result false, but it does not stop valid rows from
            // being queued.
            b = b && res.getKey();
            item.setData(rowdata.getData());
            item.setIndex(dataIndex++);
            item.setSucess(res.getKey());
            item.setMessage(res.getValue());
            datas.add(item.toMap());
        }
        // All queued records are saved in one transaction, even when some rows failed. On an
        // exception the transaction is marked for rollback and the exception is rethrown, so none
        // are kept and no ApiResult is returned.
        if (needSaveData.size() > 0) {
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[] {}));
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        ApiResult result = new ApiResult();
        // Success is true only if every row in the batch passed.
        result.setSuccess(b);
        result.setData(datas);
        return result;
    }

    //属性不存在或值为空时返回空字符串
    private Object getValue(ImportBillData billData,String prop) {
        // The path must have exactly two segments, as in "datasource.number", which reads
        // data.get("datasource").get("number"). The first segment's value is cast to a Map, and a
        // path with no dot would throw ArrayIndexOutOfBoundsException.
        String[] propPathKeys = prop.split("\\.");
        if (Objects.isNull(billData.getData().get(propPathKeys[0]))) {
            return "";
        }

        Object parentObj = billData.getData().get(propPathKeys[0]);
        Map<String,Object> parentMap = (Map<String, Object>) parentObj;

        if (!parentMap.containsKey(propPathKeys[1])) {
            return "";
        }

        Object secondObj = parentMap.get(propPathKeys[1]);
        return (Objects.isNull(secondObj))?"":secondObj;
    }
}
