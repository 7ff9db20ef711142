/*
 * Opens the detail of a dimension sync log from the log list. After the syndetail operation, the
 * first selected row's primary key is passed as dimlogid to the psa_dimsynlogdetail form, which
 * opens as a modal dialog. Any exception is rethrown through PluginExceptionHelper.
 */
package kd.fi.psa.formplugin.system;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class DimensionSynlogListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operKey = args.getOperateKey();

        try {
            if ("syndetail".equals(operKey)) {
                BillList control = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = control.getSelectedRows();
                // Only the first selected row is used, and the cast requires the list's primary
                // key to be a Long.
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                openDetailForm(primaryKeyValue);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 打开维度同步日志详情
     */
    private void openDetailForm(Long primaryKeyValue) {
        // The detail form receives only the log id and loads its own data from it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_dimsynlogdetail");
        showParameter.setCustomParam("dimlogid", primaryKeyValue);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


}
