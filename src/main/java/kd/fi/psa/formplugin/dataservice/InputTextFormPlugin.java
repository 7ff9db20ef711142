/*
 * Shows psa_fasdialogtext modally through openBy, which passes the caption both as the window
 * caption and as the custom param fieldtitle and binds a close callback to the calling plugin
 * under actionId. When the dialog builds its data it copies fieldtitle onto the text field's
 * caption, and btnok hands the typed text back through that callback, where actionId lets the
 * caller tell which dialog returned.
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Input时使用的文本弹窗：确定时把输入的文本返回给调用方
 *
 */
public class InputTextFormPlugin extends AbstractFormPlugin {

    private final static String FORMID = "psa_fasdialogtext";
    private final static String FIELD_TEXT = "textfield";

    public static void openBy(AbstractFormPlugin plugin, String caption, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.setCustomParam("fieldtitle", caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String title = (String) this.getView().getFormShowParameter().getCustomParam("fieldtitle");
        // Without fieldtitle, or with a null caption passed to openBy, the text field keeps its
        // designed caption.
        if (title != null) {
            TextEdit textEdit = this.getControl(FIELD_TEXT);
            textEdit.setCaption(new LocaleString(title));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String text = (String) this.getModel().getValue(FIELD_TEXT);
            // An empty field returns an empty string rather than null, so an OK always hands the
            // caller a String.
            this.getView().returnDataToParent(text == null ? "" : text);
            // The data is handed to the parent before the dialog closes, so the close callback
            // receives it.
            this.getView().close();
        }
    }
}
