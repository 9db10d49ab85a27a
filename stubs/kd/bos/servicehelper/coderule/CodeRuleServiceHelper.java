/*
 * Stand-in for the platform's CodeRuleServiceHelper: the code rules are records of "bos_coderule"
 * seeded by a scenario: the entity they number (bizobject) and whether they are enabled.
 */
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** Whether an enabled code rule numbers the entity's bills. */
    public static boolean isExist(String entity, DynamicObject data, String orgId) {
        // Unlike the platform, this ignores data and orgId.
        return !Store.find("bos_coderule", new QFilter("bizobject", "=", entity).and("enable", "=", true).toArray(), null).isEmpty();
    }
}
