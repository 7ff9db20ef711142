/* Stand-in for the host platform: runs an operation of a design on entities. Its kind (save, delete,
 * submit, audit, unaudit, enable, disable, donothing, ...) does the work inside a transaction, and the
 * operation plug-ins named in the design run around it in the host's order. */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;

public final class Operations {
    private Operations() {
    }

    /** The kind of an operation key in an entity's design; the key itself when the design has none. */
    public static String kindOf(String entity, String opKey) {
        Meta.Form f = Meta.get(entity);
        Meta.Op op = f == null ? null : f.operations.get(opKey);
        return op == null ? opKey : op.kind;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(objs.length);
        option = option == null ? OperateOption.create() : option;
        Meta.Form f = Meta.get(entity);
        Meta.Op op = f == null ? null : f.operations.get(opKey);
        String kind = op == null ? opKey : op.kind;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (op != null) {
            for (String cls : op.plugins) {
                AbstractOperationServicePlugIn p = Runtime.instantiate(cls);
                p.initialize(opKey, option, result);
                plugins.add(p);
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.addErrorInfo(new OperateErrorInfo(before.getCancelMessage(), null));
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, objs));
                }
                for (DynamicObject obj : objs) {
                    work(kind, entity, obj);
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(opKey, objs));
                }
            } catch (KDException e) {
                tx.markRollback();
                result.getSuccessPkIds().clear();
                result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
                result.setMessage(e.getMessage());
                return result;
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, objs));
        }
        return result;
    }

    private static void work(String kind, String entity, DynamicObject obj) {
        // a design names its bill-status field in "billStatus" (by default billstatus)
        Meta.Form f = Meta.get(entity);
        String status = f == null ? "billstatus" : (String) f.raw.getOrDefault("billStatus", "billstatus");
        switch (kind) {
            case "save":
            case "saveandnew":
                groupLevel(entity, obj);
                Store.save(obj);
                break;
            case "delete":
                Store.delete(entity, obj.getPkValue());
                break;
            case "submit":
                setAndSave(obj, status, "B");
                break;
            case "audit":
                setAndSave(obj, status, "C");
                break;
            case "unaudit":
                setAndSave(obj, status, "A");
                break;
            case "enable":
                setAndSave(obj, "enable", "1");
                break;
            case "disable":
                setAndSave(obj, "enable", "0");
                break;
            default:
                break;
        }
    }

    /** A group (a row with a parent of its own entity) sits one level below its parent. */
    private static void groupLevel(String entity, DynamicObject obj) {
        kd.bos.dataentity.metadata.IDataEntityProperty parent = obj.getDataEntityType().getProperty("parent");
        kd.bos.dataentity.metadata.IDataEntityProperty level = obj.getDataEntityType().getProperty("level");
        if (!(parent instanceof kd.bos.entity.property.BasedataProp) || level == null
            || !entity.equals(((kd.bos.entity.property.BasedataProp) parent).getBaseEntityId())) {
            return;
        }
        DynamicObject p = obj.getDynamicObject("parent");
        obj.set("level", Store.convertSimple(level, p == null ? 1 : p.getInt("level") + 1));
        if (obj.getDataEntityType().getProperty("longnumber") != null) {
            obj.set("longnumber", p == null ? obj.getString("number") : p.getString("longnumber") + "." + obj.getString("number"));
        }
    }

    private static void setAndSave(DynamicObject obj, String field, Object value) {
        if (obj.getDataEntityType().getProperty(field) != null) {
            obj.set(field, Store.convertSimple(obj.getDataEntityType().getProperty(field), value));
        }
        Store.save(obj);
    }
}
