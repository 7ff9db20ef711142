/*
 * Checks and breaks down an index-relation formula in which indexes appear as bracketed numeric
 * ids mixed with numbers, + - * / &, and parentheses. execute first calls validateIndexFormula,
 * which rewrites the formula into the tokens i, m and p and applies character, bracket,
 * redundancy, start/end and adjacency rules, showing a tip on the first failure. On success it
 * loads index names from the selected index model and values from its generated table, has
 * parseFormula split the formula into card and operator ChildrenInfo items, and redraws the
 * subindexap labels, marking each entry row used or unused.
 */
package kd.fi.psa.formplugin.valuetree.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.diagnosis.index.front.ChildrenInfo;
import kd.fi.psa.business.diagnosis.index.param.IndexRelationEventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.common.diagnosis.enums.OperatorEnum;
import kd.fi.psa.common.util.ModelTableHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexTreeSchema;

public class IndexRelationEventAction extends EventAction<IndexRelationEventParam> {
    public IndexRelationEventAction() {
        super(IndexActionEnum.INDEXRELATION);
    }

    /**
     * 校验后缀算数法则，不允许指标结尾是：*
     */
    private static final String[] suffixes = {"*", "/", "&", "(", "+", "-"};
    /**
     * 校验前缀算数法则，不允许指标开头是：*
     */
    private static final String[] prefixes = {"*", "/", "&", ")", "+", "-"};

    /**
     * Returns fail with the validator's message, whose tip was already shown, when the formula is
     * invalid; otherwise success with the card/operator list built by parseFormula.
     */
    @Override
    ActionEventResult execute(IFormView view, IndexRelationEventParam param) {
        IDataModel model = view.getModel();
        String indexFormula = param.getIndexFormula();

        // A null set becomes an empty one so the later contains check needs no null test.
        Set<String> useIndexIds = param.getUseIndexIds() == null ? Collections.emptySet() : param.getUseIndexIds();
        // 校验公式是否合法
        String errorMessage = validateIndexFormula(view, indexFormula);
        if (errorMessage == null) {
            //公式合法
            //公式表达式里包含指标，显示表达式中的指标数据并标记颜色：蓝色指标已选择（指标关系的表达式中包含的指标），灰色指标未选择（指标关系的表达式中未包含的指标）
            // map<指标, 值>
            Map<Long, String> indexValueMap = new HashMap<>(10);
            // map<指标, Tuple<指标, 值>>
            Map<Long, Tuple<String, String>> indexIdValueMap = new HashMap<>(10);
            DynamicObject indexModel = (DynamicObject) view.getModel().getValue("indexmodel");
            if (indexModel != null) {
                indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "psa_indexmodel");
                //指标方案对应的指标entity
                Map<Long, String> collect = indexModel.getDynamicObjectCollection("indexentry").stream().collect(Collectors.toMap(x -> x.getLong("index.id"), x -> x.getString("index.name")));
                ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
                String indexModelDyn = null;
                // The value view is queried only once the model's dynamic table exists; otherwise
                // every index keeps a null value.
                if (ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                    indexModelDyn = modelBusinessDynamic.getTableNumberView();
                }
                if (indexModelDyn != null) {
                    // Reads every row of the view unfiltered; only the index_pk and index_value
                    // columns are used.
                    DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.valuetree.event.IndexRelationEventAction", indexModelDyn, "index_pk, index_value", null, null);
                    try {
                        //指标方案对应的动态表里取出值
                        while (dataSet.hasNext()) {
                            Row next = dataSet.next();
                            // The first non-null value per index_pk wins; a stored null counts as
                            // not yet seen, so a later row may still fill it.
                            if (indexValueMap.get(next.getLong("index_pk")) == null) {
                                indexValueMap.put(next.getLong("index_pk"), next.getString("index_value"));
                            }
                        }
                    } finally {
                        dataSet.close();
                    }
                }
                // Each index of the model gets a (name, value) pair, with a null value when the
                // table had none; ids found only in the table are dropped.
                for (Map.Entry<Long, String> entry : collect.entrySet()) {
                    indexIdValueMap.put(entry.getKey(), new Tuple<>(entry.getValue(), indexValueMap.get(entry.getKey())));
                }
            }
            // 解析指标公式，返回 ChildrenInfo 的list
            List<ChildrenInfo> childrenInfos = parseFormula(indexFormula, indexIdValueMap);
            Set<String> indexIdSet = childrenInfos.stream().map(ChildrenInfo::getId).collect(Collectors.toSet());
            // 根据 ChildrenInfo 的list 标记颜色
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // subindexap容器要重新赋值，先删空子容器IndexTreeSchema#addLabel方法
            String[] selectIds = (String[]) entryEntity.stream().map(x -> x.getString("fasindex.id")).toArray(String[]::new);
            // Deletes every entry's old label by its fasindex id so the loop below can add all
            // labels again in entry order.
            clearHistoryPanel(view, "subindexap", selectIds);

            for (DynamicObject entry : entryEntity) {
                String color;
                // An index counts as used when the caller listed it or the formula references it;
                // isuse keeps that flag on the row as "1" or "0".
                if (useIndexIds.contains(entry.getString("fasindex.id")) || indexIdSet.contains(entry.getString("fasindex.id"))) {
                    // 蓝色指标已选择
                    color = "#DBEDFF";
                    entry.set("isuse", "1");
                } else {
                    // 灰色指标未选择
                    color = "#F1F5FF";
                    entry.set("isuse", "0");
                }

                IndexTreeSchema.addLabel((DynamicObject) entry.get("fasindex"), "subindexap", color, view);
            }
            return ActionEventResult.success(childrenInfos);

        }
        return ActionEventResult.fail(errorMessage);
    }


    //清空容器
    private void clearHistoryPanel(IFormView view, String ap, String... keys) {
        // The ap key must name a Container control or the cast fails; a null key array deletes
        // nothing.
        Container container = (Container) view.getControl(ap);
        if (keys != null) {
            for (String key : keys) {
                container.deleteControls(new String[]{key});
            }
        }
    }

    /**
     * 解析公式，返回 ChildrenInfo 的list
     *
     * @param formula
     * @param indexIdValueMap
     * @return
     */
    public List<ChildrenInfo> parseFormula(String formula, Map<Long, Tuple<String, String>> indexIdValueMap) {
        // Walks the formula once and emits, per index, a card whose prev holds the text between
        // the last split point and its [ and whose append holds the text after its ] up to the
        // next split, then an operator item. Example ([1]+2)*[3]: at the ) in position 6 the
        // parentheses balance and an index follows, so card 1 gets prev "(", append "+2)" and
        // operator *, and the scan resumes at 8; after the loop card 3 is added with empty prev
        // and append.
        List<ChildrenInfo> ans = new ArrayList<>(10);
        //去除空格
        formula = formula.replace(" ", "");
        //指标最近的左括号索引
        int leftIndex = 0;
        //指标最近的右括号索引
        int rightIndex = 0;
        //指标最近的非指标索引，遇到指标时记录从，+——*（/）&()；
        int index = 0;
        //当前位置指标最近的左括号个数
        int leftBCount = 0;
        //当前位置指标最近的右括号个数
        int rightBCount = 0;
        //指标前面存在指标
        boolean haveIndex = false;
        //指标要开始计算是否已经用括号包裹
        int nextIndexLeftB = 0;
        // Spaces were stripped above, so every position here refers to the compact formula that
        // addChildrenInfo also slices.
        char[] charArray = formula.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if ('[' == c) {
                //前面存在指标时，这次开始新的指标，将前面的指标加入到ans
                if (haveIndex) {
                    // With no ( seen since the last index, that index ends right before this [,
                    // and that character is its operator: [1]+[2] gives card 1, + and card 2.
                    if (nextIndexLeftB == 0) {
                        addChildrenInfo(formula, ans, leftIndex, rightIndex, index, i - 1, charArray[i - 1], indexIdValueMap);
                        //重新初始化
                        haveIndex = false;
                        leftBCount = 0;
                        rightBCount = 0;
                        index = i;
                    } else {
                        // A ( opened after the last index: walk back over a run of consecutive (
                        // so the whole run starts the next card's prev, and the character before
                        // the run is the operator; for [1]*(([2]+3)) the split lands on the ( at 4
                        // and * is the operator.
                        if (charArray != null && (nextIndexLeftB > 0 && nextIndexLeftB <= charArray.length)) {
                            //有些计算公式会前面多加一个括号如：[101](dadasd),实际是[101]*(dadasd)
                            while (nextIndexLeftB > 0 && charArray[nextIndexLeftB - 1] == '(') {
                                nextIndexLeftB--;
                            }
                        }
                        addChildrenInfo(formula, ans, leftIndex, rightIndex, index, nextIndexLeftB - 1, charArray[nextIndexLeftB - 1], indexIdValueMap);
                        //重新初始化
                        haveIndex = false;
                        leftBCount = 0;
                        rightBCount = 0;
                        index = nextIndexLeftB;
                        nextIndexLeftB = 0;
                    }

                }

                //标记左[
                leftIndex = i;
            } else if (']' == c) {
                //标记右]
                rightIndex = i;
                //记录前面的指标
                haveIndex = true;
            }
            //标记上一个左括号
            if ('(' == c) {
                leftBCount++;
                if (haveIndex) {
                    nextIndexLeftB = i;
                }
            } else if (')' == c) {
                rightBCount++;
            }
            //前面存在一个指标且两个括号相等时，说明后面可能是*/+-&，添加后面的指标信息到ans
            if (haveIndex && (leftBCount == rightBCount) && leftBCount != 0) {
                //判断后面是否还有其它指标
                boolean nextHaveIndex = false;
                // Looks ahead for another [; when none is left the loop stops, and the final index
                // is added after the loop with the rest of the formula as its append.
                for (int j = i + 1; j < charArray.length; j++) {
                    if ('[' == charArray[j]) {
                        nextHaveIndex = true;
                        break;
                    }
                }
                if (!nextHaveIndex) {
                    //后面不再有指标，循环已经包括最后一个指标则跳出循环
                    break;
                }
                //左括号等于右括号，则括号结束
                if (')' == c) {
                    //+- * 取i+1的值
                    char op = i + 1 >= charArray.length ? ' ' : charArray[i + 1];
                    // A ) that balances the parentheses ends the index group: the append runs
                    // through this ), the next character is the operator, and the next split
                    // starts two positions on, past that operator.
                    addChildrenInfo(formula, ans, leftIndex, rightIndex, index, i + 1, op, indexIdValueMap);
                    //添加最后一个指标则重新来开始新的循环，把leftBCount、rightBCount重新为0
                    leftBCount = 0;
                    rightBCount = 0;
                    nextIndexLeftB = 0;
                    haveIndex = false;
                    index = i + 2;
                } else if ('(' == c) {
                    // A ( that balances the counts means the index closed a group opened before
                    // it, as in ([1]+[2])*([3]+4): card 2 gets append ")", the * before this ( is
                    // its operator, and this ( opens the next card's prev.
                    char op = charArray[i - 1];
                    addChildrenInfo(formula, ans, leftIndex, rightIndex, index, i - 1, op, indexIdValueMap);
                    haveIndex = false;
                    //(同时前面会有一个符号+-*/&，必定等于1；
                    leftBCount = 1;
                    rightBCount = 0;
                    nextIndexLeftB = 0;
                    index = i;
                }

            }

        }
        //添加最后一个指标，不添加操作符信息
        if (haveIndex) {
            // The last index takes everything up to the end as append; a blank operator means no
            // operator item follows it.
            addChildrenInfo(formula, ans, leftIndex, rightIndex, index, charArray.length, ' ', indexIdValueMap);
        }
        return ans;
    }

    /**
     * 格式化并添加指标信息到 ChildrenInfo
     *
     * @param formula         完整公式
     * @param ans             返回的childrenInfoList
     * @param leftIndex       指标左括号索引
     * @param rightIndex      指标右括号索引
     * @param index           指标最近的非指标索引
     * @param i               新的近非指标索引
     * @param operation       操作符，默认空格
     * @param indexIdValueMap
     */
    private static void addChildrenInfo(String formula, List<ChildrenInfo> ans, int leftIndex, int rightIndex, int index, int i, char operation, Map<Long, Tuple<String, String>> indexIdValueMap) {
        //添加指标信息到 ChildrenInfo
        String id = formula.substring(leftIndex + 1, rightIndex);
        // Slices the card from the compact formula: id between leftIndex and rightIndex, prev from
        // index up to the [ only when index lies before it, and append from after the ] up to i
        // only when an operator was given or text follows; for [1]+[2] with i=3 and operator +,
        // prev and append are both empty.
        String prev = "";
        if (index < leftIndex) {
            prev = formula.substring(index, leftIndex);
        }
        String append = "";
        if (operation != ' ' || i > rightIndex + 1) {
            append = formula.substring(rightIndex + 1, i);
        }
        // The id must parse as a long; when it is a key of indexIdValueMap the pair supplies the
        // card's name and value, otherwise both stay null.
        Tuple<String, String> indexTuple = indexIdValueMap.get(Long.parseLong(id));
        ChildrenInfo childrenInfo = new ChildrenInfo(id, indexTuple == null ? null : indexTuple.item1, "card", indexTuple == null ? null : indexTuple.item2, prev, append);
        ans.add(childrenInfo);
        //添加操作符信息到 ChildrenInfo，&、空格 不作为操作符保存
        if (operation != '&' && operation != ' ') {
            // Other operators are looked up in OperatorEnum by their one-character text; its name
            // and the raw character form the operator item.
            OperatorEnum operatorEnum = OperatorEnum.getOperatorEnum(String.valueOf(operation));
            ChildrenInfo op = new ChildrenInfo(null, operatorEnum.getName().toString(), "operator", String.valueOf(operation), null, null);
            ans.add(op);
        }
    }

    /**
     * 公式合法的校验
     *
     * @param view
     * @param formula
     * @return 返回错误信息，如果没有为null
     */
    public static String validateIndexFormula(IFormView view, String formula) {

        // 1.通过正则表达式提取整数、小数和负数 与 指标ID 并判断是否为负数 ， 将其替换为  ’m’（负数）或 ’p’ （正数）
        //指标替换成i
        formula = replaceIndex(view, formula);
        if (formula == null) {
            return ResManager.loadKDString("指标对象的返回值异常。", "IndexRelationEventAction_4", "fi-psa-formplugin", new Object[0]);
        }

        //去除空格
        formula = formula.replace(" ", "");
        //数字校验
        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        // The matcher keeps scanning the text as it was before the loop, while each hit replaces
        // the first equal substring in the rewritten formula: [1]+2*(-3) becomes i+p*(m). A minus
        // directly before a digit is absorbed into the literal, and zero counts as m.
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            String group = matcher.group();
            BigDecimal find = new BigDecimal(group);
            if (find.compareTo(BigDecimal.ZERO) <= 0) {
                formula = formula.replaceFirst(group, "m");
            } else {
                formula = formula.replaceFirst(group, "p");
            }
        }

        // 2.判断字符串是否合法，全部字符都满足 m i p & + - * / ( )
        String validateRegex = "^[+\\-*/()&imp]+$";
        // After the rewrite only i, m, p, the five operators and parentheses may remain; any
        // letter, leftover [ or other symbol fails here.
        if (!formula.matches(validateRegex)) {
            //字符合法性校验不通过，公式中只能包含合法的字符，如指标、数字、运算符，不能出现非法字符，请修改。
            String ans = ResManager.loadKDString("字符合法性校验不通过，公式中只能包含合法的字符，如指标、数字、运算符，不能出现非法字符，请修改。", "IndexRelationEventAction_2", "fi-psa-formplugin", new Object[0]);
            view.showTipNotification(ans);
            return ans;
        }

        //括号校验，左右括号个数相等并且顺序匹配
        if (!isBracketMatched(formula)) {
            //括号匹配校验不通过，括号数量不成对，请修改。
            String ans = ResManager.loadKDString("指标关系括号匹配校验不通过，括号数量不成对，请修改。", "IndexRelationEventAction_0", "fi-psa-formplugin", new Object[0]);
            view.showTipNotification(ans);
            return ans;
        }

        //冗余括号的校验
        if (hasRedundantBrackets(formula)) {
            String ans = ResManager.loadKDString("指标关系括号匹配校验不通过，存在冗余括号，请修改。", "IndexRelationEventAction_1", "fi-psa-formplugin", new Object[0]);
            view.showTipNotification(ans);
            return ans;
        }

        //运算符合法性校验，公式不能以 *、+、-、/、&等开头或结尾
        String ans = ResManager.loadKDString("指标关系运算符合法校验不通过，请修改。", "IndexRelationEventAction_3", "fi-psa-formplugin", new Object[0]);
        // An operator at either end fails, as do a trailing ( or a leading ); m, p and i may stand
        // at either end.
        for (String suffix : suffixes) {
            if (formula.endsWith(suffix)) {
                view.showTipNotification(ans);
                return ans;
            }
        }
        for (String prefix : prefixes) {
            if (formula.startsWith(prefix)) {
                view.showTipNotification(ans);
                return ans;
            }
        }
        // Each variable holds the last position of its token kind; since the checks run after
        // every character, comparing it with the current position tests neighbouring pairs.
        Integer leftbracketIndex = null, rightbracketIndex = null, opIndex = null, positiveIndex = null, minusIndex = null, indexIndex = null;
        char[] charArray = formula.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (c == '(') {
                leftbracketIndex = i;
            } else if (c == ')') {
                rightbracketIndex = i;
            } else if (c == 'm') {
                minusIndex = i;
            } else if (c == 'p') {
                positiveIndex = i;
            } else if (c == 'i') {
                if (indexIndex != null && (Math.abs(indexIndex - i) == 1)) {
                    view.showTipNotification(ans);
                    return ans;
                }
                indexIndex = i;
            } else if (c == '+' || c == '-' || c == '*' || c == '/' || c == '&') {
                // Two adjacent operators such as +* are rejected; a minus glued to a number was
                // already turned into m.
                if (opIndex != null && (Math.abs(opIndex - i) == 1)) {
                    view.showTipNotification(ans);
                    return ans;
                }
                opIndex = i;
            }
            //校验相邻字符的组合是否合法

            // 判断indexIndex（i）右边的第一个字符是否为左括号（（）
            if (indexIndex != null && ((leftbracketIndex != null && leftbracketIndex - indexIndex == 1) ||
                    //判断indexIndex（i）左边的第一个字符是否为右括号（））
                    (rightbracketIndex != null && indexIndex - rightbracketIndex == 1) ||
                    //判断indexIndex（i）左边或右边的第一个字符是否为'p'
                    (positiveIndex != null && (Math.abs(indexIndex - positiveIndex) == 1)) ||
                    //判断indexIndex（i）左边的第一个字符是否为'm'
                    (minusIndex != null && indexIndex - minusIndex == 1)
            )) {
                // Covers i(, )i, ip or pi, and mi; i directly followed by m passes, which is how
                // [1]-3, rewritten to im, is accepted.
                view.showTipNotification(ans);
                return ans;
            }

            // 判断opIndex右边的第一个字符是否为m
            if (opIndex != null && minusIndex != null && (minusIndex - opIndex == 1)) {
                // An operator directly before m, as in i+p*m from [1]+2*-3, fails; the negative
                // literal has to be wrapped, as in *(-3).
                view.showTipNotification(ans);
                return ans;
            }

            // Rejects () and )(, an operator right after ( or right before ), p right after ), and
            // p or m right before (.
            if ((rightbracketIndex != null && leftbracketIndex != null && Math.abs(rightbracketIndex - leftbracketIndex) == 1) //右括号和左括号 相连
                    || (leftbracketIndex != null && (opIndex != null && opIndex - leftbracketIndex == 1)) //操作符和左括号 相连
                    || (rightbracketIndex != null && (opIndex != null && rightbracketIndex - opIndex == 1)) //操作符和右括号 相连
                    || (positiveIndex != null && (rightbracketIndex != null && (positiveIndex - rightbracketIndex == 1))) // p 和右括号相连
                    || (positiveIndex != null && (leftbracketIndex != null && (leftbracketIndex - positiveIndex == 1))) // p 和左括号相连
                    || (minusIndex != null && (leftbracketIndex != null && (leftbracketIndex - minusIndex == 1))) // m 和左括号相连
            ) {
                view.showTipNotification(ans);
                return ans;
            }


        }
        return null;
    }

    /**
     * Repeatedly takes the text from the first [ to the first ] after it and replaces every
     * occurrence of it with i, so [1]+[1] collapses in one pass; the loop stops when no [ is left
     * or no ] follows it, leaving that [ for the character check.
     */
    public static String replaceIndex(IFormView view, String formula) {
        // 使用 replace 方法将公式中的对象替换为 i
        String expression = formula;
        // 使用循环处理多个属性节点和索引，直到所有匹配的字符串都被替换为 i
        String substring;
        int leftCount = 0;
        int rightCount = 0;
        while (expression.contains("[")) {
            //指标都是用方括号[]括起来的，循环替换公式中的指标为i，再判断i对应的数量、左右括号数量是否一致。
            int left = expression.indexOf("[");
            int right = expression.indexOf("]", left);
            if (right == -1) {
                break;
            }
            leftCount++;
            rightCount++;
            substring = expression.substring(left, right + 1);
            expression = expression.replace(substring, "i");
        }

        if (leftCount != rightCount) {
            //指标对象的返回值异常。
            view.showTipNotification(ResManager.loadKDString("指标对象的返回值异常。", "IndexRelationEventAction_4", "fi-psa-formplugin", new Object[0]));
            return null;
        }
        return expression;
    }

    /**
     * 判断算数表达式括号中间是否缺失运算符 或运算符位于括号首位，判断是否有冗余的括号
     *
     * @return true：算数表达式括号中间没有运算符或运算符在括号首位；false：算数表达式括号数量匹配
     */
    public static boolean hasRedundantBrackets(String expression) {
        // Pairs parentheses with a stack of open positions and reports a ) with no open (, a pair
        // directly wrapping the previous pair, a pair with no operator inside such as (i), or a
        // pair spanning the whole expression such as (i+p). For ((i+p)) the inner pair closes at 5
        // with its ( at 1 and the outer closes at 6 with its ( at 0, both one step out, so it
        // returns true.
        Stack<Integer> stack = new Stack<>();
        //上一个闭括号位置、上一个对应的开括号位置
        int lastRight = 0, lastLeft = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == '(') {
                stack.push(i);
            } else if (c == ')') {
                if (stack.isEmpty()) {
                    //右括号没有对应的左括号
                    return true;
                }
                int leftPos = stack.pop();
                //记录开闭括号位置，判断是否存在嵌套的连续括号 ((...)) ；
                if (lastRight != 0 && (i - lastRight) == 1 && (lastLeft - leftPos) == 1) {
                    return true;
                }
                lastRight = i;
                lastLeft = leftPos;
                String sub = expression.substring(leftPos + 1, i);
                // containsOperator also counts m, so a parenthesized negative literal like (m) is
                // not flagged.
                if (!containsOperator(sub)) {
                    //括号中间没有运算符
                    return true;
                }
                //最外侧括号 true
                if (i == expression.length() - 1 && leftPos == 0) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * 判断表达式中的括号数量是否匹配
     *
     * @param expression
     * @return
     */
    public static boolean isBracketMatched(String expression) {
        // Only ( and ) are checked; every ) must close an open ( and none may stay open, so ())(
        // fails at the second ).
        Stack<Character> stack = new Stack<>();
        // 遍历字符串中的每个字符
        for (char c : expression.toCharArray()) {
            // 如果是左括号，就将其压入栈中
            if (c == '(') {
                stack.push(c);
            } else if (c == ')') {
                // 如果是右括号，就检查栈顶是否是左括号
                if (stack.isEmpty() || stack.pop() != '(') {
                    return false;
                }
            }
        }
        // 如果栈中还有元素，则说明有未匹配的左括号
        return stack.isEmpty();
    }

    private static boolean containsOperator(String str) {
        return str.contains("+") || str.contains("-") || str.contains("*") || str.contains("/") || str.contains("&") || str.contains("m");
    }
}
