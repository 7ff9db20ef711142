/*
 * Builds the starting state of the value tree editor from the current form: the stored tree JSON,
 * a list of indexes with display values, the form status and whether composition analysis is
 * selected. When an index model is set, it is loaded from cache. If its table exists, the
 * index_pk/index_value rows are read into a map keyed by index id. The top index is added first
 * with its flag false, then each entry row's fasindex with true, each value passed through
 * IndexHelper.convertIndexValue. Records without an id, or with id 0, yield null instead of a
 * result.
 */
package kd.fi.psa.formplugin.valuetree.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.diagnosis.index.front.IndexInfo;
import kd.fi.psa.business.diagnosis.index.param.EventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.business.diagnosis.index.result.InitResult;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.enums.AnalysisTypeEnum;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.common.util.ModelTableHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexHelper;

/**
 * 初始化
 *
 */
public class InitEventAction extends EventAction<EventParam>{

    public InitEventAction() {
        super(IndexActionEnum.INIT);
    }

    @Override
    ActionEventResult execute(IFormView view, EventParam param) {
        IDataModel model = view.getModel();
        // The order of the checks matters: the property is checked before its value, and the value
        // is unboxed to long only once it is known to be non-null.
        if (model.getProperty("id") == null || model.getValue("id") == null || ((Long) model.getValue("id")).longValue() == 0){
            return null;
        }
        String indexDataInfo = (String) model.getValue("indexdatainfo_tag");
        DynamicObject indexModel = (DynamicObject) model.getValue("indexmodel");
        List<IndexInfo> indexInfoList = new ArrayList<>(10);


        if (indexModel != null) {
            // The field value is replaced by the full record loaded by its id from psa_indexmodel.
            indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "psa_indexmodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            String indexModelDyn = null;
            // If the model table has not been created, indexModelDyn stays null and the query is
            // skipped. Every index then gets convertIndexValue with a null raw value.
            if (ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                indexModelDyn = modelBusinessDynamic.getTableNumberView();
            }
            Map<Long, String> indexValueMap = new HashMap<>(10);
            if (indexModelDyn != null) {
                // try-with-resources closes the DataSet even if reading a row fails. If an
                // index_pk appears twice, the later put overwrites the earlier value.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.index.IBAIndexTreeSchemaEdit", indexModelDyn, "index_pk, index_value", null, null);) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        indexValueMap.put(next.getLong("index_pk"), next.getString("index_value"));
                    }
                }
            }

            DynamicObject topIndex = (DynamicObject) model.getValue("topindex");
            if (topIndex != null) {
                String value = IndexHelper.convertIndexValue(topIndex, indexValueMap.get(topIndex.getLong("id")));
                // The top index is added before the entry rows, so it is always the first element
                // of the list when present.
                indexInfoList.add(new IndexInfo(topIndex.getString("id"), topIndex.getString("name"), value, false));
            }

            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject index = dynamicObject.getDynamicObject("fasindex");
                String value = IndexHelper.convertIndexValue(index, indexValueMap.get(index.getLong("id")));
                indexInfoList.add(new IndexInfo(index.getString("id"), index.getString("name"), value, true));
            }
        }

        // Indexes are gathered only inside the indexModel branch; with no model the result still
        // carries the tree JSON, the status and an empty index list.
        DynamicObjectCollection analysistype = (DynamicObjectCollection) model.getValue("analysistype");
        // 是否包含组成分析
        boolean hasCompositionAnalysis = analysistype.stream().anyMatch(item -> AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(item.getString("fbasedataid.number")));
        InitResult initEventResult = new InitResult(indexDataInfo, indexInfoList,(String) model.getValue("status"),hasCompositionAnalysis);
        return ActionEventResult.success(initEventResult);
    }
}
