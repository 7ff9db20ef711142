/* Stand-in for the host platform: the launcher. It loads seed files, then reads one command a line (from
 * stdin or a script file) and prints what the user sees. The commands are listed in README. */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.cache.TempFileCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.orm.query.QFilter;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Reader in = new InputStreamReader(System.in, StandardCharsets.UTF_8);
        Store.preset();
        for (int i = 0; i < args.length; i++) {
            if ("--script".equals(args[i])) {
                in = Files.newBufferedReader(new File(args[++i]).toPath(), StandardCharsets.UTF_8);
            } else {
                Store.seed(new File(args[i]));
            }
        }
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                Runtime.print("> " + line.trim());
                run(line);
            }
        }
        // the local stand-in servers (the graph service) would keep the process alive
        System.exit(0);
    }

    /** Runs one command; an error is printed as the user would see it. */
    public static void run(String line) {
        View before = Runtime.current();
        try {
            json = jsonPart(line);
            List<String> t = tokens(json == null ? line : line.substring(0, line.indexOf(json)));
            exec(t);
            Ai.finish();
            kd.bos.form.control.ProgressBar.runTicks();
            View now = Runtime.current();
            boolean printed = Arrays.asList("open", "list", "focus", "show", "views").contains(t.get(0))
                || now instanceof ListView && ((ListShowParameter) now.getFormShowParameter()).isLookUp();
            if (now != null && now != before && !printed) {
                show(now);
            }
        } catch (KDException e) {
            Runtime.print("  error: " + e.getMessage());
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            Runtime.print("  failure: " + cause);
            cause.printStackTrace();
        }
    }

    /** The JSON a command line ends with: from its first { or [ on, kept as typed. */
    private static String json;

    static String jsonPart(String line) {
        int i = line.indexOf('{');
        int j = line.indexOf('[');
        int k = i < 0 ? j : j < 0 ? i : Math.min(i, j);
        return k < 0 ? null : line.substring(k).trim();
    }

    static List<String> tokens(String line) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                sb = sb == null ? new StringBuilder() : sb;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (sb != null) {
                    list.add(sb.toString());
                }
                sb = null;
            } else {
                sb = sb == null ? new StringBuilder() : sb;
                sb.append(c);
            }
        }
        if (sb != null) {
            list.add(sb.toString());
        }
        return list;
    }

    private static View view() {
        View v = Runtime.current();
        if (v == null) {
            throw new IllegalStateException("no page is open");
        }
        return v;
    }

    private static void exec(List<String> t) throws Throwable {
        String cmd = t.get(0);
        switch (cmd) {
            case "seed":
                Store.seed(new File(t.get(1)));
                break;
            case "open": {
                Meta.Form design = Meta.get(t.get(1));
                FormShowParameter p = design != null && "report".equals(design.kind) ? new ReportShowParameter() : new BillShowParameter();
                p.setFormId(t.get(1));
                int next = 2;
                if (t.size() > next) {
                    ((BillShowParameter) p).setPkId(Store.key(t.get(next)));
                }
                if (json != null) {
                    p.setCustomParams(longIds(JSON.parseObject(json)));
                }
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                show(Runtime.show(p, null));
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(t.get(1));
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // "here": opened from the current page, which becomes its parent
                show(Runtime.show(p, t.size() > 2 && "here".equals(t.get(2)) ? view() : null));
                break;
            }
            case "show":
                show(view());
                break;
            case "views":
                for (View v : Runtime.views()) {
                    Runtime.print((v == Runtime.current() ? "  * " : "    ") + v.render().get(0));
                }
                break;
            case "focus": {
                View v = Runtime.find(t.get(1));
                if (v == null) {
                    throw new IllegalArgumentException("no open page " + t.get(1));
                }
                Runtime.focus(v);
                show(v);
                break;
            }
            case "set":
                setValue(t.get(1), t.size() > 2 ? t.get(2) : null, t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "entry": {
                String entry = t.get(2);
                // the user's row add and delete raise the entry's row events
                kd.bos.entity.property.EntryProp entryProp = (kd.bos.entity.property.EntryProp) view().getModel().getProperty(entry);
                if ("add".equals(t.get(1))) {
                    int row = view().getModel().createNewEntryRow(entry);
                    Runtime.print("  row " + row + " added to " + entry);
                    kd.bos.entity.datamodel.RowDataEntity[] rows = {new kd.bos.entity.datamodel.RowDataEntity(row,
                        view().getModel().getEntryRowEntity(entry, row))};
                    view().fire(p -> p.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entryProp, rows)));
                } else {
                    int[] rows = {Integer.parseInt(t.get(3))};
                    kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before =
                        new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entryProp, rows);
                    view().fire(p -> p.beforeDeleteRow(before));
                    if (!before.isCancel()) {
                        view().getModel().deleteEntryRow(entry, rows[0]);
                        view().fire(p -> p.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entryProp, rows)));
                    }
                }
                break;
            }
            case "op":
                view().invokeOperation(t.get(1));
                break;
            case "task": {
                // runs a schedule task in process with the JSON as its schedule parameters
                kd.bos.schedule.executor.AbstractTask task = Runtime.instantiate(t.get(1));
                task.execute(kd.bos.context.RequestContext.get(), json == null ? new java.util.HashMap<>() : JSON.parseObject(json));
                // the background work the task started finishes before the next command
                kd.bos.threads.ThreadPool.awaitIdle(60000);
                Runtime.print("  task " + t.get(1) + " ended");
                break;
            }
            case "select":
                ((ListView) view()).select(rows(t));
                break;
            case "link": {
                int row = t.size() > 2 ? Integer.parseInt(t.get(2)) : 0;
                if (view() instanceof ListView) {
                    ((ListView) view()).link(t.get(1), row);
                } else if (view() instanceof ReportView) {
                    ((ReportView) view()).link(t.get(1), row);
                } else {
                    String entry = view().model.entryOf(t.get(1));
                    ((EntryGrid) view().getControl(entry)).hyperLink(t.get(1), row);
                }
                break;
            }
            case "filter": {
                List<Object> values = new ArrayList<>();
                for (String v : t.subList(2, t.size())) {
                    values.addAll(Arrays.asList(v.split(",")));
                }
                ((ListView) view()).filter(t.get(1), values);
                show(view());
                break;
            }
            case "query": {
                // the search of the report's filter panel
                Control panel = view().getDesign().controls.containsKey("reportfilterap") ? view().getControl("reportfilterap") : null;
                if (panel instanceof ReportFilter) {
                    ((ReportFilter) panel).search();
                } else {
                    ((ReportView) view()).refresh();
                }
                break;
            }
            case "filtergrid": {
                // adds a row to a filter grid: filtergrid <grid> <field> <compare type name> [value,...]
                FilterGrid grid = view().getControl(t.get(1));
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(t.get(2));
                row.setCompareType(CompareTypeEnum.valueOf(t.get(3)).getId());
                row.setLogic("0");
                for (String v : t.size() > 4 ? t.get(4).split(",") : new String[0]) {
                    FilterValue value = new FilterValue();
                    value.setValue(v);
                    row.getValue().add(value);
                }
                FilterCondition condition = grid.getFilterGridState().getFilterCondition();
                condition.getFilterRow().add(row);
                grid.SetValue(condition);
                break;
            }
            case "filterf7":
                for (DynamicObject d : ((ListView) view()).filterCandidates(t.get(1))) {
                    Runtime.print("    " + d.getPkValue() + " " + Render.value(d));
                }
                break;
            case "pick":
                ((ListView) view()).pick(rows(t));
                break;
            case "f7":
                F7.open(view(), t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : -1);
                break;
            case "grid":
                ((EntryGrid) view().getControl(t.get(1))).userSelect(rows(t.subList(1, t.size())).stream().mapToInt(Integer::intValue).toArray());
                break;
            case "tree":
                ((TreeView) view().getControl(t.get(1))).select(t.size() > 2 ? Arrays.asList(t.get(2).split(",")) : new ArrayList<>());
                break;
            case "search":
                ((Search) view().getControl(t.get(1))).enter(t.size() > 2 ? String.join(" ", t.subList(2, t.size())) : "");
                break;
            case "upload": {
                Control c = view().getControl(t.get(1));
                File file = new File(t.get(2));
                String url = new TempFileCache().saveAsFullUrl(file.getName(), Files.readAllBytes(file.toPath()), 60);
                UploadEvent e = new UploadEvent(c, new Object[]{url});
                for (UploadListener l : new ArrayList<>(((Toolbar) c).getUploadListeners())) {
                    l.upload(e);
                }
                if (!e.isCancel()) {
                    for (UploadListener l : new ArrayList<>(((Toolbar) c).getUploadListeners())) {
                        l.afterUpload(e);
                    }
                }
                break;
            }
            case "click": {
                Control c = view().getControl(t.get(1));
                if (c == null) {
                    throw new IllegalArgumentException("no control " + t.get(1));
                }
                c.fireClick();
                break;
            }
            case "detail": {
                // the detail button of a large-text field
                Control c = view().getControl(t.get(1));
                if (!(c instanceof kd.bos.form.field.LargeTextEdit)) {
                    throw new IllegalArgumentException("no large-text field " + t.get(1));
                }
                ((kd.bos.form.field.LargeTextEdit) c).detailClick(new java.util.HashMap<>());
                break;
            }
            case "item": {
                Control bar = view().getControl(t.get(1));
                if (bar == null) {
                    throw new IllegalArgumentException("no toolbar " + t.get(1));
                }
                BeforeItemClickEvent before = new BeforeItemClickEvent(bar, t.get(2), t.size() > 3 ? t.get(3) : "");
                // plug-ins register item-click listeners by toolbar key or by item key
                List<ItemClickListener> listeners = new ArrayList<>(bar.getItemClickListeners());
                Control item = view().getDesign().controls.containsKey(t.get(2)) ? view().getControl(t.get(2)) : null;
                for (ItemClickListener l : item == null ? new ArrayList<ItemClickListener>() : item.getItemClickListeners()) {
                    if (!listeners.contains(l)) {
                        listeners.add(l);
                    }
                }
                if (view() instanceof ListView) {
                    // a list's plug-ins hear its toolbar
                    for (kd.bos.form.plugin.AbstractFormPlugin p : view().getPlugins()) {
                        if (!listeners.contains(p)) {
                            listeners.add(p);
                        }
                    }
                }
                for (ItemClickListener l : listeners) {
                    l.beforeItemClick(before);
                }
                if (!before.isCancel()) {
                    ItemClickEvent e = new ItemClickEvent(bar, t.get(2), t.size() > 3 ? t.get(3) : "");
                    for (ItemClickListener l : listeners) {
                        l.itemClick(e);
                    }
                    if (view() instanceof ListView && t.size() > 3) {
                        // a list toolbar item bound to an operation runs it
                        view().invokeOperation(t.get(3));
                    }
                }
                break;
            }
            case "answer":
                Runtime.answer(answer(t.get(1)));
                break;
            case "close": {
                View v = view();
                if (json != null) {
                    v.returnDataToParent(JSON.parse(json));
                }
                v.close();
                break;
            }
            case "import":
                Import.run(t.get(1), new File(t.get(2)), t.size() > 3 ? t.get(3) : "new");
                break;
            case "license":
                license(t.get(1), t.size() > 2 ? t.get(2) : "");
                break;
            case "filterrow":
                filterRow(t);
                break;
            case "event": {
                // the front-end control raises its event: the JSON array of {code, data} to customEvent
                View v = view();
                // (an embedded page's event, e.g. a chart click in an iframe, comes from the page itself)
                kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(
                    v.getControl(t.get(1)) instanceof kd.bos.form.control.IFrame ? v : v.getControl(t.get(1)), t.get(1),
                    t.size() > 2 ? t.get(2) : "", json);
                v.fire(p -> p.customEvent(e));
                break;
            }
            case "dimf7":
            case "openby":
                pickValue(cmd, t.get(1));
                break;
            case "tab":
                ((kd.bos.form.container.Tab) view().getControl(t.get(1))).select(t.get(2));
                break;
            case "row":
                ((kd.bos.report.ReportList) view().getControl("reportlistap")).clickRow(Integer.parseInt(t.get(1)));
                show(view());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Custom parameters as the host hands them on: whole numbers (ids), also in lists, as Long. */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> longIds(java.util.Map<String, Object> params) {
        params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        params.values().stream().filter(v -> v instanceof List).forEach(v -> ((List<Object>) v).replaceAll(e -> e instanceof Integer ? Long.valueOf((Integer) e) : e));
        return params;
    }

    /** Row numbers given after the command, comma or space separated. */
    private static List<Integer> rows(List<String> t) {
        List<Integer> rows = new ArrayList<>();
        for (String s : t.subList(1, t.size())) {
            for (String r : s.split(",")) {
                if (!r.trim().isEmpty()) {
                    rows.add(Integer.parseInt(r.trim()));
                }
            }
        }
        return rows;
    }

    private static MessageBoxResult answer(String s) {
        switch (s.toLowerCase()) {
            case "yes":
                return MessageBoxResult.Yes;
            case "no":
                return MessageBoxResult.No;
            case "ok":
                return MessageBoxResult.OK;
            default:
                return MessageBoxResult.Cancel;
        }
    }

    /** A base-data field takes an id or a number of the referenced entity. */
    private static void setValue(String field, String value, int row) {
        View v = view();
        Object val = value;
        if (v.getModel().getProperty(field) instanceof BasedataProp && value != null && !value.isEmpty()) {
            String entity = ((BasedataProp) v.getModel().getProperty(field)).getBaseEntityId();
            if (!Store.exists(entity, value)) {
                List<DynamicObject> rows = Query.find(entity, new QFilter("number", "=", value).toArray(), null, 1);
                val = rows.isEmpty() ? value : rows.get(0).getPkValue();
            }
        } else if (v.getModel().getProperty(field) instanceof MulBasedataProp && value != null && !value.isEmpty()) {
            // a multi-select field takes ids or numbers, comma separated
            String entity = ((MulBasedataProp) v.getModel().getProperty(field)).getBaseEntityId();
            List<Object> ids = new ArrayList<>();
            for (String item : value.split(",")) {
                List<DynamicObject> rows = Store.exists(entity, item) ? new ArrayList<>()
                    : Query.find(entity, new QFilter("number", "=", item).toArray(), null, 1);
                ids.add(rows.isEmpty() ? item : rows.get(0).getPkValue());
            }
            val = ids.toArray();
        }
        // typing into a cell of an entry row makes that row the current one
        String entry = row >= 0 ? v.model.entryOf(field) : null;
        if (entry != null) {
            v.getModel().setEntryCurrentRowIndex(entry, row);
        }
        v.getModel().setValue(field, val, row);
    }

    /** Adds a row to a filter grid: field, compare operator (or compare type id) and values. */
    private static void filterRow(List<String> t) {
        kd.bos.form.control.FilterGrid grid = view().getControl(t.get(1));
        kd.bos.entity.filter.CompareTypeEnum cp = null;
        for (kd.bos.entity.filter.CompareTypeEnum c : kd.bos.entity.filter.CompareTypeEnum.values()) {
            if (cp == null && (c.getOperator().equalsIgnoreCase(t.get(3)) || c.getId().equals(t.get(3)))) {
                cp = c;
            }
        }
        if (cp == null) {
            throw new IllegalArgumentException("no compare type " + t.get(3));
        }
        kd.bos.entity.filter.SimpleFilterRow row = new kd.bos.entity.filter.SimpleFilterRow();
        row.setFieldName(t.get(2));
        row.setCompareType(cp.getId());
        for (String v : t.subList(4, t.size())) {
            kd.bos.entity.filter.FilterValue value = new kd.bos.entity.filter.FilterValue();
            value.setValue(v);
            row.getValue().add(value);
        }
        kd.bos.entity.filter.FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        condition.getFilterRow().add(row);
        grid.SetValue(condition);
        Runtime.print("  " + t.get(1) + " row " + condition.getFilterRow().size() + ": " + t.get(2) + " " + cp.getOperator() + " "
            + String.join(",", t.subList(4, t.size())));
    }

    /** Opens a value dialog for a tag-text field from the current page, as a plug-in there does, through the
     * project's ViewHelper: "dimf7 <dimension>" by the dimension's type, "openby <formId>" a named dialog. The
     * JSON gives the field's data (value, text, params); what the dialog returns is printed. */
    private static void pickValue(String cmd, String target) throws Exception {
        View v = view();
        Class<?> dataClass = Class.forName("kd.fi.psa.common.base.dto.TagTextFiledData");
        Object data = json == null ? dataClass.getDeclaredConstructor().newInstance() : JSON.parseObject(json, dataClass);
        kd.bos.form.plugin.AbstractFormPlugin caller = new kd.bos.form.plugin.AbstractFormPlugin() {
            @Override
            public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
                Object r = e.getReturnData();
                Object shown = r instanceof kd.bos.entity.datamodel.ListSelectedRowCollection
                    ? java.util.Arrays.toString(((kd.bos.entity.datamodel.ListSelectedRowCollection) r).getPrimaryKeyValues())
                    : r != null && r.getClass() == dataClass ? "value=" + ((com.alibaba.fastjson.JSONObject) JSON.toJSON(r)).get("value")
                    + ", text=" + ((com.alibaba.fastjson.JSONObject) JSON.toJSON(r)).get("text") : r;
                Runtime.print("  returned under " + e.getActionId() + ": " + shown);
            }
        };
        caller.setView(v);
        v.getPlugins().add(caller);
        Class<?> helper = Class.forName("kd.fi.psa.formplugin.bservice.helper.ViewHelper");
        if ("dimf7".equals(cmd)) {
            Object pk = Store.exists("psa_dimension", Store.key(target)) ? Store.key(target)
                : Query.find("psa_dimension", new QFilter("number", "=", target).toArray(), "id", 1).get(0).getPkValue();
            helper.getMethod("showDimensionF7", kd.bos.form.plugin.AbstractFormPlugin.class, Object.class, dataClass).invoke(null, caller, pk, data);
        } else {
            helper.getMethod("openBy", kd.bos.form.plugin.AbstractFormPlugin.class, String.class, dataClass).invoke(null, caller, target, data);
        }
    }

    /** Asks the plug-in's licence check (kd.fi.psa.util.LicenseUtil) about an app and business object. */
    private static void license(String appId, String bizObjectId) throws Exception {
        Object r = Class.forName("kd.fi.psa.util.LicenseUtil").getMethod("CheckByModule", String.class, String.class)
            .invoke(null, appId, bizObjectId);
        kd.bos.license.api.LicenseCheckResult result = (kd.bos.license.api.LicenseCheckResult) r;
        Runtime.print("  licence " + appId + ": " + (result.getHasLicense() ? "granted" : "refused") + ", " + result.getMsg());
        FormShowParameter notice = result.getCancelFormShowParameter();
        if (notice != null) {
            Runtime.print("  notice " + notice.getFormId() + ": " + notice.getCustomParams());
        }
    }

    static void show(View v) {
        if (v != null) {
            for (String line : v.render()) {
                Runtime.print(line);
            }
        }
    }
}
