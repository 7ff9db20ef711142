/*
 * Drives a modal dialog for editing a calculation formula. A caller opens it with jumpMe, passing
 * the starting formula, its description and some context as custom params, and gets a result back
 * through a close callback tagged "formula_calculation". Operator buttons, index-row clicks and a
 * custom-function sub-dialog all append tokens to the text_formula field through
 * FAFFormulaEditHelper. Each change retranslates the formula, sets is_valid and, when it is valid,
 * rebuilds the dimension entry. The page-cache key "closeable" lets an approved close skip the
 * unsaved-change prompt in beforeClosed.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.fi.psa.business.base.fas.FAFFormulaCalculationDataHelper;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

/**
 * @description: 计算公式编辑界面
 */
public class CalculationFormulaEdit extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(CalculationFormulaEdit.class);
    /**
     * Action id for the custom-function sub-dialog; closedCallBack uses it as a switch label, so
     * it must stay a compile-time constant.
     */
    private static final String FORMULA_CUSTOMFUNCTION = "formula_customfunction";

    /**
     * Opens the editor modally over the caller's view, and the close callback delivers the result
     * to formPlugin. currentIndexId is built by concatenating the caller's id with "", so a
     * missing id arrives as the string "null". isRefrenced is copied from the caller's page cache
     * and is later compared against "true" in validDimensions.
     */
    public static void jumpMe(IFormView view, String formula, String formulaDesc, AbstractFormPlugin formPlugin, DynamicObject f_system) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_fasfomulacalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("currentIndexId", view.getModel().getValue("id") + "");
        formShowParameter.setCustomParam("text_formula", formula);
        formShowParameter.setCustomParam("text_description", formulaDesc);
        formShowParameter.setCustomParam("isRefrenced", view.getPageCache().get("isRefrenced"));
        formShowParameter.setCustomParam("systemId", f_system.getLong("id"));
        // createorg is cast and read without a null check, so the caller must already have an
        // organisation set, or a NullPointerException follows.
        formShowParameter.setCustomParam("createOrgId",((DynamicObject) view.getModel().getValue("createorg")).getString("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "formula_calculation"));
        view.showForm(formShowParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryGrid = this.getControl("indexentry");
        entryGrid.addRowClickListener(this);
        // Only the keys listed here reach click, so a new formula button must be added both here
        // and in click.
        addClickListeners("button_leftbracket","button_rightbracket","button_add","button_minus","button_multiply","button_division","button_clear","button_cancel","button_fx");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FAFFormulaEditHelper.initFormulaPanel(this.getView());
        // Passes no search text, unlike search, which passes the text the user typed.
        FAFFormulaEditHelper.initIndexEntry(this.getView(), null);
        try {
            // A dimension initialisation failure is logged and shown instead of thrown, so the
            // dialog still opens.
            FAFFormulaEditHelper.initDimensionEntry(this.getView());
        } catch (KDBizException ex) {
            logger.error(ex.getMessage());
            getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IFormView parentView = this.getView().getParentView();
        // Row clicks do nothing unless this form was opened as a child with a parent view.
        if (parentView == null) {
            return;
        }
        int row = evt.getRow();
        // A row below zero is not a data row and would fail the indexEntry.get lookup.
        if (row < 0) {
            return;
        }
        DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");
        // The clicked row's indexnumber is appended to the formula as a token tagged "indexentry".
        FAFFormulaEditHelper.buildFormulaExpressionByClick(getView(), "indexentry", ((DynamicObject) indexEntry.get(row)).getString("indexnumber"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The picked function arrives later in closedCallBack under FORMULA_CUSTOMFUNCTION.
        if ("button_fx".equals(key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("psa_fasindexcustomfunc");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_CUSTOMFUNCTION));
            this.getView().showForm(formShowParameter);
        }else if (FAFFormulaEditHelper.OPERATION_NUMBER_NAME.containsKey(key)) {
            FAFFormulaEditHelper.buildFormulaExpressionByClick(getView(), key, FAFFormulaEditHelper.OPERATION_NUMBER_NAME.get(key));
        }else if ("button_cancel".equals(key)) {
            try {
                // Any backspace failure is rewrapped as a KDBizException, preferring the cause's
                // message when there is one.
                FAFFormulaEditHelper.backSpace(getView(), key);
            } catch (Exception exception) {
                throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
        }else if ("button_clear".equals(key)) {
            this.getModel().setValue("text_formula", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // The blank check comes first, so an empty formula gets the generic prompt rather than
            // a translation error.
            if (StringUtils.isBlank(getModel().getValue("text_formula"))) {
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写表达式。", "FAFCalculationFormulaEdit_0", "fi-psa-formplugin",
                        new Object[0]));
                return;
            }
            // is_valid is written by the translation in propertyChanged. The cast unboxes it, so
            // it must hold a non-null Boolean.
            boolean isValid = (boolean) this.getModel().getValue("is_valid");
            if (!isValid) {
                // For an invalid formula, the translation field holds the text shown as the error.
                String formulaTranslation = (String) this.getModel().getValue("text_formulatranslation");
                getView().showErrorNotification(formulaTranslation);
                return;
            }

            if (!validDimensions()) {
                args.setCancel(true);
                return;
            }

            // The result DTO is returned before closing. closeable is set to "true" first so that
            // beforeClosed lets this close through without prompting.
            this.getView().returnDataToParent(FAFFormulaEditHelper.buildFormulaResultDTO(this.getModel()));
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        } else if ("close".equals(operateKey)) {
            // If the formula changed, the close is cancelled and the user is asked to confirm; a
            // Yes answer is handled in confirmCallBack.
            if (FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                                "FAFCalculationFormulaEdit_1", "fi-psa-formplugin", new Object[0]), "\n"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns true unless the indicator is referenced and the edited formula loses a dimension.
     * For example, if the original uses dimensions {A, B} and the new one uses {A}, B's key is
     * missing from the set and the result is false. Going from {A} to {A, B} passes. A translation
     * error is shown as a tip and fails the check.
     */
    private boolean validDimensions() {
        try {
            // The flag is compared as a string, so null or any value other than exactly "true"
            // skips the check.
            if (!"true".equals(this.getView().getFormShowParameter().getCustomParam("isRefrenced"))) {
                return true;
            }
            String oFormula = FAFFormulaCalculationDataHelper.formatFormulaExpression((String) this.getView().getFormShowParameter().getCustomParam("text_formula"));
            String nFormula = FAFFormulaCalculationDataHelper.formatFormulaExpression((String) this.getView().getModel().getValue("text_formula"));
            // Both formulas are normalised first, so edits that format to the same expression
            // count as unchanged and need no dimension lookup.
            if (StringUtils.equals(oFormula, nFormula)) {
                return true;
            }
            List<DynamicObject> oDimensions = FAFFormulaEditHelper.getDimensions(this.getView(), oFormula);
            List<DynamicObject> nDimensions = FAFFormulaEditHelper.getDimensions(this.getView(), nFormula);
            // Dimensions are matched by primary key, so separate objects for the same dimension
            // still match.
            Set<Object> collect = nDimensions.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            for (DynamicObject oDimension : oDimensions) {
                if (!collect.contains(oDimension.getPkValue())) {
                    this.getView().showTipNotification("复合指标被引用后，修改计算公式，“可用维度”不能变少。");
                    return false;
                }
            }
            return true;
        } catch (FAFFormulaTranslationException ex) {
            this.getView().showTipNotification(String.format("formula erro: %s", ex.getMessage()));
            return false;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();
        // Only a Yes answer to the unsaved-change prompt closes the dialog. closeable is set first
        // so beforeClosed does not ask again.
        if ("cancel_save_formula".equals(callBackId) && MessageBoxResult.Yes.name().equals(result)) {
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Null or empty return data means the sub-dialog closed without a choice, so there is
        // nothing to insert.
        if (returnData == null || returnData.isEmpty())
            return;
        // The return data is a JSON object. Its "function" entry is appended as a token tagged
        // "button_fx".
        Map<String,Object> returnMap = (Map)SerializationUtils.fromJsonString(returnData, Map.class);
        // Only the custom-function action is handled; any other action id is ignored.
        switch (actionId) {
            case FORMULA_CUSTOMFUNCTION:{
                String function = (String) returnMap.get("function");
                FAFFormulaEditHelper.buildFormulaExpressionByClick(getView(), "button_fx", function);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("text_formula".equals(key)) {
            // Every change to text_formula, including clearing it, is retranslated. The dimension
            // entry is rebuilt only when the result is valid, so an invalid formula leaves the
            // previous dimension list in place.
            FAFFormulaEditHelper.translateCurrentFormulaExpression(this.getView());
            boolean formulaIsValid = (boolean) this.getModel().getValue("is_valid");
            if (formulaIsValid) {
                FAFFormulaEditHelper.initDimensionEntry(this.getView());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String closeable = this.getPageCache().get("closeable");
        // closeable is "true" only after confirm or a Yes answer. Any other close, such as closing
        // the window directly, is checked for unsaved changes.
        if (!"true".equals(closeable)) {
            if (FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                                "FAFCalculationFormulaEdit_1", "fi-psa-formplugin", new Object[0]), "\n"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
                // Clearing the key keeps later close attempts going through the change check.
                this.getPageCache().put("closeable", null);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Rebuilds the index entry filtered by the entered text each time Enter is pressed.
        FAFFormulaEditHelper.initIndexEntry(this.getView(), searchEnterEvent.getText());
    }
}
