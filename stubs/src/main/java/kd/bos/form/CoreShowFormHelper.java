/* Stand-in for the host platform: builds the show parameter of a list F7 (bos_listf7). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(billFormId);
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }
}
