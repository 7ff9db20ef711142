/*
 * Turns an organisation plus an org-range code into the list of organisation ids an analysis
 * covers. Subordinates come from the platform org service. Results are de-duplicated, keep the
 * starting organisation first, and are returned as new mutable lists.
 */
package kd.fi.psa.business.helper.anls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 分析看板的参数：组织范围
 */
public class AnlsParamHelper {
    /** 组织范围：本组织 */
    public static final String ORGRANGE_SELF = "self";
    /** 组织范围：本组织及直接下级 */
    public static final String ORGRANGE_DIRECT = "directsubordinate";
    /** 组织范围：本组织及全部下级 */
    public static final String ORGRANGE_ALL = "allsubordinate";

    /**
     * 各组织及其全部下级（去重，含自身）
     */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds) {
        // Seeding with the input keeps the given ids first and in their order; subordinates that
        // repeat an input id are dropped.
        Set<Long> result = new LinkedHashSet<>(orgIds);
        // Passes true here, while the direct range passes false to the same service call.
        result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(orgIds, true));
        return new ArrayList<>(result);
    }

    /**
     * 按映射的组织范围取组织：本组织、本组织及直接下级、本组织及全部下级（范围为空时取全部下级）
     */
    public static List<Long> getOrgIds(long orgId, String orgrange) {
        if (ORGRANGE_SELF.equals(orgrange)) {
            // Wrapped in ArrayList so the caller gets a list it may modify, unlike the fixed
            // singleton.
            return new ArrayList<>(Collections.singletonList(orgId));
        }
        if (ORGRANGE_DIRECT.equals(orgrange)) {
            Set<Long> result = new LinkedHashSet<>(Collections.singletonList(orgId));
            result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(Collections.singletonList(orgId), false));
            return new ArrayList<>(result);
        }
        // Any other code, including null or an unknown string, falls through to all subordinates.
        return getAllSubordinateOrgs(Collections.singletonList(orgId));
    }
}
