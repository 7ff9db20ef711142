/*
 * Opens a modal condition-formula form (psa_botp_condition) for an index source model and edits a
 * filter expression in it. openBy gathers everything the form needs as custom parameters: the
 * entity number, a property tree limited to the model's fields, the formula, the common function
 * types, the model type and id, and an onlyView flag. afterCreateNewData reads these back to seed
 * the formula, build the filter grid columns and lock the form when it is only for viewing. F7
 * lookups in the filter grid are narrowed by the model's dimension filter, using a model created
 * lazily from the same parameters. On OK the expression is checked and translated, and the formula
 * JSON is returned to the parent.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.common.base.bservice.ConditionViewParam;
import kd.fi.psa.common.base.bservice.FAFBasicBusinessServiceHelper;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

public class ModelConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(ModelConditionEdit.class);

    private static final String FORMID = "psa_botp_condition";
    private static final String CustParamKey_Modeltype = "modeltype";
    private static final String CustParamKey_ModelId = "modelId";
    private static final String CustParamKey_OnlyView = "onlyView";
    private static final String P_CONDITIONJSON = "conditionJson";
    private static final String P_CONDITIONJSONDESC = "conditionDesc";

    /**
     * The caller gets the result through a CloseCallBack tagged with actionId. Any failure is
     * logged and rethrown as a KDBizException that carries only the message.
     */
    public static void openBy(AbstractFormPlugin plugin, String actionId, ConditionViewParam param) {
        try {
            //接收过滤器参数
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCaption(ResManager.loadKDString("维度过滤条件",   "FAFModelConditionEdit_0", "fi-psa-formplugin",  new Object[]{}));

            String entitynumber = param.getEntitynumber();
            fsp.setCustomParam("entitynumber", entitynumber);

            IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModel(param.getModeltype(), param.getModelId());

            // Passing the model's fields limits the property tree to what the source model
            // exposes.
            Set<String> set = indexSourceModel.getAllFields(false);

            TreeNode treeNode = FAFBasicBusinessServiceHelper.buildDynamicPropertyTree(entitynumber, set);

            //设置属性树
            String treenodes = SerializationUtils.toJsonString(treeNode);
            fsp.setCustomParam("treenodes", treenodes);

            //兼容处理公式内容
            String formula = FAFBasicBusinessServiceHelper.compatibilityJsonText(param.getComplexJson());
            fsp.setCustomParam("formula", formula);

            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            fsp.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
            //modeltype&modelId
            fsp.setCustomParam(CustParamKey_Modeltype, param.getModeltype());
            // getIndexSourceModel casts these back to String and Long, so the parameter values
            // must have those types.
            fsp.setCustomParam(CustParamKey_ModelId, param.getModelId());
            //onlyView
            fsp.setCustomParam(CustParamKey_OnlyView, param.getOnlyView());

            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            logger.info("faf-bservice: show psa_botp_condition erro.", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getControl("ffiltergrid");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            //接收公式参数生成表达式树
            String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");

            // The formula passed by openBy becomes the editor's starting expression.
            CRFormula formulaObj = deserialize(conditonJson);
            //表达式默认值
            this.setFormulaObj(formulaObj);

            //接收参数-树状结构
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            // Without an entity number, no filter columns are set on the grid.
            if (StringUtils.isNotBlank(entitynumber)) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);

                FilterFieldBuildOption option = new FilterFieldBuildOption();
                option.setCompatibleProductMode(true);
                option.getSelectedEntity().add(entitynumber);
                List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);

                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                // The columns are cut down through the index source model before the grid sees
                // them.
                filterGrid.setFilterColumns(this.removeInvalidFilterColumns(cols));

                filterGrid.setEntityNumber(entitynumber);
            }

            //引用对话框
            String isRefrenced = (String) this.getView().getFormShowParameter().getCustomParam("onlyView");
            // In view-only mode the grid, the expression tab and the OK button are all disabled.
            if ("true" .equals(isRefrenced)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"ffiltergrid"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_expression"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
            }
        } catch (Exception ex) {
            // Every failure surfaces as a KDBizException with only the original message.
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
        } catch (Exception e2) {
            throw new KDBizException(e2.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();

        if ("btnok".equalsIgnoreCase(key)) {
            String conditonJson = (String) getView().getFormShowParameter().getCustomParam("formula");
            // The object is rebuilt from the opening parameter and passed to getFormulaObj before
            // its expression is read.
            CRFormula formulaObj = deserialize(conditonJson);
            getFormulaObj(formulaObj);

            try {
                String expression = formulaObj.getExpression();
                // Translation errors are shown to the user, preferring the cause's message, and
                // the form stays open.
                tranExpression(expression);
                String tranExpr = tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
            } catch (Exception exp) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。",  "FAFModelConditionEdit_1", "fi-psa-formplugin",  new Object[]{}),exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
                return;
            }

            Map<String, Object> params = new HashMap<>();
            // The parent receives the formula JSON together with a fixed description text.
            params.put(P_CONDITIONJSON, SerializationUtils.toJsonString(formulaObj));
            params.put(P_CONDITIONJSONDESC, ResManager.loadKDString("点击查看",  "FAFModelConditionEdit_2", "fi-psa-formplugin",  new Object[]{}));

            getView().returnDataToParent(params);
            getView().close();
        } else if (!this.clickCompareButton(key)) {
            super.click(evt);
        }
    }

    private boolean clickCompareButton(String compareKey) {
        String compareValue = "";
        // Only btnnotequal maps to an operator ("!="); every other key returns false.
        if (compareKey.equals("btnnotequal")) {
            compareValue = "!=";
        }
        if (StringUtils.isBlank(compareValue)) {
            return false;
        }
        FormulaEditHelper.insertExpression(this.getView(), compareKey, "fexpression", compareValue);
        return true;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        IndexSourceModel indexSourceModel = this.getIndexSourceModel();

        // Each filter grid F7 gets the model's dimension filter for that field name.
        evt.addCustomQFilter(indexSourceModel.getDimensionQFilter(evt.getFieldName()));
    }

    /**
     * Cached per plugin instance, so the model is built once from the custom parameters and reused
     * by every F7 and column-clipping call.
     */
    private IndexSourceModel model = null;
    private IndexSourceModel getIndexSourceModel() {
        // 接收过滤器参数
        if (model == null) {
            String modelType = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_Modeltype);
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ModelId);
            model = BusinessDynamicFactory.createIndexSourceModel(modelType, modelId);

            model.getEntitynumber();
        }
        return model;
    }

    private List<Map<String, Object>> removeInvalidFilterColumns(List<Map<String, Object>> cols) {
        return ViewHelper.clipFilterColumns(getIndexSourceModel(), cols);
    }
}
