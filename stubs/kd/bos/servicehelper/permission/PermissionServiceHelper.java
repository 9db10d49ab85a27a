/*
 * Stand-in for the platform's permission service: the grants are records of "perm_grant" seeded by a
 * scenario: user, app, entity, permitem and org (no org: all orgs).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> grant : Store.find("perm_grant", new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityNum).and("permitem", "=", permItemId).toArray(), null)) {
            Object org = Store.values(grant, "org", null).get(0);
            if (org == null) {
                all = true;
            } else {
                orgs.add((Long) org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** 1 when the user holds the permission in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}
