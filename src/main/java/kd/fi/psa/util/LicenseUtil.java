/*
 * Checks the current user's license for an application and business object. For one specific app
 * id, the user must belong to a fixed license group and the tenant must hold a listed module. In
 * that case the first licensed module's result is returned; otherwise the method returns a failure
 * result with a localized message and a notice form listing two causes. Every other app id goes to
 * the platform's app-and-business-object check for the current user.
 */
package kd.fi.psa.util;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class LicenseUtil {
    /**
     * 是否存在当前商业对象的权限
     *
     * @param appId
     * @param bizObjectId
     * @return
     */
    public static LicenseCheckResult CheckByModule(String appId, String bizObjectId) {
        // In this branch bizObjectId is not used.
        if ("2UK0B8T0A=WJ".equals(appId)) {
            LicenseCheckResult userInGroupResult = LicenseServiceHelper.checkUserInGroup(UserServiceHelper.getCurrentUserId(), 401L);
            if (userInGroupResult.getHasLicense()) {
                // The first module with a license ends the method; if the group check fails, no
                // module is checked and the failure result follows.
                for (String mutex : new String[]{"PA"}) {
                    LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkLicenseModules(mutex);
                    if (licenseCheckResult.getHasLicense()) {
                        return licenseCheckResult;
                    }
                }
            }
            // 没有找到该对象的权限
            LicenseCheckResult result = new LicenseCheckResult(false, ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "fi-psa-formplugin", new Object[0]));
            // The notice form gets the same message plus the two causes joined by List.toString,
            // so they appear in brackets separated by a comma.
            result.setCancelFormShowParameter(LicenseServiceHelper.buildNoticeFormShowParameter( ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "fi-psa-formplugin", new Object[0]), Arrays.asList(ResManager.loadKDString("租户未购买“财务+供应链+制造分组”许可。", "LicenseUtil_1", "fi-psa-formplugin", new Object[0]), ResManager.loadKDString("用户需要分配“财务+供应链+制造分组”许可分组。", "LicenseUtil_2", "fi-psa-formplugin", new Object[0])).toString()));
            return result;
        } else {
            return LicenseServiceHelper.checkByAppAndBizObj(appId, bizObjectId, UserServiceHelper.getCurrentUserId());
        }

    }
}
