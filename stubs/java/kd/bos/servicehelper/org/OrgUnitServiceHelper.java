// Stand-in for the host platform's org structure service: the root org of each org view, from bos_org_structure.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** For each view id, the org of the view's structure row that has no parent. */
    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> roots = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view,org",
                new QFilter[]{new QFilter("view", "in", viewIds), new QFilter("parent", "=", 0L)})) {
            roots.put(row.getLong("view"), row.getLong("org"));
        }
        return roots;
    }
}
