/* Stand-in for the host platform: a report page. Its filter fields form the query's filter (a
 * multi-select field gives the chosen base data, or null) and its filter grids the common filter; refresh (the
 * filter panel's search) asks the report plug-ins to verify the query, then runs the report's data
 * plug-in named in the design ("dataPlugin"): the row keys of queryBatchBy are read batch by batch
 * through query (or all rows at once when it gives none), getColumns gives the grid's columns from the
 * design's "columns", the form plug-ins see the rows in processRowData, and the rows are printed under
 * the columns that are not hidden. A hyperlink cell's click reaches the report list's listeners. */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends View implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter, Meta.Form design, View parent) {
        super(showParameter, design, parent);
    }

    @Override
    protected void loadData() {
        super.loadData();
        bindOpeningFilter();
        DynamicObject scheme = model.getDataEntity();
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterSetModelValue(scheme);
            }
        });
    }

    /** The filter items of the query the report is opened with fill its filter fields: a base-data field takes an
     * id or a row, a multi-select field one or more ids or rows (rows of another multi-select field included). */
    private void bindOpeningFilter() {
        ReportQueryParam opening = showParameter instanceof ReportShowParameter ? ((ReportShowParameter) showParameter).getReportQueryParam() : null;
        if (opening == null) {
            return;
        }
        model.beginInit();
        for (kd.bos.entity.report.FilterItemInfo item : opening.getFilter().getFilterItems()) {
            IDataEntityProperty p = model.getProperty(item.getPropName());
            Object value = item.getValue();
            if (p == null || value == null) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (Object v : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Collections.singletonList(value)) {
                    DynamicObject d = v instanceof DynamicObject ? (DynamicObject) v : null;
                    if (d != null && d.getDataEntityType().getProperty("fbasedataid") != null) {
                        d = d.getDynamicObject("fbasedataid");
                    }
                    ids.add(d != null ? d.getPkValue() : v);
                }
                value = ids.toArray();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            model.setValue(item.getPropName(), value);
        }
        model.endInit();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The query of the filter fields' values, with a linked query's custom filters and parameters. */
    private ReportQueryParam buildQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                Meta.Form base = Meta.get(((MulBasedataProp) p).getBaseEntityId());
                DynamicObjectCollection chosen = new DynamicObjectCollection(base == null ? null : base.type, null);
                for (DynamicObject d : data.getDynamicObjectCollection(p.getName())) {
                    if (d.getDynamicObject("fbasedataid") != null) {
                        chosen.add(d.getDynamicObject("fbasedataid"));
                    }
                }
                param.getFilter().addFilterItem(p.getName(), chosen.isEmpty() ? null : chosen);
            } else if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                param.getFilter().addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        for (Map.Entry<String, String> c : design.controls.entrySet()) {
            FilterGrid grid = "FilterGrid".equals(c.getValue()) ? getControl(c.getKey()) : null;
            if (grid != null && grid.getEntityNumber() != null) {
                QFilter common = commonFilter(grid.getFilterGridState().getFilterCondition());
                if (common != null) {
                    param.getFilter().getCommFilter().put(grid.getEntityNumber(), common);
                }
            }
        }
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getReportQueryParam() != null) {
            param.getCustomParam().putAll(((ReportShowParameter) showParameter).getReportQueryParam().getCustomParam());
        }
        param.getFilter().getTableHeadFilterItems().addAll(queryParam.getFilter().getTableHeadFilterItems());
        return param;
    }

    /** A filter grid's rows as one QFilter: each row's field, compare type and values, joined by its logic
     * ("0" and, "1" or); null without rows. */
    private static QFilter commonFilter(FilterCondition condition) {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String op = CompareTypeEnum.getById(row.getCompareType()).getOperator();
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            QFilter f = new QFilter(row.getFieldName(), op, op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0));
            result = result == null ? f : "1".equals(row.getLogic()) ? result.or(f) : result.and(f);
        }
        return result;
    }

    @Override
    public void refresh() {
        ReportQueryParam param = buildQueryParam();
        boolean[] valid = {true};
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin && valid[0]) {
                valid[0] = ((AbstractReportFormPlugin) p).verifyQuery(param);
            }
        });
        if (!valid[0]) {
            Runtime.print("  query refused");
            return;
        }
        queryParam = param;
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        String dataPlugin = design.raw.getString("dataPlugin");
        if (dataPlugin == null) {
            Runtime.print("  query " + getFormId() + " verified");
            fireAfterQuery(param);
            return;
        }
        // the data plug-in runs apart from the page: it gets its own copy of the custom parameters
        param.setCustomParam(new java.util.HashMap<>(param.getCustomParam()));
        try {
            runDataPlugin(Runtime.instantiate(dataPlugin), param);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireAfterQuery(param);
        if (opened) {
            print();
        }
    }

    /** The rows the grid shows; null before a query. */
    public DynamicObjectCollection rows() {
        return rows;
    }

    private void fireAfterQuery(ReportQueryParam param) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
    }

    /** A query while the page opens is shown with the page. */
    private boolean opened;

    @Override
    boolean open() {
        boolean result = super.open();
        opened = true;
        return result;
    }

    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;

    private void runDataPlugin(AbstractReportListDataPlugin data, ReportQueryParam param) throws Throwable {
        data.setQueryParam(param);
        DataSet keys = data.queryBatchBy(param);
        DataSet result;
        if (keys == null) {
            result = data.query(param, null);
        } else {
            ReportBatchQueryInfo batch = (ReportBatchQueryInfo) param.byBatchInfo();
            List<Row> all = new ArrayList<>();
            keys.forEach(all::add);
            result = null;
            for (int from = 0; from == 0 || from < all.size(); from += batch.getCountPerBatch()) {
                batch.setCurrentBatchRows(all.subList(from, Math.min(all.size(), from + batch.getCountPerBatch())));
                DataSet part = data.query(param, null);
                result = result == null ? part : result.union(part);
            }
        }
        columns = data.getColumns(designColumns());
        // a data plug-in with nothing to give returns no data set: the grid stays empty
        result = result == null ? MemDataSet.of(new String[0], new ArrayList<>()) : result;
        kd.bos.report.events.CreateColumnEvent created = new kd.bos.report.events.CreateColumnEvent(this, columns);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterCreateColumn(created);
            }
        });
        DynamicObjectType type = new DynamicObjectType("reportrow");
        for (Field f : result.getRowMeta().getFields()) {
            type.addProperty(new DynamicProperty(f.getName(), Object.class, null));
        }
        // a base-data column's row value is the referenced record, as the host loads it for the grid
        Map<String, String> baseData = new java.util.HashMap<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && "basedata".equals(((ReportColumn) c).getFieldType()) && ((ReportColumn) c).getEntityId() != null) {
                baseData.put(((ReportColumn) c).getFieldKey(), ((ReportColumn) c).getEntityId());
            }
        }
        rows = new DynamicObjectCollection(type, null);
        for (Row r : result) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < result.getRowMeta().getFieldCount(); i++) {
                String name = result.getRowMeta().getField(i).getName();
                Object value = r.get(i);
                if (value != null && !(value instanceof DynamicObject) && baseData.containsKey(name)) {
                    DynamicObject ref = Store.load(baseData.get(name), value);
                    value = ref == null ? value : ref;
                }
                row.set(name, value);
            }
            rows.add(row);
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData("reportlistap", rows, param);
            }
        });
        kd.bos.report.events.TreeReportListEvent tree = new kd.bos.report.events.TreeReportListEvent(this);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setTreeReportList(tree);
            }
        });
    }

    /** The columns the design lists: "columns": { key: kind } with the kinds of fields. */
    private List<AbstractReportColumn> designColumns() {
        List<AbstractReportColumn> list = new ArrayList<>();
        JSONObject declared = design.raw.getJSONObject("columns");
        if (declared != null) {
            declared.forEach((key, kind) -> {
                DynamicProperty p = Meta.prop(key, String.valueOf(kind));
                ReportColumn c = p instanceof ComboProp ? new ComboReportColumn() : p instanceof DecimalProp ? new DecimalReportColumn() : new ReportColumn();
                if (c instanceof DecimalReportColumn && String.valueOf(kind).startsWith("decimal:")) {
                    ((DecimalReportColumn) c).setScale(Integer.parseInt(String.valueOf(kind).substring("decimal:".length())));
                }
                if (c instanceof ComboReportColumn) {
                    ((ComboReportColumn) c).setComboItems(((ComboProp) p).getComboItems());
                }
                c.setFieldKey(key);
                c.setCaption(new LocaleString(key));
                c.setFieldType(String.valueOf(kind).split(":")[0]);
                list.add(c);
            });
        }
        return list;
    }

    private List<ReportColumn> shownColumns() {
        List<ReportColumn> shown = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && !((ReportColumn) c).isHide()) {
                shown.add((ReportColumn) c);
            }
        }
        return shown;
    }

    private List<String> table() {
        List<String> lines = new ArrayList<>();
        if (rows == null) {
            return lines;
        }
        List<ReportColumn> shown = shownColumns();
        lines.add("  report " + getFormId() + ": " + rows.size() + " rows");

        StringBuilder head = new StringBuilder();
        for (ReportColumn c : shown) {
            head.append(head.length() == 0 ? "" : " | ").append(c.getCaption().getLocaleValue());
        }
        lines.add("    " + head);
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (ReportColumn c : shown) {
                kd.bos.entity.datamodel.events.PackageDataEvent pack = packageData(c, rows.get(i));
                Object shownValue = pack.getFormatValue() != null ? pack.getFormatValue() : c.format(rows.get(i).get(c.getFieldKey()));
                sb.append(sb.length() == 0 ? "" : " | ").append(shownValue);
            }
            lines.add("    " + i + ": " + sb);
        }
        return lines;
    }

    /** A cell as the plug-ins pack it: its text, and whether it keeps its hyperlink. */
    private kd.bos.entity.datamodel.events.PackageDataEvent packageData(ReportColumn c, DynamicObject row) {
        kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(c, row);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).packageData(e);
            }
        });
        return e;
    }

    private void print() {
        table().forEach(Runtime::print);
    }

    /** A click on a hyperlink cell of the report grid: the listeners get the row's data. */
    public void link(String field, int row) {
        if (rows == null || row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("no report row " + row);
        }
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && field.equals(((ReportColumn) c).getFieldKey())
                && packageData((ReportColumn) c, rows.get(row)).getNoLinkKey().contains(field)) {
                Runtime.print("  no hyperlink in " + field + " of row " + row);
                return;
            }
        }
        ReportList list = getControl("reportlistap");
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row);
        e.setRowData(rows.get(row));
        for (HyperLinkClickListener l : new ArrayList<>(list.getHyperListeners())) {
            l.hyperLinkClick(e);
        }
    }

    @Override
    public List<String> render() {
        List<String> lines = super.render();
        lines.addAll(table());
        return lines;
    }

    @Override
    public void updateView() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }
}
