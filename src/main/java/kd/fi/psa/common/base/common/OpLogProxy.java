/*
 * Builds one application log entry fluently. create sets the business object and the app "psa",
 * and setOpName and setOpDesc fill in the operation. saveLog stamps the current user and time,
 * then hands the entry to the log service.
 */
package kd.fi.psa.common.base.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 写操作日志
 */
public class OpLogProxy {

    private final AppLogInfo info = new AppLogInfo();

    private OpLogProxy(String entityId) {
        info.setBizObjID(entityId);
        info.setBizAppID("psa");
    }

    public static OpLogProxy create(String entityId) {
        return new OpLogProxy(entityId);
    }

    public OpLogProxy setOpName(String opKey, MultiLangEnumBridge opName) {
        info.setOpName(opName.loadKDString());
        return this;
    }

    public OpLogProxy setOpName(String opKey, String opName) {
        info.setOpName(opName);
        return this;
    }

    public OpLogProxy setOpDesc(MultiLangEnumBridge opDesc, Object... args) {
        // The localized text serves as a String.format pattern, so args fill its slots in order; a
        // stray % in the text makes format throw.
        info.setOpDescription(String.format(opDesc.loadKDString(), args));
        return this;
    }

    public void saveLog() {
        // User and time are set at save, not at creation, so they reflect when the log is written.
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new Date());
        LogServiceHelper.addLog(info);
    }
}
