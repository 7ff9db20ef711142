/*
 * Runs a modal expression editor for a tag-text field. openBy packs several values into custom
 * parameters and shows the form: the caller's TagTextFiledData, a field tree built from the
 * business model's fields, the stored formula JSON, the common function types and a read-only
 * flag. When the form opens, afterCreateNewData loads the formula from those parameters and locks
 * editing if it is read-only. On OK, click rebuilds the formula, stores its JSON as the value and
 * its translation as the display text, and returns the data to the caller's close callback.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.common.base.bservice.FAFBasicBusinessServiceHelper;
import kd.fi.psa.common.base.dto.TagTextFiledData;

/**
 * 表达式
 */
public class ModelFormulaEdit extends FormulaEdit {
    /**
     * Key under which openBy stores the whole TagTextFiledData as JSON; getTagTextFiledData reads
     * it back under the same key.
     */
    protected static final String P_DATA = "TagTextFiledData_json";
    private static final Log logger = LogFactory.getLog(ModelFormulaEdit.class);
    private static final String FORMID = "psa_botp_simpleformula";
    private static final String CustParamKey_OnlyView = "onlyView";

    /**
     * Filled lazily by getTagTextFiledData, so click edits and returns this same object on
     * repeated calls.
     */
    private TagTextFiledData data;

    /**
     * The params map of data must hold modeltype as a String and modelid as a Long, or the casts
     * fail. entityNumber and formulaJson go through String.valueOf, so a missing entry becomes the
     * text "null". Any failure is logged and rethrown as KDBizException carrying only the message.
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            if (data.getCaption() != null) {
                fsp.setCaption(data.getCaption());
            }
            // 公式类型 业务模型
            String modeltype = (String) data.getParams().get("modeltype");
            // 业务模型id
            Long modelId = (Long) data.getParams().get("modelid");
            // 业务实体
            String entitynumber = String.valueOf(data.getParams().get("entityNumber"));
            fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));
            fsp.setCustomParam("entitynumber", entitynumber);
            // 要获取的树
            IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModel(modeltype, modelId);
            Set<String> set = indexSourceModel.getAllFields(true);
            // 通过工具类调用接口buildDynamicPropertyTree生成树节点
            TreeNode treeNode = FAFBasicBusinessServiceHelper.buildDynamicPropertyTree(entitynumber, set);
            String treenodes = SerializationUtils.toJsonString(treeNode);
            fsp.setCustomParam("treenodes", treenodes);
            // 表达式，选中
            String formulaJson = String.valueOf(data.getParams().get("formulaJson"));
            fsp.setCustomParam("formula", formulaJson);

            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            fsp.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
            // 是否只读
            fsp.setCustomParam(CustParamKey_OnlyView,
                    data.getParams().getOrDefault(CustParamKey_OnlyView, "false"));
            // The parent plugin receives the returned TagTextFiledData through this callback id
            // once the dialog closes with data.
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            logger.info("faf-bservice: show psa_botp_simpleformula erro.", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    protected TagTextFiledData getTagTextFiledData() {
        try {
            // Deserialized from the custom parameter only on the first call; later calls return
            // the cached object, so changes made by click are kept.
            if (this.data == null) {
                Object value = getView().getFormShowParameter().getCustomParam(P_DATA);
                data = SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
            }
            return data;
        } catch (Exception ex) {
            logger.error("[faf] model formula set", ex);
            throw new KDBizException("set erro params: " + ex.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Reads the formula JSON that openBy placed and hands the deserialized object to the
            // inherited editor state through setFormulaObj.
            String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
            CRFormula formulaObj = deserialize(conditonJson);
            setFormulaObj(formulaObj);
            // 是否只读
            String isRefrenced = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_OnlyView);
            // Only the exact string "true" locks the dialog: the expression tab and the OK button
            // are disabled, so nothing can be edited or returned.
            if ("true".equals(isRefrenced)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"tabpageap_expression"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"btnok"});
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            // Exceptions from the inherited binding are rethrown as KDBizException with the same
            // message.
            super.afterBindData(e);
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            TagTextFiledData data = getTagTextFiledData();
            try {
                // The stored formula is deserialized again and passed to the inherited
                // getFormulaObj before its expression and translation are read. The result of
                // tranExpression is not used, but an exception from it, as from any step here,
                // ends in the catch below.
                String formulaJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
                CRFormula formulaObj = deserialize(formulaJson);
                this.getFormulaObj(formulaObj);
                String expression = formulaObj.getExpression();
                this.tranExpression(expression);
                String tranExpr = this.tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
                String exprTran = formulaObj.getExprTran();
                data.setValue(SerializationUtils.toJsonString(formulaObj));
                // The display text is capped at 200 characters, so a 350-character translation
                // keeps its first 200, while the full formula JSON is kept as the value.
                data.setText(exprTran.substring(0, Math.min(exprTran.length(), 200)));
            } catch (Exception exp) {
                logger.error("[faf] model formula edit", exp);
                // The cause's message is preferred over the wrapper's; the method then returns, so
                // the dialog stays open and nothing goes back to the parent.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "FAFModelFormulaEdit_0","fi-psa-formplugin"),
                    (exp.getCause() != null) ? exp.getCause().getMessage() : exp.getMessage()));
                return;
            }
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else if (!clickCompareButton(key)) {
            super.click(evt);
        }
    }

    // 向表达式中插入比较符
    private boolean clickCompareButton(String compareKey) {
        // Only btnnotequal maps to an operator, "!=", which is inserted into the fexpression
        // field, and true stops further handling; any other key leaves the value blank and returns
        // false.
        String compareValue = "";
        if (compareKey.equals("btnnotequal")) {
            compareValue = "!=";
        }
        if(!StringUtils.isBlank(compareValue)){
            FormulaEditHelper.insertExpression(getView(),compareKey,"fexpression",compareValue);
            return true;
        }
        return false;
    }
}
