/* Stand-in for the host platform: a large-text field edit with a detail button; a click on the
 * button (launcher "detail <key>") calls detailClick. */
package kd.bos.form.field;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class LargeTextEdit extends FieldEdit {
    private IDataModel model;

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public void detailClick(Map<String, Object> args) {
    }
}
