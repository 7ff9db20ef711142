/*
 * Shows a text-area dialog for a tag-text field: the caption and current value are copied from the
 * data on open. On OK, the edited text becomes the value, and a one-line version becomes the
 * display text before the data goes back to the parent; line breaks are turned into commas and the
 * result passes through the inherited trimText.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.TextEdit;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

/**
 * 文本编辑弹窗
 */
public class TextDialogEdit extends SetValueAbstractDialogPlugin {
    public static final String FORMID = "psa_textdialog";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TagTextFiledData data = getTagTextFiledData();
        if (data.getCaption() != null) {
            TextEdit text = (TextEdit) getControl("textarea");
            text.setCaption(new LocaleString(data.getCaption()));
        }
        getModel().setValue("textarea", data.getValue());
    }

    @Override
    protected void btnOk() {
        // Inherited OK handling runs first, before this method builds and returns the data.
        super.btnOk();
        TagTextFiledData data = getTagTextFiledData();
        data.setValue((String) getModel().getValue("textarea"));
        data.setText(trimText(data.getValue().replace("\n", ",")));
        getView().returnDataToParent(data);
        getView().close();
    }
}
