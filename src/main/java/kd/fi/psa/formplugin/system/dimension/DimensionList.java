/*
 * Backs the dimension list page of an analysis system. The list is limited to the system id passed
 * in the form's anaSystemId custom parameter, and permission is checked before the page opens.
 * Toolbar clicks open picker dialogs, each with a close callback whose action id equals the
 * toolbar key, so closedCallBack can route the returned selection to the matching import.
 * Assistant-data and accounting-category imports build psa_dimension objects through a shared
 * template builder, save them and refresh the view, while EPM/BCM imports only report the
 * ResultDTO handed back. Successful deletes and EPM/BCM imports also refresh a parent
 * psa_anasystemconfig view.
 */
package kd.fi.psa.formplugin.system.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.dto.ResultDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.ImportDimensionTypeEnum;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.template.FAFDynamicObjectTemplate;
import kd.fi.psa.common.base.template.FAFFrameworkTemplate;
import kd.fi.psa.common.base.template.FAFTemplate;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.param.FAFDimensionSelect;
import kd.fi.psa.util.BaseDataUtil;

/**
 * List Page of Dimension
 */
public class DimensionList extends AbstractListPlugin {

    /**
     * Used on the save and number-check paths to log failures.
     */
    private static final Log logger = LogFactory.getLog(DimensionList.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // Permission is checked against psa_anasystemsetting; a refused check cancels the
            // opening and shows the message OrgHelper builds for the same form.
            if (!OrgHelper.checkPermission(showParameter, "psa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what makes itemClick receive the custom import buttons;
        // without it those buttons do nothing.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // anaSystemId is read as a Long; null or 0 adds no filter, so the list then shows
        // dimensions of every system.
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            // Hands the current system to the dimension form opened from this list under the key
            // "system".
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each key is reused as the close-callback action id, so closedCallBack can tell the
        // pickers' results apart.
        switch (itemKey) {
            case "importdatafromasstact":
                showAsstactF7Page();
                break;
            case "epm":
            case "bcm":
                // 导入EPM/BCM维度
                showDimensionSelect(itemKey);
                break;
            case "bd_asstacttype":
                showf7_bd_asstacttype();
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete refreshes the parent; a failed delete leaves it unchanged.
        if("delete".equals(operateKey) && operationResult.isSuccess()){
            IFormView parentView = getView().getParentView();
            if(parentView != null && "psa_anasystemconfig".equals(parentView.getEntityId())){
                // updateView refreshes the parent on the server, and sendFormAction pushes those
                // changes to the parent's client view.
                parentView.updateView();
                getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        try {
            String actionId = closedCallBackEvent.getActionId();
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data means the picker was closed without a selection, so no import runs.
            if ("importdatafromasstact".equals(actionId)) {
                // 从辅助资料中导入
                if (returnData != null) {
                    // 辅助资料导入维度
                    importDimensionFromAsstact(returnData);
                    getView().updateView();
                }
            } else if("bd_asstacttype".equals(actionId)){
                if (returnData != null) {
                    importFromBdAsstacttype(returnData);
                    getView().updateView();
                }
            } else if (null != returnData && ("epm".equals(actionId) || "bcm".equals(actionId))) {
                // 导入EPM/BCM 维度
                IFormView parentView = getView().getParentView();
                // The parent is refreshed before the result is inspected, so this also happens
                // when the import reported an exception.
                if(parentView != null && "psa_anasystemconfig".equals(parentView.getEntityId())){
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                }
                // For the EPM/BCM action ids the return data is cast to ResultDTO.
                ResultDTO result = (ResultDTO)returnData;
                if(result.isExceptionInterrupt()){
                    getView().showMessage(ResManager.loadKDString("导入维度发生异常，请联系相关人员排查。", "FAFDimensionList_4", "fi-psa-formplugin", new Object[0]));
                }else{
                    int success = result.getSuccess();
                    int failure = result.getFailure();
                    String message = result.getMessage();
                    // Example: success 5, failure 0 and a null message show only the count 5;
                    // success 3 with failure 1, or any non-null message, show all three values.
                    if(failure == 0 && message == null){
                        getView().showMessage(String.format(ResManager.loadKDString("维度保存成功。（成功数：%d）", "FAFDimensionList_5", "fi-psa-formplugin", new Object[0]), success));
                    }else{
                        getView().showMessage(String.format(ResManager.loadKDString("成功条数：%1$d；失败条数：%2$d；原因：%3$s", "FAFDimensionList_6", "fi-psa-formplugin", new Object[0]), success, failure, message));
                    }
                }
                // Reloads the list rows so newly saved dimensions appear.
                getView().invokeOperation("refresh");
            }
        } catch (Exception ex) {
            // Every exception from the imports ends here, including the RuntimeException rethrown
            // after a failed save, and is shown as a notification instead of propagating.
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    /**
     * 辅助资料导入维度
     * @param returnData 返回数据
     */
    private void importDimensionFromAsstact(Object returnData) {
        // returnData is the row selection returned by the ai_asstacttype picker.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;

        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // The map is keyed by primary key and read from cache.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "ai_asstacttype");

        // 存在的维度编码
        DynamicObjectCollection dbNumberDys = QueryServiceHelper.query(
                "psa_dimension",
                "number",
                new QFilter("system", "=", getAnaCurrentSystemId()).toArray());

        // These are the stored numbers of the current system; buildAndSaveDimensionThroughImport
        // compares them with the prefixed, lower-cased import numbers.
        List<String> dimensionNumbersOfCurrentSystem = new ArrayList<>(16);
        for (DynamicObject dbNumberDy : dbNumberDys) {
            dimensionNumbersOfCurrentSystem.add(dbNumberDy.getString("number"));
        }

        // 保存数据
        if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
            // An empty map skips both the save and the duplicate message.
            buildAndSaveDimensionThroughImport(dynamicObjectMap, dimensionNumbersOfCurrentSystem);
        }
    }

    /**
     * 通过导入的辅助资料数据来 构建维度，并保存
     *
     * @param dynamicObjectMap                辅助资料基础数据
     * @param dimensionNumbersOfCurrentSystem 当前体系中已存在的维度编码
     */
    private void buildAndSaveDimensionThroughImport(Map<Object, DynamicObject> dynamicObjectMap,
                                                    List<String> dimensionNumbersOfCurrentSystem) {
        // Localized captions used for the two entry rows that every imported dimension gets.
        String nameLocalStr = FAFFrameworkTemplate.getName();
        String numberLocalStr = FAFFrameworkTemplate.getNumber();

        List<String> existDimensionNumberList = new ArrayList<>();
        // "1" is written as systemsource on every dimension built on this path.
        FAFTemplate.Builder builder1 = newDimensionBuilder("1");
        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            Object id = dynamicObject.get("id");
            String datatype = dynamicObject.getString("datatype");
            String name = dynamicObject.getString("name");
            // Example: number "Dept" becomes "psa_dept" before the duplicate check.
            String number = getImportDimensionNumber(dynamicObject.getString("number"));
            // Names are cut to 100 characters; a null name becomes an empty string.
            String nameStr = name == null ? "" : name.substring(0, Math.min(name.length(), 100));

            // (以体系为维度对维度编码进行校验)存在相同维度编码的数据导入不进来
            if (dimensionNumbersOfCurrentSystem.contains(number)) {
                existDimensionNumberList.add(nameStr + '[' + number + ']');
                continue;
            }
            // Each array has one slot per entry in the field list set in newDimensionBuilder, in
            // order: number, name, dimensiontype, dimensionsource, assistantsource,
            // asstacttype_id, bd_asstacttype_id, then the entry rows of three values each. Data
            // types outside these cases add no row.
            switch (ImportDimensionTypeEnum.getEnumByCode(datatype)) {
                case BASE_DATA:
                    // Base data fills dimensionsource from valuesource_id and leaves
                    // assistantsource and bd_asstacttype_id at 0, with the picked row's id in
                    // asstacttype_id.
                    builder1.addValues(new Object[]{
                            number,
                            nameStr,
                            String.valueOf(FAFDimensionTypeEnum.DATABASE.getCode()),
                            dynamicObject.get("valuesource_id"), 0, id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'},
                                    new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                case ASSISTANT_DATA:
                    // Assistant data leaves dimensionsource empty and fills assistantsource from
                    // assistanttype_id.
                    builder1.addValues(new Object[]{
                            number,
                            nameStr,
                            String.valueOf(FAFDimensionTypeEnum.ASSISTANTDATA.getCode()),
                            "", dynamicObject.get("assistanttype_id"), id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'},
                                    new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                case BOOL:
                case TEXT:
                    // Bool and text share one shape with no source.
                    builder1.addValues(new Object[]{
                            number,
                            nameStr,
                            String.valueOf(FAFDimensionTypeEnum.OTHER.getCode()),
                            "", 0, id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'},
                                    new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                default:
                    break;
            }
        }
        try {
            // All rows are saved in one call, which also runs when every selected row was skipped.
            SaveServiceHelper.save( builder1.finish().getDynamicObjects());
        }catch (Exception ex){
            logger.error("[buildAndSaveDimensionThroughImport] e：", ex.getMessage());
            // checkNumber shows its own message and returns false when it finds clashing numbers,
            // so the method returns quietly; when it finds none, the failure has another cause and
            // is rethrown for closedCallBack.
            if( !checkNumber(builder1)){
                return;
            }
            throw new RuntimeException("data error more! [ex]:" + ex.getMessage());
        }

        // Skipped rows are reported only after a successful save, joined by a full-width comma and
        // named with the current system's name.
        if(!CollectionUtils.isEmpty(existDimensionNumberList)){
            DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache("psa_anasystemsetting",
                    "number,name",
                    new QFilter("id", "=", getAnaCurrentSystemId()).toArray());
            getView().showErrorNotification(String.format(ResManager.loadKDString("维度“%1$s”的数据在体系“%2$s”中已存在，不允许重复。", "FAFDimensionList_3", "fi-psa-formplugin", new Object[0]), StringUtils.join(existDimensionNumberList.toArray(), "，"), anaSystem.getString("name")));
        }
    }

    /**
     * 检测是否有编号重复
     */
    private Boolean checkNumber(FAFTemplate.Builder builder){
        // Re-reads the current system's numbers after a failed save, then splits the builder's
        // numbers into repeats within the batch and first occurrences already in the database.
        // Returns false when either list is non-empty, and true when neither clash is found or
        // anything throws.
        try {
            if(builder == null || builder.finish() == null) {
                return true;
            }
            DynamicObject[] dynamicObjects = builder.finish().getDynamicObjects();
            DynamicObjectCollection dbNumberDys = QueryServiceHelper.query(
                    "psa_dimension",
                    "number",
                    new QFilter("system", "=", getAnaCurrentSystemId()).toArray());

            List<String> duplicateNumbers = new ArrayList<>(16);
            List<String> existInDbNumbers = new ArrayList<>(16);

            Set<String> numberSet = new HashSet<>(16);
            Set<String> dbNumberSet = new HashSet<>(16);
            for (DynamicObject dbNumber : dbNumberDys) {
                dbNumberSet.add(dbNumber.getString("number"));
            }

            // Example: batch numbers a, b, a, a with database numbers {b} give duplicateNumbers
            // [a], added once, and existInDbNumbers [b]; only a number's first occurrence is
            // compared with the database.
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                if(!numberSet.add(number) ){
                    if(!duplicateNumbers.contains(number)){
                        duplicateNumbers.add(number);
                    }
                }else{
                    if(dbNumberSet.contains(number)){
                        existInDbNumbers.add(number);
                    }
                }
            }

            // In-batch repeats are reported first; database clashes are reported only when there
            // are none.
            if(!duplicateNumbers.isEmpty()){
                String joinStr = StringUtils.join(duplicateNumbers.toArray(), ",");
                getView().showMessage(String.format(ResManager.loadKDString("维度编号重复：%s", "FAFDimensionList_8", "fi-psa-formplugin", new Object[0]), joinStr));
                logger.error("[buildAndSaveDimensionThroughImport] [no] database error-number:", joinStr);
                return false;
            }

            if (!existInDbNumbers.isEmpty()){
                String joinStr = StringUtils.join(existInDbNumbers.toArray(), ",");
                logger.error("[buildAndSaveDimensionThroughImport] [yes] database error-number:", joinStr);
                getView().showMessage(String.format(ResManager.loadKDString("维度编号重复：%s", "FAFDimensionList_8", "fi-psa-formplugin", new Object[0]), joinStr));
                return false;
            }

            return true;
        }catch (Exception ex){
            logger.error("[buildAndSaveDimensionThroughImport] e：", ex.getMessage());
            return true;
        }
    }

    /**
     * 为编号加上前缀，并截取至25位小写
     */
    private String getImportDimensionNumber(String number){
        // Example: "ABCDEFGHIJKLMNOPQRSTUVWXYZ" becomes "psa_" plus its first 21 letters in lower
        // case, 25 characters in all; a null number yields "psa_null" through string
        // concatenation.
        String numberWithPrefix = "psa_" + number;
        return numberWithPrefix.substring(0, Math.min(numberWithPrefix.length(), 25)).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 设置维度公共字段值
     * */
    private FAFTemplate.Builder newDimensionBuilder(String systemsource) {
        // The put values are shared by every row the builder receives, and the system object is
        // loaded once per builder from the current system id.
        return FAFDynamicObjectTemplate
                .create("psa_dimension")
                .propsCommon()
                .put("isdefault", "0")
                .put("system", BusinessDataServiceHelper.loadSingle(getAnaCurrentSystemId(), "psa_anasystemsetting"))
                .put("typefield", "")               // 指标字段
                .put("grouptype", "")               // 对应分组指标
                .put("group", 0)                    // 维度分组
                .put("systemsource", systemsource)   // 来源体系
                .template()
                .setFields(new Object[]{
                        "number",
                        "name",
                        "dimensiontype",
                        "dimensionsource",
                        "assistantsource",
                        "asstacttype_id",
                        "bd_asstacttype_id",
                        new Object[]{"fieldnumber", "fieldname", "datatype", "dimensionentryentity"}
                });
    }

    /**
     * 获取当前所在的体系ID
     * @return 体系ID
     */
    private Long getAnaCurrentSystemId(){
        // Same custom parameter that setFilter reads; null when the page was opened without it.
        return (Long)getView().getFormShowParameter().getCustomParam("anaSystemId");
    }

    /**
     * 从基础资料辅助核算类别导入维度
     */
    private void importFromBdAsstacttype(Object returnData){
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;

        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // Loaded with the full bd_asstacttype entity type rather than from cache.
        DynamicObject[] bdAsstacttypes = BusinessDataServiceHelper
                .load(primaryKeyValues, EntityMetadataCache.getDataEntityType("bd_asstacttype"));

        // "4" is written as systemsource here, against "1" on the assistant-data path.
        FAFTemplate.Builder builder = newDimensionBuilder("4");
        for(DynamicObject dynamicObject : bdAsstacttypes){
            Object id = dynamicObject.get("id");
            // Example: "Customer" becomes "gl_customer", cut to 25 characters. No check against
            // existing numbers is made here; the picker already hides categories used by this
            // system, and the save operation reports other failures.
            String nubmerStr = "gl_" + dynamicObject.getString("number");
            String number = nubmerStr.substring(0, Math.min(nubmerStr.length(), 25)).toLowerCase(Locale.ENGLISH);
            String nameStr = dynamicObject.getString("name");
            // A null name falls back to the generated number.
            String name = nameStr == null ? number : nameStr.substring(0, Math.min(nameStr.length(), 100));
            String valuetype = dynamicObject.getString("valuetype");
            // Here the picked id goes in the bd_asstacttype_id slot and asstacttype_id stays 0,
            // the reverse of the assistant-data import. Value types other than "1", "2" and "3"
            // add no row.
            if("1".equals(valuetype)){
                builder.addValues(new Object[]{
                        number,
                        name,
                        FAFDimensionTypeEnum.DATABASE.getCode(),
                        dynamicObject.getDynamicObject("valuesource"), 0, 0, id,
                        new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(), '5'},
                                new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}});
            }else if("2".equals(valuetype)){
                builder.addValues(new Object[]{
                        number,
                        name,
                        FAFDimensionTypeEnum.ASSISTANTDATA.getCode(),
                        "", dynamicObject.getString("assistanttype_id"), 0, id,
                        new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(), '5'},
                                new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}});
            }else if("3".equals(valuetype)){
                // Dimensions of value type "3" get no entry rows.
                builder.addValues(new Object[]{
                        number,
                        name,
                        FAFDimensionTypeEnum.OTHER.getCode(),
                        "", 0, 0, id,new Object[0]});
            }
        }

        FAFDynamicObjectTemplate template = builder.finish();
        // Saved through the save operation, so on failure its OperationResult carries the messages
        // shown to the user.
        OperationResult operationResult
                = OperationServiceHelper.executeOperate("save",
                "psa_dimension", template.getDynamicObjects(), OperateOption.create());

        if(!operationResult.isSuccess()){
            getView().showOperationResult(operationResult);
        }else{
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。","FAFDimensionList_7", "fi-psa-formplugin", new Object[0]));
        }
    }

    /**
     * 从辅助资料导入维度的弹出框信息
     */
    private void showAsstactF7Page() {
        // The "importdatafromasstact" custom param and callback id tie the picker's return to the
        // matching closedCallBack branch.
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("ai_asstacttype", true, "");
        fsp.setCustomParam("systemimport", "importdatafromasstact");
        fsp.setCloseCallBack(new CloseCallBack(this, "importdatafromasstact"));
        // Offers only enabled rows whose datatype code is one listed by
        // ImportDimensionTypeEnum.getCodeList.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("datatype", "in", ImportDimensionTypeEnum.getCodeList());
        fsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), null));
        getView().showForm(fsp);
    }

    /**
     * 从基础资料-辅助核算类别导入维度
     */
    private void showf7_bd_asstacttype(){
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("bd_asstacttype", true, "");
        fsp.setCloseCallBack(new CloseCallBack(this, "bd_asstacttype"));
        // Selects the categories already referenced by a dimension of the current system.
        QFilter qFilter = new QFilter("system", "=", getAnaCurrentSystemId()).and("bd_asstacttype", "is not null", null);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.dimension", "psa_dimension", "bd_asstacttype", qFilter.toArray(), null)){
            Set<Object> list = new HashSet<>();
            for (Row row : dataSet) {
                list.add(row.get("bd_asstacttype"));
            }
            // Adds the "not in" filter so a category already imported into this system cannot be
            // picked again.
            fsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
        }
        getView().showForm(fsp);
    }

    /**
     * 根据类型显示对应的维度选择弹出框
     */
    private void showDimensionSelect(String importTypeKey) {
        // closedCallBack handles the result only under the action id "epm" or "bcm".
        FAFDimensionSelect.showDimension(this, importTypeKey, importTypeKey);
    }
}
