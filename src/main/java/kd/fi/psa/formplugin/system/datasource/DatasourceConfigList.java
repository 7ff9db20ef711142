/*
 * Stops the list's delete operation whenever any selected row is a preset data source, and shows a
 * tip naming those sources. Other operations pass through unchanged.
 */
package kd.fi.psa.formplugin.system.datasource;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;

public class DatasourceConfigList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only the "delete" operation is checked, and it is cancelled as a whole if even one
        // selected row is preset.
        if ("delete".equals(operateKey) && isSystemExistValidation(listSelectedData)) {
            args.setCancel(true);
        }
    }

    private boolean isSystemExistValidation(ListSelectedRowCollection selectedRows) {
        // The helper gets the primary keys of all selected rows and returns the names or numbers
        // of the preset ones. An empty or null result lets the delete go ahead.
        List<String> isSystemDataSourceNameNumberList = FAFDataSourceConfigHelper.filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(selectedRows.getPrimaryKeyValues());
        if (!CollectionUtils.isEmpty(isSystemDataSourceNameNumberList)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("预置数据源“ %s” 不能被删除。", "FAFDatasourceConfigList_0", "fi-psa-formplugin", new Object[0]),
                    String.join(",", isSystemDataSourceNameNumberList)));
            return true;
        }
        return false;
    }
}
