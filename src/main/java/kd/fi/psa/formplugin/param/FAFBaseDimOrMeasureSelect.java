/*
 * Base plugin for a modal picker whose source system, bcm or epm, arrives in the "systemimport"
 * custom parameter. A parent opens the picker through showDimOrMember, which forwards the parent's
 * "anaSystemId" as "analysis_system". Inside the picker, showSystem opens a single-select lookup
 * of the matching model, and closedCallBack copies the chosen row's name, id and number into the
 * system, systemid and systemnumber fields. Subclasses handle the "system" and "btnok" clicks
 * registered here.
 */
package kd.fi.psa.formplugin.param;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FAFBaseDimOrMeasureSelect
    extends
        AbstractFormPlugin {

    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the listeners are registered here; the click handling is left to subclasses.
        this.addClickListeners(new String[] {"system", "btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String systemImport = (String)this.getView().getFormShowParameter().getCustomParam("systemimport");
        // With no parameter the field keeps its designed caption.
        if (systemImport == null || systemImport.isEmpty()) {
            return;
        }

        TextEdit systemEdit = (TextEdit)this.getControl("system");
        // Any value other than "bcm", including an unknown string, gets the budget-system caption.
        switch (systemImport) {
            case "bcm":
                systemEdit.setCaption(new LocaleString(
                    ResManager.loadKDString("合并体系", "FAFBaseDimOrMeasureSelect_0", "fi-psa-formplugin")));
                break;
            case "epm":
            default:
                systemEdit.setCaption(new LocaleString(
                    ResManager.loadKDString("预算体系", "FAFBaseDimOrMeasureSelect_1", "fi-psa-formplugin")));
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Both action ids used by subclasses are handled alike; other callbacks, and return data
        // that is not a row collection, leave the fields unchanged.
        switch (key) {
            case "dimension_system":
            case "member_system":
                if (returnData instanceof ListSelectedRowCollection) {
                    // The lookup is opened single-select, so only the first row is read.
                    ListSelectedRow row = ((ListSelectedRowCollection)returnData).get(0);

                    IDataModel model = this.getModel();
                    model.setValue("system", row.getName());
                    model.setValue("systemid", row.getPrimaryKeyValue());
                    model.setValue("systemnumber", row.getNumber());
                }
                break;
            default:
                break;
        }
    }

    public static void showDimOrMember(AbstractFormPlugin that, String formId, String systemImport,
        String closeCallBackName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("systemimport", systemImport);
        // The value comes from the caller's own show parameter, so the caller must have been
        // opened with "anaSystemId" for the picker to receive it.
        formShowParameter.setCustomParam("analysis_system",
            that.getView().getFormShowParameter().getCustomParam("anaSystemId"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback targets the caller plugin, whose closedCallBack then receives the picker's
        // returned data under closeCallBackName.
        formShowParameter.setCloseCallBack(new CloseCallBack(that, closeCallBackName));
        that.getView().showForm(formShowParameter);
    }

    public void showSystem(AbstractFormPlugin that, String closeCallBackName) {
        ListShowParameter bsp = new ListShowParameter();
        IFormView view = that.getView();
        String systemImport = (String)view.getFormShowParameter().getCustomParam("systemimport");
        // With neither "bcm" nor "epm", no bill form id is set on the list.
        if ("bcm".equals(systemImport)) {
            bsp.setBillFormId("bcm_model");
        } else if ("epm".equals(systemImport)) {
            bsp.setBillFormId("epm_model");
        }

        bsp.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        bsp.getOpenStyle().setInlineStyleCss(css);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setShowTitle(false);
        // A modal, untitled lookup that allows one row, which is what closedCallBack's single-row
        // read relies on.
        bsp.setLookUp(true);
        bsp.setMultiSelect(false);
        bsp.setCloseCallBack(new CloseCallBack(that, closeCallBackName));
        view.showForm(bsp);
    }

}
