/* Stand-in for the host platform: the F7 of a base-data field. Its listeners may cancel it or add filters;
 * the list F7 then opens, and the rows the user picks are set on the field. */
package host;

import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * Opens the list F7 of a base-data field on the given row, or on the entry's current row when row
 * is negative; listeners may cancel or add filters, and picked keys are set on that row unless a
 * listener already set a close callback.
 */
public final class F7 {
    private F7() {
    }

    public static void open(View view, String field, int row) {
        IDataEntityProperty p = view.getModel().getProperty(field);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
            : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (entity == null) {
            throw new IllegalArgumentException(field + " is not a base-data field");
        }
        String entry = view.model.entryOf(field);
        int r = row >= 0 ? row : entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, r);
        }
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(entity);
        sp.setLookUp(true);
        sp.setMultiSelect(p instanceof MulBasedataProp);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, r, sp);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Runtime.print("  F7 of " + field + " cancelled");
            return;
        }
        sp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        Consumer<Object> setField = data -> {
            if (data instanceof ListSelectedRowCollection) {
                Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
                view.getModel().setValue(field, p instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0], r);
            }
        };
        if (sp.getCloseCallBack() == null) {
            sp.setCloseCallBack(new CloseCallBack(setField, "f7_" + field));
        }
        Runtime.show(sp, view);
    }
}
