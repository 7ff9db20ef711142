/* Stand-in for the host platform: makes a page's controls from its design: the "controls" it lists by
 * type name, and its fields and entries. */
package host;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/**
 * Builds a control for a key by checking, in order, the design's declared controls, a list view's
 * tree, a list view's list and toolbar keys, then the field's kind; make tries each package in
 * turn and otherwise gives a plain Control.
 */
public final class Controls {
    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
        "kd.bos.list.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.form.cardentry.", "kd.bos.form.control.custom.", "kd.bos.ext.form.control."};

    private Controls() {
    }

    static Control create(View view, String key) {
        Map<String, String> declared = view.getDesign().controls;
        if (declared.containsKey(key)) {
            return make(declared.get(key));
        }
        Control treeControl = view instanceof ListView && ((ListView) view).tree() != null ? ((ListView) view).tree().control(key) : null;
        if (treeControl != null) {
            return treeControl;
        }
        if (view instanceof ListView && ("billlistap".equals(key) || "toolbarap".equals(key) || "_toolbar_".equals(key))) {
            return make("billlistap".equals(key) ? "BillList" : "Toolbar");
        }
        IDataEntityProperty p = view.getModel().getProperty(key);
        if (p != null) {
            return make(fieldControl(p));
        }
        return null;
    }

    /** The edit control a field gets from its kind. */
    static String fieldControl(IDataEntityProperty p) {
        String prop = p.getClass().getSimpleName();
        switch (prop) {
            case "BasedataProp":
            case "GroupProp":
                return "BasedataEdit";
            case "MulBasedataProp":
                return "MulBasedataEdit";
            case "ComboProp":
                return "ComboEdit";
            case "MulComboProp":
                return "MulComboEdit";
            case "EntryProp":
                return "EntryGrid";
            case "DateProp":
            case "DateTimeProp":
                return "DateEdit";
            case "DecimalProp":
                return "DecimalEdit";
            default:
                return "TextEdit";
        }
    }

    static Control make(String type) {
        for (String pkg : PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }
}
