/*
 * Form plugin where the user picks a system, then fills rows of dimensions, each with several
 * members, and sends an import result back to the parent form. Clicking "dimension" or "dimmember"
 * opens a selector, and closedCallBack writes its choice into the entry row that is current at
 * that moment. propertyChanged clears dependent fields so that a row never keeps members of a
 * dimension it no longer has, and changing the system resets all rows. On "btnok" the rows are
 * checked, then saveMeasure turns them into DimensionDTOs, orders them like an existing mapping
 * when one matches, and hands them to the import factory.
 */
package kd.fi.psa.formplugin.param;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.common.FAFF7Return;
import kd.fi.psa.common.base.dto.DimensionDTO;
import kd.fi.psa.common.base.dto.MemberDTO;
import kd.fi.psa.common.base.dto.ResultDTO;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.handle.DataImportFactoryBuilder;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.OlapRequestParam;
import kd.fi.psa.common.base.olap.driver.ParamBuilder;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;
import kd.fi.psa.formplugin.system.datasource.DimMemberSelectFormPlugin;

/**
 * @description 引入维度成员插件，支持维度成员多选
 **/
public class FAFImportDimMember extends FAFBaseDimOrMeasureSelect {

    /**
     * Entry point for other plugins: delegates to the inherited showDimOrMember with this form's
     * id "psa_dimmember", passing the system type and callback key through unchanged.
     */
    public static void showMember(AbstractFormPlugin obj, String systemImport, String key) {
        showDimOrMember(obj, "psa_dimmember", systemImport, key);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two row-level selectors are registered here; their handling is in click, and
        // their results arrive in closedCallBack under the same keys.
        addClickListeners("dimension", "dimmember");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // "advconap" starts disabled because no system is chosen yet; propertyChanged enables it
        // once a system value is set and disables it again when the system is cleared.
        getView().setEnable(false, "advconap");
    }

    @Override
    public void click(EventObject evt) {
        String evtName = ((Control) evt.getSource()).getKey();
        IFormView view = getView();
        IDataModel model = getModel();
        // systemid is null or 0 while no system is chosen; every branch except "system" refuses to
        // go on in that state.
        Long id = (Long) model.getValue("systemid");
        String systemImport = (String) view.getFormShowParameter().getCustomParam("systemimport");
        // The tip is picked by the "systemimport" parameter: "bcm" gets one message, and any other
        // value, including null, gets the other.
        String notTipPlaceholder = "bcm".equals(systemImport) ? ResManager.loadKDString("请选择合并体系。", "FAFImportDimMember_2", "fi-psa-formplugin", new Object[0])
                : ResManager.loadKDString("请选择预算体系。", "FAFImportDimMember_3", "fi-psa-formplugin", new Object[0]);

        switch (evtName) {
            case "system":
                showSystem(this, "member_system");
                break;
            case "btnok":
                if (id == null || id == 0) {
                    view.showTipNotification(notTipPlaceholder);
                    return;
                }
                int entityIdx = model.getEntryRowCount("entryentity");
                if (entityIdx == 0) {
                    view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "FAFImportDimMember_4", "fi-psa-formplugin",
                            new Object[0]));
                    return;
                }

                // Collects 1-based numbers of rows missing a dimension id or member text, each
                // prefixed by a comma; for example, incomplete rows 0 and 2 give ",1,3", and
                // substring(1) drops the leading comma to show "1,3".
                StringBuilder emptyIdxSb = new StringBuilder();
                for (int i = 0; i < entityIdx; i++) {
                    Long dimId = (Long) model.getValue("dimid", i);
                    String dimMember = (String) model.getValue("dimmember", i);
                    if (dimId == null || dimId == 0 || dimMember == null || dimMember.isEmpty()) {
                        emptyIdxSb.append(',').append(i + 1);
                    }
                }
                if (emptyIdxSb.length() > 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("请填写第%s行维度和维度成员。", "FAFImportDimMember_1",
                            "fi-psa-formplugin", new Object[0]), emptyIdxSb.substring(1)));
                    return;
                }
                // The "analysis_system" parameter becomes the analysisId that saveMeasure uses
                // both to filter existing mappings and to save.
                Long epmAnalysisSystem = (Long) view.getFormShowParameter().getCustomParam("analysis_system");

                ResultDTO resultDTO = saveMeasure(systemImport, epmAnalysisSystem, id, model);
                // The result is returned and the form closed without inspecting the result, so an
                // empty ResultDTO from saveMeasure also reaches the parent.
                view.returnDataToParent(resultDTO);
                view.close();
                break;
            case "dimension":
                if (id == null || id == 0) {
                    view.showTipNotification(notTipPlaceholder);
                    return;
                }
                showDimension(id);
                break;
            case "dimmember":
                if (id == null || id == 0) {
                    view.showTipNotification(notTipPlaceholder);
                    return;
                }
                // Members are chosen for the current row only, and need the dimension name and
                // number that the "dimension" callback wrote into that row.
                int rowIdx = model.getEntryCurrentRowIndex("entryentity");
                String dimensionVal = (String) model.getValue("dimension", rowIdx);
                String dimnumberVal = (String) model.getValue("dimnumber", rowIdx);
                if (StringUtils.isEmpty(dimensionVal) || StringUtils.isEmpty(dimnumberVal)) {
                    view.showTipNotification(ResManager.loadKDString("请先选择维度。", "FAFImportDimMember_5", "fi-psa-formplugin",
                            new Object[0]));
                    return;
                }
                OlapFromServiceEnum serviceEnum = OlapFromServiceEnum.getEnum(systemImport);
                // The request carries the system id as module and the row's dimension number, so
                // the member selector lists only that dimension's members; its result comes back
                // under the action id "dimmember".
                OlapRequestParam param = ParamBuilder.getParam(serviceEnum);
                param.setModuleId(id);
                param.setDimNumber(dimnumberVal);
                DimMemberSelectFormPlugin.openF7(this, serviceEnum, dimensionVal, param, "dimmember");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = getModel();
        // Both callbacks write to the row that is current when the selector closes, so they assume
        // the current row has not changed while the selector was open.
        int index = model.getEntryCurrentRowIndex("entryentity");
        switch (actionId) {
            case "dimension":
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is read; showDimension opens the list with
                    // multi-select off.
                    ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                    model.setValue("dimension", listSelectedRow.getName(), index);
                    model.setValue("dimid", listSelectedRow.getPrimaryKeyValue(), index);
                    model.setValue("dimnumber", listSelectedRow.getNumber(), index);
                }
                break;
            case "dimmember":
                // The selector returns a JSON array of FAFF7Return; names are joined for display,
                // for example members A and B give "A,B", while id, number and name go into
                // "memberjson", which saveMeasure reads back.
                if (returnData instanceof String) {
                    List<FAFF7Return> parseArray = JSON.parseArray((String) returnData, FAFF7Return.class);
                    StringBuilder nameSb = new StringBuilder();
                    List<MemberDTO> memberList = new ArrayList<>(parseArray.size());
                    for (FAFF7Return faff7Return : parseArray) {
                        nameSb.append(',').append(faff7Return.getName());
                        memberList.add(new MemberDTO(faff7Return.getId(), faff7Return.getNumber(), faff7Return.getName()));
                    }
                    model.setValue("dimmember", nameSb.substring(1), index);
                    model.setValue("memberjson", JSON.toJSONString(memberList), index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal single-select list limited to dimensions whose "model" equals the chosen
     * system id; the choice comes back to closedCallBack as "dimension".
     */
    private void showDimension(Long id) {
        ListShowParameter bsp = new ListShowParameter();
        bsp.setFormId("bos_listf7");
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setShowTitle(false);
        bsp.setLookUp(true);
        bsp.setMultiSelect(false);
        bsp.setCloseCallBack(new CloseCallBack(this, "dimension"));
        QFilter qFilter = new QFilter("model", "=", id);
        IFormView view = getView();
        String systemImport = (String) view.getFormShowParameter().getCustomParam("systemimport");
        // For "bcm" the list excludes Entity, Year, Period and Account; for "epm" it excludes
        // Account, BudgetPeriod and Entity; any other value sets no bill form and only the model
        // filter applies.
        if ("bcm".equals(systemImport)) {
            bsp.setBillFormId("bcm_dimension");
            qFilter.and(new QFilter("number", "not in", Arrays.asList("Entity", "Year", "Period", "Account")));
        } else if ("epm".equals(systemImport)) {
            bsp.setBillFormId("epm_dimension");
            qFilter.and(new QFilter("number", "not in", Arrays.asList("Account", "BudgetPeriod", "Entity")));
        }
        bsp.getListFilterParameter().getQFilters().add(qFilter);
        view.showForm(bsp);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String nameEvent = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();
        // Only the first change in the set is read, and its value is taken as the new value for
        // the current row.
        ChangeData changeData = e.getChangeSet()[0];
        Object valueBeChange = changeData.getNewValue();
        // A null or empty new value counts as the field being cleared.
        boolean isDeleted = valueBeChange == null || String.valueOf(valueBeChange).isEmpty();
        int rowIdx = model.getEntryCurrentRowIndex("entryentity");
        if ("dimension".equals(nameEvent)) {
            // Any dimension change makes the row's members invalid, so both member fields are
            // always cleared; number and id are cleared only on removal because the dimension
            // callback overwrites them on a new selection.
            model.setValue("dimmember", null, rowIdx);
            model.setValue("memberjson", null, rowIdx);
            if (isDeleted) {
                // 维度清空时同时清空维度编码和维度ID
                model.setValue("dimnumber", null, rowIdx);
                model.setValue("dimid", null, rowIdx);
            }
        } else if ("dimmember".equals(nameEvent) && isDeleted) {
            // Clearing the member text also drops the stored member JSON, so the row fails the
            // btnok check instead of saving stale members.
            model.setValue("memberjson", null, rowIdx);
        } else if ("system".equals(nameEvent)) {
            // A system change wipes the system fields and every row, so btnok, dimension and
            // dimmember stay blocked until systemid is set again.
            model.setValue("systemid", null);
            model.setValue("systemnumber", null);
            model.deleteEntryData("entryentity");
            if (isDeleted) {
                view.setEnable(false, "advconap");
            } else {
                // 关联映射随体系启用
                view.setEnable(true, "advconap");
                // A fresh empty row is added only when a system is set, so the user can start
                // picking dimensions at once.
                model.createNewEntryRow("entryentity");
            }
        }
    }

    private ResultDTO saveMeasure(String systemImport, Long analysisId, Long systemId, IDataModel model) {
        OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
        // All dimension metadata of the system is fetched, keyed by dimension number; when this
        // map is null nothing is saved and an empty ResultDTO is returned.
        Map<String, OlapServerDimemsionMetaInfo> dimMap = RequestFactoryBuilder.getAllDim(typeEnum,
                (OlapRequestParam param) -> {
                    param.setModuleId(systemId);
                    return param;
                });
        if (dimMap != null) {
            String systemnumberVal = (String) model.getValue("systemnumber");
            int rowCount = model.getEntryRowCount("entryentity");

            List<DimensionDTO> dims = new ArrayList<>(rowCount);
            List<Long> currentDimIds = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                Long dimidVal = (Long) model.getValue("dimid", i);
                currentDimIds.add(dimidVal);
                String dimNumberVal = (String) model.getValue("dimnumber", i);
                String dimensionVal = (String) model.getValue("dimension", i);
                // A dimension number with no metadata entry leaves the entity name null instead of
                // failing.
                OlapServerDimemsionMetaInfo dimInfo = dimMap.get(dimNumberVal);
                String dimEntityName = null;
                if (dimInfo != null) {
                    dimEntityName = dimInfo.getDimEntityName();
                }

                String memberJson = (String) model.getValue("memberjson", i);
                // Rows without member JSON are left out of dims, but their ids are still in
                // currentDimIds and so still count in the mapping comparison below.
                if (memberJson != null && !memberJson.isEmpty()) {
                    List<MemberDTO> members = JSON.parseArray(memberJson, MemberDTO.class);
                    DimensionDTO dim = new DimensionDTO(dimidVal, dimNumberVal, dimensionVal, dimEntityName, members);
                    dims.add(dim);
                }
            }
            // Order only matters with more than one row; the mapping form, model field and
            // dimension field are the EPM ones for EPM and the "cm" ones for every other type.
            if (currentDimIds.size() > 1) {
                // 取得已有映射，保证导入结果中的维度顺序与映射中的一致
                String mappingField = OlapFromServiceEnum.EPM == typeEnum
                        ? "psa_epmmeasuremapping"
                        : "psa_cmmeasuremapping";
                String modelField = OlapFromServiceEnum.EPM == typeEnum
                        ? "epmmodel"
                        : "cmmodel";
                String dimensionfield = OlapFromServiceEnum.EPM == typeEnum
                        ? "epmdimension"
                        : "cmdimension";

                QFilter qFilter = new QFilter("analysis_system", "=", analysisId)
                        .and(new QFilter(modelField, "=", systemId));
                Map<Object, DynamicObject> measureMap = BusinessDataServiceHelper.loadFromCache(mappingField, qFilter.toArray());
                if (measureMap != null && !measureMap.isEmpty()) {
                    for (Map.Entry<Object, DynamicObject> mapping : measureMap.entrySet()) {
                        DynamicObjectCollection entryentity = mapping.getValue().getDynamicObjectCollection("entryentity");
                        List<Long> mappingDimIds = entryentity.stream().map(dy -> dy.getLong(dimensionfield))
                                .distinct().collect(Collectors.toList());
                        // The first mapping whose dimension ids equal the current ids as a set,
                        // with order and duplicates ignored, fixes the order; for example, rows
                        // with ids [7, 3] and a mapping listing [3, 7] are reordered to [3, 7].
                        if (currentDimIds.containsAll(mappingDimIds) && mappingDimIds.containsAll(currentDimIds)) {
                            List<DimensionDTO> sortedList = new ArrayList<>(dims.size());
                            for (Long mappingDimId : mappingDimIds) {
                                for (DimensionDTO dim : dims) {
                                    // A mapping id with no matching DimensionDTO, such as a row
                                    // left out for empty members, is skipped, so sortedList can be
                                    // shorter than the mapping.
                                    if (mappingDimId.equals(dim.getId())) {
                                        sortedList.add(dim);
                                    }
                                }
                            }
                            dims = sortedList;
                            break;
                        }
                    }
                }

            }
            // Saving is delegated with the possibly reordered dimensions, the analysis id, the
            // system id and the system number read from the header.
            return DataImportFactoryBuilder.saveMeasure(typeEnum, dims, analysisId, systemId, systemnumberVal);
        }
        return new ResultDTO();
    }

}
