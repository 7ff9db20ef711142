/*
 * Static helpers drive a formula-editing form whose shared state is the view's data model, keyed
 * by the field constants below. initFormulaPanel seeds the formula, translation, description,
 * validity flag and referenced index ids from the form's custom parameters. initIndexEntry and
 * initDimensionEntry rebuild the two pick-list entries from cached psa_fasindex records of the
 * current system. buildFormulaExpressionByClick and backSpace edit text_formula at the cursor read
 * from the client view state, then queue a client action to reposition the cursor.
 * translateCurrentFormulaExpression revalidates the text and rewrites the same fields that
 * buildFormulaResultDTO later reads back.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.FAFFormulaCalculationDataHelper;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.common.base.fas.dto.FAFFormulaResultDTO;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

/**
 * 公式编辑页面辅助
 */
public class FAFFormulaEditHelper {

    // ----------------------------------表单控件相关----------------------------------

    /**
     * 指标表体
     */
    public static final String INDEX_ENTRY = "indexentry";
    /**
     * 维度表体
     */
    public static final String DIMENSION_ENTRY = "dimensionentry";
    /**
     * 公式文本框
     */
    public static final String TEXT_FORMULA = "text_formula";
    /**
     * 公式翻译文本
     */
    public static final String TEXT_FORMULA_TRANSLATION = "text_formulatranslation";
    /**
     * 公式说明文本框
     */
    public static final String TEXT_DESCRIPTION = "text_description";
    /**
     * 是否合法
     */
    public static final String IS_VALID = "is_valid";
    /**
     * 公式关联生效指标
     */
    public static final String INDEX_FORMULA_ARGS = "indexformulaargs";

    /**
     * 运算符按钮控件编码与对应运算符号
     */
    public static final Map<String, String> OPERATION_NUMBER_NAME = new HashMap<>(6);

    static {
        // Keys are operator button control keys and values are the symbols they insert; backSpace
        // also uses the values, together with a space, as the characters that end a token.
        OPERATION_NUMBER_NAME.put("button_leftbracket", "(");
        OPERATION_NUMBER_NAME.put("button_rightbracket", ")");
        OPERATION_NUMBER_NAME.put("button_add", "+");
        OPERATION_NUMBER_NAME.put("button_minus", "-");
        OPERATION_NUMBER_NAME.put("button_multiply", "*");
        OPERATION_NUMBER_NAME.put("button_division", "/");
    }

    private static final Log logger = LogFactory.getLog(FAFFormulaEditHelper.class);

// -------------------------初始化公式面板相关指标、维度、公式相关数据---------------------------


    /**
     * 从后台传过来的数据初始化公式面板
     * 1.公式及公式描述
     * 2.公式所关联指标
     *
     * @param view
     */
    public static void initFormulaPanel(IFormView view) {
        // 1.初始化合法性校验、公式翻译文本、表达式 text_formula   is_valid text_formulatranslation
        String formula = (String) view.getFormShowParameter().getCustomParam(TEXT_FORMULA);
        // The description and systemId come from the same custom parameters as the formula;
        // systemId may be null and is passed on unchanged.
        String formulaDesc = (String) view.getFormShowParameter().getCustomParam(TEXT_DESCRIPTION);
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (StringUtils.isBlank(formula)) {
            // Returning here happens before the try, so the finally block does not run and no
            // model field is written for a blank formula.
            return;
        }

        // Both start as null so the finally block can write whatever was reached; a null or empty
        // id list is stored in INDEX_FORMULA_ARGS as null rather than an empty array.
        String formulaExpressionTranslation = null;
        List<Long> orderedIndexIds = null;
        boolean valid = false;
        try {
            formulaExpressionTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(formula, systemId);
            orderedIndexIds = FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formula), systemId);
            valid = true;
        } catch (FAFFormulaTranslationException exception) {
            // The cause's message is preferred when present, and it becomes the translation text.
            // The finally block still runs after this return, so the model receives the formula,
            // that message and the description.
            String message = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            formulaExpressionTranslation = message;
            view.showErrorNotification(message);
            logger.error(message);
            return;
        } catch (Exception exception) {
            // Any other failure is rethrown as a KDBizException, and the finally block writes the
            // model fields before it propagates.
            String message = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(message);
        } finally {
            // 公式文本框
            view.getModel().setValue(TEXT_FORMULA, formula);
            // 公式文本框翻译后信息
            view.getModel().setValue(TEXT_FORMULA_TRANSLATION, formulaExpressionTranslation);
            // 公式文本框描述
            view.getModel().setValue(TEXT_DESCRIPTION, formulaDesc);
            // 是否合法
            view.getModel().setValue(IS_VALID, valid);
            // 公式关联指标
            view.getModel().setValue(INDEX_FORMULA_ARGS, orderedIndexIds == null || orderedIndexIds.isEmpty() ? null : orderedIndexIds.toArray());
        }
    }

    /**
     * 初始化指标面板数据
     *
     * @param view
     * @param searchText 搜索框依据
     */
    public static void initIndexEntry(IFormView view, String searchText) {

        // The cast is needed for deleteEntryData, beginInit and batchCreateNewEntryRow, which the
        // code calls on the concrete model type rather than on IFormView.getModel's declared type.
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();

        // 1.删除表中指标
        model.deleteEntryData(INDEX_ENTRY);

        // 2.从缓存中取出当前系统（最新的）下的指标（加上排除当前选择的指标）
        QFilter unSelfFilter = null;
        // currentIndexId arrives as a string and must parse as a long; a value of zero or less (no
        // saved index yet) adds neither exclusion filter below.
        long currentIndexId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("currentIndexId"));
        if (currentIndexId > 0) {
            unSelfFilter = new QFilter("id", "!=", currentIndexId);
        }

        QFilter referenceSelfFilter = null;
        if (currentIndexId > 0) {
            // This second filter drops records whose indexformulaargs base-data id equals the
            // current index, in addition to dropping the current index itself.
            referenceSelfFilter = new QFilter("indexformulaargs.fbasedataid.id", "!=", currentIndexId);
        }

        QFilter systemFilter = null;
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", "=", systemId);
        }

        QFilter searchFilter = null;
        if (StringUtils.isNotBlank(searchText)) {
            // The search text matches either the number or the name as a substring, e.g. "R0"
            // matches number "R01" or any name containing "R0".
            searchFilter = new QFilter("number", "like", "%" + searchText + "%").or(new QFilter("name", "like", "%" + searchText + "%"));
        }
        // createOrgId is also a string custom parameter parsed to long; the resulting base-data
        // control filter limits the records by that organisation.
        QFilter ctrlFilter = BaseDataServiceHelper. getBaseDataFilter("psa_fasindex", Long.parseLong((String) view.getFormShowParameter().getCustomParam("createOrgId")));
        // The filter array can hold nulls for the conditions not set above; all non-null
        // conditions apply together.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", new QFilter[]{unSelfFilter, referenceSelfFilter, systemFilter, searchFilter,ctrlFilter});

        // 3.表体构造数据进行渲染
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            // The entry was already cleared above, so an empty result leaves it empty; the view is
            // not refreshed on this path.
            return;
        }
        // beginInit and endInit bracket the batch row creation; the field order added to the
        // setter must match the value order in each addRow call.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indexid");
        vs.addField("indexnumber");
        vs.addField("indexname");
        vs.addField("indexshowname");
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            // The display name is name followed by number in parentheses, e.g. name "Revenue" and
            // number "R01" give "Revenue(R01)".
            String showName = String.format("%s(%s)", name, number);
            vs.addRow(id, number, name, showName);
        }
        // Rows appear in the iteration order of the map returned by loadFromCache.
        model.batchCreateNewEntryRow(INDEX_ENTRY, vs);
        model.endInit();
        view.updateView(INDEX_ENTRY);
    }

    /**
     * 初始化维度面板
     *
     * @param view
     */
    public static void initDimensionEntry(IFormView view) {

        // 1.获取表达式
        List<DynamicObject> validIndexes = new ArrayList<>(16);
        // The dimension list is derived from the formula text currently in the model, not from the
        // original custom parameter.
        String formulaExpression = (String) view.getModel().getValue(TEXT_FORMULA);

        // 2.模型最新的指标
        QFilter systemFilter = null;
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", "=", systemId);
        }

        Map<Object, DynamicObject> idDynamicMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", new QFilter[]{systemFilter});
        // Collectors.toMap throws IllegalStateException if two loaded indexes share a number, so
        // numbers must be unique within the filtered set.
        Map<String, DynamicObject> numberDynamicMap = idDynamicMap.values().stream().collect(Collectors.toMap(
                dy -> dy.getString("number"),
                dy -> dy
        ));

        // 3.获取相关维度
        if (StringUtils.isNotBlank(formulaExpression)) {
            // Numbers in the formula that match no loaded index are skipped; a number used twice
            // in the formula adds the same index twice.
            List<String> variateNumberInFormula = FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression);
            for (String variateNumber : variateNumberInFormula) {
                DynamicObject index = numberDynamicMap.get(variateNumber);
                if (index != null) {
                    validIndexes.add(index);
                }
            }
        }

        // The id array is passed even when empty, e.g. for a blank formula or one that uses no
        // known index.
        List<DynamicObject> retainDimensions = FAFIndexBusinessHelper.loadAllDimensions(validIndexes.stream().map(dy -> dy.getLong("id")).toArray());

        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // The entry is cleared only after the dimensions load, so an earlier exception leaves the
        // previous rows in place.
        model.deleteEntryData(DIMENSION_ENTRY);
        // 4.表体构造数据进行渲染
        if (CollectionUtils.isEmpty(retainDimensions)) {
            return;
        }
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dimensionid");
        vs.addField("dimensionnumber");
        vs.addField("dimensionshowname");
        for (DynamicObject retainDimension : retainDimensions) {
            long id = retainDimension.getLong("id");
            String number = retainDimension.getString("number");
            // Uses the same "name(number)" display format as the index entry.
            String showName = String.format("%s(%s)", retainDimension.getString("name"), number);
            vs.addRow(id, number, showName);
        }
        model.batchCreateNewEntryRow(DIMENSION_ENTRY, vs);
        model.endInit();
        view.updateView(DIMENSION_ENTRY);
    }


// ------------------------------------公式算法表达式拼接相关----------------------------------


    /**
     * 点击（运算符、指标、维度、数字）按钮拼接公式表达式，在光标位置插入
     *
     * @param view
     * @param controlKey
     * @param insertStr
     */
    public static void buildFormulaExpressionByClick(IFormView view, String controlKey, String insertStr) {
        // 1.获取光标位置
        int currentIndex = getFormulaExpressionCursorIndex(view, controlKey, TEXT_FORMULA);

        // 2.拼接新的公式
        // 当前公式文本框的表达式
        String formulaExpressionStr = (String) view.getModel().getValue(TEXT_FORMULA);
        // The cursor is clamped to the text length so the copy loops below stay in bounds, e.g. a
        // reported cursor of 12 on an 8-character formula becomes 8.
        currentIndex = Math.min(currentIndex, formulaExpressionStr == null ? 0 : formulaExpressionStr.length());

        // A blank or whitespace-only text is replaced by the inserted token alone, without the
        // leading space added below.
        if (StringUtils.isBlank(formulaExpressionStr)) {
            formulaExpressionStr = insertStr;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < currentIndex; i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            // A space is put before the token, and formatFormulaExpression then normalises the
            // result. For example, inserting "*" into "a+b" at cursor 1 gives "a *+b" before
            // formatting.
            insertStr = ' ' + insertStr;
            sb.append(insertStr);
            for (int i = currentIndex; i < formulaExpressionStr.length(); i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            formulaExpressionStr = sb.toString();
        }

        // 3. 格式化表达式
        String formatFormulaExpression = FAFFormulaCalculationDataHelper.formatFormulaExpression(formulaExpressionStr);

        // 4.插入新符号后并设置光标位置
        Map<String, Object> cursorMap = new HashMap<>(16);
        // The cursor is sent to the end of the formatted expression, whatever the insertion point
        // was.
        cursorMap.put("cursorIndex", formatFormulaExpression.length());
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        // 客户端回调设置光标位置
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The client action is queued before the value is set; the model update then carries the
        // new formatted text.
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        view.getModel().setValue(TEXT_FORMULA, formatFormulaExpression);
    }


    /**
     * 获取输入框光标位置
     *
     * @param view
     * @param controlKey
     * @return
     */
    private static int getFormulaExpressionCursorIndex(IFormView view, String controlKey, String formulaNumber) {

        // 1.获取当前文本框值，默认光标位于末尾
        String formulaStr = (String) view.getModel().getValue(formulaNumber);

        // With no usable client state the cursor defaults to the end of the text, or 0 when the
        // text is blank.
        int cursorIndex = StringUtils.isBlank(formulaStr) ? 0 : formulaStr.length();

        // 2.获取控件光标的值
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The view state is always read for TEXT_FORMULA, while the keys looked up inside it use
        // formulaNumber.
        Object listPostData = proxy.getViewState(TEXT_FORMULA);

        // A "focus" map takes precedence: if it exists but lacks the key, the other keys are not
        // consulted and the default stays. Each value found is cast to int, so it must be an
        // Integer.
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) listPostData;
            if (map.get("focus") != null) {
                Map<String, Object> focus = (Map<String, Object>) map.get("focus");
                if (focus.get(formulaNumber) != null) {
                    cursorIndex = (int) focus.get(formulaNumber);
                }
            } else if (map.get(formulaNumber) != null) {
                cursorIndex = (int) map.get(formulaNumber);
            } else if (map.get("cursorIndex") != null) {
                cursorIndex = (int) map.get("cursorIndex");
            }
        }

        return cursorIndex;
    }


    /**
     * 点击BackSpace
     *
     * @param view
     * @param buttonKey
     */
    public static void backSpace(IFormView view, String buttonKey) {

        // 1.获取光标当前位置
        int cursorIndex = getFormulaExpressionCursorIndex(view, buttonKey, TEXT_FORMULA);
        // 2.获取公式文本框中文本
        String formulaExpression = (String) view.getModel().getValue(TEXT_FORMULA);
        // An empty formula leaves both the model and the cursor untouched.
        if (StringUtils.isBlank(formulaExpression)) {
            return;
        }
        int currentIndex = Math.min(cursorIndex, formulaExpression.length());

        // 3.格式化后的公式文本的截停字符串集合(不需要参与计算的字符集合)
        Set<String> haltSingleStrSet = new HashSet<>(16);
        //空格
        haltSingleStrSet.add(" ");
        //运算符
        haltSingleStrSet.addAll(OPERATION_NUMBER_NAME.values());

        // By default the deletion ends at the cursor, so only text to its left is removed.
        int substrEndPos = currentIndex;
        // 3.遍历取截停字符后第一个,遇到空字符往前找
        int substrStartPos = getSubStartPos(formulaExpression, currentIndex, haltSingleStrSet);
        if (currentIndex != formulaExpression.length()) {
            char currentChar = formulaExpression.charAt(currentIndex);
            // This branch handles a cursor strictly inside a token, where neither the character at
            // the cursor nor the one before it is a space or an operator.
            if (!(currentIndex == 0 || haltSingleStrSet.contains(currentChar + "") || haltSingleStrSet.contains(formulaExpression.charAt(currentIndex - 1) + ""))) {
                // 4.如果截取的字符串既不是空字符、也不是截停字符串集合中的字符串，则获取光标当前截取的值；否则直接截取到最前面的一个截停字符串；
                int latelyHaltStrPos = haltSingleStrSet.stream().mapToInt(haltStr -> formulaExpression.indexOf(haltStr, currentIndex)).filter(index -> index >= 0).min().orElse(-1);
                // With no halt character after the cursor the token runs to the end. For example,
                // "a + bcd" with the cursor at 5 deletes from 4 to 7 and leaves "a + ".
                substrEndPos = latelyHaltStrPos != -1 ? latelyHaltStrPos : formulaExpression.length();
            }
        }

        // 截取后的新字符串
        String newFormulaExpression = formulaExpression.substring(0, substrStartPos) + formulaExpression.substring(substrEndPos);
        // 4.1删除后设置光标位置
        Map<String, Object> cursorMap = new HashMap<>(16);
        // The cursor is placed where the deleted text began.
        cursorMap.put("cursorIndex", substrStartPos);
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        // 客户端回调设置光标位置
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        view.getModel().setValue(TEXT_FORMULA, newFormulaExpression);
    }

    /**
     * 获取删除开始的截停位置
     *
     * @param formulaExpression
     * @param currentIndex
     * @param haltSingleStrSet
     * @return
     */
    private static int getSubStartPos(String formulaExpression, int currentIndex, Set<String> haltSingleStrSet) {
        // The first loop steps left over spaces to the last non-space character before the cursor.
        // The second loop then extends left over characters that are neither spaces nor operators,
        // up to the start of that token.
        int substrStartPos = 0;
        for (int i = currentIndex - 1; i >= 0; i--) {
            substrStartPos = i;
            if (' ' != formulaExpression.charAt(i)) {
                break;
            }
        }
        // If the character found is itself an operator, the second loop stops at once, so only
        // that operator and the spaces after it are removed.
        for (int i = substrStartPos; i >= 0; i--) {
            if (!haltSingleStrSet.contains(formulaExpression.charAt(i) + "")) {
                substrStartPos = i;
            } else {
                break;
            }
        }
        return substrStartPos;
    }


    /**
     * 判断公式是否改变了
     *
     * @param view
     * @return
     */
    public static boolean formulaIsChanged(IFormView view) {

        String originFormatFormula;
        String currentFormatFormula;
        try {
            // The original is the formula passed in when the form opened; both sides are formatted
            // before comparing.
            originFormatFormula = FAFFormulaCalculationDataHelper.formatFormulaExpression((String) view.getFormShowParameter().getCustomParam(TEXT_FORMULA));
            currentFormatFormula = FAFFormulaCalculationDataHelper.formatFormulaExpression((String) view.getModel().getValue(TEXT_FORMULA));
        } catch (FAFFormulaTranslationException formulaTranslationException) {
            // If either side fails to format, the formula is reported as changed.
            return true;
        }

        return !StringUtils.equals(originFormatFormula, currentFormatFormula);
    }

    /**
     * 构建公式表达式结果对象
     *
     * @param model
     * @return
     */
    public static FAFFormulaResultDTO buildFormulaResultDTO(IDataModel model) {
        // 公式表达式
        String formula = (String) model.getValue(TEXT_FORMULA);
        // 公式翻译表达式
        String formulaTranslation = (String) model.getValue(TEXT_FORMULA_TRANSLATION);
        // 语义表达式
        String description = (String) model.getValue(TEXT_DESCRIPTION);
        // 公式关联指标
        DynamicObjectCollection indexFormulaArgs = (DynamicObjectCollection) model.getValue(INDEX_FORMULA_ARGS);
        // The returned values are whatever translateCurrentFormulaExpression or initFormulaPanel
        // last wrote; this method neither revalidates nor reparses the text.
        FAFFormulaResultDTO formulaExpressionResultDTO = new FAFFormulaResultDTO();
        formulaExpressionResultDTO.setFormulaExpress(formula);
        formulaExpressionResultDTO.setFormulaExpressTranslationDesc(formulaTranslation);
        formulaExpressionResultDTO.setDesc(description);
        formulaExpressionResultDTO.setIndexArgs(indexFormulaArgs);
        return formulaExpressionResultDTO;
    }


    /**
     * 翻译当前公式表达式
     *
     * @param view
     */
    public static void translateCurrentFormulaExpression(IFormView view) {

        IDataModel model = view.getModel();

        String formulaExpression = (String) model.getValue(TEXT_FORMULA);
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");

        // A blank formula is marked invalid, with its index args and translation cleared.
        if (StringUtils.isBlank(formulaExpression)) {
            // 是否合法
            model.setValue(IS_VALID, Boolean.FALSE);
            // 公式关联指标
            model.setValue(INDEX_FORMULA_ARGS, null);
            model.setValue(TEXT_FORMULA_TRANSLATION, "");
        } else {
            try {
                // A failure in translation, id lookup or parsing lands in one of the catch blocks,
                // which mark the formula invalid.
                String translateFormulaExpression = FAFFormulaCalculationDataHelper.translateFormulaExpression(formulaExpression, systemId);
                List<Long> orderedIndexIdsByNumbers = FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression), systemId);
                ExpressionNode expressionNode = FormulaEngine.recurseParseToBase(formulaExpression, systemId);
                if (FormulaEngine.containsOffSetFunction(expressionNode)) {
                    // This id list comes from the variable nodes of the parsed tree rather than
                    // from the raw formula text used for orderedIndexIdsByNumbers.
                    List<Long> allIndexNumList = FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(FormulaEngine.parseVariableNodes(expressionNode), systemId);
                    Dimension period = null;
                    for (Long pk : allIndexNumList) {
                        EIndex eIndex = EIndex.create(pk);
                        Dimension eIndexPeriod = eIndex.getPeriod();
                        // With an offset function, every involved index must have a period-type
                        // time dimension; the first index that lacks one makes the formula invalid
                        // and returns, naming that index.
                        if (!eIndexPeriod.getPeriodType().isPeriod()) {
                            // 是否合法
                            model.setValue(IS_VALID, Boolean.FALSE);
                            // 公式关联指标
                            model.setValue(INDEX_FORMULA_ARGS, null);
                            model.setValue(TEXT_FORMULA_TRANSLATION, String.format(ResManager.loadKDString("指标%s的必要维度为时间维度，不支持使用 offset 函数。","FAFFormulaEditHelper_2","fi-psa-formplugin", new Object[0]),
                                    eIndex.getNumber()));
                            return;
                        }
                        if (period == null) {
                            // The first index's period becomes the reference. For example, with
                            // periods P, P and Q, the check fails at the third index.
                            period = eIndexPeriod;
                        } else if (!period.equals(eIndexPeriod)) {
                            // 是否合法
                            model.setValue(IS_VALID, Boolean.FALSE);
                            // 公式关联指标
                            model.setValue(INDEX_FORMULA_ARGS, null);
                            model.setValue(TEXT_FORMULA_TRANSLATION, ResManager.loadKDString("使用 offset 函数时，指标所依赖的所有分析/取值模型的必要维度“时间/期间”需相同。","FAFFormulaEditHelper_3","fi-psa-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                // 是否合法
                model.setValue(IS_VALID, Boolean.TRUE);
                // 公式关联指标
                model.setValue(INDEX_FORMULA_ARGS, orderedIndexIdsByNumbers.toArray());

                model.setValue(TEXT_FORMULA_TRANSLATION, translateFormulaExpression);
            } catch (FAFFormulaTranslationException exception) {

                // The translation field carries the error message, preferring the cause's message,
                // so the form can show why translation failed.
                String translatedFormulaExpression = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();

                // 是否合法
                model.setValue(IS_VALID, Boolean.FALSE);
                // 公式关联指标
                model.setValue(INDEX_FORMULA_ARGS, null);
                model.setValue(TEXT_FORMULA_TRANSLATION, translatedFormulaExpression);
                logger.error(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            } catch (Exception exception) {
                // 是否合法
                model.setValue(IS_VALID, Boolean.FALSE);
                // 公式关联指标
                model.setValue(INDEX_FORMULA_ARGS, null);
                // Other failures show a generic syntax message; the empty string fills its %s
                // placeholder, so no fragment of the expression appears.
                model.setValue(TEXT_FORMULA_TRANSLATION, String.format(ResManager.loadKDString("语法错误：%s表达式语法存在错误，解析失败。","FAFFormulaEditHelper_0","fi-psa-formplugin", new Object[0]), ""));
                logger.error(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
        }
    }

    /**
     * 根据传入的公式表达式获取相关维度
     *
     * @param view
     * @param formulaExpression
     */
    public static List<DynamicObject> getDimensions(IFormView view, String formulaExpression) {

        // 1.获取表达式
        List<Object> validIndexes = new ArrayList<>(16);

        // 2.模型最新的指标
        QFilter systemFilter = new QFilter("system", "=", view.getFormShowParameter().getCustomParam("systemId"));
        // This mirrors initDimensionEntry but maps numbers to primary keys and returns the
        // dimensions instead of rendering them. The systemId parameter is used as given in the
        // filter.
        Map<Object, DynamicObject> idDynamicMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", new QFilter[]{systemFilter});
        // As in initDimensionEntry, a repeated number among the loaded indexes makes toMap throw
        // IllegalStateException.
        Map<String, Object> numberDynamicMap = idDynamicMap.values().stream().collect(Collectors.toMap(
                dy -> dy.getString("number"),
                DataEntityBase::getPkValue
        ));

        // 3.获取相关维度，指标按照公式中排列顺序
        if (StringUtils.isNotBlank(formulaExpression)) {
            List<String> variateNumberInFormula = FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression);
            for (String variateNumber : variateNumberInFormula) {
                Object pk = numberDynamicMap.get(variateNumber);
                if (pk != null) {
                    validIndexes.add(pk);
                }
            }
        }

        // The keys keep the order in which variables appear in the formula, repeats included.
        return FAFIndexBusinessHelper.loadAllDimensions(validIndexes.toArray());
    }

}
