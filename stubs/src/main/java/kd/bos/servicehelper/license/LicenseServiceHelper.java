/* Stand-in for the host platform's licence server: it always refuses. No key, setting or date passes it. */
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String REFUSED = "no licence";

    /**
     * Every check here refuses, whatever its arguments, unlike the platform's service, which
     * answers from the licences actually granted.
     */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static LicenseCheckResult checkLicenseModules(String module) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjectId, Long userId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static FormShowParameter buildNoticeFormShowParameter(String title, String content) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_licensenotice");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("title", title);
        p.setCustomParam("content", content);
        return p;
    }
}
