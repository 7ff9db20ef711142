/*
 * The mapping rows page embedded in a mapping relationship (psa_mappingrelationship). Its entry gets
 * one column per source and target dimension chosen on the parent, and its rows are read from the
 * parent entry's source and target JSON, keyed by dimension number.
 */
package kd.fi.psa.formplugin.system;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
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
import kd.fi.psa.common.base.dto.FAFMappingDimensionDTO;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.RelationShipMappingDimensionEnum;
import kd.fi.psa.common.base.helper.FAFMappingRelationShipDataHelper;

/**
 * Builds the entry's columns in getEntityType and fills its rows in afterCreateNewData, both from
 * the source-then-target dimension list that getDimensionDTOs reads from the parent model.
 */
public class AnaSystemMappingSettPlugin extends AbstractFormPlugin {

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
        for (FAFMappingDimensionDTO dimensionDTO : getDimensionDTOs()) {
            entryType.registerSimpleProperty(createField(dimensionDTO));
        }
        e.setNewEntityType(newType);
    }

    /**
     * Chooses the field kind from the dimension type: base data or assistant data becomes a
     * BasedataProp on the source entity number, DENUMS becomes a combo, and any other type,
     * including one getEnum does not match, becomes plain text.
     */
    private DynamicProperty createField(FAFMappingDimensionDTO dimensionDTO) {
        DynamicProperty field;
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA) {
            BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(dimensionDTO.getBaseDataSourceNumber());
            field = basedataProp;
        } else if (type == DimensionTypeEnum.DENUMS) {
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
        // The column is named by the field number, and afterCreateNewData uses that name's prefix
        // to pick which JSON to read.
        field.setName(dimensionDTO.getFieldNumber());
        field.setDisplayName(new LocaleString(dimensionDTO.getName()));
        // No default value is set here, so each field keeps its property type's own default.
        return field;
    }

    /**
     * 按上级单据分录中的源、目标维度JSON生成映射值行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // Rows are created and filled inside the model's beginInit and endInit bracket, so they
        // load as initial data.
        model.beginInit();
        // The parent's entry is also keyed entryentity; each of its rows gives one row here, in
        // the same order, even when both of its JSON texts are empty.
        for (DynamicObject parentRow : getView().getParentView().getModel().getEntryEntity(ENTRY_ENTITY)) {
            // A null text makes parseObject return null, which the check below turns into an
            // unfilled side.
            JSONObject source = JSON.parseObject(parentRow.getString("sourcedimtext"));
            JSONObject target = JSON.parseObject(parentRow.getString("targetdimtext"));
            int row = model.createNewEntryRow(ENTRY_ENTITY);
            // The dimension list is fetched again for every parent row.
            for (FAFMappingDimensionDTO dimensionDTO : getDimensionDTOs()) {
                // A field number starting with source, such as sourcedim1, reads the parent row's
                // sourcedimtext JSON; any other, such as targetdim1, reads targetdimtext.
                JSONObject values = dimensionDTO.getFieldNumber().startsWith("source") ? source : target;
                if (values != null) {
                    // The value is looked up by dimension number; a key missing from the JSON sets
                    // null.
                    model.setValue(dimensionDTO.getFieldNumber(), values.get(dimensionDTO.getNumber()), row);
                }
            }
        }
        model.endInit();
    }

    private List<FAFMappingDimensionDTO> getDimensionDTOs() {
        IDataModel parentModel = getView().getParentView().getModel();
        // Source dimensions come first and target dimensions after, which fixes the column order;
        // the new list keeps addAll from altering the list the helper returned.
        List<FAFMappingDimensionDTO> dimensionDTOs = new ArrayList<>(
            FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.SOURCE));
        dimensionDTOs.addAll(FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.TARGET));
        return dimensionDTOs;
    }
}
