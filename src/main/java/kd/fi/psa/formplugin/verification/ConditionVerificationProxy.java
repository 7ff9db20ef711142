/*
 * Adapts the generic condition-edit form for verification rules. When the form opens it hides the
 * expression tab and points the filter grid at the entity passed in the "entitynumber" parameter.
 * For gl_balance the grid is first cut down to balance, quantity and account columns. When the
 * source bill is psa_verificationrule, some status columns are then removed. During F7 selection
 * of assistant data, the lookup is limited to the group that the "analysismodel" parameter maps to
 * the field.
 */
package kd.fi.psa.formplugin.verification;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 条件编辑页面
 */
public class ConditionVerificationProxy extends IFAFConditionEditProxy {

    private static final Log logger = LogFactory.getLog(ConditionVerificationProxy.class);

    /**
     * Base field names, taken before the first dot, of the gl_balance columns kept by
     * setInitFilterGridCondition.
     */
    final List<String> contansList = Arrays.asList("account"
            , "beginfor", "debitfor", "creditfor", "endfor", "beginlocal", "debitlocal", "creditlocal", "endlocal"
            , "yeardebitfor", "yeardebitlocal", "yearcreditfor", "yearcreditlocal", "beginqty", "debitqty", "creditqty", "endqty"
            , "yeardebitqty", "yearcreditqty", "count"
    );

    @Override
    public void afterCreateNewData(EventObject e) {
        //表达式隐藏
        FAFConditionEdit.getView().setVisible(false, new String[]{"tabpageap_expression"});
        //筛选条件
        String entityNumber = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isNotBlank(entityNumber)) {

            FilterGrid filterGrid = (FilterGrid) FAFConditionEdit.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
            // Both branches act on the same "ffiltergrid" control. If sourcebill is
            // psa_verificationrule, colsHandle then removes the blocked columns from the reduced
            // gl_balance column list.
            if ("gl_balance".equals(entityNumber)) {
                FilterGrid initFilterGrid = setInitFilterGridCondition(FAFConditionEdit.getView());
                colsHandle(FAFConditionEdit.getView(), entityNumber, initFilterGrid);
            } else {
                colsHandle(FAFConditionEdit.getView(), entityNumber, filterGrid);
            }

        }
    }


    /**
     * Acts only on assistant-data lookups. "analysismodel" is a JSON map from field name to group
     * id, and a matching field adds a group = id filter. A dotted name such as "xxx.name" is
     * looked up as "xxx". A group id that is not numeric makes Long.valueOf throw.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        logger.info("PaConditionVerificationProxy beforeF7Select getRefEntityId " + beforeF7SelectEvent.getRefEntityId());
        if (!"bos_assistantdata_detail".equals(beforeF7SelectEvent.getRefEntityId())) {
            return;
        }
        Map<String, String> map = (Map<String, String>) JSON.parseObject((String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("analysismodel"), Map.class);
        String fieldName = beforeF7SelectEvent.getFieldName();
        if (fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }
        logger.info("PaConditionVerificationProxy beforeF7Select map " + map);
        if (map.containsKey(fieldName)) {
            List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
            qFilters.add(new QFilter("group", "=", Long.valueOf(map.get(fieldName))));
        }
    }

    /**
     * Stores the edit form in the inherited field that the event callbacks read the view from.
     */
    public ConditionVerificationProxy(FAFConditionEdit conditionEdit) {
        this.FAFConditionEdit = conditionEdit;
    }


    /**
     * Acts only when the form was opened with sourcebill "psa_verificationrule". A column is
     * dropped when any value in its map, not just its field name, equals one of the blocked names.
     * For gl_balance the columns are those the grid already holds, else all of the entity's.
     */
    private void colsHandle(IFormView view, String entityNumber, FilterGrid filterGrid) {
        Object sourceBill = view.getFormShowParameter().getCustomParam("sourcebill");
        if ("psa_verificationrule".equals(sourceBill)) {
            //添加屏蔽字段
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = "gl_balance".equals(entityNumber) ? filterGrid.getFilterColumns() : helper.getFilterColumns(entityType);
            //屏蔽列表
            ArrayList<String> objects = new ArrayList<>();
            objects.add("operationstatus");
            objects.add("del");
            objects.add("datastatus");
            Iterator<Map<String, Object>> iterator = cols.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                for (String columnName : objects) {
                    if (next.containsValue(columnName)) {
                        iterator.remove();
                    }
                }
            }
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }



    /**
     * 显示财务核算维度
     */
    private FilterGrid setInitFilterGridCondition(IFormView view) {
        EntityTypeUtil helper = new EntityTypeUtil();
        FilterGrid filterGrid = (FilterGrid) view.getControl("ffiltergrid");
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>(10);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_balance");
        filterGrid.setEntityNumber("gl_balance");
        List<Map<String, Object>> allFilterColumns = helper.getFilterColumns(entityType);
        for (Map<String, Object> fc : allFilterColumns) {
            String fieldName = String.valueOf(fc.get("fieldName"));
            int charIndex = fieldName.indexOf(".");//取第一个.前的值
            String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            if (contansList.contains(baseField)) {
                colMap.put(fieldName, fc);
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        return filterGrid;
    }


}
