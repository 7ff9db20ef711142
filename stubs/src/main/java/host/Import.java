/* Stand-in for the host platform: the import of a file's rows into an entity. It reads the rows (CSV with a
 * header of field keys, or a JSON array of objects, whose entries are arrays of rows), raises the entity's import
 * events on its form plug-ins (queryImportBasedata with the numbers that matched several records), resolves
 * base-data numbers to ids, and saves each accepted row through the entity's save operation. */
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class Import {
    private Import() {
    }

    /** The launcher's import: runs the entity's import plug-in (or the plain one) on the file's rows. */
    public static void run(String entity, File file) throws Throwable {
        run(entity, file, "new");
    }

    /** As above, with the import type the user chose (new, override, overridenew). */
    public static void run(String entity, File file, String importType) throws Throwable {
        Meta.Form design = Meta.require(entity);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<Map<String, Object>> rows = file.getName().endsWith(".json") ? json(text) : csv(text);
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                IDataEntityProperty p = design.type.getProperty(cell.getKey());
                if (p instanceof BasedataProp && !(cell.getValue() instanceof Map)) {
                    JSONObject ref = new JSONObject();
                    ref.put("importprop", "number");
                    ref.put("number", cell.getValue() == null ? "" : String.valueOf(cell.getValue()));
                    cell.setValue(ref);
                }
            }
        }
        String cls = design.raw.getString("importPlugin");
        BatchImportPlugin plugin = cls == null ? new BatchImportPlugin() : Runtime.instantiate(cls);
        plugin.init(entity, rows);
        plugin.setImportType(importType);
        plugin.run();
        Runtime.print("  import into " + entity + " ended");
        for (String m : plugin.getImportLogger().getMessages()) {
            Runtime.print("    " + m);
        }
    }

    private static List<Map<String, Object>> json(String text) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : JSON.parseArray(text)) {
            rows.add(new LinkedHashMap<>(JSON.parseObject(JSON.toJSONString(o), Feature.OrderedField)));
        }
        return rows;
    }

    private static List<Map<String, Object>> csv(String text) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] lines = text.split("\\r?\\n");
        String[] header = lines[0].split(",", -1);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            String[] cells = lines[i].split(",", -1);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < header.length; c++) {
                String v = c < cells.length ? cells[c].trim() : "";
                row.put(header[c].trim(), v.isEmpty() ? null : v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A page of the entity whose form plug-ins hear the import events (it is not shown). */
    private static View importView(String entity) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId(entity);
        sp.setPageId("import-" + entity);
        View view = new View(sp, Meta.require(entity), null);
        for (String cls : view.getDesign().plugins) {
            AbstractFormPlugin p = Runtime.instantiate(cls);
            p.setView(view);
            view.getPlugins().add(p);
        }
        return view;
    }

    /** Checks the rows through the import events and builds the data entities of those accepted. */
    public static List<ImportBillData> prepare(String entity, List<Map<String, Object>> sourceRows, ImportLogger logger) {
        return prepare(entity, sourceRows, logger, false);
    }

    /** As above; a plug-in's own save (own) also gets the rows whose base data are not found, to check them itself. */
    public static List<ImportBillData> prepare(String entity, List<Map<String, Object>> sourceRows, ImportLogger logger, boolean own) {
        View view = importView(entity);
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, sourceRows);
        view.fire(p -> p.initImportData(init));
        List<ImportBillData> result = new ArrayList<>();
        for (int i = 0; i < sourceRows.size(); i++) {
            Map<String, Object> row = sourceRows.get(i);
            if (init.getCancelMessages().containsKey(i)) {
                logger.log(i + 1, init.getCancelMessages().get(i));
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, row);
            view.fire(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                logger.log(i + 1, String.join(" ", before.getCancelMessages()));
                continue;
            }
            DynamicObject obj;
            try {
                obj = build(view, entity, row, i + 1, own ? new ImportLogger() : logger);
            } catch (kd.bos.exception.KDBizException e) {
                // a plug-in's refusal fails that row only
                logger.log(i + 1, e.getMessage());
                continue;
            }
            if (obj != null || own) {
                result.add(new ImportBillData(i + 1, obj, new JSONObject(row)));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(View view, String entity, Map<String, Object> row, int rowNo, ImportLogger logger) {
        Meta.Form design = view.getDesign();
        RowMapper mapper = new RowMapper(row);
        DynamicObject obj = new DynamicObject(design.type);
        Map<BasedataItem, Object> pks = new LinkedHashMap<>();
        if (!fill(view, obj, row, mapper, rowNo, logger, pks)) {
            return null;
        }
        // the plug-ins read the imported data through the page's model
        view.model.setDataEntity(obj);
        view.fire(p -> p.afterImportData(new ImportDataEventArgs(obj, pks)));
        return obj;
    }

    /** Sets a row's (or an entry row's) fields: base data by the number given (a {"number": ...} object or the
     *  number), raising queryImportBasedata with the row's mapper; entries from arrays of rows. */
    @SuppressWarnings("unchecked")
    private static boolean fill(View view, DynamicObject obj, Map<String, Object> row, RowMapper mapper, int rowNo, ImportLogger logger,
                                Map<BasedataItem, Object> pks) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = obj.getDynamicObjectType();
        Map<BasedataItem, List<Object>> search = new LinkedHashMap<>();
        Map<String, Object> refs = new HashMap<>();
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(cell.getKey());
            if (p instanceof BasedataProp && cell.getValue() != null && !"".equals(cell.getValue())) {
                JSONObject ref = cell.getValue() instanceof Map ? new JSONObject((Map<String, Object>) cell.getValue()) : new JSONObject();
                if (!(cell.getValue() instanceof Map)) {
                    ref.put("number", String.valueOf(cell.getValue()));
                }
                String prop = ref.containsKey("importprop") ? ref.getString("importprop") : "number";
                if (ref.getString(prop) == null || ref.getString(prop).isEmpty()) {
                    // a blank cell is an empty field
                    refs.put(cell.getKey(), null);
                    continue;
                }
                String baseEntity = ((BasedataProp) p).getBaseEntityId();
                List<Object> ids = new ArrayList<>();
                for (DynamicObject d : Query.find(baseEntity, new QFilter(prop, "=", ref.getString(prop)).toArray(), "id", -1)) {
                    ids.add(d.getPkValue());
                }
                search.put(new BasedataItem(baseEntity, cell.getKey(), ref.getString(prop)), ids);
            }
        }
        // the plug-ins choose among the candidates of the numbers that matched more than one record
        Map<BasedataItem, List<Object>> ambiguous = new LinkedHashMap<>();
        search.forEach((item, ids) -> {
            if (ids.size() > 1) {
                ambiguous.put(item, ids);
            }
        });
        if (!ambiguous.isEmpty()) {
            QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(mapper, ambiguous);
            view.fire(p -> p.queryImportBasedata(query));
        }
        for (Map.Entry<BasedataItem, List<Object>> found : search.entrySet()) {
            if (found.getValue().isEmpty()) {
                logger.log(rowNo, found.getKey().getFieldKey() + " has no data numbered " + found.getKey().getSearchValue());
                return false;
            }
            refs.put(found.getKey().getFieldKey(), found.getValue().get(0));
            pks.put(found.getKey(), found.getValue().get(0));
        }
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(cell.getKey());
            if (p instanceof kd.bos.entity.property.EntryProp && cell.getValue() instanceof List) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object entryRow : (List<?>) cell.getValue()) {
                    Map<String, Object> values = (Map<String, Object>) entryRow;
                    DynamicObject r = rows.addNew();
                    if (!fill(view, r, values, new RowMapper(values, mapper), rowNo, logger, pks)) {
                        return false;
                    }
                }
            } else if (p != null && !"id".equals(p.getName()) && !(p instanceof kd.bos.entity.property.EntryProp)) {
                obj.set(p.getName(), refs.containsKey(cell.getKey()) ? refs.get(cell.getKey()) : Store.convertSimple(p, cell.getValue()));
            }
        }
        return true;
    }

    /** Saves each row through the entity's save operation; data lists {id, success} per row. */
    public static ApiResult save(String entity, List<ImportBillData> rows, ImportLogger logger) {
        ApiResult result = new ApiResult();
        List<Map<String, Object>> data = new ArrayList<>();
        for (ImportBillData row : rows) {
            if (row.getEntity() == null) {
                // a row whose base data were not found (kept for a plug-in's own check) fails with the message
                build(importView(entity), entity, row.getData(), row.getStartIndex(), logger);
                result.setSuccess(false);
                continue;
            }
            OperationResult r = Operations.execute("save", entity, new DynamicObject[]{row.getEntity()}, null);
            Map<String, Object> item = new HashMap<>();
            item.put("id", row.getEntity().getPkValue());
            item.put("success", r.isSuccess());
            data.add(item);
            if (!r.isSuccess()) {
                logger.log(row.getStartIndex(), r.toString());
                result.setSuccess(false);
            } else {
                logger.log(row.getStartIndex(), "saved");
            }
        }
        result.setData(data);
        return result;
    }
}
