/*
 * Localized captions shared by templates, each loaded by resource key from the fi-psa-common
 * resources on every call.
 */
package kd.fi.psa.common.base.template;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板公共的字段标题
 */
public class FAFFrameworkTemplate {

    public static String getName() {
        return ResManager.loadKDString("名称", "FAFFrameworkTemplate_0", "fi-psa-common");
    }

    public static String getNumber() {
        return ResManager.loadKDString("编码", "FAFFrameworkTemplate_1", "fi-psa-common");
    }
}
