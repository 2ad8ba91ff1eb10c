// Stand-in for the host platform's DBRoute, written from its callers.
package kd.bos.db;

/**
 * A named database route. In the stand-in every route leads to the one embedded database.
 */
public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
