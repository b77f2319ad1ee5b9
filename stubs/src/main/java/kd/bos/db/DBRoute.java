/* Stand-in for the host platform's database route; every route leads to the one database of kd.bos.db.DB. */
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
