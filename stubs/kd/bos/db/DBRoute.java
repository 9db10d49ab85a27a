/*
 * Stand-in for the platform's DBRoute: names a database; the stand-in has one, so the route key is
 * not kept.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
