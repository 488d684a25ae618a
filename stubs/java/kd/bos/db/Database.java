// Stand-in for the host platform's database: one in-memory H2 database whose tables come from the entity metadata.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ClasspathJson;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

public class Database {

    public static final String URL = "jdbc:h2:mem:ap;DB_CLOSE_DELAY=-1";

    private static boolean started;

    public static Connection open() throws SQLException {
        start();
        return DriverManager.getConnection(URL);
    }

    /**
     * Creates the tables of every entity (a table shared by several entities gets all their columns), then saves the
     * apps' preset data (classpath data/*.json: entity to rows) in a transaction of its own.
     */
    private static synchronized void start() throws SQLException {
        if (started) {
            return;
        }
        started = true;
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            for (DynamicObjectType type : EntityMetadataCache.getAll()) {
                createTables(st, type);
            }
        }
        try (TXHandle tx = TX.requiresNew("preset")) {
            for (JSONObject file : ClasspathJson.readAll("data")) {
                ORM.saveAll(file);
            }
        }
    }

    private static void createTables(Statement st, DynamicObjectType type) throws SQLException {
        boolean entry = type.getParent() != null;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTables(st, ((EntryProp) p).getDynamicCollectionItemPropertyType());
                continue;
            }
            String table = p.getTable();
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT DEFAULT 0 NOT NULL)");
            if (entry) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fentryid BIGINT DEFAULT 0 NOT NULL");
            }
            if (!"fid".equalsIgnoreCase(p.getColumn())) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getColumn() + " " + sqlType(p.getType()));
            }
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "string":
                return "VARCHAR DEFAULT ''";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "BIGINT DEFAULT 0";
        }
    }

    /** Rows of a query on the current transaction's connection; column names in lower case. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), read(rs.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void batch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = TX.getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Character || v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static Object read(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }
}
