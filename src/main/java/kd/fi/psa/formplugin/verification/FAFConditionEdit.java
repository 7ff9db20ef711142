/*
 * Form plugin for editing a filter condition and an expression, able to hand each event to a
 * pluggable proxy. initialize reads the PROXY_CLASS custom parameter, builds the proxy by
 * reflection and keeps it in both iproxy and iproxyCopy. Each overridden handler calls the proxy
 * while iproxy is set; otherwise it restores iproxy from iproxyCopy and runs the inherited or
 * local logic. A proxy reaches that local logic by clearing iproxy and calling back, so the
 * restore limits the bypass to one call. A search box filters the field tree rebuilt from the
 * "treenodes" parameter, and for gl_balance the filter grid offers only a fixed set of columns.
 */
package kd.fi.psa.formplugin.verification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.common.base.util.EntityTreeUtil;

/**
 * 取值条件编辑插件。
 *
 * 默认执行逻辑继承于ConditionEdit类；若传入参数 PROXY_CLASS，则各重写方法先委托给 IFAFConditionEditProxy 的实现类执行。
 */
public class FAFConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {
    /**
     * Custom-parameter key whose String value must be the fully qualified name of an
     * IFAFConditionEditProxy subclass; any other value type is ignored and no proxy is built.
     */
    public static final String PROXY_CLASS = "PROXY_CLASS";
    /**
     * Proxy that receives events; null means this plugin runs its own logic for the current call.
     */
    IFAFConditionEditProxy iproxy;

    /**
     * Copy kept from initialize, so iproxy can be put back after a proxy has cleared it to reach
     * the default logic.
     */
    IFAFConditionEditProxy iproxyCopy;

    /**
     * Optional extra test in the tree search; it only narrows a node's own text match, and a node
     * is still kept when a descendant matched.
     */
    BiFunction<TreeNode, String, Boolean> searchExtraJudge;

    public void setSearchExtraJudge(BiFunction<TreeNode, String, Boolean> searchExtraJudge) {
        this.searchExtraJudge = searchExtraJudge;
    }

    // 定义一个允许过滤的字段名称
    final List<String> contansList = Arrays.asList("account", "beginfor", "debitfor", "creditfor", "endfor", "beginlocal", "debitlocal", "creditlocal", "endlocal",
            "yeardebitfor", "yeardebitlocal",
            "yearcreditfor", "yearcreditlocal", "beginqty", "debitqty", "creditqty", "endqty", "yeardebitqty", "yearcreditqty","count");


    @Override
    public void afterCreateNewData(EventObject e) {
        // The proxy path replaces everything below, including the parent's afterCreateNewData and
        // the filter grid setup.
        if (iproxy != null) {
            iproxy.afterCreateNewData(e);
        } else {
            iproxy = iproxyCopy;
            // The parent logic runs first, so the filter grid setup below applies on top of
            // whatever the parent prepared.
            callParentCreateNewDate(e);
            String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
            // With no entitynumber parameter the filter grid is left as the parent set it.
            if (StringUtils.isNotBlank(entityNumber)) {
                FilterGrid filterGrid = (FilterGrid) getView().getControl("ffiltergrid");
                // 科目余额表单独处理：只保留允许过滤的字段列
                if ("gl_balance".equals(entityNumber)) {
                    setInitFilterGridCondition();
                } else {
                    filterGrid.setEntityNumber(entityNumber);
                }
            }
        }
    }

    @Override
    public void initialize() {
        // Runs before super.initialize, so the proxy exists, and its own initialize has run,
        // before any inherited setup or event.
        Object proxyClass = getView().getFormShowParameter().getCustomParam(PROXY_CLASS);
        if (proxyClass instanceof String) {
            try {
                Class<? extends IFAFConditionEditProxy> aClass = getProxyClass((String) proxyClass);
                // getProxyClass casts without checking, so a class outside the hierarchy gets this
                // far; it then fails this test and no proxy is set.
                if (IFAFConditionEditProxy.class.isAssignableFrom(aClass)) {
                    // The proxy must expose a public constructor taking this plugin type, because
                    // getConstructor finds only public constructors.
                    Constructor<? extends IFAFConditionEditProxy> constructor = aClass.getConstructor(FAFConditionEdit.class);
                    iproxy = constructor.newInstance(this);
                    iproxyCopy = iproxy;
                }
            } catch (ClassNotFoundException e) {
                throw new KDBizException(ResManager.loadKDString("参数“PROXY_CLASS”需为“formplugin.verification.ConditionVerificationProxy”继承“IFAFConditionEditProxy”的代理类全类名。", "FAFConditionEdit_0", "fi-psa-formplugin", new Object[0]));
            } catch (NoSuchMethodException e) {
                throw new KDBizException(ResManager.loadKDString("代理类需提供入参“PaConditionEdit”构造方法。", "FAFConditionEdit_1", "fi-psa-formplugin", new Object[0]));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("代理类构造异常", "FAFConditionEdit_2", "fi-psa-formplugin", new Object[0]));
            }
        }
        if (iproxy != null) {
            iproxy.initialize();
        }
        super.initialize();


    }

    @Override
    public void click(EventObject evt) {
        if (iproxy != null) {
            iproxy.click(evt);
        } else {
            // Errors thrown by the parent click are shown as an error notification instead of
            // being propagated to the platform.
            iproxy = iproxyCopy;
            try {
                super.click(evt);
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Inserts the clicked field's node id into the fexpression editor, unless the node id is
     * listed in the optional "nonFields" parameter. That parameter is a JSON array of node ids:
     * for ["a.b"], clicking node "a.b" inserts nothing and clicking any other node inserts it.
     */
    public void treeNodeClick(TreeNodeEvent e) {

        if (iproxy != null) {
            iproxy.treeNodeClick(e);
        } else {
            iproxy = iproxyCopy;
            // 拼接公式插入点
            String nodeId = e.getNodeId().toString();
            String nonFdStr = (String) getView().getFormShowParameter().getCustomParam("nonFields");
            if (StringUtils.isNotBlank(nonFdStr)) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                if (!nonSet.contains(nodeId)) {
                    FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
                }
            } else {
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
            }
        }
    }

    /**
     * Called by the proxy base class with null so that the next call into this plugin takes the
     * default branch.
     */
    public void setIproxy(IFAFConditionEditProxy iproxy) {
        this.iproxy = iproxy;
    }

    public IFAFConditionEditProxy getIproxy() {
        return iproxy;
    }

    @Override
    public void beforeF7Select(final BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // 无代理时不处理
        if (iproxy == null) {
            return;
        }
        iproxy.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are added after the parent registers its own, on the ffiltergrid and searchap
        // controls of this form.
        super.registerListener(e);
        FilterGrid filterGrid = (FilterGrid) getView().getControl("ffiltergrid");
        filterGrid.addBeforeF7SelectListener(this);

        Search search = (Search) getControl("searchap");
        search.addEnterListener(event -> {
            // Text made only of spaces is not empty, so it trims to "" and every node matches;
            // only truly empty text restores the full tree.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getText())){
                searchTreeNode(event.getText().toLowerCase().trim());
            }else{
                rebuildTree(null);
            }
        });
    }

    //搜索字段
    private void searchTreeNode(String text){
        //重新获取树
        String treeNodeString = (String)this.getView().getFormShowParameter().getCustomParams().get("treenodes");
        // The tree is parsed again from the parameter on every search, so each search filters the
        // full tree and not a previous result.
        TreeNode node = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);

        List<TreeNode> treeNodes = new ArrayList<>(16);
        // The list is filled in post-order: for root "Bill" with child "Amount" and text "amo", it
        // receives Amount first and then Bill.
        boolean hasNode = getTreeNodeListByText(node, treeNodes, text);

        //清空树控件的所有节点
        TreeView mTree = this.getControl("tv_fields");
        mTree.deleteAllNodes();
        if(hasNode){
            // The collected nodes are flat copies, and buildBillTree builds the displayed tree
            // from that list.
            TreeNode treeNode = EntityTreeUtil.buildBillTree(treeNodes);
            mTree.addNode(treeNode);
            // Every collected node that has children after the build and is not yet expanded is
            // opened, so all matches are visible at once.
            treeNodes.forEach(nod->{
                List<TreeNode> children = nod.getChildren();
                if(children!=null && children.size()>0 && !nod.isExpend()){
                    nod.setIsOpened(true);
                    mTree.expand(nod.getId());
                }
            });


        }else{
            // With no match the tree stays empty and only a tip is shown.
            this.getView().showTipNotification(ResManager.loadKDString("查无结果。", "FAFConditionEdit_3", "fi-psa-formplugin", new Object[0]));
        }
    }

    /**
     * 重置树控件
     */
    private void rebuildTree(TreeNode treeNode){
        // A null argument means the original full tree from the "treenodes" parameter.
        if(treeNode == null){
            String treeNodeString = (String)this.getView().getFormShowParameter().getCustomParams().get("treenodes");
            treeNode = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        }
        TreeView mTree = this.getControl("tv_fields");
        mTree.deleteAllNodes();
        mTree.addNode(treeNode);
    }

    /**
     * 根据搜索字段递归遍历所有节点
     * @param node  树节点
     * @param treeNodes 满足条件的节点
     * @param text  搜索文本
     * @return  当前节点是否满足搜索条件（自身或孩子满足）
     */
    private boolean getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text){
        // Defaults to true, so with no extra judge only the text test applies.
        boolean extraJudge = true;
        if (searchExtraJudge != null) {
            extraJudge = searchExtraJudge.apply(node, text);
        }
        boolean childMatched=false;
        if(node.getChildren()!=null){
            // Every child is visited even after one has matched, so all matching descendants are
            // collected, not just the first.
            for(TreeNode child:node.getChildren()){
                boolean hasChild=getTreeNodeListByText(child, treeNodes, text);
                childMatched =childMatched||hasChild;
            }
        }
        // The match is case-insensitive on both sides: text "AMO" finds "Amount". Ancestors of a
        // match are kept whatever the extra judge says.
        if(childMatched|| (node.getText().toLowerCase().contains(text.toLowerCase()) && extraJudge)) {
            // A copy is added with parent id, id, text and data but without children, so the list
            // holds each kept node once.
            treeNodes.add(new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData()));
            return true;
        }
        return false;
    }


    @Override
    public void afterBindData(EventObject e) {
        if (iproxy != null) {
            iproxy.afterBindData(e);
        } else {
            // As in click, an exception from the parent is shown as an error notification instead
            // of being thrown.
            iproxy = iproxyCopy;
            try {
                super.afterBindData(e);
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    protected String tranExpression(String expression) {
        String tranExpressionReturnData = "";
        if (iproxy != null) {
            // The proxy's result is returned unchanged; the empty-string initial value is always
            // overwritten by one branch.
            tranExpressionReturnData = iproxy.tranExpression(expression);
        } else {
            iproxy = iproxyCopy;
            tranExpressionReturnData = super.tranExpression(expression);
        }
        return tranExpressionReturnData;
    }


    /**
     * Limits the gl_balance filter grid to columns whose field name, before the first dot, is in
     * contansList. For example, "account.number" has base "account" and is kept, while "org.name"
     * has base "org" and is dropped. A name without a dot is compared whole.
     */
    private void setInitFilterGridCondition() {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = (FilterGrid) this.getControl("ffiltergrid");
        // LinkedHashMap keeps the order of getFilterColumns; a repeated field name keeps its first
        // position but takes the later column definition.
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>(10);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_balance");
        filterGrid.setEntityNumber("gl_balance");
        List<Map<String, Object>> allFilterColumns = entityTypeUtil.getFilterColumns(entityType);
        for (final Map<String, Object> fc : allFilterColumns) {
            final String fieldName = String.valueOf(fc.get("fieldName"));
            int charIndex = fieldName.indexOf(".");
            String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            if (contansList.contains(baseField)) {
                colMap.put(fieldName, fc);
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        //根据传入的条件来设置加过滤器中的默认条件
        String conditionJson = (String) getView().getFormShowParameter().getCustomParam("conditionJson");
        if (StringUtils.isNotBlank(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        // Pushes the new columns and value to the client, which the setters above do not do by
        // themselves here.
        getView().updateView("ffiltergrid");
    }

    /**
     * Lets afterCreateNewData run the parent step through an overridable method, so a subclass can
     * change or skip it.
     */
    protected void callParentCreateNewDate(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The cast is unchecked; initialize checks the type with isAssignableFrom. Subclasses can
     * override this to load classes another way.
     */
    protected Class<? extends IFAFConditionEditProxy> getProxyClass(String proxyClass) throws ClassNotFoundException {
        return (Class<? extends IFAFConditionEditProxy>) Class.forName(proxyClass);
    }

}
