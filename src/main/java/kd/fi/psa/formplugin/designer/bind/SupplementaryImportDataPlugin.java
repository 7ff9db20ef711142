/*
 * Validates and narrows spreadsheet rows imported into a supplementary-data form of an analysis
 * model. initImportData first builds fieldInfoMap from the model's dimension and measure entries.
 * It then checks each source row's organization, account and period, and requires at least one
 * ordinary measure value. beforeImportData checks the template's columns, and queryImportBasedata
 * trims the candidate id lists the platform found for base data cells. fieldInfoMap, the
 * org/period/account field names and the permission data are built once per plugin instance. The
 * later hooks do nothing while fieldInfoMap is null, so they depend on initImportData having built
 * it.
 */
package kd.fi.psa.formplugin.designer.bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.util.BusinessPermissionHelper;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.EnableStatusEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;

/**
 * @description:  补录模型-数据导入动态元数据插件
 *
 */
public class SupplementaryImportDataPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SupplementaryImportDataPlugin.class);

    //key:字段名称（小写），value:（实体编码，类型：common、required、ordinary、calculation，过滤条件）；缓存起来避免重复初始化
    private Map<String, ThreeTuple<String, String, QFilter>> fieldInfoMap;
    //星瀚预算的维度，分析模型不支持导入
    private List<String> epmColumnList;
    //星瀚合并的不支持导入
    private List<String> bcmColumnList;
    //模型所需的组织字段
    private String orgField;
    //缓存当前用户组织权限，才数据过滤用
    private List<Long> permissionOrgIds;
    //是否是内置管理员，拥有所有权限
    private boolean isSuperUser;
    //模型所需的会计科目字段
    private String accountField;
    //模型所需的期间维度字段
    private String periodField;

    //是否需要校验组织用的期间
    private boolean needCheckPeriod;

    //模型所需的期间维度是否是基础资料类型的期间维度
    private boolean isPeriodBaseData;

    //模型所需的期间维度是日期类型的期间维度
    private boolean isPeriodDateType;

    //当前单据所在的模型ID
    private Long analysisModelId;

    /**
     * The four tags stored in item2 of fieldInfoMap: "common" and "required" mark dimensions
     * (required means the entry has a necessity code), while "ordinary" and "calculation" mark
     * measures.
     */
    private static final String commonDimension = "common";

    private static final String requiredDimension = "required";

    private static final String ordinaryMeasure = "ordinary";

    private static final String calculationMeasure = "calculation";

    /**
     * Checks rows one at a time. Any failed check adds a cancel message keyed by the row index and
     * moves on to the next row, so a row gets at most one message from the org/account/period
     * checks.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // The builder returns at once if the map already exists. If the model record cannot be
        // loaded, the map stays null and no row is checked.
        initFieldAndFilterMap();
        if (fieldInfoMap == null) {
            return;
        }
        // Both the period and the account must be dimensions of the model. If either field is
        // unset or missing from the map, the lookup yields null and every row passes unchecked.
        ThreeTuple<String, String, QFilter> periodTuple = fieldInfoMap.get(periodField), accountTuple = fieldInfoMap.get(accountField);
        if (periodTuple == null || accountTuple == null) {
            return;
        }
        List<Map<String, Object>> dataList = e.getSourceDataList();//导入的源数据行
        for (int sourceDataIndex = 0; sourceDataIndex < dataList.size(); sourceDataIndex++) {
            Map<String, Object> rowData = dataList.get(sourceDataIndex);
            boolean atLeastOneOrdinaryMeasure = false, existColumnIsUnQualified = false;
            Object orgValue = rowData.get(orgField);
            Long orgId = 0L, currentOrgId;
            // A base data cell arrives as a JSON object whose "importprop" entry names the
            // property the user filled, with the value stored under that property name.
            JSONObject orgPropAndValue = (JSONObject) orgValue;
            //判断导入的维度值是否非只读
            if (!isAllowInputField(orgField, orgPropAndValue, sourceDataIndex, e)) {
                continue;
            }
            // Reads the value under the property named by importprop. For example,
            // {"importprop":"number","number":"X1"} yields "X1".
            String orgFieldValue = orgPropAndValue.getString(orgPropAndValue.getString("importprop"));
            if (orgFieldValue == null || orgFieldValue.isEmpty()) {
                e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s。", "FAFDynamicMetaImportPlugin_0", "fi-psa-formplugin", new Object[0]), orgField));
                continue;
            }
            // The lookup applies the dimension's filter and, for users who are not super users,
            // the permitted organization ids. A null result therefore covers both an unknown
            // organization and one without permission, and both are reported as missing import
            // permission.
            currentOrgId = getMatchTypeBaseDataId(orgPropAndValue, orgField);
            if (currentOrgId == null) {
                e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("存在组织没有“导入”权限（组织编号：%s），请联系管理员。",
                                "FAFDynamicMetaImportPlugin_11", "fi-psa-formplugin", new Object[0]),
                        orgFieldValue));
                continue;
            } else {
                orgId = currentOrgId;
            }
            Object accountValue = rowData.get(accountField);
            JSONObject accountPropAndValue = (JSONObject) accountValue;
            if (!isAllowInputField(accountField, accountPropAndValue, sourceDataIndex, e)) {
                continue;
            }
            String accountFieldValue = accountPropAndValue.getString(accountPropAndValue.getString("importprop"));
            if (accountFieldValue == null || accountFieldValue.isEmpty()) {
                e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s。", "FAFDynamicMetaImportPlugin_0", "fi-psa-formplugin", new Object[0]), accountField));
                continue;
            }
            Long currentRowPeriodId, periodId = 0L;
            Object periodValue = rowData.get(periodField);
            // There are three cases. A base data period is resolved and used to check the account
            // version. A date period is parsed and used the same way. With neither, the account is
            // only required to be non-empty.
            if (isPeriodBaseData) {
                JSONObject periodPropAndValue = (JSONObject) periodValue;
                if (!isAllowInputField(periodField, periodPropAndValue, sourceDataIndex, e)) {
                    continue;
                }
                String periodFieldValue = periodPropAndValue.getString(periodPropAndValue.getString("importprop"));
                if (periodFieldValue == null || periodFieldValue.isEmpty()) {
                    e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s。", "FAFDynamicMetaImportPlugin_0", "fi-psa-formplugin", new Object[0]), periodField));
                    continue;
                }
                // Resolves the period id with the same importprop lookup as the organization,
                // including the period dimension's filter.
                currentRowPeriodId = getMatchTypeBaseDataId(periodPropAndValue, periodField);
                if (currentRowPeriodId == null) {
                    e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下期间编号没有匹配的数据：%s。", "FAFDynamicMetaImportPlugin_1", "fi-psa-formplugin", new Object[0]), periodFieldValue));
                    continue;
                }
                // Only enddate is loaded, because it is the only period value the account check
                // needs.
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(currentRowPeriodId, (String) periodTuple.item1, "enddate");
                // The versioned account check is skipped when the account dimension's entity is
                // psa_account or assistant data, and when the period record cannot be loaded. In
                // those cases the row passes without an account lookup.
                if (periodObj != null && !"psa_account".equals(accountTuple.item1) && !"bos_assistantdata_detail".equals(accountTuple.item1)) {
                    // Looks for the account number in bd_accountview under this organization and
                    // the dimension filter, for a version whose date range contains the period end
                    // date.
                    Long accountId = getVersionAccount(accountFieldValue, accountTuple.item3, currentOrgId, periodObj.getDate("enddate"));
                    if (accountId == null) {
                        e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("在会计期间：%1$s中找不到有效的会计科目编号：%2$s。",
                                        "FAFDynamicMetaImportPlugin_2", "fi-psa-formplugin", new Object[0]),
                                periodFieldValue, accountFieldValue));
                        continue;
                    }
                }
                periodId = currentRowPeriodId;
                if (needCheckPeriod) {
                    List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(1);
                    Map<Long, Long> mp = new HashMap<>(1);
                    mp.put(currentOrgId, currentRowPeriodId);
                    orgAndPeriodList.add(mp);
                }
            } else if (isPeriodDateType) {//逻辑与期间一样，日期格式为：yyyy-MM-dd HH:mm:ss
                // The period column of a date-type model is a plain value rather than a JSON
                // object. It must be present and is parsed with the pattern shown.
                Object periodDate = rowData.get(periodField);
                if (periodDate == null) {
                    e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s。", "FAFDynamicMetaImportPlugin_0", "fi-psa-formplugin", new Object[0]), periodField));
                    continue;
                }
                Date currentRowPeriodDate = null;
                // A parse failure is only logged and does not by itself cancel the row. The
                // account lookup then receives a null date.
                try {
                    currentRowPeriodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(periodDate.toString());
                } catch (ParseException e1) {
                    logger.error(String.format("FAFDynamicMetaImportPlugin initImportData current period %s, convert to date error",
                            periodDate.toString()), e1);
                }
                // Here the lookup always runs. A null result cancels the row only when the account
                // entity is neither psa_account nor assistant data.
                Long accountId = getVersionAccount(accountFieldValue, accountTuple.item3, currentOrgId, currentRowPeriodDate);
                if (accountId == null &&
                        (!"psa_account".equals(accountTuple.item1) && !"bos_assistantdata_detail".equals(accountTuple.item1))) {
                    e.addCancelMessage(sourceDataIndex, 0, 0, String.format(ResManager.loadKDString("在会计期间：%1$s中找不到有效的会计科目编号：%2$s。",
                                    "FAFDynamicMetaImportPlugin_2", "fi-psa-formplugin", new Object[0]),
                            periodDate.toString(), accountFieldValue));
                    continue;
                }
            }

            // Scans the remaining columns. Keys are trimmed and lower-cased because fieldInfoMap
            // keys were stored that way.
            for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                String key = entry.getKey().trim().toLowerCase();
                if (key.equalsIgnoreCase(orgField) || key.equalsIgnoreCase(periodField) || key.equalsIgnoreCase(accountField)) {//前面已经处理过了，隔过去
                    continue;
                }
                Object value = entry.getValue();
                // Row bookkeeping columns are skipped. equalsIgnoreCase is needed because the key
                // was already lower-cased, so "rownum" must still match "rowNum".
                if ("rowNum".equalsIgnoreCase(key) || "_dindex_".equalsIgnoreCase(key)) {
                    continue;
                }
                // Columns that are not a dimension or measure of the model are logged and ignored.
                ThreeTuple<String, String, QFilter> threeTuple = fieldInfoMap.get(key);
                if (threeTuple == null) {
                    logger.info("FAFDynamicMetaImportPlugin initImportData no match field, fieldInfoMap : %s, key : %s", JSON.toJSONString(fieldInfoMap), key);
                    continue;
                }
                //判断导入的维度值是否非只读
                String fieldType = threeTuple.item2;
                // JSON objects are base data dimension cells and are checked for EPM/BCM input.
                // The first such violation ends the scan and marks the row, so it does not also
                // get the missing-measure message below.
                if (value instanceof JSONObject) {
                    if (!isAllowInputField(key, (JSONObject) value, sourceDataIndex, e)) {
                        existColumnIsUnQualified = true;
                        break;
                    }
                } else {
                    logger.info("FAFDynamicMetaImportPlugin initImportData fieldType : %s, value : %s", fieldType, String.valueOf(value));
                    // Scalar values are measures or other plain columns. Only a non-null value in
                    // an ordinary measure column counts, so a row that fills only calculated
                    // measures still fails.
                    if (ordinaryMeasure.equals(fieldType) && value != null) {
                        atLeastOneOrdinaryMeasure = true;
                    }
                    continue;
                }
            }
            // For example, a row with valid org, account and period but every ordinary measure
            // cell null gets this single message.
            if (!existColumnIsUnQualified && !atLeastOneOrdinaryMeasure) {
                e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("至少需要指定一个普通型度量值。",
                        "FAFDynamicMetaImportPlugin_3", "fi-psa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断导入的维度值是否非只读
     *
     * @param key
     * @param propAndValue
     * @param sourceDataIndex
     * @param e
     * @return --true：可修改，false：只读，不允许导入
     */
    private boolean isAllowInputField(String key, JSONObject propAndValue, int sourceDataIndex, InitImportDataEventArgs e) {
        // If nothing says which property was entered, the cell is treated as empty and allowed.
        String importProp = propAndValue.getString("importprop");
        if (importProp == null) {
            return true;
        }
        Object excelInputValue = propAndValue.getString(importProp);
        // Blank values pass, so a template may keep EPM or BCM columns as long as they are left
        // empty. Keys are compared in lower case, the form in which the lists were filled.
        if (epmColumnList != null && epmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
            e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚预算数据，请通过数据获取功能来获取数据。",
                    "FAFDynamicMetaImportPlugin_9", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        if (bcmColumnList != null && bcmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
            e.addCancelMessage(sourceDataIndex, 0, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚合并数据，请通过数据获取功能来获取数据。",
                    "FAFDynamicMetaImportPlugin_10", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Checks the template's column set rather than individual rows. It runs only once fieldInfoMap
     * exists, and sets cancel on the event when any check fails.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        if (fieldInfoMap == null) {
            return;
        }
        Set<String> keySet = e.getSourceData().keySet();
        // The importbatch column must stay in the template. Its absence cancels immediately,
        // without the checks below.
        if (!keySet.contains("importbatch")) {
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下模板字段不允许删除，请还原：%s。",
                    "FAFDynamicMetaImportPlugin_4", "fi-psa-formplugin", new Object[0]), "importbatch"));
            e.setCancel(true);
            return;
        }
        //不允许在模板中指定的后台字段
        List<String> backGroundColumnList = Arrays.asList(
                "operationstatus",
                "datastatus",
                "del",
                "collectstatus",
                "situationtype",
                "offstatus",
                "createtime",
                "id",
                "summaryid",
                "sourceformid",
                "sourcebillid",
                "execlogid",
                "subexeclogid",
                "execparentbillid"
        );
        // Each builder collects names prefixed with a comma, and substring(1) drops the leading
        // one. For example, ",a,b" is reported as "a,b".
        StringBuilder addedBackGroundFieldBuilder = new StringBuilder();
        StringBuilder calculatedMeasureAddedBuilder = new StringBuilder();
        StringBuilder necessityDeletedBuilder = new StringBuilder();
        Set<String> calculatedMeasureSet = new HashSet<>(1);
        // Required dimensions missing from the source keys are recorded here, and calculated
        // measure names are gathered for the next loop. Map keys are lower case and are compared
        // with the source keys exactly.
        for (Map.Entry<String, ThreeTuple<String, String, QFilter>> entry : fieldInfoMap.entrySet()) {
            String field = entry.getKey();
            String type = entry.getValue().item2;
            if (calculationMeasure.equals(type)) {
                calculatedMeasureSet.add(field);
            }
            if (requiredDimension.equals(type) && !keySet.contains(field)) {
                necessityDeletedBuilder.append(',').append(field);
            }
        }

        // Flags source columns that are background fields or calculated measures. Neither may be
        // supplied through the template.
        for (String key : keySet) {
            if (backGroundColumnList.contains(key)) {
                addedBackGroundFieldBuilder.append(',').append(key);
            }
            if (calculatedMeasureSet.contains(key)) {
                calculatedMeasureAddedBuilder.append(',').append(key);
            }
        }
        // All applicable messages are added before cancelling, so the user sees every template
        // problem in one pass.
        if (necessityDeletedBuilder.length() > 0 || addedBackGroundFieldBuilder.length() > 0 || calculatedMeasureAddedBuilder.length() > 0) {
            if (necessityDeletedBuilder.length() > 0) {
                String str = String.format(ResManager.loadKDString("以下维度为模型必要维度，请添加至模板中：%s。",
                        "FAFDynamicMetaImportPlugin_5", "fi-psa-formplugin", new Object[0]), necessityDeletedBuilder.substring(1));
                e.addCancelMessage(0, 0, str);
            }
            if (addedBackGroundFieldBuilder.length() > 0) {
                String str = String.format(ResManager.loadKDString("以下后台字段不允许指定，请修改：%s。",
                        "FAFDynamicMetaImportPlugin_6", "fi-psa-formplugin", new Object[0]), addedBackGroundFieldBuilder.substring(1));
                e.addCancelMessage(0, 0, str);
            }
            if (calculatedMeasureAddedBuilder.length() > 0) {
                String str = String.format(ResManager.loadKDString("以下计算型度量不允许指定，请修改：%s。",
                        "FAFDynamicMetaImportPlugin_7", "fi-psa-formplugin", new Object[0]), calculatedMeasureAddedBuilder.substring(1));
                e.addCancelMessage(0, 0, str);
            }
            e.setCancel(true);
        }
    }

    /**
     * searchResult maps each base data cell to the ids the platform matched. The lists are edited
     * in place to leave the candidates that pass the filters, a single id, or an empty list.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        if (fieldInfoMap != null) {
            Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();//系统查出的基础资料项，匹配到多条数据时需要手动筛选
            // The organization id is resolved lazily, at most once per event, and only when some
            // field still has several candidates.
            Long orgId = null;
            ThreeTuple<String, String, QFilter> periodTuple = fieldInfoMap.get(periodField);
            for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
                String fieldKey = entry.getKey().getFieldKey();
                // Organization, EPM and BCM fields keep whatever the platform found.
                if (fieldKey.equals(orgField) || (epmColumnList != null && epmColumnList.contains(fieldKey)) ||
                        (bcmColumnList != null && bcmColumnList.contains(fieldKey))) {
                    continue;
                }
                List<Object> idList = entry.getValue();
                if (idList.isEmpty()) {
                    continue;
                }
                ThreeTuple<String, String, QFilter> fieldAndFilterTuple = fieldInfoMap.get(fieldKey);
                if (fieldAndFilterTuple == null) {
                    continue;
                }
                String entityNumber = fieldAndFilterTuple.item1;
                QFilter baseFilter = fieldAndFilterTuple.item3;
                // With a dimension filter, no surviving id clears the list and the survivors
                // replace it. For example, [1,2,3] filtered to [2] becomes [2], and filtered to
                // [2,3] it becomes [2,3].
                if (baseFilter != null) {
                    List<Object> objIdList = getIdByBaseFilter(entityNumber, idList, baseFilter);
                    if (objIdList.isEmpty()) {
                        idList.clear();
                    } else {
                        idList.clear();
                        idList.addAll(objIdList);
                    }
                }
                if (idList.size() > 1) {
                    if (orgId == null) {
                        // The event source is cast to RowMapper to reach the raw row, where the
                        // organization cell is read.
                        Object propAndValueObj = ((RowMapper) e.getSource()).getSourceObj().get(orgField);
                        orgId = getMatchTypeBaseDataId((JSONObject) propAndValueObj, orgField);
                    }
                    if (orgId != null) {
                        // Restricts the candidates to their primary keys, and to enabled records
                        // when the entity has an enable property.
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        String primaryKey = dataEntityType.getPrimaryKey().getName();
                        QFilter filter = new QFilter(primaryKey, "in", idList);
                        if (dataEntityType.getProperty("enable") != null) {
                            filter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                        }
                        // Keeps only the candidates the platform returns for this organization.
                        // When the query returns nothing, the candidate list is left as it was.
                        Map<Object, DynamicObject> bsdMap = BaseDataServiceHelper.queryBaseDataFromCache(entityNumber, orgId, filter, primaryKey);
                        if (bsdMap != null && bsdMap.size() > 0) {
                            idList.clear();
                            idList.addAll(bsdMap.keySet());
                        }
                        // If an account is still ambiguous, the version valid at the row's period
                        // end date, or at its parsed date, is chosen. The list ends with that one
                        // id, or empty when no version matches or the period cannot be resolved.
                        if (idList.size() > 1 && fieldKey.equals(accountField)) {
                            Long matchVersionAccount = null;
                            Map<String, Object> sourceObj = ((RowMapper) e.getSource()).getSourceObj();
                            JSONObject accountPropAndValue = (JSONObject) sourceObj.get(accountField);
                            String accountNumber = accountPropAndValue.getString(accountPropAndValue.getString("importprop"));
                            if (isPeriodBaseData) {
                                JSONObject periodPropAndValue = (JSONObject) sourceObj.get(periodField);
                                Long periodId = getMatchTypeBaseDataId(periodPropAndValue, periodField);
                                if (periodId != null && periodTuple != null) {
                                    DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId, (String) periodTuple.item1, "enddate");
                                    if (periodObj != null) {
                                        matchVersionAccount = getVersionAccount(accountNumber, baseFilter, orgId, periodObj.getDate("enddate"));
                                    }
                                }
                            } else if (isPeriodDateType) {
                                // For date-type periods, the raw cell text is parsed with the same
                                // pattern initImportData uses.
                                String periodNumber = String.valueOf(sourceObj.get(periodField));
                                Date periodDate = null;
                                try {
                                    periodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(periodNumber);
                                } catch (ParseException e1) {
                                    logger.error(String.format("FAFDynamicMetaImportPlugin queryImportBaseData current period %s, convert to date error",
                                            periodNumber), e1);
                                }
                                matchVersionAccount = getVersionAccount(accountNumber, baseFilter, orgId, periodDate);
                            }
                            idList.clear();
                            if (matchVersionAccount != null) {
                                idList.add(matchVersionAccount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void afterImportData(ImportDataEventArgs eventArgs) {
        super.afterImportData(eventArgs);
    }

    /**
     * 根据编号，返回值的Id
     *
     * @param propAndValue
     * @param field
     * @return
     */
    private Long getMatchTypeBaseDataId(JSONObject propAndValue, String field) {
        // Resolves a base data id from a JSON cell. It matches the entered property and value
        // together with the dimension's filter, and returns null when importprop or the value is
        // blank, the field is not in the map, or nothing matches. fieldInfoMap must already be
        // built.
        String fieldProp = propAndValue.getString("importprop");
        if (fieldProp == null || fieldProp.isEmpty()) {
            return null;
        }
        String fieldValue = propAndValue.getString(fieldProp);
        if (fieldValue == null || fieldValue.isEmpty()) {
            return null;
        }
        // Matches only the property the user filled. For example, "number" = "X1" is combined with
        // the dimension's type or group filter.
        QFilter filter = new QFilter(fieldProp, "=", fieldValue);
        ThreeTuple<String, String, QFilter> fieldAndFilterTuple = fieldInfoMap.get(field);
        if (fieldAndFilterTuple == null) {
            return null;
        }
        String entity = fieldAndFilterTuple.item1;
        QFilter typeFilter = fieldAndFilterTuple.item3;
        if (typeFilter != null) {
            filter.and(typeFilter);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String primaryField = type.getPrimaryKey().getName();
        // For organizations and users who are not super users, the primary key must be in the
        // permitted ids. When that list is null or empty, the key is instead filtered to equal -1L
        // rather than left unrestricted.
        if (field.equals(orgField) && !isSuperUser) {//组织有权限，限制一下
            if (permissionOrgIds != null && !permissionOrgIds.isEmpty()) {
                filter.and(primaryField, "in", permissionOrgIds);
            } else {
                filter.and(primaryField, "=", -1L);
            }
        }
        // Only the primary key is loaded, since the id is the only thing the callers use.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(entity, primaryField, filter.toArray());
        if (dynObj != null) {
            return dynObj.getLong(primaryField);
        }
        return null;
    }

    /**
     * 在id列表中按该维度的过滤条件筛选，返回符合条件的id
     *
     * @param entityNumber
     * @param idList
     * @param baseFilter
     * @return
     */
    private List<Object> getIdByBaseFilter(String entityNumber, List<Object> idList, QFilter baseFilter) {
        // Returns the subset of the candidate ids that also satisfies the dimension's filter. It
        // may be empty, or hold several ids.
        QFilter filter = new QFilter("id", "in", idList).and(baseFilter);
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, filter.toArray(), null, -1);
    }

    /**
     * 初始化模型中的维度和度量，key:字段名称（小写），类型为：common、required、ordinary、calculation
     */
    private void initFieldAndFilterMap() {
        // Guards against rebuilding. If the model record is missing, the map stays null, so the
        // next call tries again.
        if (fieldInfoMap != null) {//防止重复调用
            return;
        }
        //获取模型id
        analysisModelId = this.getModelId();
        // getModelId throws KDBizException when the model id cannot be found, so a missing model
        // mapping aborts the import here.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(analysisModelId, "psa_analysismodel");
        if (obj == null) {
            return;
        }
        DynamicObjectCollection dimensionCol = obj.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureCol = obj.getDynamicObjectCollection("measure_entry");
        // The map is sized for every dimension and measure entry. A measure whose number equals a
        // dimension's number overwrites that dimension's entry.
        fieldInfoMap = new HashMap<>(dimensionCol.size() + measureCol.size());
        for (DynamicObject dimensionRow : dimensionCol) {
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            //维度编号
            String field = dimension.getString("number").trim().toLowerCase();
            //必要维度类型
            String necessityDim = dimensionRow.getString("necessity_dim");
            //维度类型
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            //维度源实体
            DynamicObject dimensionSource = (DynamicObject) dimension.get("dimensionsource");
            // This is the source entity of the dimension. It may be null, and it is replaced for
            // assistant data below.
            String entityNumber = dimensionSource != null ? dimensionSource.getString("number") : null;
            // Any non-empty necessity code makes the dimension required. beforeImportData demands
            // such columns in the template.
            String type = (necessityDim == null || necessityDim.isEmpty()) ? commonDimension : requiredDimension;
            //记录来源于星瀚预算、星瀚合并的维度
            if (ImportSystemSourceTypeEnum.EPM.getCode().equals(dimension.getString("systemsource"))) {
                if (epmColumnList == null) {
                    epmColumnList = new ArrayList<>(1);
                }
                epmColumnList.add(field);
            }
            if (ImportSystemSourceTypeEnum.BCM.getCode().equals(dimension.getString("systemsource"))) {
                if (bcmColumnList == null) {
                    bcmColumnList = new ArrayList<>(1);
                }
                bcmColumnList.add(field);
            }
            QFilter qfilter = null;
            // The necessity code decides which dimension is the org, period or account field. If
            // several entries carry the same code, the last one wins.
            if (necessityDim != null && !necessityDim.isEmpty()) {
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    orgField = field;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodField = field;
                    // Database and period-type dimensions count as base data periods.
                    // needCheckPeriod is set only for the two period entities named here.
                    if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
                        isPeriodBaseData = true;
                        if ("bd_period".equals(entityNumber) || "psa_analysisperiod".equals(entityNumber)) {
                            needCheckPeriod = true;
                        }
                    }
                    if (DimensionTypeEnum.DATE == dimensionType) {
                        isPeriodDateType = true;
                    }
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    accountField = field;
                }
            }
            // Database dimensions with a typefield are filtered on that field equal to group_id.
            // Assistant data dimensions are pointed at bos_assistantdata_detail and filtered by
            // their group, which is the entity initImportData compares against when exempting
            // accounts.
            if (DimensionTypeEnum.DATABASE == dimensionType) {
                String typeField = dimension.getString("typefield");
                Object groupId = dimension.get("group_id");
                if (StringUtils.isNotEmpty(typeField)) {
                    qfilter = new QFilter(typeField, "=", groupId);
                }
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                entityNumber = "bos_assistantdata_detail";
                Long groupId = (Long) dimension.get("assistantsource_id");
                qfilter = new QFilter("group", "=", groupId);
            }
            // common:普通维度
            // required:模型必要维度，如组织、期间、科目
            fieldInfoMap.put(field, new ThreeTuple<>(entityNumber, type, qfilter));
        }
        // Measures carry no filter and record their own entity type name. Anything whose type is
        // not the ordinary code is treated as a calculated measure.
        for (DynamicObject measureRow : measureCol) {
            DynamicObject measure = measureRow.getDynamicObject("measure");
            if (measure == null) {
                continue;
            }
            String field = measure.getString("number").trim().toLowerCase();
            String measureType = measure.getString("measuretype");
            String type = String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType) ? ordinaryMeasure : calculationMeasure;
            fieldInfoMap.put(field, new ThreeTuple<>(measure.getDataEntityType().getName(), type, null));
        }
        //获取当前用户组织权限，才数据过滤用
        long currUserId = RequestContext.get().getCurrUserId();
        // Super users skip the organization restriction in getMatchTypeBaseDataId. Everyone else
        // is limited to the organization ids loaded below.
        isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (!isSuperUser) {
            // Loads the organization ids the current user may use for the given app permission
            // item and form. getMatchTypeBaseDataId reads this list.
            permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "psa_anasystemsetting", "5F9KU1ZJOG3=");
        }
    }

    /**
     * 获取版本会计科目
     *
     * @param accountNumber
     * @param accountTableFilter
     * @param orgId
     * @param periodEndDate
     * @return
     */
    private Long getVersionAccount(String accountNumber, QFilter accountTableFilter, Long orgId, Date periodEndDate) {
        // Combines the organization's base data filter for bd_accountview, the account dimension's
        // filter, the account number and a date range test. It returns the first matching id, or
        // null.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter accountNumberFilter = new QFilter("number", "=", accountNumber);
        // Both bounds are inclusive. A version running from S to E matches when S ≤ periodEndDate
        // ≤ E, including a period ending exactly on E.
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate).and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = new QFilter[]{orgFilter, accountTableFilter, accountNumberFilter, dateFilter};
        // try-with-resources closes the DataSet. Any query error is logged and turns into a null
        // result, which callers treat as no valid account.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicMetaImportPlugin.getVersionAccount", "bd_accountview",
                "id", filters, null)) {
            if (dataSet != null && dataSet.hasNext()) {
                return dataSet.next().getLong("id");
            }
        } catch (Exception ex) {
            logger.error("FAFDynamicMetaImportPlugin getVersionAccount error", ex);
        }
        return null;
    }

    /**
     * 获得模型Id
     *
     * @return
     */
    private Long getModelId() {
        // The model id is cached in the page cache under cache_modelid. Only the first call
        // queries by the form id of the current view.
        try {
            String cacheModelid = this.getPageCache().get("cache_modelid");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            } else {
                String billFormId = this.getView().getFormShowParameter().getFormId();
                // If the query yields null, modelId.toString() throws, and like any other error
                // here it is rethrown as a KDBizException.
                Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
                //记录模型id到cache
                this.getPageCache().put("cache_modelid", modelId.toString());
                return modelId;
            }
        } catch (Exception ex) {
            throw new KDBizException(String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }
    }
}
