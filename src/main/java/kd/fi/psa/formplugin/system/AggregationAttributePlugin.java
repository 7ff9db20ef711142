/*
 * Lists the attributes of the entity named by the entityName custom parameter (bd_period's for
 * "PeriodAttributeShow"), one row each with shownumber and showname. btnok returns the selected
 * rows to the parent, which MeasureEdit joins into dimensionattrnb and dimensionattr.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Fills its entry once when the page data is created, then on btnok returns the selected rows.
 */
public class AggregationAttributePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityName = getView().getFormShowParameter().getCustomParam("entityName");
        // The alias PeriodAttributeShow maps to bd_period; any other value is used as the entity
        // number as it is.
        MainEntityType type = EntityMetadataCache.getDataEntityType("PeriodAttributeShow".equals(entityName) ? "bd_period" : entityName);
        for (IDataEntityProperty property : type.getProperties()) {
            // Only FieldProp properties are listed and id is left out, in the order getProperties
            // gives; a property named number yields a row with shownumber number and showname its
            // caption in the current locale.
            if (property instanceof FieldProp && !"id".equals(property.getName())) {
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("shownumber", property.getName(), row);
                getModel().setValue("showname", property.getDisplayName().getLocaleValue(), row);
            }
        }
    }

    /**
     * Handles btnok, the only click listener this plugin registers, without checking the control
     * key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        int[] rows = ((EntryGrid) getControl("entryentity")).getSelectRows();
        // With nothing selected a tip is shown and the dialog stays open.
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "AggregationAttributePlugin_0", "fi-psa-formplugin"));
            return;
        }
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        // The collection has the entry's row type and no parent; it gathers the entry rows at the
        // selected indexes in the order getSelectRows returns them.
        DynamicObjectCollection selected = new DynamicObjectCollection(entry.getDynamicObjectType(), null);
        for (int row : rows) {
            selected.add((DynamicObject) entry.get(row));
        }
        getView().returnDataToParent(selected);
        getView().close();
    }
}
