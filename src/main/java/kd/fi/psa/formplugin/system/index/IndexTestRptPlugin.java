/*
 * Drives a report form that test-calculates one index and shows the result. openBy opens the form
 * with the index key and a use org; afterCreateNewData and propertyChanged then fill the parameter
 * entry with one row per index dimension. In each row the user picks a compare type and values,
 * and verifyQuery packs these rows into the query's custom parameters under "params", "notIn" and
 * "matchs", adding rollup settings when rollup is on. After the query runs, afterQuery writes an
 * operation log and may list the rolled-up periods in a label. Clicking a hyperlinked value cell
 * of an EIndex opens a data query report filtered by that row's dimension values.
 */
package kd.fi.psa.formplugin.system.index;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.fas.FAFFormulaCalculationDataHelper;
import kd.fi.psa.business.base.fas.FafIndexRollupPeriodHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.common.base.common.OpLogProxy;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.fas.enums.FAFSystemVariableEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 * Receives F7 selection events for the index, dimension and compare-type fields and hyperlink
 * clicks from the report list. It keeps no instance state, so every handler reads what it needs
 * from the form model or from the show parameters.
 */
public class IndexTestRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    private final static Log logger = LogFactory.getLog(IndexTestRptPlugin.class);

    /**
     * Form id shown by openBy; afterCreateNewData and getUseOrg read back the custom parameters
     * set here.
     */
    private static final String FORMID = "psa_fasindex_testcalc";

    /**
     * Custom parameter key that carries the index primary key; it has the same text as the field
     * key below but names a show-parameter entry, not a model field.
     */
    private static final String P_FASINDEX = "fasindex";

    private static final String F_FASINDEX = "fasindex";
    private static final String F_COMPARISONTYPE = "comparisontypes";
    private static final String F_INCLUDEPROCESS = "includeProcess";
    /**
     * Each row of this entry holds one dimension, a compare type, the display text and a
     * comma-separated string of selected ids.
     */
    private static final String ENTRY_PARAMS = "entryentityparams";
    private static final String F_E_DIMENSION = "dimension";
    private static final String F_E_COMPARETYPE = "comparetype";
    private static final String F_E_VALUETEXT = "valuetext";
    /**
     * Comma-separated ids, possibly with a leading comma, which parseFEvalueIds strips before
     * splitting.
     */
    private static final String F_E_VALUEIDS = "valueids";
    private static final String ACTION_SET_MATCH_VAR = "setmatchvariable";
    /**
     * Rollup checkbox; while it is checked the analysis scene field is shown and mandatory, and
     * verifyQuery requires it.
     */
    private static final String F_INDEX_ROLL_UP = "indexrollup";
    private static final String F_INDEX_ANALYSISSCENE = "index_analysisscene";

    /**
     * Builds the index object from the key first; if that fails, the error appears on the calling
     * view and no form opens. useOrgId is later parsed with Long.parseLong, so it must be a
     * numeric string. The close callback goes back to the calling plugin under actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, Object pkValue, String useOrgId, String actionId) {
        if (validField(plugin.getView(), pkValue)) {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId(FORMID);
            fsp.setCaption("试计算"); //$NON-NLS-1$
            fsp.setCustomParam(P_FASINDEX, pkValue);
            fsp.setCustomParam("useOrgId", useOrgId);
            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
            plugin.getView().showForm(fsp);
        }
    }

    /**
     * FAFIndexDynamicObject.create is called only to see whether it throws KDBizException for this
     * key; the created object is discarded. Any other exception type reaches the caller.
     */
    private static boolean validField(IFormView view, Object pkValue) {
        try {
            FAFIndexDynamicObject.create(pkValue);
        } catch (KDBizException ex) {
            view.showErrorNotification(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Every BasedataEdit registered here is handled in beforeF7Select, which switches on the
     * property name.
     */
    @Override
    public void registerListener(EventObject evt) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{F_E_VALUETEXT});

        ((ReportList) this.getControl("reportlistap")).addHyperClickListener(this);
        ((BasedataEdit) this.getControl(F_FASINDEX)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_E_DIMENSION)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_E_COMPARETYPE)).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        try {
            String key = event.getProperty().getName();
            switch (key) {
                // Limits the index picker to the org that getUseOrg returns: the opener's org, or
                // else the current request's org.
                case F_FASINDEX:
                    ((ListShowParameter) event.getFormShowParameter()).setUseOrgId(this.getUseOrg());
                    break;
                case F_E_DIMENSION:
                    // getFASIndex has already shown a tip when no index is chosen, so this branch
                    // only has to cancel the picker.
                    Index index = getFASIndex();
                    if (index != null) {
                        // Removes every dimension already set in any row, including the current
                        // row, so the picker offers only dimensions not yet used.
                        Set<Long> dimensionPks = index.getDimensionPks();
                        // 去除已经选择的维度
                        this.getDimensionSettingIds().forEach(id -> dimensionPks.remove(id));
                        // If every dimension is already used, the set is empty and the "in" filter
                        // matches nothing.
                        event.getCustomQFilters().add(new QFilter("id", "in", dimensionPks));
                    } else {
                        event.setCancel(true);
                    }
                    break;
                case F_E_COMPARETYPE:
                    // Reads the dimension on the row that opened the picker, because allowed
                    // compare types depend on it.
                    Object value = this.getModel().getValue(F_E_DIMENSION, event.getRow());
                    if (value instanceof DynamicObject) {
                        Index index1 = BusinessDynamicFactory.createIndex(this.getModel().getValue("fasindex_id"));
                        Dimension dimension = Dimension.create(((DynamicObject) value).getPkValue());
                        // The index's org dimension allows three compare-type numbers, a date
                        // dimension one, and any other dimension two. index1 is built from the raw
                        // fasindex_id, so no "select index" tip is shown here.
                        if (index1.getOrg().equals(dimension)) {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0", "2", "A"}));
                        } else if (dimension.isDate()) {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));
                        } else {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0", "2"}));
                        }
                    } else {
                        // Without a dimension only one compare type is offered, and the user is
                        // told to pick the dimension first.
                        event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));
                        this.getView().showTipNotification("请先选择“维度”。");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            event.setCancel(true);
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            Object pkValue = this.getView().getFormShowParameter().getCustomParam(P_FASINDEX);
            // pkValue.equals(0L) matches only a Long zero, so a zero held in any other boxed type
            // passes this check.
            if (pkValue != null && !pkValue.equals(0L)) {
                this.getModel().setValue(F_FASINDEX, pkValue);
                this.getView().setEnable(Boolean.FALSE, new String[]{F_FASINDEX});
                this.initSetting();
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "指标配置错误：", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        if (F_E_VALUETEXT.equals(name)) {
            // The ids are cleared when the new text is empty or null.
            if (StringUtils.isEmpty(Objects.toString(changeData.getNewValue(), ""))) {
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
                // 清空F_E_VALUEIDS字段数据
                model.setValue(F_E_VALUEIDS, null, rowIndex);
            }
        } else if (F_FASINDEX.equals(name)) {
            // Choosing a different index rebuilds the dimension rows and the formula fields from
            // scratch.
            this.initSetting();
        } else if (F_E_COMPARETYPE.equals(name)) {
            // Old text and ids may not fit the new compare mode, so both are cleared on the
            // current row.
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            // 清空F_E_VALUETEXT、F_E_VALUEIDS字段数据
            model.setValue(F_E_VALUETEXT, null, rowIndex);
            model.setValue(F_E_VALUEIDS, null, rowIndex);
        } else if (F_E_DIMENSION.equals(name)) {
            // Uses the row from the change data, then resets that row to COMPARE_IN_0 with no
            // values, because earlier selections belonged to the previous dimension.
            int rowIndex = changeData.getRowIndex();
            getModel().setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getId(), rowIndex);
            getModel().setValue(F_E_VALUETEXT, null, rowIndex);
            getModel().setValue(F_E_VALUEIDS, null, rowIndex);
        } else if (F_INDEX_ROLL_UP.equals(name)) {
            // Unchecking only hides the scene field. verifyQuery and buildQFilter read the scene
            // only while rollup is on, so any value left in it is ignored.
            boolean rollUp = (Boolean) changeData.getNewValue();
            if (rollUp) {
                this.getView().setVisible(true, new String[]{F_INDEX_ANALYSISSCENE});
                ((FieldEdit) this.getControl(F_INDEX_ANALYSISSCENE)).setMustInput(true);
            } else {
                this.getView().setVisible(false, new String[]{F_INDEX_ANALYSISSCENE});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        if (F_E_VALUETEXT.equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            DynamicObject comparetype = (DynamicObject) getModel().getValue(F_E_COMPARETYPE, rowIndex);
            // 匹配变量，弹出系统变量选择面板
            if (comparetype != null && FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype.getString("number"))) {
                final TagTextFiledData data = new TagTextFiledData(F_E_VALUETEXT, F_E_VALUEIDS);
                data.pickValue(getModel());
                data.setCaption("系统变量");
                data.getParams().put("items", SerializationUtils.serializeToBase64(FAFSystemVariableEnum.getComboItems()));
                ViewHelper.openBy(this, "psa_combodialog", data);
            } else if (pkvalue == null || pkvalue.equals(0L)) {
                this.getView().showTipNotification("请先选择“维度”。");
            } else {
                final TagTextFiledData data = new TagTextFiledData(F_E_VALUETEXT, F_E_VALUEIDS);
                data.pickValue(getModel());
                // pickValue seeds the picker with the row's current text and ids.
                ViewHelper.showDimensionF7(this, pkvalue, data);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        this.getModel().beginInit();
        if ("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData() != null) {
            final TagTextFiledData data = new TagTextFiledData(F_E_VALUETEXT, F_E_VALUEIDS).cast(e.getReturnData());
            data.callBackValue(e.getReturnData());
            data.fillValue(this.getModel());
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_PARAMS);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Index index = this.getFASIndex();
        if (index == null) {
            return false;
        }
        //值类型
        String comparisontype = (String) this.getModel().getValue(F_COMPARISONTYPE);
        // A comma-separated list of comparison type codes, which getComparisontypeDesc splits the
        // same way.
        if (comparisontype == null) {
            return false;
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        // This must run before validateRollUpParam, because that method reads the "params" map
        // stored here.
        boolean fill = this.fillDimensionSetting(customParam);
        customParam.put("comparisontype", comparisontype);
        customParam.put("pkValue", index.getPkValue());
        Boolean includeProcess = (Boolean) this.getModel().getValue(F_INCLUDEPROCESS);
        // includeProcess and indexRollUp are stored as the strings "true" or "false", and
        // showCalculateProcess compares them against "true".
        customParam.put(F_INCLUDEPROCESS, includeProcess.toString());
        Boolean indexRollUp = (Boolean) this.getModel().getValue(F_INDEX_ROLL_UP);
        customParam.put("indexRollUp", indexRollUp.toString());
        if (indexRollUp && fill) {
            validateRollUpParam(customParam);
        }

        // A false result means a matching row had no variable; the tip was already shown.
        return fill;
    }

    /**
     * Requires an analysis scene, then looks for the dimension whose source is psa_analysisperiod
     * and requires exactly one selected value for it. Example: params {101 -> ["3"]}, where
     * dimension 101 has source psa_analysisperiod and number "period", stores analysisPeriodField
     * "period" and analysisPeriodValue 3.
     */
    private void validateRollUpParam(Map<String, Object> customParam) {
        DynamicObject indexAnalysisScene = (DynamicObject) this.getModel().getValue(F_INDEX_ANALYSISSCENE);
        if (Objects.isNull(indexAnalysisScene)) {
            throw new KDBizException(new ErrorCode("invalid params",
                    ResManager.loadKDString("开启卷算，指标口径不能为空。", "FAFIndexTestRptPlugin_12",
                            "fi-psa-business", new Object[0])));
        }
        customParam.put("indexAnalysisScene", indexAnalysisScene);
        //检查维度设置是否满足卷算条件
        Map<Long, Object[]> inParams = (Map) customParam.get("params");

        // Reads the scene back from the map just filled; its number selects how the period is
        // expanded.
        String sceneType = ((DynamicObject) customParam.get("indexAnalysisScene")).getString("number");

        String analysisPeriodField = "";
        Integer analysisPeriodValue = 0;
        for (Map.Entry<Long, Object[]> longEntry : inParams.entrySet()) {
            Long pk = longEntry.getKey();
            Object[] value = longEntry.getValue();
            // Rows stored with empty arrays (not-in, between, matching, or in with nothing
            // selected) are skipped here. An analysis period set that way therefore fails the
            // final check.
            if (Objects.isNull(pk) || value == null || value.length == 0) {
                continue;
            }
            // Loads the dimension by id from the cache; its dimensionsource number tells whether
            // it is an analysis period.
            DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache("psa_dimension", new QFilter[]{new QFilter("id", "=", pk)});
            DynamicObject dimensionsource = paDimension.getDynamicObject("dimensionsource");
            if (Objects.isNull(dimensionsource)) {
                continue;
            }
            if (!"psa_analysisperiod".equals(dimensionsource.getString("number"))) {
                continue;
            }
            // Rollup needs one period, so selecting two or more periods rejects the query.
            if (value.length > 1) {
                throw new KDBizException(new ErrorCode("invalid params",
                        ResManager.loadKDString("卷算不支持同时多个分析期间", "FAFIndexDynamicObject_15",
                                "fi-psa-business", new Object[0])));
            } else {
                analysisPeriodField = paDimension.getString("number");
                // The id text is parsed as an Integer, so a value that is not a number, or is
                // outside int range, throws NumberFormatException.
                analysisPeriodValue = Integer.valueOf(value[0].toString());
                FafIndexRollupPeriodHelper.transformAnalysisPeriod(sceneType, analysisPeriodValue);
            }
        }

        // Both values must be set. A blank field means no analysis period dimension had a value,
        // and a parsed zero counts as unset.
        if (StringUtils.isBlank(analysisPeriodField) || analysisPeriodValue == 0) {
            throw new KDBizException(new ErrorCode("invalid params",
                    ResManager.loadKDString("开启卷算需要指定分析期间。", "FAFIndexDynamicObject_16",
                            "fi-psa-business", new Object[0])));
        }
        customParam.put("analysisPeriodField", analysisPeriodField);
        customParam.put("analysisPeriodValue", analysisPeriodValue);
    }

    /**
     * Turns the entry rows into maps keyed by dimension id, kept in entry order. Example: row A
     * "in" with ",11,12" gives inMap {A:["11","12"]}; row B "not in" with "5" gives inMap {B:[]}
     * and notIn {B:["5"]}. Rows with no dimension, or with any other compare type, add nothing.
     */
    private boolean fillDimensionSetting(Map<String, Object> customParam) {
        //分录
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_PARAMS);
        Map<Long, Object[]> inMap = new LinkedHashMap<>(entrys.size());
        // 不包含的维度值
        Map<Long, Object[]> notInMap = new LinkedHashMap<>(entrys.size());
        //匹配变量
        List<Map<String, Object>> matchs = new ArrayList<>(2);
        for (DynamicObject entry : entrys) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            // Reads the compare type's number through a dotted property path.
            String compareType = entry.getString("comparetype.number");

            //包含所选值
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                // A repeated dimension id overwrites the earlier value, but the LinkedHashMap
                // keeps the key's first position.
                inMap.put(dimension.getLong("id"), this.parseFEvalueIds(entry));
                //不包含所选值
            } else if (FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(compareType)) {
                inMap.put(dimension.getLong("id"), new String[0]);
                notInMap.put(dimension.getLong("id"), this.parseFEvalueIds(entry));
                //在两者之间，按变量匹配
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                inMap.put(dimension.getLong("id"), new String[0]);
                Map<String, Object> match = new HashMap<>(3);
                match.put("dimensionid", dimension.getLong("id"));
                match.put("comparetype", compareType);
                // For "between", the variable is the parsed id array, not the raw string.
                match.put("variable", this.parseFEvalueIds(entry));
                matchs.add(match);
                inMap.put(dimension.getLong("id"), new String[0]);
            } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                //匹配变量
                String matchvariable = entry.getString("valueids");
                if (StringUtils.isNotEmpty(matchvariable)) {
                    inMap.put(dimension.getLong("id"), new String[0]);
                    Map<String, Object> match = new HashMap<>(3);
                    match.put("dimensionid", dimension.getLong("id"));
                    match.put("comparetype", compareType);
                    match.put("variable", new Object[]{matchvariable});
                    matchs.add(match);
                } else {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "FAFIndexTestRptPlugin_5",
                                    "fi-psa-formplugin", new Object[0]), dimension.getString("name")));
                    // Stops at the first matching row without a variable, so customParam gets no
                    // params, notIn or matchs.
                    return false;
                }
            }
        }
        customParam.put("params", inMap);
        customParam.put("notIn", notInMap);
        customParam.put("matchs", matchs);
        return true;
    }

    /**
     * ",11,12" gives ["11","12"], and a null or empty string gives an empty array. Only one
     * leading comma is removed, and "11,,12" gives ["11","","12"].
     */
    private Object[] parseFEvalueIds(DynamicObject entry) {
        String string = entry.getString("valueids");
        String[] split;
        if (StringUtils.isNotEmpty(string)) {
            if (string.startsWith(",")) {
                string = string.substring(1);
            }
            split = string.split(",");
        } else {
            split = new String[0];
        }
        return split;
    }

    /**
     * Empty pieces from leading or doubled commas are filtered out before each code is mapped to
     * its description; the descriptions are joined with commas.
     */
    private String getComparisontypeDesc(String comparisonTypes) {
        String[] split = comparisonTypes.split(",");
        return Stream.of(split).filter(StringUtils::isNotEmpty).map(s -> FAFComparisonEnum.getEnum(s).getDescription()).collect(Collectors.joining(","));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        Index index = this.getFASIndex();
        String str = (String) this.getModel().getValue(F_COMPARISONTYPE);
        if (index != null) {
            OpLogProxy.create(this.getView().getEntityId())
                    .setOpName("refresh", "指标试计算")
                    .setOpDesc(
                            new MultiLangEnumBridge("试计算成功。指标：%1$s，值类型：%2$s。", "FAFIndexTestRptPlugin_10", "fi-psa-formplugin"),
                            index.getNumber(), getComparisontypeDesc(str))
                    .saveLog();
        }


        // Runs whether or not an index is set, because the label must be cleared after every
        // query.
        showCalculateProcess(queryParam);
    }

    // 显示卷算过程月份
    private void showCalculateProcess(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Label labelap2 = this.getView().getControl("labelap2");
        labelap2.setText("");
        if (!"true".equals(customParam.get("indexRollUp"))
                || !"true".equals(customParam.get(F_INCLUDEPROCESS))) {
            return;
        }
        // The "params" map stored by fillDimensionSetting holds String arrays of selected ids for
        // each dimension.
        LinkedHashMap<Long, String[]> params = (LinkedHashMap<Long, String[]>) customParam.get("params");
        DynamicObject indexAnalysisScene = (DynamicObject) customParam.get("indexAnalysisScene");
        for (Map.Entry<Long, String[]> entry : params.entrySet()) {
            Long key = entry.getKey();
            String[] value = entry.getValue();
            if (value == null || value.length == 0 || Objects.isNull(key)) {
                continue;
            }
            DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache("psa_dimension", new QFilter[]{new QFilter("id", "=", key)});
            DynamicObject dimensionsource = paDimension.getDynamicObject("dimensionsource");
            if (Objects.isNull(dimensionsource)) {
                continue;
            }
            if (!"psa_analysisperiod".equals(dimensionsource.getString("number"))) {
                continue;
            }
            // Converts the period ids to Long for transformAnalysisPeriod.
            Long[] longArray = Arrays.stream(value)
                    .map(s -> Long.parseLong(s))
                    .toArray(Long[]::new);
            DynamicObjectCollection dynamicObjectCollection = FafIndexRollupPeriodHelper
                    .transformAnalysisPeriod(indexAnalysisScene.getString("number"), longArray);
            StringBuilder stringBuilder = new StringBuilder("分析期间（卷算月份）：");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String name = dynamicObject.getString("name");
                stringBuilder.append(name).append(",");
            }
            // Drops the trailing comma after the last name.
            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            // Each analysis period dimension overwrites the label, so only the last one's text
            // remains.
            labelap2.setText(stringBuilder.toString());
        }
    }

    /**
     * Any report column of type decimal, or any BigDecimal value, shows "#DIV/0!" when the value
     * is zero or null, so a real zero looks the same as a failed division.
     */
    public void packageData(PackageDataEvent e) {
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldType = ((ReportColumn) e.getSource()).getFieldType();
            String key = ((ReportColumn) e.getSource()).getFieldKey();
            Object value = e.getRowData().get(key);
            if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
                BigDecimal bigDecimalVal = (BigDecimal) value;
                if (value == null || BigDecimal.ZERO.compareTo(bigDecimalVal) == 0) {
                    e.setFormatValue("#DIV/0!");
                }
            }
        }
    }

    /**
     * Gives the dimension id of every entry row, in row order.
     */
    private List<Long> getDimensionSettingIds() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_PARAMS);
        return (List) entrys.stream().map(dynamicObject -> dynamicObject.getLong("dimension_id")).collect(Collectors.toList());
    }

    /**
     * Called when an index is preset on open and whenever the index field changes; the entry is
     * rebuilt before the formula fields.
     */
    private void initSetting() {
        this.initDimensionSetting();
        this.initFormulaInfo();
    }

    /**
     * Clears the entry and the necessity org, then, for a non-zero index id, fills the index's org
     * and period and adds one row per index dimension in index order, each with COMPARE_IN_0.
     */
    private void initDimensionSetting() {
        Object obj = this.getModel().getValue("fasindex_id");
        this.getModel().deleteEntryData(ENTRY_PARAMS);
        this.getModel().setValue("necessityorg", null);
        if (obj != null && !obj.equals(0L)) {
            this.getModel().beginInit();
            Index index = BusinessDynamicFactory.createIndex(obj);
            this.getModel().setValue("necessityorg", index.getOrg().getPkValue());
            this.getModel().setValue("necessityperiod", index.getPeriod().getPkValue());
            List<Dimension> dimensions = index.getDimensions();
            // Returns the new row indexes, which are paired by position with the dimensions list.
            int[] ints = this.getModel().batchCreateNewEntryRow(ENTRY_PARAMS, dimensions.size());
            for (int i = 0; i < ints.length; i++) {
                this.getModel().setValue("dimension", dimensions.get(i).getPkValue(), ints[i]);
                this.getModel().setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getId(), ints[i]);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_PARAMS);
    }

    /**
     * Only a CIndex has a formula: its expression is translated within the index's system and
     * shown with its description. Any other index type hides both fields.
     */
    private void initFormulaInfo() {
        Index index = this.getFASIndex();
        if (index instanceof CIndex) {
            Long systemId = index.getSystemPk();
            this.getModel().setValue("formulatranslation", FAFFormulaCalculationDataHelper.translateFormulaExpression(index.getDynamic().getString("indexformula"), systemId));
            this.getModel().setValue("formuladesc", index.getDynamic().getString("indexformuladesc"));
            this.getView().setVisible(Boolean.TRUE, new String[]{"formulatranslation"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"formuladesc"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"formulatranslation"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"formuladesc"});
        }
    }

    /**
     * The opener passes useOrgId as a string; when it is absent, the current request's org is
     * used.
     */
    private long getUseOrg() {
        Object useOrgId = this.getView().getFormShowParameter().getCustomParams().get("useOrgId");
        if (useOrgId == null) {
            return RequestContext.get().getOrgId();
        }
        return Long.parseLong((String) useOrgId);
    }

    /**
     * Shows a tip when no index is chosen, so callers only need to stop when the result is null.
     */
    private Index getFASIndex() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_FASINDEX);
        if (dy == null) {
            this.getView().showTipNotification("请先选择“指标”。");
            return null;
        }
        return BusinessDynamicFactory.createIndex(dy.getPkValue());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if (!FAFComparisonEnum.C_00.getFieldName().equals(fieldName)) {
            return;
        }

        Index index = BusinessDynamicFactory.createIndex(getModel().getValue("fasindex_id"));
        if (!(index instanceof EIndex)) {
            return;
        }

        EIndex eIndex = (EIndex) index;
        QFilter qFilter = buildQFilter(eIndex, e.getRowData(), getModel().getEntryEntity(ENTRY_PARAMS));
        DynamicObject system = eIndex.getDynamic().getDynamicObject("system");
        IndexSourceModel model = eIndex.getModel();
        if (!(model instanceof ModelBusinessDynamic)) {
            return;
        }
        String modelName = ((ModelBusinessDynamic) model).getName();

        ReportQueryParam param = new ReportQueryParam();
        // The from_linkquery flag and the two filter items are what the opened report receives
        // along with the custom filter.
        param.getCustomParam().put("from_linkquery", "true");
        param.getFilter().addFilterItem("anasystem", system.getPkValue());
        param.getFilter().addFilterItem("anamodel", model.getPkValue());
        param.getCustomFilter().add(qFilter);
        logger.info("macc-iba，指标【{}】试计算跳转数据汇总，\n分析体系：{}，\n分析模型：{}，\n过滤条件：{}", eIndex.getName(), system.getString("name"), modelName, qFilter);

        final ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("psa_data_query");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setLinkQuery(true);
        rsp.setQueryParam(param);
        this.getView().showForm(rsp);
    }

    /**
     * Starts from the index's condition filter, or from the always-true 1=1, and adds one
     * condition per entry dimension using the clicked row. The return values of the and calls are
     * not used, so conditions are added to baseFilter in place.
     */
    private QFilter buildQFilter(EIndex eIndex, DynamicObject rowData, DynamicObjectCollection dimEntity) {
        QFilter baseFilter = Optional.ofNullable(eIndex.getCRCondition().getConditionQFilter())
                .orElseGet(() -> new QFilter("1", "=", 1));

        if (rowData == null) {
            return baseFilter;
        }


        boolean isIndexRollUp = Boolean.TRUE.equals(this.getModel().getValue(F_INDEX_ROLL_UP));
        Dimension period = eIndex.getPeriod();
        // The scene is read only when rollup is on; verifyQuery has already required it before any
        // result row could exist.
        String analysisScene = isIndexRollUp ? ((DynamicObject) this.getModel().getValue(F_INDEX_ANALYSISSCENE)).getString("number") : null;
        for (DynamicObject dimObj : dimEntity) {
            Object dimId = dimObj.get("dimension_id");
            // When rollup is on, the period dimension becomes an "in" over every month rolled up
            // from the row's period, instead of an equality test.
            if (isIndexRollUp && period.getPkValue().equals(dimId)) {
                DynamicObjectCollection collection = FafIndexRollupPeriodHelper
                        .transformAnalysisPeriod(analysisScene, ((DynamicObject) rowData.get(period.getNumber())).getPkValue());
                List<Long> idList = (List<Long>) collection.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                baseFilter.and(new QFilter(period.getNumber(), "in", idList));
                continue;

            }
            Dimension dimension = Dimension.create(dimId);
            FAFDimensionTypeEnum type = dimension.getDimensiontype();
            // A date matches the whole calendar day in the system zone: any time that day gives
            // the range from start of day to LocalTime.MAX. A null date adds no condition.
            if (FAFDimensionTypeEnum.DATE.eqScene(type)) {
                Date date = rowData.getDate(dimension.getNumber());
                if (date != null) {
                    LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    Date start = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    Date end = Date.from(localDate.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
                    baseFilter.and(dimension.getNumber(), ">=", start);
                    baseFilter.and(dimension.getNumber(), "<=", end);
                }
            } else {
                Object value = extractDimensionValue(rowData, dimension);
                // A missing row value falls back to the dimension field's default value rather
                // than matching null.
                baseFilter.and(dimension.getNumber(), "=", value != null ? value : dimension.getFieldDefaultValue());
            }
        }
        return baseFilter;
    }

    /**
     * Base-data dimensions hold a DynamicObject in the row, which is reduced to its primary key.
     * Other types return the raw value, and missing base data gives null.
     */
    private Object extractDimensionValue(DynamicObject rowData, Dimension dimension) {
        String number = dimension.getNumber();
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        if (type.isDataBaseType()) {
            return Optional.ofNullable((DynamicObject) rowData.get(number))
                    .map(DataEntityBase::getPkValue)
                    .orElse(null);
        } else {
            return rowData.get(number);
        }
    }

}
