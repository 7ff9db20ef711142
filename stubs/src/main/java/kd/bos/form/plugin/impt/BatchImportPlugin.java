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
        List<ImportBillData> rows = host.Import.prepare(billFormId, sourceRows, importLogger);
        if (!rows.isEmpty()) {
            save(rows, importLogger);
        }
    }

    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        return host.Import.save(billFormId, rows, logger);
    }

    /** Runs the import; the host calls it. */
    public void run() throws Throwable {
        importData();
    }
}
