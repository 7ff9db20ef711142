/* Stand-in for the host platform: how values and rows are printed for the user. */
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.EntryProp;

public final class Render {
    private Render() {
    }

    public static String value(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.containsProperty("fbasedataid")) {
                return value(d.get("fbasedataid"));
            }
            String number = d.containsProperty("number") ? d.getString("number") : null;
            String name = d.containsProperty("name") ? d.getString("name") : null;
            return number != null || name != null ? (number == null ? "" : number) + (name == null ? "" : " " + name)
                : String.valueOf(d.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject d : (DynamicObjectCollection) v) {
                sb.append(sb.length() > 1 ? ", " : "").append(value(d));
            }
            return sb.append(']').toString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /** A tree, one node a line: id, text, and its colour when it has one. */
    static void tree(kd.bos.entity.tree.TreeNode node, String indent, List<String> lines) {
        lines.add(indent + node.getId() + " " + node.getText()
            + (node.getColor() == null || node.getColor().isEmpty() ? "" : " [" + node.getColor() + "]"));
        if (node.getChildren() != null) {
            for (kd.bos.entity.tree.TreeNode child : node.getChildren()) {
                tree(child, indent + "  ", lines);
            }
        }
    }

    static void fields(View view, List<String> lines) {
        DynamicObject data = view.getModel().getDataEntity();
        StringBuilder head = new StringBuilder();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            String v = value(data.get(p.getName()));
            if (!v.isEmpty() && !("id".equals(p.getName()) && "0".equals(v))) {
                head.append(head.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(v);
            }
        }
        if (head.length() > 0) {
            lines.add("  " + head);
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                lines.add("  entry " + p.getName() + " (" + rows.size() + " rows)");
                for (int i = 0; i < rows.size(); i++) {
                    StringBuilder sb = new StringBuilder();
                    for (IDataEntityProperty f : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties()) {
                        if (!"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                            sb.append(sb.length() == 0 ? "" : ", ").append(f.getName()).append('=').append(value(rows.get(i).get(f.getName())));
                        }
                    }
                    lines.add("    " + i + ": " + sb);
                }
            }
        }
    }
}
