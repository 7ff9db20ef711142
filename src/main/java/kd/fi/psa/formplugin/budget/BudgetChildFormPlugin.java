/*
 * The dimension rows page embedded in a dimension budget (psa_indexbudget). Its entry gets one
 * column per dimension of the parent's AI semantic index plus the budget target, and its rows are
 * read from the parent's dimensiondetail_tag JSON, keyed by dimension number.
 */
package kd.fi.psa.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.business.base.budget.AgentIndexBudgetHelper;
import kd.fi.psa.business.base.budget.dto.AgentIndexBudgetDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * Builds the entry's columns in getEntityType and fills its rows in afterCreateNewData, both from
 * the dimension list that getDimensionDTOs reads through the parent view.
 */
public class BudgetChildFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Adds the columns to a clone of the original entity type and hands the clone back through
     * setNewEntityType as this page's entity type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType newType;
        try {
            newType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException ex) {
            // Only the message of the clone failure is kept in the KDBizException.
            throw new KDBizException(ex.getMessage());
        }
        // The form must declare an entry keyed entryentity for the columns to be registered on it.
        EntryType entryType = (EntryType) newType.getAllEntities().get(ENTRY_ENTITY);
        // With no index chosen on the parent the list is empty, and the entry keeps only its
        // declared columns.
        for (AgentIndexBudgetDTO dimensionDTO : getDimensionDTOs()) {
            entryType.registerSimpleProperty(createField(dimensionDTO));
        }
        e.setNewEntityType(newType);
    }

    /**
     * Chooses the field kind from the dimension type: base data or assistant data becomes a
     * BasedataProp pointing at the dimension's source entity number, DENUMS becomes a combo, and
     * any other type, including one getEnum does not match, becomes plain text.
     */
    private DynamicProperty createField(AgentIndexBudgetDTO dimensionDTO) {
        DynamicProperty field;
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
        if (type == FAFDimensionTypeEnum.DATABASE || type == FAFDimensionTypeEnum.ASSISTANTDATA) {
            BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(dimensionDTO.getBaseDataSourceNumber());
            field = basedataProp;
        } else if (type == FAFDimensionTypeEnum.DENUMS) {
            ComboProp comboProp = new ComboProp();
            List<ValueMapItem> items = new ArrayList<>();
            for (Map.Entry<String, String> item : dimensionDTO.getEnumMap().entrySet()) {
                // Each enum map key becomes the stored item value and its map value the caption,
                // in the map's iteration order.
                items.add(new ValueMapItem("", item.getKey(), new LocaleString(item.getValue())));
            }
            comboProp.setComboItems(items);
            field = comboProp;
        } else {
            field = new TextProp();
        }
        // The column is named by the field number, while the row JSON is keyed by the dimension
        // number; afterCreateNewData relies on both.
        field.setName(dimensionDTO.getFieldNumber());
        field.setDisplayName(new LocaleString(dimensionDTO.getName()));
        // 未填的维度为空值，预算目标值为空文本
        if (!AgentIndexBudgetHelper.TARGET.equals(dimensionDTO.getNumber())) {
            field.setDefValue(null);
        }
        return field;
    }

    /**
     * 按上级单据的维度明细JSON生成行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent's dimensiondetail_tag holds a JSON array with one object per row; with no
        // text to parse, parseArray yields null and the entry stays empty.
        JSONArray rows = JSON.parseArray((String) getView().getParentView().getModel().getValue("dimensiondetail_tag"));
        if (rows == null) {
            return;
        }
        IDataModel model = getModel();
        List<AgentIndexBudgetDTO> dimensionDTOs = getDimensionDTOs();
        // Rows are created and filled inside the model's beginInit and endInit bracket, so they
        // load as initial data.
        model.beginInit();
        // One entry row per array element, in array order; for example [{"D1":"A"},{"D1":"B"}]
        // yields two rows whose D1 column holds A, then B.
        for (Object rowValues : rows) {
            int row = model.createNewEntryRow(ENTRY_ENTITY);
            for (AgentIndexBudgetDTO dimensionDTO : dimensionDTOs) {
                // A dimension number missing from a row's object gives null from get, so that cell
                // is set to null.
                model.setValue(dimensionDTO.getFieldNumber(), ((JSONObject) rowValues).get(dimensionDTO.getNumber()), row);
            }
        }
        model.endInit();
    }

    /**
     * Called by both getEntityType and afterCreateNewData, and each call fetches the list again by
     * the parent's index id.
     */
    private List<AgentIndexBudgetDTO> getDimensionDTOs() {
        DynamicObject index = (DynamicObject) getView().getParentView().getModel().getValue("index");
        return index == null ? new ArrayList<>() : AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
    }
}
