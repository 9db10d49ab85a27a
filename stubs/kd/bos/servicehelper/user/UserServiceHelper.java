/*
 * Stand-in for the platform's UserServiceHelper: users are "bos_user" records; the rows of their
 * entry "entryentity" are the departments they join ("dpt", a bos_org; "ispartjob" for a part-time
 * post). The main org is the first department that is no part-time post.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject post : posts(userId)) {
            orgs.add(post.getLong("dpt"));
        }
        return orgs;
    }

    public static Long getUserMainOrgId(Long userId) {
        for (DynamicObject post : posts(userId)) {
            if (!post.getBoolean("ispartjob")) {
                return post.getLong("dpt");
            }
        }
        return null;
    }

    private static List<DynamicObject> posts(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("entryentity");
    }
}
