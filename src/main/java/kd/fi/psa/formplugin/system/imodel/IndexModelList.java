/*
 * Intercepts the delete operation on the index model list so that it runs only on a single
 * selected row and only after a confirmation dialog. The tip text depends on whether the selected
 * model's business wrapper reports existing data.
 */
package kd.fi.psa.formplugin.system.imodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;

/**
 * 指标模型列表
 */
public class IndexModelList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // A null or empty selection cancels silently, with no message.
            if (listSelectedData == null || listSelectedData.isEmpty()) {
                args.setCancel(true);
                return;
            }
            // Only single-row deletes are allowed; selecting two or more rows shows a tip and
            // cancels.
            if (listSelectedData.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "FAFIndexModelList_0", "fi-psa-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            // 非确认框回调触发时，先弹出删除确认
            if (!"MessageCallBackType".equals(operate.getParameter().get("sourceName"))) {
                // The primary key of the only selected row loads the model's business wrapper,
                // which is used here only to choose the tip text.
                Object pkvalue = listSelectedData.get(0).getPrimaryKeyValue();
                IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(pkvalue);
                String tips;
                // When exsitData() is true, the tip warns that already-synchronized data will also
                // be removed and cannot be restored.
                if (dynamic.exsitData()) {
                    tips = ResManager.loadKDString("删除指标模型会删除已同步数据且无法恢复，请确认是否删除？", "FAFIndexModelList_1", "fi-psa-formplugin", new Object[]{});
                } else {
                    tips = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "FAFIndexModelList_2", "fi-psa-formplugin", new Object[]{});
                }
                operate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                // The request is always cancelled in this branch, so this call deletes nothing;
                // the dialog holds the operation itself as its listener under the callback id
                // contentChange.
                args.setCancel(true);
            }
        }
    }
}
