// Stand-in for the host platform (kd.bos): a plain replacement, not the platform.
package kd.bos.db;

/** Names the database a statement runs on; the stand-in keeps every route in one embedded database. */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
