// Stand-in for the host platform's raw SQL access: runs SQL on the same H2 database as the ORM.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.id.ID;

public class DB {

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        String s = trim(sql);
        if (s.regionMatches(true, 0, "IF NOT EXISTS", 0, 13)) {
            int open = s.indexOf('(');
            int depth = 0;
            int close = open;
            for (; close < s.length(); close++) {
                char ch = s.charAt(close);
                depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            if (!Database.query(s.substring(open + 1, close)).isEmpty()) {
                return;
            }
            s = s.substring(close + 1).trim();
        }
        Database.update(s, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Database.batch(trim(sql), params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Database.query(trim(sql), params)) {
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1).trim() : s;
    }
}
