/*
 * Dimension picker that imports dimensions of a bcm or epm model into an analysis system. Choosing
 * a system triggers closedCallBack: the base class fills the system fields, then initView loads
 * every dimension of that model through RequestFactoryBuilder. It drops those already mapped for
 * the analysis system, caches the rest as JSON under "dimcache" and lists them in entryentity. On
 * OK, the checked rows' dimid values are matched against that cache and passed to
 * DataImportFactoryBuilder.saveDimension. The ResultDTO then goes back to the parent before the
 * form closes, and clearing the system field empties the list.
 */
package kd.fi.psa.formplugin.param;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.dto.ResultDTO;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.handle.DataImportFactoryBuilder;
import kd.fi.psa.common.base.olap.OlapServerBaseMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;
import kd.fi.psa.util.EntryUtil;

public class FAFDimensionSelect
    extends
        FAFBaseDimOrMeasureSelect {

    /**
     * Entry point for a parent plugin: the parent's closeCallBackName callback later receives the
     * ResultDTO returned on OK.
     */
    public static void showDimension(AbstractFormPlugin that, String systemImport, String closeCallBackName) {
        showDimOrMember(that, "psa_dimselectf7", systemImport, closeCallBackName);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String systemImport = (String)view.getFormShowParameter().getCustomParam("systemimport");
        switch (key) {
            case "system":
                // "dimension_system" is an action id the base closedCallBack handles, so the
                // system fields are filled before initView runs.
                this.showSystem(this, "dimension_system");
                break;
            case "btnok":

                Long systemId = (Long)model.getValue("systemid");
                // Zero counts as no system chosen; with an unknown systemimport no tip is shown,
                // but saving is still skipped.
                if (systemId == null || systemId == 0L) {
                    if ("bcm".equals(systemImport)) {
                        view.showTipNotification(ResManager.loadKDString("请选择合并体系。", "FAFDimensionSelect_2", "fi-psa-formplugin"));
                    } else if ("epm".equals(systemImport)) {
                        view.showTipNotification(ResManager.loadKDString("请选择预算体系。", "FAFDimensionSelect_3", "fi-psa-formplugin"));
                    }
                    return;
                }

                // 选择的维度集合
                List<Long> list = new ArrayList<>(4);
                // Collects dimid only from the rows EntryUtil treats as selected.
                EntryUtil.selectToDo(this, "entryentity", p -> {
                    list.add(p.getLong("dimid"));
                });
                if (list.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "FAFDimensionSelect_4", "fi-psa-formplugin"));
                    return;
                }

                // 用户选择的维度和缓存里面的维度(包含完整信息)
                String dimCache = this.getPageCache().get("dimcache");
                // The cache written by initView is the only source of full dimension metadata
                // here, so OK relies on a system having been loaded earlier in this page.
                Map<Long, JSONObject> longOlapServerDimensionMetaInfoMap =
                    JSONObject.parseObject(dimCache, new TypeReference<HashMap<Long, JSONObject>>() {});
                // 挑选用户选择的维度信息;
                List<OlapServerDimemsionMetaInfo> lst =
                    list.stream().map(longOlapServerDimensionMetaInfoMap::get).filter(Objects::nonNull)
                        .map(p -> JSONObject.parseObject(p.toString(), OlapServerDimemsionMetaInfo.class))
                        .collect(Collectors.toList());

                // Set by showDimOrMember from the parent's "anaSystemId".
                Long analysisSystemId = (Long)view.getFormShowParameter().getCustomParam("analysis_system");
                ResultDTO resultDTO = DataImportFactoryBuilder.saveDimension(OlapFromServiceEnum.getEnum(systemImport),
                    lst, analysisSystemId, systemId, (String)model.getValue("systemnumber"));

                // Data is returned before closing, and it reaches the parent through the callback
                // set up in showDimOrMember.
                view.returnDataToParent(resultDTO);
                view.close();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        Object newValue = e.getChangeSet()[0].getNewValue();
        // A null or empty system value clears the dimension rows, since they belonged to the
        // previously chosen system.
        if ("system".equals(propName) && (newValue == null || String.valueOf(newValue).isEmpty())) {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This runs after every closed callback, once the base class has copied the selection, so
        // the id read here is the one just chosen.
        Long systemId = (Long)this.getModel().getValue("systemid");
        if (systemId == null || systemId == 0L) {
            return;
        }

        this.initView(systemId);
    }

    /**
     * 初始化维度信息
     * 
     * @param moduleId 体系id
     */
    private void initView(Long moduleId) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Rows are cleared first so a reload never mixes two systems' dimensions, even when a
        // check below returns early.
        model.deleteEntryData("entryentity");

        String systemImport = (String)view.getFormShowParameter().getCustomParam("systemimport");
        OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
        // Only EPM and BCM have a dimension source; for other values the list stays empty and the
        // cache is not rewritten.
        if (OlapFromServiceEnum.EPM != typeEnum && OlapFromServiceEnum.BCM != typeEnum) {
            return;
        }

        // The request is customized by setting the chosen model id on it.
        Map<String, OlapServerDimemsionMetaInfo> olapServerDimensionMetaInfo =
            RequestFactoryBuilder.getAllDim(typeEnum, p -> {
                p.setModuleId(moduleId);
                return p;
            });
        if (olapServerDimensionMetaInfo.isEmpty()) {
            return;
        }
        // Re-keyed by dimension id; two dimensions with the same id would make toMap throw
        // IllegalStateException.
        Map<Long, OlapServerDimemsionMetaInfo> data = olapServerDimensionMetaInfo.values().stream()
            .collect(Collectors.toMap(OlapServerBaseMetaInfo::getId, v -> v));

        Long analysisSystemId = (Long)view.getFormShowParameter().getCustomParam("analysis_system");
        String entityNumber;
        String dimensionField;
        String modelField;
        // Both mapping entities share the analysis_system field but name their dimension and model
        // fields differently, so the query is built from these three variables.
        if (OlapFromServiceEnum.EPM == typeEnum) {
            // 预算体系维度匹配
            entityNumber = "psa_epmdimmapping";
            dimensionField = "epmdimension";
            modelField = "epmmodel";
        } else {
            // 合并体系维度匹配
            entityNumber = "psa_cmdimmapping";
            dimensionField = "cmdimension";
            modelField = "cmmodel";
        }

        QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
            .and(new QFilter(modelField, "=", moduleId));
        DynamicObjectCollection dimMappingCol =
            QueryServiceHelper.query(entityNumber, dimensionField, filter.toArray());
        // Ids already mapped for this analysis system and model. If the model has dimensions 1, 2
        // and 3 and only 2 is mapped, then just 1 and 3 stay on offer.
        Set<Long> dimensionIdSet = new HashSet<>(dimMappingCol.size());
        dimMappingCol.forEach(p -> dimensionIdSet.add(p.getLong(dimensionField)));
        // Entries are removed through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<Long, OlapServerDimemsionMetaInfo>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Long dimensionId = iterator.next().getValue().getId();
            if (dimensionIdSet.contains(dimensionId)) {
                iterator.remove();
            }
        }

        // 缓存维度信息
        this.getPageCache().put("dimcache", JSONObject.toJSONString(data));

        Collection<OlapServerDimemsionMetaInfo> collect = data.values();
        // When every dimension is already mapped, the grid stays empty, though the empty map has
        // still been cached above.
        if (collect.size() > 0) {
            // 初序化值
            model.batchCreateNewEntryRow("entryentity", collect.size());
            // Values are written between beginInit and endInit, and updateView is then called
            // explicitly to refresh the grid.
            model.beginInit();
            int index = 0;
            for (OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo : collect) {
                // The row index follows the collection's iteration order, and it never exceeds the
                // batch just created from the same collection's size.
                model.setValue("dimnumber", olapServerDimemsionMetaInfo.getNumber(), index);
                model.setValue("dimname", olapServerDimemsionMetaInfo.getName(), index);
                model.setValue("dimid", olapServerDimemsionMetaInfo.getId(), index);
                ++index;
            }
            model.endInit();
            view.updateView("entryentity");
        }
    }

}
