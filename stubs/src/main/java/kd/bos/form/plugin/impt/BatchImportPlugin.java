/* Stand-in for the host platform: the import of a file's rows into an entity. importData reads the rows,
 * raises the entity's import events on its form plug-ins (host.Import) and saves the accepted rows. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected ImportContext ctx = new ImportContext();
    private String billFormId;
    private List<Map<String, Object>> sourceRows = new ArrayList<>();
    private final List<Object> saveWebApi = new ArrayList<>();
    private final ImportLogger importLogger = new ImportLogger();

    public void init(String billFormId, List<Map<String, Object>> sourceRows) {
        this.billFormId = billFormId;
        this.sourceRows = sourceRows;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<Object> getSaveWebApi() {
        return saveWebApi;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    protected void importData() throws Throwable {
        List<ImportBillData> rows = host.Import.prepare(billFormId, sourceRows, importLogger, getClass() != BatchImportPlugin.class);
        for (int from = 0; from < rows.size(); from += getBatchImportSize()) {
            List<ImportBillData> batch = rows.subList(from, Math.min(rows.size(), from + getBatchImportSize()));
            beforeSave(batch, importLogger);
            ApiResult result = save(batch, importLogger);
            // the rows' results a plug-in's own save gives: {index, success, message}
            if (result != null && result.getData() instanceof List && getClass() != BatchImportPlugin.class) {
                for (Object o : (List<?>) result.getData()) {
                    Map<?, ?> item = o instanceof Map ? (Map<?, ?>) o : null;
                    if (item != null && item.containsKey("index")) {
                        int index = ((Number) item.get("index")).intValue();
                        importLogger.log(batch.get(index).getStartIndex(), Boolean.TRUE.equals(item.get("success")) ? "saved"
                            : String.valueOf(item.get("message")));
                    }
                }
            }
        }
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields an override import may match on: the design's key fields. */
    public List<kd.bos.form.field.ComboItem> getOverrideFieldsConfig() {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        for (String key : new String[]{"id", "number"}) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(key), key));
        }
        return items;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The import type chosen by the user: new, override or overridenew. */
    public void setImportType(String importType) {
        ctx.getOption().put("importtype", importType);
    }

    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        return host.Import.save(billFormId, rows, logger);
    }

    /** Runs the import; the host calls it. */
    public void run() throws Throwable {
        importData();
    }
}
