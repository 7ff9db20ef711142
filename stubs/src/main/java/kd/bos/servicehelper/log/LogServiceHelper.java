/* Stand-in for the host platform: the operation log; entries go to the bos_operationlog rows and are printed. */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject(host.Meta.require("bos_operationlog").type);
        row.set("bizobj", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdesc", info.getOpDescription());
        row.set("user", info.getUserID());
        host.Store.save(row);
        host.Runtime.print("  log " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
    }
}
