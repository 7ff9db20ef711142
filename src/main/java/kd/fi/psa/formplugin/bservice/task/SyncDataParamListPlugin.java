/*
 * Backs the sync-data-parameter list with two behaviours. First, it fills the "model.name" filter
 * column with the analysis models that belong to the analysis system chosen in the list's
 * "system.id" control filter. Second, it stops the "enable" status operation when the selected
 * record's model is not ready. filterContainerInit builds the combo items through
 * getComboItemList, which reads its rows through queryModelByAnaSystem. beforeDoOperation loads
 * the selected psa_syncdataparam record and passes it to getModelNewVersion. Any non-empty message
 * that comes back is shown to the user and cancels the operation.
 */
package kd.fi.psa.formplugin.bservice.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.util.ValidatorTipsUtil;

public class SyncDataParamListPlugin extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the first column whose field name is exactly "model.name" is used; if the scheme
        // has no such column, the filter is left as it is.
        SchemeFilterColumn modelSchemeFilterColumn = (SchemeFilterColumn) args.getSchemeFilterColumns().stream()
                .filter(v -> v.getFieldName().equals("model.name"))
                .findFirst().orElse(null);
        if (modelSchemeFilterColumn == null) {
            return;
        }
        modelSchemeFilterColumn.setComboItems(this.getComboItemList());
    }

    private List<ComboItem> getComboItemList(){
        List<ComboItem> comboItemList = new ArrayList<>();
        // Returns an empty list, and so an empty combo, whenever the list has no control filters,
        // no "system.id" value or an empty one.
        ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
        if (null == controlFilters){
            return comboItemList;
        }
        // Only the first value of the "system.id" filter is read; any further selected systems are
        // ignored.
        List<Object> filterList =  controlFilters.getFilter("system.id");

        if (null == filterList || filterList.isEmpty()){
            return comboItemList;
        }

        String systemId = (String)filterList.get(0);
        if (StringUtils.isEmpty(systemId)){
            return comboItemList;
        }

        // The string must parse as a long; for example "1001" becomes 1001L and gives the filter
        // analysis_system in (1001).
        DynamicObjectCollection dyCol = queryModelByAnaSystem(Long.parseLong(systemId));

        dyCol.forEach(dy -> {
            long id = dy.getLong("id");
            String name = dy.getString("name");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            // The model id is stored as a string, so the value of each combo item is the model's
            // id and its caption is the model's name.
            item.setValue(String.valueOf(id));
            item.setItemVisible(true);
            comboItemList.add(item);
        });

        return comboItemList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only StatusConvert operations whose key is "enable" are checked; every other operation
        // passes through untouched.
        if (args.getSource() instanceof StatusConvert) {
            StatusConvert source = (StatusConvert) args.getSource();
            if ("enable".equals(source.getOperateKey())){
                // Only the first selected row is loaded and validated.
                Object primaryKeyValue = source.getListSelectedData().get(0).getPrimaryKeyValue();
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "psa_syncdataparam");
                String modelNewVersionMsg = getModelNewVersion(dynObj);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)){
                    this.getView().showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * The varargs ids go straight into an "in" filter, and no sort order is given, so rows come
     * back in query order.
     */
    private DynamicObjectCollection queryModelByAnaSystem(Object... anaSystemIds) {
        return QueryServiceHelper.query("psa_analysismodel","id,name,analysis_system",new QFilter("analysis_system", "in", anaSystemIds).toArray(), null);
    }

    /**
     * Returns null when the model may be used, and otherwise a user-facing message. An operation
     * value of "1" means an analysis model and "2" means an index model; any other value gives
     * null.
     */
    private String getModelNewVersion(DynamicObject dynObj) {
        String operation = dynObj.getString("operation");
        if (operation.equals("1")){
            Long analysisModelId = dynObj.getLong("model_id");

            // The analysis-model check is delegated entirely to ValidatorTipsUtil, and its message
            // is passed back unchanged.
            String message = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            return message;
        } else if (operation.equals("2")){
            Long indexmodelId = dynObj.getLong("indexmodel_id");
            // The index model is read from the cache; null means the referenced model has been
            // deleted.
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(indexmodelId, "psa_indexmodel");
            if (analysisModel == null) {
                return ResManager.loadKDString( "指标模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "fi-psa-formplugin");
            }

            IndexModelBusinessDynamic modelBusinessDynamic = IndexModelBusinessDynamic.create(analysisModel);
            // An index model that exists but has no data table yet is also refused.
            if (!modelBusinessDynamic.exsitTable()) {
                return ResManager.loadKDString( "该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "fi-psa-formplugin");
            }
        }

        return null;
    }

}
