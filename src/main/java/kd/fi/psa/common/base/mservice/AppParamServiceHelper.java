/*
 * Reads the per-org app parameter that limits how many orgs one data fetch may use, falling back
 * to the default.
 */
package kd.fi.psa.common.base.mservice;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 财务分析的应用参数
 */
public class AppParamServiceHelper {

    /**
     * 一次取数最多可选的组织数：参数 syncdataorgsize，未设置时为此值
     */
    public static final int DEFAULT_SYNC_DATA_ORG_SIZE = 50;

    public static int getSyncDataOrgSize() {
        // The parameter is looked up for the psa app and the request's current org.
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), RequestContext.get().getOrgId());
        Object size = SystemParamServiceHelper.loadAppParameterFromCache(param, "syncdataorgsize");
        if (size == null || String.valueOf(size).trim().isEmpty()) {
            return DEFAULT_SYNC_DATA_ORG_SIZE;
        }
        // Surrounding spaces are trimmed, so " 80 " gives 80; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(size).trim());
    }
}
