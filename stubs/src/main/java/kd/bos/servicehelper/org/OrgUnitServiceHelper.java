/* Stand-in for the host platform: the org structure; the root org is the first org of the seed data. */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        List<DynamicObject> orgs = host.Query.find("bos_org", null, "id", 1);
        return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
    }
}
