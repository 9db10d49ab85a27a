/*
 * Checks permissions for the current user, and stores objects in a page cache as JSON text through
 * fastjson. checkPerm reads the user id from RequestContext and passes it to hasPermOrgIds, which
 * wraps the platform result in HasEafcPermOrgResult.
 */
package kd.eafc.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * 页面工具：权限校验与页面缓存
 */
public class PageUtils {

    /**
     * 当前用户在任一组织有该权限
     */
    public static boolean checkPerm(String appId, String entityId, String permItemId) {
        HasEafcPermOrgResult result = hasPermOrgIds(Long.parseLong(RequestContext.get().getUserId()), appId, entityId, permItemId);
        // Permission on all orgs, or on at least one listed org, is enough.
        return result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty();
    }

    /**
     * 用户有该权限的组织
     */
    public static HasEafcPermOrgResult hasPermOrgIds(long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        return new HasEafcPermOrgResult(result.hasAllOrgPerm(), result.getHasPermOrgs());
    }

    /**
     * 取页面缓存中序列化的对象，类型同默认值；无缓存时返回默认值
     */
    public static <T> T getPageCacheSerOrElse(IPageCache pageCache, String key, T defaultValue) {
        String text = pageCache.get(key);
        // The default is returned only when the key is absent. Otherwise the text is parsed into
        // the default's class, so defaultValue must not be null and must be of the stored type.
        return text == null ? defaultValue : (T) JSON.parseObject(text, defaultValue.getClass());
    }

    /**
     * 序列化后放入页面缓存
     */
    public static void putPageCacheSer(IPageCache pageCache, String key, Object value) {
        // getPageCacheSerOrElse reads back the JSON text written here.
        pageCache.put(key, JSON.toJSONString(value));
    }
}
