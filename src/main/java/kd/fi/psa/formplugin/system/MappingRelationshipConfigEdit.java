/*
 * Edits a mapping between source and target dimensions: the header holds the analysis system and
 * the chosen dimensions, and the mapping rows are edited in an embedded sub page whose page id is
 * kept in the page cache. Before a save, and before a dimension F7 opens, each sub page row
 * becomes one source JSON and one target JSON, plus a CRC32 of the source JSON, and the parent
 * entry is rewritten from them. Excel export writes header rows that name each dimension. Import
 * parses that same layout, resolves numbers and enum titles, appends the accepted rows to the
 * parent entry and reopens the sub page. A referenced record keeps its number, analysis system and
 * dimensions.
 */
package kd.fi.psa.formplugin.system;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.psa.common.base.dto.FAFMappingDimensionDTO;
import kd.fi.psa.common.base.dto.MappingDataUploadDTO;
import kd.fi.psa.common.base.dto.MappingRelationExcelCellStyleBuilder;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.MappingUploadStatusEnum;
import kd.fi.psa.common.base.enums.RelationShipMappingDimensionEnum;
import kd.fi.psa.common.base.helper.FAFMappingRelationShipDataHelper;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.base.util.CRC32CodeUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 映射规则配置表单插件
 *
 * 页面布局：在当前页面的 flex_mapping_setting 容器中嵌入子页面 psa_anasystemmappingsett，
 *           用于展示和编辑当前映射方案的映射值分录
 */
public class MappingRelationshipConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {

    private static final Log logger = LogFactory.getLog(MappingRelationshipConfigEdit.class);
    /**
     * Page cache key that holds the page id of the embedded sub page.
     * initMappingRelationShipSubPage writes it, and every sub page lookup and close reads it, so
     * only the most recently opened sub page is reachable.
     */
    private static final String SUB_PAGE_ID = "subPageId";
    /**
     * Entry key read from the sub page model. The parent model's entry is addressed by the same
     * literal, written out directly.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String SUB_PAGE_ENTRY_ENTITY = "entryentity";
    /**
     * Header fields disabled in afterBindData once the record is referenced. They are the same
     * fields that isReferencedAndChangeBaseData compares on save.
     */
    private final String[] flex_base = new String[]{"number", "anasystem", "sourcedim", "targetdim"};

    /**
     * Checks the opener's show parameter against the analysis system setting permission before the
     * form is built. On failure the open is cancelled, with the message supplied by OrgHelper. A
     * source that is not a FormShowParameter passes unchecked.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        // 如果不具备对应的分析体系权限，不允许打开分析体系设置页面
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "psa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting"));
            }
        }
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加多选基础资料的sourcedim、targetdim 的F7事件监听
        MulBasedataEdit sourceDim = this.getControl("sourcedim");
        MulBasedataEdit targetDim = this.getControl("targetdim");
        // Both multi-select dimension controls send their F7 event to beforeF7Select, which
        // narrows the list and first copies the sub page rows into the parent entry.
        sourceDim.addBeforeF7SelectListener(this);
        targetDim.addBeforeF7SelectListener(this);
        this.addClickListeners("sourcedim", "targetdim");
        // Toolbar items handled in itemClick: one exports the header rows only, the other exports
        // the headers plus the current sub page rows.
        this.addItemClickListeners("downloadtemplate","download");
        //监听上传
        Toolbar toolbar = this.getControl("tbmain");
        // Files uploaded through the main toolbar arrive in upload, which imports them as mapping
        // rows.
        toolbar.addUploadListener(this);
    }

    /**
     * 创建新的数据之后调用，用于设置分析体系默认值。
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置分析体系
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        // The analysis system id comes from the opener as a custom parameter. Only a positive Long
        // presets the field, so a missing or zero id leaves it empty.
        if (anaSystemId != null && anaSystemId > 0) {
            getModel().setValue("anasystem", anaSystemId);
        }
    }

    /**
     * 数据绑定完成后触发。
     * 只有在当前界面完成绑定才会触发，即数据对象存在并且已经绑定到界面。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after each data bind, so every bind reopens the mapping sub page and closes the
        // previous one first.
        super.afterBindData(e);
        // 设置分析体系不可编辑
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        // When the opener fixed the analysis system, the field is locked. Changing it would clear
        // both dimension fields through propertyChanged.
        if (anaSystemId != null && anaSystemId > 0) {
            getView().setEnable(Boolean.FALSE, "anasystem");
        }
        // 初始化分录关联的子页面数据
        initMappingRelationShipSubPage();
        // 已被引用的映射关系不允许修改基本信息
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // A record that was never saved has no positive id, so the reference lookup is skipped. A
        // referenced record gets its number, analysis system and dimension fields disabled.
        if (pkValue > 0  && BaseDataRefrenceHelper.isRefrenced("psa_mappingrelationship", pkValue)){
            getView().setEnable(Boolean.FALSE, flex_base);
        }

    }

    /**
     * 数据属性改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 源维度/目标维度变更 判断维度是否合法，合法则重新加载分录值，非法返回到原值，并提示非法值
        // 分析体系变更 清空源维度/目标维度
        if ("sourcedim".equals(propertyName) || "targetdim".equals(propertyName)) {
            // 前提是子页面已经加载
            IDataModel subPageModel = getSubPageModel();
            // Dimension edits made before the sub page exists are ignored, because there are no
            // sub page rows to rebuild yet.
            if (subPageModel == null) {
                return;
            }
            // Accepted dimensions reopen the sub page. For example, source {A,B} with target {A}
            // is accepted, while source {A,B} with target {B,A} is rejected as identical.
            if (validateSourceAndTargetDimension()) {
                initMappingRelationShipSubPage();
            } else {
                // The rejected value is put back between beginInit and endInit, so the restore
                // does not run this handler again. updateView then pushes the restored value to
                // the client.
                getModel().beginInit();
                getModel().setValue(propertyName, e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                getView().updateView(propertyName);
                getView().showTipNotification(ResManager.loadKDString("源维度与目标维度完全相同，请重新选择。",
                        "FAFMappingRelationshipConfigEdit_17", "fi-psa-formplugin", new Object[0]));
            }
        } else if ("anasystem".equals(propertyName)) {
            // A change of analysis system clears both dimension fields. Each actual change of
            // value comes back through the dimension branch above.
            getModel().setValue("sourcedim", null);
            getModel().setValue("targetdim", null);
        }
    }

    /**
     * Returns true unless both sides hold the same set of dimension ids. An empty side is always
     * accepted and a size difference is accepted. Equal sizes are rejected only when every target
     * id also appears among the source ids, so order does not count: source [3,7] with target
     * [7,3] yields false.
     */
    private boolean validateSourceAndTargetDimension() {
        List<FAFMappingDimensionDTO> sourceDimensionList =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimensionList =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimensionList) || CollectionUtils.isEmpty(targetDimensionList)) {
            return true;
        }
        List<Long> sourceDimensionIds = sourceDimensionList.stream().map(FAFMappingDimensionDTO::getPkId)
                .collect(Collectors.toList());
        List<Long> targetDimensionIds = targetDimensionList.stream().map(FAFMappingDimensionDTO::getPkId)
                .collect(Collectors.toList());
        // Size equality plus containsAll in one direction is what makes the check
        // order-insensitive.
        return sourceDimensionIds.size() != targetDimensionIds.size() || !sourceDimensionIds.containsAll(targetDimensionIds);
    }

    /**
     * 单据操作执行前操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate to read its key. Only the save operation
        // is handled here.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 查询是否被引用，如果被引用则不能修改基本信息
        if ("save".equals(operateKey)) {
            // Each failing check cancels the save and returns. Later steps may therefore assume an
            // unreferenced or unchanged record, a loaded sub page and at least one sub page row.
            if (isReferencedAndChangeBaseData()) {
                getView().showTipNotification(ResManager.loadKDString("当前映射关系已被引用，不能修改基本信息。",
                        "FAFMappingRelationshipConfigEdit_18", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                getView().showTipNotification(ResManager.loadKDString("映射值分录不存在，请重新打开页面。",
                        "FAFMappingRelationshipConfigEdit_20", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            IDataModel model = getModel();
            DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(ENTRY_ENTITY);
            // 未维护映射分录
            if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
                getView().showTipNotification(ResManager.loadKDString("请至少添加一行映射值分录。",
                        "FAFMappingRelationshipConfigEdit_21", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Both dimension lists are derived from the current model at save time, so the JSON
            // keys follow the dimensions selected now.
            List<FAFMappingDimensionDTO> sourceDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);

            // Both lists come from the same sub page rows in the same order. Index i of the source
            // list, the target list and the CRC list therefore all describe sub page row i.
            List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
            // The CRC32 is taken over the UTF-8 bytes of the source JSON. Identical source values
            // give identical JSON text and therefore the same code.
            List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
                    .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
                    .collect(Collectors.toList());

            // Only source JSON is validated. A source equal to the all-empty JSON, or repeated in
            // another row, cancels the save, while targets may be empty or repeated. On success
            // the parent entry is rebuilt from scratch before the save continues.
            boolean isValidated = validate(sourceDimJsonList, getEmptyDimJsonStr(sourceDimDTOs));
            if (isValidated) {
                PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
            } else {
                args.setCancel(true);
            }
        }
    }

    /**
     * 单据操作执行后操作
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save refreshes the parent page. Failed saves and other operations
        // leave it alone.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // 刷新上级页面
            AnalysisSystemConfigEdit.refreshParentPageAfterSave(getView());
        }
    }

    /**
     * Scans the source JSON rows in order and stops at the first problem, showing one tip. An
     * empty-source row reports its 1-based position. A repeated JSON reports the first and last
     * positions where it occurs: rows 2 and 5 sharing a value sit at list indexes 1 and 4, and the
     * message names 2 and 5. With three copies, the middle copy is not named.
     */
    private boolean validate(List<String> sourceDimJsonList, String emptySourceDimJsonStr) {
        String repeatedJson = null;
        // Holds each source JSON already seen. add returns false on the first repeat.
        HashSet<String> set = new HashSet<>();
        for (String json : sourceDimJsonList) {
            // indexOf returns the first occurrence of this JSON. That occurrence is this row,
            // because any earlier equal row would already have returned here.
            if (json.equals(emptySourceDimJsonStr)){
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s条映射关系源维度不能为空，请修改后再进行保存。",
                        "FAFMappingRelationshipConfigEdit_0", "fi-psa-formplugin", new Object[0]), sourceDimJsonList.indexOf(json) + 1));
                return false;
            }
            boolean succeed = set.add(json);
            if (!succeed) {
                repeatedJson = json;
                break;
            }
        }
        // The duplicate is reported after the loop, using indexOf and lastIndexOf over the whole
        // list, so the later position may lie beyond the row where the scan stopped.
        if (repeatedJson != null) {
            int first = sourceDimJsonList.indexOf(repeatedJson);
            int last = sourceDimJsonList.lastIndexOf(repeatedJson);
            getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s条和第%2$s条映射关系源维度重复，请修改后再进行保存。",
                    "FAFMappingRelationshipConfigEdit_1", "fi-psa-formplugin", new Object[0]), first + 1, last + 1));
            return false;
        }
        return true;
    }

    /**
     * Builds the JSON that a row with no value in any of the given dimensions is compared against.
     * It is keyed by dimension number in list order, and the LinkedHashMap keeps that order, so
     * the text lines up with what transferDimEntry2JsonList produces. Base and assistant data use
     * 0, while text and enum dimensions use an empty string. Dimensions with an unknown type code
     * are left out.
     */
    private String getEmptyDimJsonStr(List<FAFMappingDimensionDTO> dimDTOs) {
        LinkedHashMap<String, Object> emptyDimJsonMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO dimDTO : dimDTOs) {
            String number = dimDTO.getNumber();
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimDTO.getType());
            if (type == null){
                continue;
            }
            switch (type) {
                case DATABASE:
                    // Row conversion writes 0 for any empty base data field, whatever its key
                    // type, so the empty value is 0 for every key type.
                case ASSISTANTDATA:
                    emptyDimJsonMap.put(number, 0L);
                    break;
                case OTHER:
                case DENUMS:
                    emptyDimJsonMap.put(number, "");
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                            "FAFMappingRelationshipConfigEdit_19", "fi-psa-formplugin", new Object[0]));
            }
        }
        // fastjson writes the map in insertion order, so the result depends on the order of
        // dimDTOs.
        return JSON.toJSONString(emptyDimJsonMap);
    }

    /**
     * Replaces every row of the parent entry with the given lists, which must have equal length
     * and be aligned by index. Rows are batch-created and filled between beginInit and endInit,
     * each holding the CRC, the source JSON and the target JSON.
     */
    private void PostBackMappingEntryFromSubAsJson(List<Long> sourceDimCRC32List,
                                                   List<String> sourceDimJsonList,
                                                   List<String> targetDimJsonList) {
        IDataModel model = getModel();
        // All old rows are deleted even when the new lists are empty, so empty input leaves the
        // parent entry empty.
        model.deleteEntryData("entryentity");
        if (!CollectionUtils.isEmpty(sourceDimCRC32List)) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", sourceDimCRC32List.size());
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
            // Properties are looked up once from the entry type and reused for every row, writing
            // through setValueFast directly on the row objects.
            DynamicProperty sourceDimCRC = dynamicObjects.getDynamicObjectType().getProperty("sourcedimcrc");
            DynamicProperty sourceDimJson = dynamicObjects.getDynamicObjectType().getProperty("sourcedimtext");
            DynamicProperty targetDimJson = dynamicObjects.getDynamicObjectType().getProperty("targetdimtext");
            for (int i = 0; i < sourceDimCRC32List.size(); i++) {
                DynamicObject entry = (DynamicObject) dynamicObjects.get(i);
                sourceDimCRC.setValueFast(entry, sourceDimCRC32List.get(i));
                sourceDimJson.setValueFast(entry, sourceDimJsonList.get(i));
                targetDimJson.setValueFast(entry, targetDimJsonList.get(i));
            }
            model.endInit();
        }
    }

    /**
     * 将子页面分录中的映射关系数据转换为源/目标字段的json字符串
     *
     * @param dimDTOs               针对entryRow的源或者目标映射依赖的维度
     * @param currentSubPageEntryEntity 子页面分录中的映射关系数据
     * @return json字符串
     */
    private List<String> transferDimEntry2JsonList(DynamicObjectCollection currentSubPageEntryEntity,
                                                   List<FAFMappingDimensionDTO> dimDTOs) {
        // For each sub page row, builds a map keyed by dimension number in the order of dimDTOs,
        // so rows with equal values give equal text. Base data and assistant data store the
        // referenced object's id, or 0 when the field is empty. Text and enum dimensions store the
        // field string. For example, base data dept holding id 12 plus text code holding X gives
        // {"dept":12,"code":"X"}.
        int size = currentSubPageEntryEntity.size();
        List<String> dimJsonList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>();
            DynamicObject subPageEntryDynamicObject = (DynamicObject) currentSubPageEntryEntity.get(i);
            for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // fieldNumber names the sub page entry field for this dimension, while
                        // number becomes the JSON key.
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        dimJsonMap.put(number, baseData == null ? 0L : baseData.get("id"));
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                                "FAFMappingRelationshipConfigEdit_19", "fi-psa-formplugin", new Object[0]));
                }
            }
            // One JSON string is added per sub page row, so the output has the same size and order
            // as the input collection.
            dimJsonList.add(JSON.toJSONString(dimJsonMap));
        }
        return dimJsonList;
    }

    /**
     * Returns null when no sub page view is found under the cached page id. Callers treat that as
     * the sub page not being loaded.
     */
    private IDataModel getSubPageModel() {
        IFormView view = getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    private IFormView getSubPageView() {
        // The page id is read from the page cache on each call, so lookups across requests for
        // this form reach the same sub page.
        return getView().getView(getPageCache().get(SUB_PAGE_ID));
    }

    /**
     * 打开子页面
     */
    private void initMappingRelationShipSubPage() {
        // 打开前先关闭之前打开的子页面
        shutHistorySubPage();
        // 设置并打开子页面
        FormShowParameter subFormShowParameter = new FormShowParameter();
        subFormShowParameter.setFormId("psa_anasystemmappingsett");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_mapping_setting");
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The new page id is cached before showForm, so later lookups find this instance and the
        // next reopen can close it.
        getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        getView().showForm(subFormShowParameter);
    }

    /**
     * 关闭子页面
     */
    private void shutHistorySubPage() {
        String subPageId = getPageCache().get(SUB_PAGE_ID);
        // A blank id means no sub page was opened yet, and nothing is closed.
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = getView().getView(subPageId);
            // sendFormAction pushes the close of the sub view to the client.
            if (subView != null) {
                subView.close();
                getView().sendFormAction(subView);
            }
        }
    }

    /**
     * F7弹出前触发，按分析体系过滤源/目标维度并排除日期维度
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both dimension fields are multi-select base data. The property is cast to
        // MulBasedataProp, and its name tells which field opened the list.
        MulBasedataProp prop = (MulBasedataProp) beforeF7SelectEvent.getProperty();
        String entityId = prop.getName();
        if ("sourcedim".equals(entityId) || "targetdim".equals(entityId)) {
            // 过滤同一分析体系下的非日期维度
            QFilter systemFilter = new QFilter("system", "=", getModel().getValue("anasystem_id"));
            QFilter nonDateDimension = new QFilter("dimensiontype", "!=", "5");
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(systemFilter.and(nonDateDimension));
            // The sub page rows are copied into the parent entry before the selection can change,
            // because a dimension change reopens the sub page through propertyChanged.
            saveSubPageEntryInPageCache();
        }
    }

    /**
     * 工具栏click事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both toolbar actions need at least one source and one target dimension, since every
        // sheet column is derived from them.
        if ("downloadtemplate".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)){
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                        "FAFMappingRelationshipConfigEdit_27", "fi-psa-formplugin", new Object[0]));
                return;
            }
            // true exports the three header rows only.
            downLoad(true);
        } else if ("download".equals(itemKey)) {
            List<FAFMappingDimensionDTO> sourceDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
            if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)){
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                        "FAFMappingRelationshipConfigEdit_27", "fi-psa-formplugin", new Object[0]));
                return;
            }
            // false also writes the current sub page rows below the header rows.
            downLoad(false);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Import is refused until both dimension lists are set, because the expected columns come
        // from them.
        List<FAFMappingDimensionDTO> sourceDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
        if (CollectionUtils.isEmpty(sourceDimDTOs) || CollectionUtils.isEmpty(targetDimDTOs)){
            getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                    "FAFMappingRelationshipConfigEdit_27", "fi-psa-formplugin", new Object[0]));
            return;
        }
        // Only the first uploaded URL is read. The workbook class is chosen by the text after the
        // last dot: .xls opens HSSFWorkbook and .xlsx opens XSSFWorkbook. Any other extension
        // leaves the workbook null and raises the format error below. Read errors are wrapped
        // together with their message.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            Workbook workbook = null;
            try (InputStream inputStream = service.getInputStream(url)) {
                String extStr = url.substring(url.lastIndexOf("."));
                if (".xls".equals(extStr)) {
                    workbook = new HSSFWorkbook(inputStream);
                } else if (".xlsx".equals(extStr)) {
                    workbook = new XSSFWorkbook(inputStream);
                }
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("映射规则导入Excel数据失败：%s。",
                        "FAFMappingRelationshipConfigEdit_2", "fi-psa-formplugin", new Object[0]), e.getMessage()));
            }
            if (workbook == null) {
                throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。",
                        "FAFMappingRelationshipConfigEdit_3", "fi-psa-formplugin", new Object[0]));
            }
            MappingDataUploadDTO mappingDataUploadDTO;
            try {
                // Parsing errors are rethrown with their own message. An exception without a
                // message is replaced by the hint to download the latest template.
                mappingDataUploadDTO = appendExcelRowToMappingEntry(workbook);
            } catch (Exception e) {
                throw new KDBizException(StringUtils.isBlank(e.getMessage()) ?
                        ResManager.loadKDString("导入Excel文件错误，请从对应的映射规则方案下载最新模板。",
                                "FAFMappingRelationshipConfigEdit_4", "fi-psa-formplugin", new Object[0]) : e.getMessage());
            } finally {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // The sub page is reopened after the parent entry has been rewritten. The upload
            // result form then receives the DTO with its accepted and rejected rows.
            initMappingRelationShipSubPage();
            MappingUploadResultFormPlugin.open(this.getView(), mappingDataUploadDTO);
        }
    }

    /**
     * The sub page must be loaded, because its existing rows are read before the imported rows are
     * appended. Only rows the DTO accepted are written back.
     */
    private MappingDataUploadDTO appendExcelRowToMappingEntry(Workbook wb) {
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("映射方案列表加载失败，请重新打开页面。",
                    "FAFMappingRelationshipConfigEdit_5", "fi-psa-formplugin", new Object[0]));
        }
        MappingDataUploadDTO mappingDataUploadDTO = validateAndTransformRowData(wb);
        // Each accepted row is a flat list of values, with the source dimensions first and then
        // the target dimensions.
        List<List<Object>> entryDataList = mappingDataUploadDTO.getSuccessDataRows()
                .stream().map(MappingDataUploadDTO.SuccessRowData::getSuccessDataRows)
                .collect(Collectors.toList());
        saveSubPageEntryWithImportDataInParentEntry(entryDataList);
        return mappingDataUploadDTO;
    }

    /**
     * Runs the import in three stages. It reads the sheet into one string list per dimension,
     * converts each list to stored values, then transposes the lists into rows for the DTO to
     * validate.
     */
    private MappingDataUploadDTO validateAndTransformRowData(Workbook wb) {
        // Dimension order is source first, then target. Sheet column positions and the indexes in
        // every later list depend on it.
        List<FAFMappingDimensionDTO> allDimensionDTOs = getAllDimensionDTOs();
        List<List<String>> rowDataList = handleExcelRowData(wb, allDimensionDTOs);
        List<List<Object>> entryColumnList = transferEntryFieldColumnList(rowDataList, allDimensionDTOs);
        return analyzeEntryColumnList(entryColumnList, allDimensionDTOs);
    }

    /**
     * 处理Excel文件行数据
     *
     * @param wb                Workbook
     * @param allDimensionDTOs  所有维度信息(数据类型包含基础资料、辅助资料和枚举类型)
     * @return 按列封装好的List<编码/原始值>
     */
    private List<List<String>> handleExcelRowData(Workbook wb, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // One list per dimension is prepared up front. Each data row appends one string to every
        // list, so all lists end up the same length.
        List<List<String>> rowDataList = new ArrayList<>(allDimensionDTOs.size());
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>());
        }
        // Only the first sheet is read. Its expected layout matches buildWorkBook: row 0 is the
        // title, row 1 holds dimension keys, row 2 holds display names, and data starts at row 3.
        Sheet firstSheet = wb.getSheetAt(0);
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Fewer than three physical rows means the header is incomplete. The upper bound rejects
        // 10004 or more physical rows, which allows three header rows plus at most 10000 data
        // rows.
        if (rowNumber < 3) {
            throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致，请从映射规则方案下载最新模板。",
                    "FAFMappingRelationshipConfigEdit_8", "fi-psa-formplugin", new Object[0]));
        }
        if (rowNumber >= 10004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。",
                    "FAFMappingRelationshipConfigEdit_6", "fi-psa-formplugin", new Object[0]));
        }
        // Iterates by index up to the physical row count, so a gap in the sheet appears as a null
        // row. Inside the header a gap is a template error. Below the header it is a blank-row
        // error that gives the 1-based row number.
        for (int i = 0; i < rowNumber; i++) {
            Row row = firstSheet.getRow(i);
            if (row == null) {
                if (i <= 2) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板与方案实体不一致，请从映射规则方案下载最新模板。",
                            "FAFMappingRelationshipConfigEdit_8", "fi-psa-formplugin", new Object[0]));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据。",
                        "FAFMappingRelationshipConfigEdit_7", "fi-psa-formplugin", new Object[0]), i + 1));
            }
            // Row 1 is the header check. Base data and assistant data take two columns, number and
            // name, and the first must read the dimension number followed by .number. Other types
            // take one column holding the bare dimension number. For example, dept (base data)
            // followed by code (text) expects dept.number in column 0 and code in column 2.
            if (i == 1) {
                int columnIndex = 0;
                for (FAFMappingDimensionDTO fafMappingDimensionDTO : allDimensionDTOs) {
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(fafMappingDimensionDTO.getType());
                    String fieldNumber = "";
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        // A header cell that does not split into exactly two parts ending in
                        // number leaves fieldNumber empty, which then fails the comparison below.
                        String[] fieldNumberSplit = row.getCell(columnIndex).getStringCellValue().split("\\.");
                        if (fieldNumberSplit.length == 2 && "number".equals(fieldNumberSplit[1])) {
                            fieldNumber = fieldNumberSplit[0];
                            columnIndex += 2;
                        }
                    } else {
                        fieldNumber = row.getCell(columnIndex).getStringCellValue();
                        columnIndex++;
                    }
                    if (!fafMappingDimensionDTO.getNumber().equals(fieldNumber)) {
                        throw new KDBizException(ResManager.loadKDString("导入规则模板源或目标维度与方案实体不一致，请从映射规则方案下载最新模板。",
                                "FAFMappingRelationshipConfigEdit_9", "fi-psa-formplugin", new Object[0]));
                    }
                }
            } else if (i >= 3) {
                int columnIndex = 0;
                for (int dimIndex = 0; dimIndex < allDimensionDTOs.size(); dimIndex++) {
                    List<String> columnData = rowDataList.get(dimIndex);
                    Cell cell = row.getCell(columnIndex);
                    String cellStrValue = "";
                    // A missing cell reads as an empty string instead of failing.
                    if (cell != null) {
                        int cellTypeCode = cell.getCellType().getCode();
                        // 0:数值 1:字符串 3:空白 4:布尔
                        switch (cellTypeCode) {
                            case 0:
                                // Date-formatted numeric cells become yyyy-MM-dd text. Other
                                // numbers drop trailing zeros and use plain notation, so 1001.0
                                // reads as 1001 and 1.2E7 reads as 12000000.
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    cellStrValue = simpleDateFormat.format(cell.getDateCellValue());
                                } else {
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                                }
                                break;
                            case 1:
                                cellStrValue = cell.getStringCellValue();
                                break;
                            case 3:
                                cellStrValue = "";
                                break;
                            case 4:
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            // Formula, error and any other cell types stop the import. The message
                            // gives the 1-based row and the 1-based position of the dimension.
                            default:
                                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%1$s。（第%2$s行，第%3$s列）",
                                        "FAFMappingRelationshipConfigEdit_10", "fi-psa-formplugin", new Object[0]),
                                        cell.getCellType().name(), i + 1, dimIndex + 1));
                        }
                    } else {
                        cellStrValue = "";
                    }
                    columnData.add(cellStrValue);
                    // The column cursor advances by the same widths as the header check: two for
                    // base and assistant data, one otherwise.
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(allDimensionDTOs.get(dimIndex).getType());
                    if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
                        columnIndex += 2;
                    } else {
                        columnIndex++;
                    }
                }
            }
        }
        return rowDataList;
    }

    /**
     * 将模板中的字段值按照字段类型封装对应的分录bos字段值
     *
     * @param rowDataList           读取excel行数据
     * @param allDimensionDTOs      所有需要映射的维度信息
     * @return  对应分录字段的字段值列表
     */
    private List<List<Object>> transferEntryFieldColumnList(List<List<String>> rowDataList, List<FAFMappingDimensionDTO> allDimensionDTOs) {
        // Converts each dimension's list of strings into the values stored in the sub page field.
        // Order is kept, so index i still means data row i in every list.
        List<List<Object>> entryDataList = new ArrayList<>(rowDataList.size());
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            FAFMappingDimensionDTO dimensionDTO = allDimensionDTOs.get(i);
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            if (typeEnum == null) {
                throw new KDBizException("[mapping-upload] DimensionTypeEnum is not exist");
            }
            switch (typeEnum) {
                case DATABASE:
                    // Base data numbers are resolved with one cached query per column, limited to
                    // the numbers present and to the dimension's own type filter.
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    Dimension dimension = new Dimension(dimensionDTO.getPkId());
                    QFilter typeFilter = dimension.buildDimensionTypeQFilter();
                    Map<String, Object> numberPkMap;
                    try {
                        // Collectors.toMap throws IllegalStateException when two loaded objects
                        // share a number. The handler runs the same query again only to find that
                        // number and name it in the error.
                        numberPkMap = BusinessDataServiceHelper
                                .loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", new QFilter[]{numberFilter, typeFilter})
                                .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    }
                    catch (IllegalStateException e){
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values =
                                BusinessDataServiceHelper
                                        .loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number",
                                                new QFilter[]{numberFilter, typeFilter})
                                        .values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if(numberList.contains(number)){
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("无法根据维度（%1$s）的编号（%2$s）确定数据的唯一性。",
                                "FAFMappingRelationshipConfigEdit_11", "fi-psa-formplugin", new Object[0]), dimensionDTO.getName(), duplicateNumber));
                    }

                    // Blank cells become 0 and numbers with no match become -1, which keeps empty
                    // values apart from unresolved ones. For example, ['', D01, XX] with D01
                    // resolving to 55 gives [0, 55, -1].
                    List<Object> entryData = columnData.stream()
                            .map(data -> {
                                if (StringUtils.isBlank(data)){
                                    return 0L;
                                }
                                return numberPkMap.getOrDefault(data, -1L);
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                case ASSISTANTDATA:
                    // Assistant data follows the same path, looking numbers up in
                    // bos_assistantdata_detail within the dimension's assistant data group.
                    QFilter numberFilter2 = new QFilter("number", "in", columnData);
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> numberPkMap2;
                    try {
                        numberPkMap2 = BusinessDataServiceHelper
                                .loadFromCache("bos_assistantdata_detail", "id,number", new QFilter[]{numberFilter2, groupFilter})
                                .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        Collection<DynamicObject> values =
                                BusinessDataServiceHelper
                                        .loadFromCache("bos_assistantdata_detail", "id,number",
                                                new QFilter[]{numberFilter2, groupFilter})
                                        .values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("无法根据维度（%1$s）的编号（%2$s）确定数据的唯一性。",
                                "FAFMappingRelationshipConfigEdit_11", "fi-psa-formplugin", new Object[0]), dimensionDTO.getName(), duplicateNumber));
                    }

                    List<Object> entryData2 = columnData.stream()
                            .map(data -> {
                                if (StringUtils.isBlank(data)){
                                    return 0L;
                                }
                                return numberPkMap2.getOrDefault(data, -1L);
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(entryData2);
                    break;
                case OTHER:
                    // Text dimensions keep the cell strings unchanged.
                    entryDataList.add(new ArrayList<>(columnData));
                    break;
                case DENUMS:
                    // Enum cells hold titles. Each title is mapped back to the first enum key
                    // whose title equals it, and an unknown or blank title becomes an empty
                    // string. This reverses the key-to-title lookup used when exporting.
                    List<Object> columnDataInEnumSet = columnData.stream()
                            .map(enumValue -> {
                                Optional<Map.Entry<String, String>> first =
                                        dimensionDTO.getEnumMap().entrySet().stream()
                                                .filter(entry -> entry.getValue().equals(enumValue)).findFirst();
                                return first.isPresent() ? first.get().getKey() : "";
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(columnDataInEnumSet);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                            "FAFMappingRelationshipConfigEdit_19", "fi-psa-formplugin", new Object[0]));
            }
        }
        return entryDataList;
    }

    /**
     * Transposes the per-dimension lists into rows and hands each row to the DTO with its sheet
     * row number.
     */
    private MappingDataUploadDTO analyzeEntryColumnList(List<List<Object>> entryColumnList,
                                                        List<FAFMappingDimensionDTO> allDimensionDTOs) {
        MappingDataUploadDTO mappingDataUploadDTO = new MappingDataUploadDTO(allDimensionDTOs);
        if (!CollectionUtils.isEmpty(entryColumnList)) {
            // The row count is taken from the first list. This works because every list received
            // exactly one value per data row.
            int excelRowCount = entryColumnList.get(0).size();
            List<FAFMappingDimensionDTO> sourceDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
            for (int i = 0; i < excelRowCount; i++) {
                List<Object> rowData = new ArrayList<>(allDimensionDTOs.size());
                for (int dimIndex = 0; dimIndex < sourceDimDTOs.size(); dimIndex++) {
                    Object data = entryColumnList.get(dimIndex).get(i);
                    rowData.add(data);
                }
                for (int dimIndex = 0; dimIndex < targetDimDTOs.size(); dimIndex++) {
                    // Target values sit after the source values. With two source dimensions,
                    // target dimension 0 is read from list index 2.
                    Object data = entryColumnList.get(dimIndex + sourceDimDTOs.size()).get(i);
                    rowData.add(data);
                }
                // i + 4 is the 1-based sheet row: data starts after three header rows, so the
                // first data row is reported as row 4.
                mappingDataUploadDTO.validateAndAddRowData(rowData, i + 4);
            }
            // No failed rows gives SUCCESS. Otherwise, no accepted rows gives FAIL, and a mix
            // gives PARTIAL_SUCCESS. A sheet with headers but no data rows therefore counts as
            // SUCCESS, and an empty list of columns leaves the status unset.
            if (CollectionUtils.isEmpty(mappingDataUploadDTO.getFailedDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.SUCCESS);
            } else if (CollectionUtils.isEmpty(mappingDataUploadDTO.getSuccessDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.FAIL);
            } else {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.PARTIAL_SUCCESS);
            }
        }
        return mappingDataUploadDTO;
    }

    /**
     * 下载映射规则模板Excel
     */
    private void downLoad(boolean onlyTemplate) {
        // The workbook is written to a temp file first and then streamed into the temp file cache.
        // The cache returns a URL that is handed to the client download. Any failure is rethrown
        // as KDBizException carrying the original message, and the finally block closes both
        // streams and only logs errors from closing.
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {
            workbook = buildWorkBook(onlyTemplate);
            // A random UUID gives each download its own temp file name.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(ResManager.loadKDString("映射规则模板Excel.xlsx",
                            "FAFMappingRelationshipConfigEdit_12", "fi-psa-formplugin", new Object[0]), fis, 60);
            fis.close();
            this.getView().download(url);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (workbook != null) {
                workbook.dispose();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * 将子页面的分录数据回写到当前单据分录
     */
    private void saveSubPageEntryInPageCache() {
        // Copies the sub page rows into the parent entry when the sub page is loaded. It uses the
        // same JSON and CRC conversion as save, but without validation. An empty sub page clears
        // the parent entry, and an unloaded sub page leaves the parent entry unchanged.
        IDataModel model = getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel != null && subPageModel.isDataLoaded()) {
            DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(ENTRY_ENTITY);
            // 未维护映射分录
            if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
                getModel().deleteEntryData("entryentity");
                return;
            }
            List<FAFMappingDimensionDTO> sourceDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs =
                    FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
            List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
            List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
                    .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
                    .collect(Collectors.toList());
            PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
        }
    }

    /**
     * Appends imported rows after the rows already in the sub page, then rewrites the whole parent
     * entry. Existing rows are converted first and trailing all-empty rows are removed. Each
     * imported row is then split at the number of source dimensions: the first values become the
     * source JSON and the rest become the target JSON, both keyed by dimension number.
     */
    private void saveSubPageEntryWithImportDataInParentEntry(List<List<Object>> entryDataList) {
        IDataModel model = getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        List<FAFMappingDimensionDTO> sourceDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
        // These lists stay empty when the sub page has no rows, so only the imported rows are
        // written.
        List<String> sourceDimJsonList = new ArrayList<>(100);
        List<String> targetDimJsonList = new ArrayList<>(100);
        // 已有未保存的分录 导入数据为 增量追加
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        }
        // Removing trailing blank rows places the imported rows directly after the last row that
        // holds a value.
        filterEmptyDataInLast(sourceDimJsonList, targetDimJsonList, sourceDimDTOs, targetDimDTOs);
        int rowNumber = entryDataList.size();
        for (int i = 0; i < rowNumber; i++) {
            Map<String, Object> sourceDimJsonMap = new LinkedHashMap<>(sourceDimDTOs.size());
            Map<String, Object> targetDimJsonMap = new LinkedHashMap<>(targetDimDTOs.size());
            List<Object> rowData = entryDataList.get(i);
            for (int dimIndex = 0; dimIndex < sourceDimDTOs.size(); dimIndex++) {
                FAFMappingDimensionDTO dimensionDTO = sourceDimDTOs.get(dimIndex);
                String number = dimensionDTO.getNumber();
                // rowData holds the source values first, so target values start at offset
                // sourceDimDTOs.size(). With two source dimensions, target index 0 reads
                // rowData[2].
                Object data = rowData.get(dimIndex);
                sourceDimJsonMap.put(number, data);
            }
            sourceDimJsonList.add(JSON.toJSONString(sourceDimJsonMap));
            for (int dimIndex = 0; dimIndex < targetDimDTOs.size(); dimIndex++) {
                FAFMappingDimensionDTO dimensionDTO = targetDimDTOs.get(dimIndex);
                String number = dimensionDTO.getNumber();
                Object data = rowData.get(dimIndex + sourceDimDTOs.size());
                targetDimJsonMap.put(number, data);
            }
            targetDimJsonList.add(JSON.toJSONString(targetDimJsonMap));
        }
        List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
                .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
        PostBackMappingEntryFromSubAsJson(sourceDimCRC32List, sourceDimJsonList, targetDimJsonList);
    }

    /**
     * Walks backward from the last row and removes rows whose source and target JSON both equal
     * the empty JSON. It stops at the first row with any value, so empty rows in the middle stay.
     * Both lists are edited at the same index, keeping them aligned: [A, empty, B, empty, empty]
     * becomes [A, empty, B].
     */
    private void filterEmptyDataInLast(List<String> sourceDimJsonList, List<String> targetDimJsonList,
                                       List<FAFMappingDimensionDTO> sourceDimDTOs,
                                       List<FAFMappingDimensionDTO> targetDimDTOs) {
        String emptySourceDimJsonStr = getEmptyDimJsonStr(sourceDimDTOs);
        String emptyTargetDimJsonStr = getEmptyDimJsonStr(targetDimDTOs);
        for (int i = sourceDimJsonList.size() - 1; i >= 0; i--) {
            String sourceDimJsonOfIndex = sourceDimJsonList.get(i);
            String targetDimJsonOfIndex = targetDimJsonList.get(i);
            if (sourceDimJsonOfIndex.equals(emptySourceDimJsonStr) && targetDimJsonOfIndex.equals(emptyTargetDimJsonStr)) {
                sourceDimJsonList.remove(i);
                targetDimJsonList.remove(i);
                continue;
            }
            break;
        }
    }

    /***************************************** 下列方法为模板构建相关方法****************************************/
    /**
     * 构建导入模板（仅列）或导出数据
     */
    private SXSSFWorkbook buildWorkBook(boolean onlyTemplate){
        // Builds the sheet that the import parser expects. Row 0 holds the mapping number and an
        // instruction, rows 1 and 2 hold the column headers, and data rows start at row 3 when
        // onlyTemplate is false.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");
        MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder = new MappingRelationExcelCellStyleBuilder();
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        // The title cell shows the mapping number from the header field next to the instruction
        // text in the neighbouring cell.
        createCell(mappingNumberRow, 0, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                    .setCellValue(String.format(ResManager.loadKDString("映射方案:%s",
                            "FAFMappingRelationshipConfigEdit_13", "fi-psa-formplugin", new Object[0]), getModel().getValue("number")));
        createCell(mappingNumberRow, 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, false))
                    .setCellValue(ResManager.loadKDString("基础资料和辅助资料类型的维度，请填写对应数据的编号；枚举类型的维度，请填写对应的枚举值。",
                            "FAFMappingRelationshipConfigEdit_14", "fi-psa-formplugin", new Object[0]));
        // 构建列
        createFieldColumns(workbook, sheet1, mappingRelationExcelCellStyleBuilder);
        if (!onlyTemplate){
            // 构建数据行
            createMappingData(workbook, sheet1, mappingRelationExcelCellStyleBuilder);
        }
        return workbook;
    }

    private void createMappingData(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Writes each sub page row from sheet row 3 downward, in the column layout of
        // createFieldColumns, so an exported file can be imported again. Nothing is written when
        // the sub page is not loaded.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()){
            return;
        }
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(ENTRY_ENTITY);
        int rowIndex = 3;
        for (DynamicObject subPageEntryDynamicObject : currentSubPageEntryEntity) {
            SXSSFRow mappingDataRow = getRow(sheet1, rowIndex++);
            int columnIndex = 0;
            // Columns follow the same source-then-target order as the header rows, so each value
            // lands under its own header.
            for (FAFMappingDimensionDTO dimensionDTO : getAllDimensionDTOs()) {
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                        // An empty base data field leaves both its cells blank but still moves the
                        // cursor two columns, so later columns stay aligned.
                        if (baseData != null) {
                            createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("number"));
                            createCell(mappingDataRow, columnIndex + 1, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("name"));
                        }
                        columnIndex += 2;
                        break;
                    case OTHER:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(StringUtils.isNotBlank(textValue) ? textValue : "");
                        columnIndex++;
                        break;
                    case DENUMS:
                        String enumValue = subPageEntryDynamicObject.getString(fieldNumber);
                        // The stored enum key is written as its title, the same text the import
                        // maps back to a key. A key not in the map writes an empty cell.
                        String title = dimensionDTO.getEnumMap().get(enumValue);
                        createCell(mappingDataRow, columnIndex, mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, false))
                                .setCellValue(title != null ? title : "");
                        columnIndex++;
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                                "FAFMappingRelationshipConfigEdit_19", "fi-psa-formplugin", new Object[0]));
                }
            }
        }
    }

    private void createFieldColumns(SXSSFWorkbook workbook, SXSSFSheet sheet1, MappingRelationExcelCellStyleBuilder mappingRelationExcelCellStyleBuilder) {
        // Row 1 gets the keys the import checks, and row 2 gets display names marked with * for
        // the number and single columns. Base data and assistant data get a number column headed
        // dimension number plus .number and a name column headed .name. Other types get one
        // column. The source or target label is chosen by whether the field number starts with
        // source.
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);
        int columnIndex = 0;
        List<FAFMappingDimensionDTO> dimDTOs = getAllDimensionDTOs();
        for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    // 编号列
                    createCell(dimensionNumberRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(number + ".number");
                    createCell(dimensionNameRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ?
                                    ResManager.loadKDString(".编号(源)*", "FAFMappingRelationshipConfigEdit_15", "fi-psa-formplugin", new Object[0]) :
                                    ResManager.loadKDString(".编号(目标)*", "FAFMappingRelationshipConfigEdit_16", "fi-psa-formplugin", new Object[0])));
                    // 名称列
                    createCell(dimensionNumberRow, columnIndex + 1,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(number + ".name");
                    createCell(dimensionNameRow, columnIndex + 1,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ?
                                    ResManager.loadKDString(".名称(源)", "FAFMappingRelationshipConfigEdit_23", "fi-psa-formplugin", new Object[0]) :
                                    ResManager.loadKDString(".名称(目标)", "FAFMappingRelationshipConfigEdit_24", "fi-psa-formplugin", new Object[0])));
                    columnIndex += 2;
                    break;
                case OTHER:
                    createCell(dimensionNumberRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ?
                                    ResManager.loadKDString("(源)*", "FAFMappingRelationshipConfigEdit_25", "fi-psa-formplugin", new Object[0]) :
                                    ResManager.loadKDString("(目标)*", "FAFMappingRelationshipConfigEdit_26", "fi-psa-formplugin", new Object[0])));
                    columnIndex++;
                    break;
                case DENUMS:
                    createCell(dimensionNumberRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, false, true))
                            .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex,
                            mappingRelationExcelCellStyleBuilder.getCellStyle(workbook, true, true))
                            .setCellValue(name + (fieldNumber.startsWith("source") ?
                                    ResManager.loadKDString("(源)*", "FAFMappingRelationshipConfigEdit_25", "fi-psa-formplugin", new Object[0]) :
                                    ResManager.loadKDString("(目标)*", "FAFMappingRelationshipConfigEdit_26", "fi-psa-formplugin", new Object[0])));
                    //设置下拉框
                    String[] comboValues = dimensionDTO.getEnumMap().values().toArray(new String[0]);
                    // Enum columns get a dropdown of the enum titles over sheet rows 3 to 10003 of
                    // that column, the same row range the import accepts.
                    DataValidationHelper dataValidationHelper = sheet1.getDataValidationHelper();
                    DataValidationConstraint explicitListConstraint = dataValidationHelper.createExplicitListConstraint(comboValues);
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(3, 10003, columnIndex, columnIndex);
                    DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
                    // With this SXSSF sheet the validation is not an HSSFDataValidation. The else
                    // branch therefore applies, setting the dropdown flag and turning on the error
                    // box for values outside the list.
                    if (validation instanceof HSSFDataValidation) {
                        validation.setSuppressDropDownArrow(false);
                    } else {
                        validation.setSuppressDropDownArrow(true);
                        validation.setShowErrorBox(true);
                    }
                    sheet1.addValidationData(validation);
                    columnIndex++;
                    break;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的维度类型：%s。", "FAFMappingRelationshipConfigEdit_22",
                            "fi-psa-formplugin", new Object[0]), dimensionTypeEnum.getCode()));
            }
        }
    }

    /**
     * Source dimensions come first, then target dimensions. Every column index and value offset in
     * import and export relies on this order. Both lists are derived from the current model on
     * each call.
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        List<FAFMappingDimensionDTO> sourceDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs =
                FAFMappingRelationShipDataHelper.getDimensionList(getModel(), RelationShipMappingDimensionEnum.TARGET);
        List<FAFMappingDimensionDTO> dimDTOs = new ArrayList<>();
        dimDTOs.addAll(sourceDimDTOs);
        dimDTOs.addAll(targetDimDTOs);
        return dimDTOs;
    }

    /**
     * Returns the existing row at index r or creates it, so header cells written by different
     * methods share one row object.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Creates a new cell at the given column and applies the style before returning it for the
     * value to be set.
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 判断单据已被引用，且编号、分析体系或源/目标维度发生了变更
     */
    private boolean isReferencedAndChangeBaseData(){
        // A zero id means the record was never saved, so no reference can exist. For a referenced
        // record the stored copy is loaded and compared in order: number, analysis system id, then
        // each dimension field. The first difference returns true.
        Long pkId = (Long) getModel().getValue("id");
        if (pkId == 0){
            return false;
        }
        boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("psa_mappingrelationship", pkId);
        if (isReferenced){
            DynamicObject originMapping = BusinessDataServiceHelper.loadSingle("psa_mappingrelationship", "number,name,anasystem,sourcedim,targetdim",
                    new QFilter("id", "=", pkId).toArray());

            boolean isNumberChanged = !getModel().getValue("number").equals(originMapping.getString("number"));
            if (isNumberChanged){
                return true;
            }
            boolean isAnaSystemChanged = !((Long)getModel().getValue("anasystem_id")).equals(originMapping.getLong("anasystem_id"));
            if (isAnaSystemChanged){
                return true;
            }
            for (String dimNumber : new String[]{"sourcedim", "targetdim"}) {
                // Dimension ids are taken from fbasedataid of each multi-select row in the model
                // and in the stored copy.
                List<Long> sourceDimInModel = ((DynamicObjectCollection) getModel().getValue(dimNumber))
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                List<Long> sourceDimInDataSet = originMapping.getDynamicObjectCollection(dimNumber)
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                // Compared by size plus containsAll, so reordering the same dimensions is not a
                // change: [4,9] against [9,4] counts as unchanged.
                boolean isSourceDimChanged = sourceDimInModel.size() != sourceDimInDataSet.size() ||
                        !sourceDimInModel.containsAll(sourceDimInDataSet);
                if (isSourceDimChanged){
                    return true;
                }
            }
        }
        return false;
    }
}
