/*
 * Adapts an index model record for value-tree use. It delegates table numbers and the
 * table-created flag to IndexModelBusinessDynamic and reads the necessary dimensions from the
 * model's dimension entry. It also turns a filter grid's condition into a FilterBuilder on the
 * model's data table, with the entity type looked up by getTableNumber.
 */
package kd.fi.psa.common.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;

/**
 * 价值树所用的指标模型（psa_indexmodel）：数据表、视图、必要维度字段与数据表上的过滤
 */
public class ModelBusinessDynamic {

    private final IndexModelBusinessDynamic indexModel;

    private ModelBusinessDynamic(DynamicObject indexModel) {
        this.indexModel = IndexModelBusinessDynamic.create(indexModel);
    }

    public static ModelBusinessDynamic create(DynamicObject indexModel) {
        return new ModelBusinessDynamic(indexModel);
    }

    public String getTableNumber() {
        return indexModel.getTableNumber();
    }

    public String getTableNumberView() {
        return indexModel.getTableNumberView();
    }

    public boolean isTableCreated() {
        return indexModel.isTableCreated();
    }

    /**
     * 必要维度（necessitydim：0 组织、1 期间）在数据表中的字段
     */
    public Map<String, String> getNecessaryDim() {
        Map<String, String> necessaryDim = new LinkedHashMap<>();
        for (DynamicObject row : indexModel.getDynamic().getDynamicObjectCollection(IndexModelBusinessDynamic.ENTRY_DIMENSION)) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Rows with no dimension or a blank necessity code are skipped. If two rows share a
            // code, the later row's dimension number replaces the earlier one. A row with code 0
            // and dimension number org yields key 0 mapped to org.
            if (dimension != null && StringUtils.isNotBlank(row.getString("necessitydim"))) {
                necessaryDim.put(row.getString("necessitydim"), dimension.getString("number"));
            }
        }
        return necessaryDim;
    }

    /**
     * 过滤表格在数据表上的过滤；校验时每个维度只允许一个成员值、条件间只允许“并且”，不满足返回 null
     */
    public FilterBuilder buildAndValidateFilter(FilterGrid filterGrid, boolean validate) {
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        // A missing condition is replaced by a new FilterCondition before validation and building.
        if (condition == null) {
            condition = new FilterCondition();
        }
        List<SimpleFilterRow> rows = condition.getFilterRow();
        if (validate) {
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow row = rows.get(i);
                boolean or = "1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic());
                // A row fails if it holds more than one value, or if its logic is or (code 1 or
                // the word or) and it is not the last row. Rows A with logic 0 then B with logic 1
                // pass; A with logic 1 then B fail.
                if (row.getValue().size() > 1 || (i < rows.size() - 1 && or)) {
                    return null;
                }
            }
        }
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(getTableNumber()), condition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }
}
