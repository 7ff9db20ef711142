/*
 * Form plugin for a list of value-by-condition rows, each holding a selection type, a condition
 * and a formula. Clicking the condition or formula cell of the current entryentity row opens a
 * modal editor: psa_expression with ConditionVerificationProxy for conditions, or psa_formula
 * through GetValByFormulaEdit for formulas. The editor is seeded with that row's JSON and the
 * caller's entitynumber and treenodes, with the cell key as the close action id, and the result
 * comes back through the inherited closedCallBack. btnok reaches the inherited confirm logic only
 * when there is at least one row and every row is complete. Static helpers open this form and
 * build the field tree JSON that these editors read from treenodes.
 */
package kd.fi.psa.formplugin.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.GetValByConditionEdit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.util.EntityFieldTreeOption;
import kd.fi.psa.common.base.util.EntityFieldTreeResult;
import kd.fi.psa.common.base.util.EntityTreeUtil;
import kd.fi.psa.common.base.util.ExpressionType;

public class GetValByConditionFormPlugin extends GetValByConditionEdit {

    @Override
    public void initialize() {
        // Registers the two description cells and btnok, so clicks on them reach click below.
        super.addClickListeners(new String[]{"conditiondesc","formuladesc","btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject e) {
        //获取事件源控件
        Control srcCtrl = (Control) e.getSource();
        // Keys are compared ignoring case. The condition and formula branches never call the
        // parent click, so the inherited handling of those cells does not run.
        if(srcCtrl.getKey().equalsIgnoreCase("conditiondesc")){
            //获取选中的行索引
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            //获取当前行选择的取值条件
            String formulaJson =(String) this.getModel().getValue("condition",rowIndex);
            //获取左树携带的treenode
            String fieldNodes =(String) this.getView().getFormShowParameter().getCustomParam("treenodes");
            //获取当前单据体标识
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            //打开条件编辑页面
            this.showPAConditionForm(formulaJson,entityNumber,fieldNodes,"conditiondesc");
        }else if(srcCtrl.getKey().equalsIgnoreCase("formuladesc")){
            //获取选中的行索引
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            //获取当前行选择的取值公式
            String formulaJson =(String) this.getModel().getValue("formula",rowIndex);
            //获取左树携带的treenode
            String fieldNodes =(String) this.getView().getFormShowParameter().getCustomParam("treenodes");
            //获取当前单据体标识
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            //打开公式编辑页面
            this.showPAFormulaForm(formulaJson,entityNumber,fieldNodes,"formuladesc");
        }else if(srcCtrl.getKey().equalsIgnoreCase("btnok")){
            // An empty entry list never reaches validate or the parent confirm; the user gets a
            // tip asking for conditions instead.
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            if(rowCount>0){
                if(validate()){
                    super.click(e);
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请录入取值条件。", "GetValByConditionFormPlugin_0", "fi-psa-formplugin", new Object[0]));
            }
        }else {
            super.click(e);
        }
    }

    /**
     * 点确定前验证数据
     * @return 校验是否通过
     */
        private boolean validate() {
        // Checks rows in order and stops at the first incomplete one, so only one row is reported
        // per click.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if(rowCount>0){
           String selectTypeErr = ResManager.loadKDString("取值方式", "GetValByConditionFormPlugin_1", "fi-psa-formplugin", new Object[0]);
           String conditionErr = ResManager.loadKDString("条件", "GetValByConditionFormPlugin_2", "fi-psa-formplugin", new Object[0]);
           String formulaErr = ResManager.loadKDString("取值公式", "GetValByConditionFormPlugin_3", "fi-psa-formplugin", new Object[0]);
           // Message template with the 1-based row number and the missing field labels. For
           // example, if row index 1 lacks the selection type and the formula, it reads row 2 with
           // the selection type and formula labels joined by '、'.
           String rowErr = ResManager.loadKDString("第%1$s行，请录入%2$s。", "GetValByConditionFormPlugin_4", "fi-psa-formplugin", new Object[0]);
            for (int index=0;index<rowCount;index++){
                // 取值方式
                String selectType = (String)this.getModel().getValue("selecttype",index);
                // Missing labels are collected with a trailing '、', which the substring below
                // removes before formatting.
                StringBuilder sb = new StringBuilder();
                if(StringUtils.isEmpty(selectType)){
                    sb.append(selectTypeErr).append('、');
                }
                // 条件
                String condition = (String)this.getModel().getValue("conditiondesc",index);
                if(StringUtils.isEmpty(condition)){
                    sb.append(conditionErr).append('、');
                }
                // 取值公式
                String formula = (String)this.getModel().getValue("formuladesc",index);
                if(StringUtils.isEmpty(formula)){
                    sb.append(formulaErr).append('、');
                }
                if(sb.length()>0){
                    this.getView().showTipNotification(String.format(rowErr,index+1,sb.substring(0,sb.length()-1)));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Closed editors are handled entirely by the parent, which receives the "conditiondesc" or
        // "formuladesc" action id set when opening.
        super.closedCallBack(e);
    }

    /**
     * 打开公式编辑页面
     * @param formulaJson 公式的json
     * @param entityNumber 过滤条件单据体标识
     * @param fieldNodes 左侧树的节点集合
     * @param sourceCtrlKey 区分是那个列的取值编辑
     */
    private void showPAFormulaForm(String formulaJson,String entityNumber,String fieldNodes,String sourceCtrlKey){
        GetValByFormulaEdit.openForm(formulaJson,entityNumber,fieldNodes,this,sourceCtrlKey);
    }

    /**
     * 打开条件编辑页面
     * @param conditionJson 条件的json
     * @param entityNumber 过滤条件单据体标识
     * @param fieldNodes 左侧树的节点集合
     * @param sourceCtrlKey 区分是那个列的取值编辑
     */
    private void showPAConditionForm(String conditionJson,String entityNumber,String fieldNodes,String sourceCtrlKey){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_expression");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // FAFConditionEdit.initialize reads this key and builds this class as the proxy for the
        // condition editor.
        showParameter.getCustomParams().put("PROXY_CLASS","kd.fi.psa.formplugin.verification.ConditionVerificationProxy");
        // The close action id tells closedCallBack which column the returned value belongs to.
        showParameter.setCloseCallBack(new CloseCallBack(this,sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开PA值编辑界面
     * @param conditionJson 条件的json
     * @param entityNumber 过滤条件单据体标识
     * @param fieldNodes 左侧树的节点集合
     * @param plugin 当前页面插件
     * @param closeActionId 区分是哪个列打开的
     */
    public static void openForm(String conditionJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin, String closeActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_valbycondition");
        // The opened form reads the existing rows from "crvalbyconditions"; entitynumber and
        // treenodes are passed on so its own editors get the same field tree.
        showParameter.getCustomParams().put("crvalbyconditions", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 根据实体编码构造字段树
     * @param entityNumber 实体编码
     * @param readChildEntity 是否读取分录字段
     * @return 字段树的json
     */
    public static String fieldNode(String entityNumber, boolean readChildEntity) {
        // Builds the tree in Condition expression mode; readChildEntity decides whether entry
        // entity fields appear as nodes.
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        option.setEntityType(mainEntityType);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        // The serialized TreeNode is the format FAFConditionEdit parses back from its "treenodes"
        // parameter.
        return SerializationUtils.toJsonString(tree);
    }


}
