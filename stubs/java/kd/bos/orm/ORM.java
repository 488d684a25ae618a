// Stand-in for the host platform's ORM: loads, filters, saves and deletes bills in the H2 store, by their metadata.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class ORM {

    private static final Map<String, DynamicObjectType> SHELL_TYPES = new HashMap<>();

    private ORM() {
    }

    // ---------------------------------------------------------------- values

    public static Object convert(DynamicProperty p, Object v) {
        if ("ref".equals(p.getType())) {
            if (v instanceof DynamicObject || v == null) {
                return v;
            }
            if (v instanceof Map) {
                v = ((Map<?, ?>) v).get("id");
            }
            Object id = convertValue("long", v);
            return id == null || (Long) id == 0L ? null : id;
        }
        Object c = convertValue(p.getType(), v);
        return c == null ? p.getDefaultValue() : c;
    }

    public static Object convertValue(String type, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Enum) {
            v = enumValue((Enum<?>) v);
        }
        switch (type) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : "".equals(v.toString().trim()) ? 0L : Long.parseLong(v.toString().trim());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : "".equals(v.toString().trim()) ? 0 : Integer.parseInt(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : "".equals(v.toString().trim()) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "string":
                return v.toString();
            default:
                return v;
        }
    }

    private static Object enumValue(Enum<?> e) {
        try {
            Method m = e.getClass().getMethod("getValue");
            return m.invoke(e);
        } catch (ReflectiveOperationException ex) {
            return e.name();
        }
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** The object a reference id stands for: loaded from the store, or an object with only the id. */
    public static DynamicObject loadReference(String entity, Long id) {
        DynamicObjectType type;
        if (EntityMetadataCache.exists(entity)) {
            type = EntityMetadataCache.getDataEntityType(entity);
            List<DynamicObject> found = load(type, Collections.singletonList(id));
            if (!found.isEmpty()) {
                return found.get(0);
            }
        } else {
            synchronized (SHELL_TYPES) {
                type = SHELL_TYPES.computeIfAbsent(entity, n -> new DynamicObjectType(n, null, null, true));
            }
        }
        DynamicObject shell = new DynamicObject(type);
        shell.set("id", id);
        return shell;
    }

    // ---------------------------------------------------------------- paths and comparison

    /**
     * The values at a dotted path: through references, and through entries (the row given in rows for
     * that entry, else every row). A reference at the end gives its id; a field without its entry prefix is
     * looked up in the entries.
     */
    public static List<Object> values(DynamicObject obj, Map<String, DynamicObject> rows, String path) {
        List<Object> out = new ArrayList<>();
        walk(obj, rows, path, out);
        return out;
    }

    private static void walk(DynamicObject obj, Map<String, DynamicObject> rows, String path, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.isOpen()) {
            out.add(idOf(obj.get(path)));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.findProperty(head);
        if (p == null) {
            EntryProp entry = type.findEntryOf(head);
            if (entry == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + path);
            }
            p = entry;
            rest = path;
        }
        if (p instanceof EntryProp) {
            if (rest == null) {
                out.add(obj.get(head));
            } else if (rows != null && rows.containsKey(p.getName())) {
                walk(rows.get(p.getName()), rows, rest, out);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    walk(row, rows, rest, out);
                }
            }
        } else if (rest == null) {
            Object v = obj.get(head);
            out.add(v == null && "ref".equals(p.getType()) ? (Object) 0L : idOf(v));
        } else if ("ref".equals(p.getType())) {
            Object ref = obj.get(head);
            if (ref == null && "id".equals(rest)) {
                out.add(0L);
            } else {
                walk((DynamicObject) ref, rows, rest, out);
            }
        } else {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + path);
        }
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The property at the end of a path (a reference at the end counts as a long id), or null. */
    public static DynamicProperty resolve(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty p = type.findProperty(head);
        if (p == null) {
            EntryProp entry = type.findEntryOf(head);
            return entry == null ? null : resolve(entry.getDynamicCollectionItemPropertyType(), path);
        }
        if (dot < 0) {
            return "ref".equals(p.getType()) ? new DynamicProperty(path, "long", null, null, null) : p;
        }
        String rest = path.substring(dot + 1);
        if (p instanceof EntryProp) {
            return resolve(((EntryProp) p).getDynamicCollectionItemPropertyType(), rest);
        }
        if ("ref".equals(p.getType())) {
            if ("id".equals(rest)) {
                return new DynamicProperty(path, "long", null, null, null);
            }
            return EntityMetadataCache.exists(p.getRefEntity())
                    ? resolve(EntityMetadataCache.getDataEntityType(p.getRefEntity()), rest)
                    : new DynamicProperty(path, "object", null, null, null);
        }
        return null;
    }

    /** The entry a path goes through, or null for a header path. */
    private static String entryOf(DynamicObjectType type, String path) {
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        DynamicProperty p = type.findProperty(head);
        if (p == null) {
            p = type.findEntryOf(head);
        }
        return p instanceof EntryProp ? p.getName() : null;
    }

    public static boolean compare(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return eq(actual, expected);
            case "!=":
            case "<>":
                return !eq(actual, expected);
            case ">":
                return actual != null && cmp(actual, expected) > 0;
            case ">=":
                return actual != null && cmp(actual, expected) >= 0;
            case "<":
                return actual != null && cmp(actual, expected) < 0;
            case "<=":
                return actual != null && cmp(actual, expected) <= 0;
            case "in":
            case "not in":
                boolean in = false;
                for (Object e : items(expected)) {
                    in = in || eq(actual, e);
                }
                return in == "in".equals(op);
            case "like":
                String regex = ("" + expected).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
            case "ftlike":
                return actual != null && actual.toString().contains(("" + expected).replace("%", ""));
            default:
                throw new IllegalArgumentException("unknown filter operator " + cp);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean eq(Object a, Object e) {
        a = idOf(a);
        e = idOf(e);
        if (a == null || e == null) {
            return a == e;
        }
        if (a instanceof Boolean || e instanceof Boolean) {
            return toBoolean(a) == toBoolean(e);
        }
        return cmp(a, e) == 0;
    }

    private static int cmp(Object a, Object e) {
        if (a instanceof Enum) {
            a = enumValue((Enum<?>) a);
        }
        if (e instanceof Enum) {
            e = enumValue((Enum<?>) e);
        }
        if (e == null) {
            return a == null ? 0 : 1;
        }
        if (a instanceof Number || e instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(e.toString().trim()));
            } catch (NumberFormatException ex) {
                return a.toString().compareTo(e.toString());
            }
        }
        if (a instanceof Date || e instanceof Date) {
            return toDate(a).compareTo(toDate(e));
        }
        return a.toString().compareTo(e.toString());
    }

    // ---------------------------------------------------------------- reading

    /** Whole bills of an entity, filtered and ordered. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> all = load(EntityMetadataCache.getDataEntityType(entity), null);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : all) {
            if (matches(bill, null, filters)) {
                result.add(bill);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Object[]> keyed = new ArrayList<>();
            for (DynamicObject bill : result) {
                keyed.add(new Object[]{bill, null});
            }
            sort(keyed, orderBy);
            result.clear();
            for (Object[] k : keyed) {
                result.add((DynamicObject) k[0]);
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject bill, Map<String, DynamicObject> rows, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(bill, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat rows: one per bill, or one per entry row when a selected, filtered or ordering path goes through an
     * entry (only the rows that match). Columns are named as selected ("a as b" names it b).
     */
    public static DynamicObjectCollection query(String entity, String selects, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String s : (selects == null ? "" : selects).split(",")) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            paths.add(parts[0].trim());
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    paths.add(o.trim().split("\\s+")[0]);
                }
            }
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String entry = entryOf(type, path);
            if (entry != null) {
                entries.add(entry);
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject bill : load(type, null)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new HashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
                    for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(entry, row);
                        next.add(c);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> ctx : contexts) {
                if (matches(bill, ctx, filters)) {
                    hits.add(new Object[]{bill, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(hits, orderBy);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null, true);
        for (String[] c : columns) {
            DynamicProperty p = resolve(type, c[0]);
            if (p == null) {
                throw new IllegalArgumentException("entity " + entity + " has no property " + c[0]);
            }
            rowType.addProperty(new DynamicProperty(c[1], p instanceof EntryProp ? "string" : p.getType(), null, null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] hit : hits) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                List<Object> vs = values((DynamicObject) hit[0], ctx(hit), c[0]);
                row.set(c[1], vs.isEmpty() ? null : vs.get(0));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctx(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static void sort(List<Object[]> hits, String orderBy) {
        Comparator<Object[]> order = null;
        for (String o : orderBy.split(",")) {
            String[] parts = o.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            final String path = parts[0];
            final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (x, y) -> {
                List<Object> a = values((DynamicObject) x[0], ctx(x), path);
                List<Object> b = values((DynamicObject) y[0], ctx(y), path);
                Object va = a.isEmpty() ? null : a.get(0);
                Object vb = b.isEmpty() ? null : b.get(0);
                int r = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : cmp(va, vb);
                return desc ? -r : r;
            };
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            hits.sort(order);
        }
    }

    /** Bills of a type with the given ids (all bills when ids is null), with all fields and all rows. */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> ids) {
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> bills = read(type, ids, new ArrayList<>());
        if (!bills.isEmpty()) {
            List<Object> billIds = new ArrayList<>();
            for (DynamicObject bill : bills) {
                billIds.add(bill.getPkValue());
            }
            readEntries(type, bills, billIds);
        }
        return bills;
    }

    private static void readEntries(DynamicObjectType type, List<DynamicObject> owners, List<Object> ownerIds) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : owners) {
            byId.put(o.getPkValue(), o);
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            List<Object> parentIds = new ArrayList<>();
            List<DynamicObject> rows = read(itemType, ownerIds, parentIds);
            List<Object> rowIds = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                byId.get(parentIds.get(i)).getDynamicObjectCollection(p.getName()).add(rows.get(i));
                rowIds.add(rows.get(i).getPkValue());
            }
            if (!rows.isEmpty()) {
                readEntries(itemType, rows, rowIds);
            }
        }
    }

    /** Rows of one type by fid (all when keys is null): its own table joined with its extension tables. */
    private static List<DynamicObject> read(DynamicObjectType type, Collection<?> keys, List<Object> parentIds) {
        boolean entry = type.getParent() != null;
        String key = entry ? "fentryid" : "fid";
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put(type.getTableName(), "t0");
        StringBuilder cols = new StringBuilder("t0.fid AS p_fid");
        List<DynamicProperty> props = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            String alias = aliases.get(p.getTable());
            if (alias == null) {
                alias = "t" + aliases.size();
                aliases.put(p.getTable(), alias);
            }
            cols.append(", ").append(alias).append('.').append(p.getColumn()).append(" AS c").append(props.size());
            props.add(p);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM ").append(type.getTableName()).append(" t0");
        for (Map.Entry<String, String> a : aliases.entrySet()) {
            if (!"t0".equals(a.getValue())) {
                sql.append(" LEFT JOIN ").append(a.getKey()).append(' ').append(a.getValue())
                        .append(" ON ").append(a.getValue()).append('.').append(key).append(" = t0.").append(key);
            }
        }
        List<Object> params = new ArrayList<>();
        if (keys != null) {
            sql.append(" WHERE t0.fid IN (");
            for (Object k : keys) {
                sql.append(params.isEmpty() ? "?" : ",?");
                params.add(k);
            }
            sql.append(')');
        }
        sql.append(entry ? " ORDER BY t0.fid, t0.fseq" : " ORDER BY t0.fid");
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> r : Database.query(sql.toString(), params.toArray())) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < props.size(); i++) {
                Object v = r.get("c" + i);
                if (v != null) {
                    o.set(props.get(i).getName(), v);
                }
            }
            parentIds.add(r.get("p_fid"));
            result.add(o);
        }
        return result;
    }

    // ---------------------------------------------------------------- writing

    /** Inserts or updates bills with all their rows; rows no longer in a collection are deleted. */
    public static void save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required("orm.save")) {
            try {
                for (DynamicObject obj : objs) {
                    write(obj, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void write(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDynamicObjectType();
        boolean entry = type.getParent() != null;
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        Map<String, List<DynamicProperty>> tables = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                tables.computeIfAbsent(p.getTable(), t -> new ArrayList<>()).add(p);
            }
        }
        for (Map.Entry<String, List<DynamicProperty>> t : tables.entrySet()) {
            StringBuilder cols = new StringBuilder();
            List<Object> params = new ArrayList<>();
            if (entry) {
                cols.append("fid, fentryid");
                params.add(parentId);
                params.add(obj.getPkValue());
            } else {
                cols.append("fid");
                params.add(obj.getPkValue());
            }
            for (DynamicProperty p : t.getValue()) {
                if (!"id".equals(p.getName())) {
                    cols.append(", ").append(p.getColumn());
                    params.add(columnValue(obj, p));
                }
            }
            StringBuilder marks = new StringBuilder("?");
            for (int i = 1; i < params.size(); i++) {
                marks.append(",?");
            }
            Database.update("MERGE INTO " + t.getKey() + " (" + cols + ") KEY (" + (entry ? "fentryid" : "fid") + ") VALUES ("
                    + marks + ")", params.toArray());
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            List<Object> kept = new ArrayList<>();
            kept.add(obj.getPkValue());
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                row.set("seq", i + 1);
                write(row, obj.getPkValue());
                kept.add(row.getPkValue());
                marks.append(",?");
            }
            for (String table : tablesOf(itemType)) {
                Database.update("DELETE FROM " + table + " WHERE fid = ?"
                        + (rows.isEmpty() ? "" : " AND fentryid NOT IN (" + marks.substring(1) + ")"), kept.toArray());
            }
        }
    }

    private static Object columnValue(DynamicObject obj, DynamicProperty p) {
        if ("ref".equals(p.getType())) {
            Object v = obj.getRaw(p.getName());
            return v == null ? 0L : idOf(v);
        }
        Object v = obj.get(p.getName());
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static Set<String> tablesOf(DynamicObjectType type) {
        Set<String> tables = new LinkedHashSet<>();
        tables.add(type.getTableName());
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                tables.add(p.getTable());
            }
        }
        return tables;
    }

    /** Deletes bills (with their rows) by id. */
    public static void delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        try (TXHandle tx = TX.required("orm.delete")) {
            deleteTables(type, marks.toString(), ids.toArray());
        }
    }

    private static void deleteTables(DynamicObjectType type, String marks, Object[] ids) {
        for (String table : tablesOf(type)) {
            Database.update("DELETE FROM " + table + " WHERE fid IN (" + marks + ")", ids);
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                deleteTables(((EntryProp) p).getDynamicCollectionItemPropertyType(), marks, ids);
            }
        }
    }

    // ---------------------------------------------------------------- maps

    /** A bill as a map: fields by name, entries as lists of maps, references as ids. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toMap(row));
                }
                map.put(p.getName(), rows);
            } else {
                map.put(p.getName(), "ref".equals(p.getType()) ? idOf(obj.getRaw(p.getName())) : obj.get(p.getName()));
            }
        }
        return map;
    }

    /** Saves data given as entity name to its bills, each a map as fromMap takes it. */
    @SuppressWarnings("unchecked")
    public static void saveAll(Map<String, ?> data) {
        for (Map.Entry<String, ?> e : data.entrySet()) {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object bill : (Collection<?>) e.getValue()) {
                bills.add(fromMap(EntityMetadataCache.getDataEntityType(e.getKey()), (Map<String, ?>) bill));
            }
            save(bills.toArray(new DynamicObject[0]));
        }
    }

    /** A new object of a type from a map as toMap gives it (entries as lists of maps, references as ids or objects). */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, ?> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, ?> e : map.entrySet()) {
            DynamicProperty p = type.findProperty(e.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Object row : (Collection<?>) e.getValue()) {
                    rows.add(row instanceof DynamicObject ? copy((DynamicObject) row) : fromMap(itemType, (Map<String, ?>) row));
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    /** A deep copy: the same values, new row objects, references shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObject c = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(copy(row));
                }
            } else if (obj.getRaw(p.getName()) != null) {
                c.set(p.getName(), obj.getRaw(p.getName()));
            }
        }
        return c;
    }

    /** Sets the ids of an object and of all its rows to 0, so that a save gives them new ones. */
    public static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }
}
