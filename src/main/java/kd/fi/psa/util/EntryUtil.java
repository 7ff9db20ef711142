/*
 * Runs a callback over the selected rows of an entry grid and returns their indices. selectToDo
 * gets the grid control by entityName and reads its selected row indices. It then loads each row's
 * DynamicObject from the grid's model under the same entityName, so the control key and the entry
 * entity key must match.
 */
package kd.fi.psa.util;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntryUtil {
    /**
     * 选中分录行进行处理
     *
     * @param abstractFormPlugin
     * @param entityName
     * @param comsumer
     * @return
     */
    public static int[] selectToDo(AbstractFormPlugin abstractFormPlugin, String entityName, Consumer<DynamicObject> comsumer) {
        EntryGrid entryGrid = (EntryGrid) abstractFormPlugin.getView().getControl(entityName);
        int[] selectedRow = entryGrid.getSelectRows();
        // With no consumer, the row entities are not loaded at all and only the indices are
        // returned.
        if (comsumer == null) {
            return selectedRow;
        }
        IDataModel model = entryGrid.getModel();
        // Rows are visited in the order getSelectRows returns them, and the same array is returned
        // unchanged.
        for (int i = 0; i < selectedRow.length; i++) {
            DynamicObject entryRow = model.getEntryRowEntity(entityName, selectedRow[i]);
            comsumer.accept(entryRow);
        }
        return selectedRow;
    }
}
