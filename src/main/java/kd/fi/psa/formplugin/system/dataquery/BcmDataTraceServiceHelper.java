/*
 * Builds the parameters for a consolidation data trace and opens the trace page for one analysis
 * model record. getBcmTraceParams reads the model's table name and dimension entries, then keys
 * those dimensions by their dimensionsource with getColDimMapsByIds. It then loads the record and
 * reads its account member id from the column of the dimension sourced from bcm_accountmembertree.
 * From that account it resolves the consolidation model and the joint query template.
 * buildBcmMembers turns every dimension column of the record into a group-to-member map. An empty
 * map means nothing could be resolved, and callers test for that before calling
 * showBcmDataTraceFrom.
 */
package kd.fi.psa.formplugin.system.dataquery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BcmDataTraceServiceHelper {
    public static final String BCM_ACCOUNTMEMBERTREE = "bcm_accountmembertree";
    public static final String BCMDATATRACE = "BCMDATATRACE";
    public static final String BCM_JOINTQUERY = "bcm_jointquery";

    public static final String MODELID = "modelId";
    public static final String TEMPLATEID = "templateId";
    public static final String DIMMEMBERMAP = "dimMemberMap";
    public static final String _ID = ".id";

    /**
     * Returns an empty map when the analysis model is not found or any resolved id is null or
     * zero; otherwise it holds exactly MODELID, TEMPLATEID and DIMMEMBERMAP.
     */
    public static Map<String, Object> getBcmTraceParams (Long paAnaModelId, Long dataPkId) {
        Map<String, Object> customParams = new HashMap<String, Object>(12);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("psa_analysismodel", "tablenumberview, dimension_entry.dimension, " +
                        "analysis_system, databasetype", new QFilter[]{new QFilter("id", "=", paAnaModelId)});
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            return customParams;
        }

        // 取分析模型上的表名
        DynamicObject anamodel_dy = dynamicObjectCollection.get(0);

        //上下文信息
        String tableNumber = anamodel_dy.getString("tablenumberview");
        // The dimension id is collected from every returned row, not just the first, so every
        // dimension entry of the model is looked up.
        List<Long> dimIds = dynamicObjectCollection.stream().map(v -> v.getLong("dimension_entry.dimension"))
                .collect(Collectors.toList());
        // <string dimensionSource,DynamicObject dimension>
        Map<String, DynamicObject> colDimMaps = getColDimMapsByIds(dimIds);
        // Only the dimension whose source is the account member tree identifies the account column
        // of the record.
        DynamicObject colDimDy = colDimMaps.get(BCM_ACCOUNTMEMBERTREE);
        // The ".id" suffix applies only to the else branch, so a model without an account
        // dimension gets an empty column name, not ".id".
        String colNumber = colDimDy == null ? "" : colDimDy.getString("number") + _ID;

        // 获取分析模型数据
        DynamicObject dataDitail = BusinessDataServiceHelper.loadSingle(tableNumber, new QFilter[]{new QFilter("id", "=", dataPkId)});
        if (colDimDy == null || dataDitail == null) {
            return customParams;
        }

        //构建科目成员ID
        Long accountId = dataDitail.getLong(colNumber);
        // Both lookups fall back to 0 when no row matches, so the check below treats a missing
        // model or template like a missing account.
        Long bcmModelId = getBcmModelByAccoutId(accountId);
        Long templateId = getTmpIdByAccountId(accountId);
        if (isEmptyLong(accountId) || isEmptyLong(bcmModelId) || isEmptyLong(templateId)) {
            return customParams;
        }

        //构建BCM维度成员
        Map<String, Long> dimMembers = buildBcmMembers(colDimMaps, dataDitail);
        // The keys here are the contract with the bcm_jointquery page opened by
        // showBcmDataTraceFrom.
        customParams.put(MODELID, bcmModelId);
        customParams.put(TEMPLATEID, templateId);
        customParams.put(DIMMEMBERMAP, dimMembers);
        return customParams;
    }


    public static void showBcmDataTraceFrom(IFormView view, Map<String, Object> customParams) {
        // 构建数据追溯展示窗口参数
        FormShowParameter fs = new FormShowParameter();
        fs.setFormId(BCM_JOINTQUERY);
        // The page id is the caller's page id plus fixed constants, so each calling view always
        // produces the same id for this page.
        fs.setPageId(view.getPageId() + BCMDATATRACE + BCM_JOINTQUERY);
        fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fs.setCustomParams(customParams);
        view.showForm(fs);
    }


    /**
     * Returns the template configured for this account in psa_jointqueryconfig, or 0 when there is
     * no such configuration.
     */
    public static Long getTmpIdByAccountId(Long accountId) {
        DynamicObject dy = QueryServiceHelper.queryOne("psa_jointqueryconfig", "template",
                new QFilter[]{new QFilter("account", "=", accountId)});
        return dy == null ? 0 : dy.getLong("template");
    }


    /**
     * Only rows whose typefield is "dimension" are kept. When two dimensions share a source, the
     * merge function keeps the first one the query returned.
     */
    public static Map<String, DynamicObject> getColDimMapsByIds(List<Long> dimIds) {
        // <string dimensionSource,DynamicObject dimension>
        return QueryServiceHelper.query("psa_dimension", "number,dimensionsource,typefield,group", (new QFilter[]{new QFilter("id", "in", dimIds)})).stream()
                .filter(v -> StringUtils.equals("dimension", v.getString("typefield")))
                .collect(Collectors.toMap(k -> k.getString("dimensionsource"), v -> v, (o1, o2) -> o1));
    }


    /**
     * Reads the model of the account member. A missing member yields 0, which isEmptyLong treats
     * as absent.
     */
    public static Long getBcmModelByAccoutId(Long accountId) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_accountmembertree", "model", new QFilter[]{new QFilter("id", "=", accountId)});
        return dy == null ? 0 : dy.getLong("model");
    }

    /**
     * Each dimension's column is its number plus ".id", and the map key is the dimension's group.
     * For example, a dimension with number "entity" and group 7 whose record holds 1001 in
     * entity.id adds 7→1001.
     */
    public static Map<String, Long> buildBcmMembers(Map<String, DynamicObject> colDimMaps, DynamicObject dataDitail){
        Map<String, Long> dimMembers = new HashMap<String, Long>( 12);
        for (Map.Entry<String, DynamicObject> entry : colDimMaps.entrySet()) {
            DynamicObject dy = entry.getValue();
            String col = dy.getString("number") + _ID;
            String dimId = dy.getString("group");
            try {
                Long memberId = dataDitail.getLong(col);
                // Null and zero member ids are left out, so the map only carries dimensions that
                // have a value.
                if (memberId != null && memberId != 0L) {
                    dimMembers.put(dimId, memberId);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return dimMembers;
    }

    /**
     * A null value and zero are both treated as absent.
     */
    public static Boolean isEmptyLong(Long _longVal){
        return _longVal == null || _longVal == 0L;
    }

}
