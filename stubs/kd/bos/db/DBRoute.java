/*
 * Stand-in for the platform's DBRoute: the route key of a database; the stand-in has one database.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
