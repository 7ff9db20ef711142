/*
 * Limits a list of sync data schemes to the analysis system whose id arrives as the "anaSystemId"
 * custom parameter, and hands that id on to every bill form opened from the list. The same id
 * drives the list query, the "analysismodel.name" filter combo and the F7 lookup for analysis
 * models, all built from the "id,name" strings that FAFSyncDataSchemeHelper.queryCommonFilter
 * returns under "analysismodel". Opening is cancelled without "psa_anasystemsetting" permission,
 * and a successful delete refreshes a parent "psa_anasystemconfig" view.
 */
package kd.fi.psa.formplugin.system;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.helper.FAFSyncDataSchemeHelper;
import kd.fi.psa.common.base.helper.OrgHelper;

public class SyncDataSchemaList extends AbstractListPlugin {


    /**
     * Assigned only in filterContainerInit, and only when a non-zero "anaSystemId" was passed.
     */
    private CommonFilterColumn analysisModelNameFilter;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // Cancelling here stops the list from opening, and the user sees the message built for
            // the same permission item.
            boolean checkPermission = OrgHelper.checkPermission(showParameter, "psa_anasystemsetting");
            if (!checkPermission) {
                e.setCancel(true);
                String message = OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting");
                e.setCancelMessage(message);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        // A missing or zero id adds no filter, so the list shows schemes of all models.
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("model", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            // The opened bill gets the same id, so it works inside the same analysis system as the
            // list.
            e.getParameter().setCustomParam("anaSystemId", anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView anaSystemConfigView = this.getView().getParentView();
            // The parent is refreshed only when it is the system configuration form.
            // sendFormAction pushes the parent's pending updates to the client from this view's
            // request.
            if (anaSystemConfigView != null && "psa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }
        }
    }

    @Override public void filterContainerInit(FilterContainerInitArgs args) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("model", "=", anaSystemId);
            Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.queryCommonFilter(filter.toArray());
            // Each entry is an "id,name" string, as setItemList splits it.
            LinkedHashSet<String> analysisModelList = modelMap.get("analysismodel");
            analysisModelNameFilter = (CommonFilterColumn) (Object) args.getFilterColumn("analysismodel.name");
            setItemList(analysisModelList, analysisModelNameFilter);
        }
    }

    @Override public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Both the id and the name filter columns get the same restricted lookup.
        if ("analysismodel.id".equals(fieldName) || "analysismodel.name".equals(fieldName)) {
            Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
            QFilter modelFilter = new QFilter("model", "=", anaSystemId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.queryCommonFilter(
                modelFilter.toArray());
            // Each entry is cut at its first comma and the left part is parsed as the id, so
            // "1001,Model A" gives 1001.
            List<Long> modelIds =
                modelMap.get("analysismodel").stream().map(str -> Long.parseLong(str.split(",")[0]))
                    .collect(Collectors.toList());
            // The lookup offers only models of this system that also have enable = "1".
            args.getQfilters().add(new QFilter("id", "in", modelIds).and(enableFilter));
        }
    }

    private void setItemList(LinkedHashSet<String> valueList,
        CommonFilterColumn anaModelName) {
        // A null set leaves the combo's existing items unchanged.
        if (valueList == null) {
            return;
        }
        List<ComboItem> itemList = new ArrayList<>();
        for (String idAndName : valueList) {
            ComboItem item = new ComboItem();
            // "1001,Model A" gives value "1001" and caption "Model A". A name with a comma keeps
            // only the text before its first comma.
            String[] values = idAndName.split(",");
            item.setValue(values[0]);
            item.setCaption(new LocaleString(values[1]));
            itemList.add(item);
        }
        // Items are set in the set's insertion order.
        anaModelName.setComboItems(itemList);
    }

}
