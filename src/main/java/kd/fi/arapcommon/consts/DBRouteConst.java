package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

/**
 * Database routes of the AR/AP apps.
 */
public class DBRouteConst {

    /**
     * One shared route for key "ap", built once when the class loads.
     */
    public static final DBRoute AP = DBRoute.of("ap");
}
