/*
 * Formula editor that opens as a modal psa_formula form and returns the edited formula to its
 * opener. openForm passes the formula JSON, entity number and field tree as custom parameters and
 * registers the opener's close callback; on btnok the formula is rebuilt from the form, checked by
 * translating it, and sent back as JSON.
 */
package kd.fi.psa.formplugin.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GetValByFormulaEdit extends FormulaEdit {

    public static void openForm(String formulaJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin, String closeActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("psa_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        if("btnok".equalsIgnoreCase(ctlSource.getKey())){
            // The incoming formula JSON is the starting object, so properties the form does not
            // edit are kept in the returned JSON.
            String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
            CRFormula formulaObj = this.deserialize(conditonJson);
            getFormulaObj(formulaObj);
            try {
                String expression = formulaObj.getExpression();
                // The result is discarded; the call acts as a check, because any exception here
                // jumps to the catch.
                tranExpression(expression);
                String tranExpr = tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
            }catch(Throwable e) {
                this.getView().showErrorNotification(ResManager.loadKDString("表达式错误。", "GetValByFormulaEdit_0", "fi-psa-formplugin", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.getView().close();
        }else {
            super.click(evt);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The comparison and logical operator buttons are hidden after the parent has set up the
        // form, so the parent cannot show them again here.
        this.getView().setVisible(false,new String[]{"btnnotequal","btnlessthen","btnmorethen","btnlessequal","btnmoreequal","btnand","btnor"});
    }
}
