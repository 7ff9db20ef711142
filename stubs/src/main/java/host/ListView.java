/* Stand-in for the host platform: a list page (bos_list) of an entity. Its rows come from the store under
 * the show parameter's filters and the plug-ins' setFilter; it has a selection, list operations and links. */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.IndexModeSetEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.list.ListView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    /** The group tree of a tree list (design key "treeGroup"), or null. */
    private TreeList tree;
    private final List<Integer> selected = new ArrayList<>();

    public ListView(ListShowParameter showParameter, Meta.Form design, View parent) {
        super(showParameter, design, parent);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) showParameter;
    }

    @Override
    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    @Override
    public String operationEntity() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return design.listPlugins;
    }

    /** The filter bar: a column per base-data field ("<field>.id"), with the values the user chose. */
    private final List<CommonFilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final List<CommonFilterColumn> declaredColumns = new ArrayList<>();

    @Override
    protected void loadData() {
        model.createNewData();
        if ("base".equals(design.kind)) {
            // a base-data list shows the data its use org (the current org) may use
            getPageCache().put("useOrg", String.valueOf(Settings.orgId()));
        }
        IndexModeSetEvent indexMode = new IndexModeSetEvent(this);
        fireList(p -> p.setIndexMode(indexMode));
        if (!listParameter().isLookUp()) {
            initFilterBar();
        }
        if (design.raw.getString("treeGroup") != null && !listParameter().isLookUp()) {
            tree = new TreeList(this, design.raw.getString("treeGroup"));
        }
        loadRows();
    }

    public TreeList tree() {
        return tree;
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Builds the filter bar's columns: each column's items are the base data its filter lets through. */
    private void initFilterBar() {
        for (IDataEntityProperty p : design.type.getProperties()) {
            if (p instanceof BasedataProp) {
                CommonBaseDataFilterColumn column = new CommonBaseDataFilterColumn();
                column.setFieldName(p.getName() + ".id");
                column.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
                List<QFilter> filters = new ArrayList<>();
                SetFilterEvent e = new kd.bos.form.events.FilterColumnSetFilterEvent(column, column.getFieldName(), filters);
                fireList(pl -> pl.filterColumnSetFilter(e));
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject d : Query.find(column.getBaseEntityId(), filters.toArray(new QFilter[0]), "id", -1)) {
                    items.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(Render.value(d)), String.valueOf(d.getPkValue())));
                }
                column.setComboItems(items);
                filterColumns.add(column);
            }
        }
        // columns the design lists by field path ("filterColumns"): drop-downs the plug-ins fill
        if (design.raw.getJSONArray("filterColumns") != null) {
            for (Object fieldName : design.raw.getJSONArray("filterColumns")) {
                CommonFilterColumn column = new CommonFilterColumn();
                column.setFieldName(String.valueOf(fieldName));
                filterColumns.add(column);
                declaredColumns.add(column);
            }
        }
        List<FilterColumn> columns = new ArrayList<>(filterColumns);
        fireList(pl -> pl.filterContainerInit(new FilterContainerInitArgs(columns)));
        // a plug-in may take columns away from the bar
        filterColumns.retainAll(columns);
        declaredColumns.retainAll(columns);
        for (CommonFilterColumn column : filterColumns) {
            if (!column.getDefaultValues().isEmpty()) {
                filterValues.put(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
        }
    }

    /** The user searched with a filter-bar column set to these values (none clears it). */
    public void filter(String fieldName, List<Object> values) {
        Map<String, List<Object>> current = new HashMap<>();
        current.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(fieldName)));
        current.put("Value", new ArrayList<>(values));
        fireList(pl -> pl.filterContainerSearchClick(new FilterContainerSearchClickArgs(current)));
        if (values.isEmpty()) {
            filterValues.remove(fieldName);
        } else {
            filterValues.put(fieldName, values);
        }
        // the filter bar is built again for the new choice
        fireList(pl -> pl.filterContainerInit(new FilterContainerInitArgs(new ArrayList<>(filterColumns))));
        refresh();
    }

    /** The candidates of a filter column's F7, under the plug-ins' filters. */
    public List<DynamicObject> filterCandidates(String fieldName) {
        String field = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName,
            ((BasedataProp) design.type.getProperty(field)).getBaseEntityId());
        fireList(pl -> pl.filterContainerBeforeF7Select(e));
        if (e.isCancel()) {
            return new ArrayList<>();
        }
        return Query.find(((BasedataProp) design.type.getProperty(field)).getBaseEntityId(), e.getCustomQFilters().toArray(new QFilter[0]), "id", -1);
    }

    private int focusRow = -1;

    /** The primary key of the row last clicked or first selected; null without one. */
    public Object focusPk() {
        return focusRow < 0 || focusRow >= rows.size() ? null : rows.get(focusRow).getPkValue();
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    private void loadRows() {
        List<QFilter> filters = new ArrayList<>(listParameter().getListFilterParameter().getQFilters());
        if (listParameter().getListFilterParameter().getFilter() != null) {
            filters.add(listParameter().getListFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(getControl("billlistap"), filters);
        e.setOrderBy(listParameter().getListFilterParameter().getOrderBy());
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        for (Map.Entry<String, List<Object>> f : filterValues.entrySet()) {
            // a drop-down on a base-data field's property (analysismodel.name) holds the ids of the rows it names
            String field = f.getKey();
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            boolean byId = declaredColumns.stream().anyMatch(c -> c.getFieldName().equals(field)) && design.type.getProperty(head) instanceof BasedataProp;
            // a blank value (" ") of a column's default leaves that column open
            List<Object> values = new ArrayList<>(f.getValue());
            values.removeIf(v -> v == null || String.valueOf(v).trim().isEmpty());
            if (!values.isEmpty()) {
                filters.add(new QFilter(byId ? head + ".id" : field, "in", values));
            }
        }
        String order = e.getOrderBy();
        if (tree != null) {
            tree.filter(filters);
            order = order == null ? tree.order() : order;
        }
        rows = Query.find(getBillFormId(), filters.toArray(new QFilter[0]), order == null ? "id" : order, -1);
        selected.clear();
    }

    @Override
    public void refresh() {
        loadRows();
        // This refresh reloads the rows at once and prints their count; nothing is redrawn.
        Runtime.print("  list " + getBillFormId() + " refreshed: " + rows.size() + " rows");
    }

    @Override
    public void updateView() {
        refresh();
    }

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        kd.bos.entity.filter.ControlFilters filters = new kd.bos.entity.filter.ControlFilters();
        filterValues.forEach(filters::setFilter);
        return filters;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    public void select(List<Integer> indexes) {
        for (int i : indexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IllegalArgumentException("no row " + i);
            }
        }
        selected.clear();
        selected.addAll(indexes);
        focusRow = indexes.isEmpty() ? -1 : indexes.get(0);
    }

    private ListSelectedRow row(int i) {
        DynamicObject d = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(d.getPkValue());
        r.setRowKey(i);
        if (d.containsProperty("number")) {
            r.setNumber(d.getString("number"));
        }
        if (d.containsProperty("name")) {
            r.setName(d.getString("name"));
        }
        return r;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(row(i));
        }
        return c;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(row(i));
        }
        return c;
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult doOperation(String key, String kind, FormOperate operate) {
        switch (kind) {
            case "new":
                openBill(null);
                return new OperationResult();
            case "modify":
            case "edit":
            case "view":
                for (int i : selected) {
                    openBill(rows.get(i).getPkValue());
                }
                return new OperationResult();
            case "refresh":
                refresh();
                return new OperationResult();
            case "copy":
                // a copy of each selected record opens as a new bill: the same values, no ids
                for (int i : selected) {
                    DynamicObject copy = Store.copy(Store.load(getBillFormId(), rows.get(i).getPkValue()), false);
                    clearIds(copy);
                    BillShowParameter p = new BillShowParameter();
                    p.setFormId(getBillFormId());
                    p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    p.setCopyData(copy);
                    showForm(p);
                }
                return new OperationResult();
            case "exportlist":
                export();
                return new OperationResult();
            default:
                List<DynamicObject> data = new ArrayList<>();
                for (int i : selected) {
                    data.add(rows.get(i));
                }
                OperationResult r = Operations.execute(key, getBillFormId(), data.toArray(new DynamicObject[0]), operate.getOption());
                if ("delete".equals(kind)) {
                    loadRows();
                }
                return r;
        }
    }

    /** Exports the list's rows (all shown rows, in the order the plug-ins ask): printed one a line. */
    private void export() {
        kd.bos.form.events.BeforeQueryOfExportEvent before = new kd.bos.form.events.BeforeQueryOfExportEvent(this);
        fireList(p -> p.beforeQueryOfExport(before));
        List<DynamicObject> data = new ArrayList<>(rows);
        Query.sort(data, before.getOrderBys());
        kd.bos.form.events.AfterQueryOfExportEvent after = new kd.bos.form.events.AfterQueryOfExportEvent(this, data.toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(after));
        // This export only prints the sorted rows to the console, one line per row. The platform's
        // list export produces a spreadsheet file for the user to download.
        Runtime.print("  export " + getBillFormId() + ": " + after.getQueryValues().length + " rows");
        for (DynamicObject row : after.getQueryValues()) {
            StringBuilder line = new StringBuilder();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!(p instanceof kd.bos.entity.property.EntryProp) && !"id".equals(p.getName())) {
                    line.append(line.length() == 0 ? "" : " | ").append(p.getName()).append('=').append(Render.value(row.get(p.getName())));
                }
            }
            Runtime.print("    " + line);
        }
    }

    private static void clearIds(DynamicObject data) {
        data.setPkValue(0L);
        data.getDataEntityState().setFromDatabase(false);
        for (Object v : data.rawValues().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("fbasedataid") == null) {
                        clearIds(row);
                    }
                }
            }
        }
    }

    private void openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        });
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    /** On a look-up list (F7): returns the picked rows to the opener and closes. */
    public void pick(List<Integer> indexes) {
        if (!listParameter().isLookUp()) {
            throw new IllegalStateException("this list is not an F7");
        }
        select(indexes);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A click on a hyperlink cell; unless a plug-in cancels, the row's bill opens. */
    public void link(String field, int row) {
        focusRow = row;
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(getControl("billlistap"), field, row, row(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            openBill(rows.get(row).getPkValue());
        }
    }

    @Override
    public List<String> render() {
        List<String> lines = new ArrayList<>();
        lines.add("[" + getPageId() + "] list of " + getBillFormId() + " (" + showType() + "): " + rows.size() + " rows");
        List<String> cols = new ArrayList<>();
        for (IDataEntityProperty p : design.type.getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof DynamicCollectionProperty) && cols.size() < 6) {
                cols.add(p.getName());
            }
        }
        lines.add("    " + String.join(" | ", cols));
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (String c : cols) {
                sb.append(sb.length() == 0 ? "" : " | ").append(Render.value(rows.get(i).get(c)));
            }
            lines.add((selected.contains(i) ? "  * " : "    ") + i + ": " + sb);
        }
        if (tree != null) {
            lines.addAll(tree.render());
        }
        for (CommonFilterColumn column : declaredColumns) {
            lines.add("  filter column " + column.getFieldName() + ": " + column.getComboItems());
        }
        if (!filterValues.isEmpty()) {
            lines.add("  filter: " + filterValues);
        }
        if (!hidden.isEmpty()) {
            lines.add("  hidden: " + hidden);
        }
        return lines;
    }
}
