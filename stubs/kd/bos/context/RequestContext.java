/*
 * Stand-in for the platform's RequestContext: the current user, login address and org and the
 * tenant, set by the runner, and the client address from the setting "kd.client.url" (default:
 * this machine's loopback).
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One context is shared by every thread here, whereas on the platform each request thread has
     * its own.
     */
    private static RequestContext current = new RequestContext();

    private String userId = "1";
    private String tenantCode = "eafc";
    private String loginIP = "127.0.0.1";
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** The org the user logged in to. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The user's language, from the setting "kd.lang" (default zh_CN). */
    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.client.url", "http://127.0.0.1:8080/ierp/");
    }
}
