/*
 * Records whether a user may see every organization or only the listed ones, and answers
 * per-organization checks.
 */
package kd.eafc.common.dto.perm;

import java.util.List;

/**
 * 档案权限组织：全部组织，或有权限的组织
 */
public class HasEafcPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public boolean existPermbyOrg(long orgId) {
        // The list is read only when allOrgPerm is false, so it may be null in the
        // all-organizations case; orgId is boxed to Long for contains.
        return allOrgPerm || hasPermOrgs.contains(orgId);
    }
}
