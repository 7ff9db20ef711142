/* Stand-in for the host platform: the org structure; the root org is the first org of the seed data. */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        List<DynamicObject> orgs = host.Query.find("bos_org", null, "id", 1);
        return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
    }

    /** The orgs under these (bos_org.parent): all levels, or only the direct ones; the orgs themselves not included. */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean allLevels) {
        List<Long> result = new java.util.ArrayList<>();
        List<Long> level = new java.util.ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new java.util.ArrayList<>();
            for (DynamicObject d : host.Query.find("bos_org", new kd.bos.orm.query.QFilter("parent", "in", level).toArray(), "id", -1)) {
                if (!result.contains(d.getLong("id")) && !orgIds.contains(d.getLong("id"))) {
                    result.add(d.getLong("id"));
                    next.add(d.getLong("id"));
                }
            }
            level = allLevels ? next : new java.util.ArrayList<>();
        }
        return result;
    }
}
