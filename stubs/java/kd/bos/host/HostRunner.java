// Stand-in for the host platform's start: starts the app, then loads, runs and prints a call file.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson2.JSONFactory;
import com.alibaba.fastjson2.JSONReader;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ClasspathJson;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Database;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostRunner {

    private static final String HOOKS = "kd.sdk.fi.ap.ApInitializer";

    public static void main(String[] args) throws IOException {
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), System.out);
    }

    /** Starts the app, loads data, runs sql, makes the calls and shows the rows of a call file, printing to out. */
    public static void run(String callFile, PrintStream out) {
        JSONObject file = JSON.parseObject(callFile, Feature.OrderedField);
        for (Object starter : ClasspathJson.registry("appStarters")) {
            ((AppStarter) TypesContainer.createInstance((String) starter)).start();
        }
        JSONObject data = file.getJSONObject("data");
        if (data != null) {
            ORM.saveAll(data);
        }
        for (Object sql : list(file, "sql")) {
            DB.execute(DBRoute.of("fi"), (String) sql);
        }
        for (Object call : list(file, "calls")) {
            String line;
            try {
                line = text(call((JSONObject) call));
            } catch (Throwable t) {
                Throwable e = t instanceof InvocationTargetException ? t.getCause() : t;
                line = "threw: " + e.getClass().getName() + ": " + e.getMessage();
            }
            out.println(line);
        }
        for (Object show : list(file, "show")) {
            String name = (String) show;
            out.println("== " + name);
            List<?> rows = name.trim().toLowerCase().startsWith("select") ? Database.query(name) : ORM.load(name, null, null);
            for (Object row : rows) {
                out.println(text(row));
            }
        }
    }

    private static JSONArray list(JSONObject json, String part) {
        JSONArray items = json.getJSONArray(part);
        return items == null ? new JSONArray() : items;
    }

    private static Object call(JSONObject call) throws Exception {
        JSONArray args = list(call, "args");
        if (call.containsKey("operation")) {
            return OperationServiceHelper.executeOperate(call.getString("operation"), call.getString("entity"),
                    call.getJSONArray("ids").toArray(), OperateOption.create());
        }
        if (call.containsKey("ec")) {
            BaseECService step = (BaseECService) TypesContainer.createInstance(call.getString("ec"));
            return step.execute(convert(args.get(0), CommonParam.class), args.size() > 1 ? args.get(1) : null);
        }
        if (call.containsKey("hook")) {
            Field field = Class.forName(HOOKS).getField(call.getString("hook"));
            Method m = call.containsKey("method") ? DispatchServiceHelper.method(field.getType(), call.getString("method"), args.size())
                    : abstractMethod(field.getType());
            Type[] types = m.getGenericParameterTypes();
            if (field.getGenericType() instanceof ParameterizedType) {
                TypeVariable<?>[] vars = field.getType().getTypeParameters();
                Type[] actual = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
                for (int i = 0; i < types.length; i++) {
                    for (int j = 0; j < vars.length; j++) {
                        types[i] = types[i].equals(vars[j]) ? actual[j] : types[i];
                    }
                }
            }
            return m.invoke(field.get(null), convert(args, types));
        }
        Object target;
        Method m;
        if (call.containsKey("service")) {
            String[] name = call.getString("service").split("/");
            target = DispatchServiceHelper.createService(name[0], name[1], name[2]);
            m = DispatchServiceHelper.method(target.getClass(), call.getString("method"), args.size());
        } else {
            Class<?> cls = Class.forName(call.getString("class"));
            m = DispatchServiceHelper.method(cls, call.getString("method"), args.size());
            target = Modifier.isStatic(m.getModifiers()) ? null : TypesContainer.createInstance(cls.getName());
        }
        for (Object before : list(call, "before")) {
            JSONObject pre = (JSONObject) before;
            Method pm = DispatchServiceHelper.method(target.getClass(), pre.getString("method"), list(pre, "args").size());
            pm.invoke(target, convert(list(pre, "args"), pm.getGenericParameterTypes()));
        }
        return m.invoke(target, convert(args, m.getGenericParameterTypes()));
    }

    private static Method abstractMethod(Class<?> type) {
        for (Method m : type.getMethods()) {
            if (Modifier.isAbstract(m.getModifiers())) {
                return m;
            }
        }
        throw new IllegalArgumentException("no functional method in " + type.getName());
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    /** A JSON value as the declared type: JSON text for a String, {"entity","id"} loaded for a DynamicObject. */
    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type == String.class && !(value instanceof String)) {
            return JSON.toJSONString(value);
        }
        if (type == DynamicObject.class) {
            JSONObject ref = (JSONObject) value;
            if (!ref.containsKey("entity")) {
                // a row picked on a form (e.g. manual settlement): its fields as given
                DynamicObject row = new DynamicObject(new DynamicObjectType("row", null, null, true));
                for (Map.Entry<String, Object> e : ref.entrySet()) {
                    row.set(e.getKey(), e.getValue());
                }
                return row;
            }
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
        }
        if (type == DynamicObject[].class) {
            JSONArray refs = (JSONArray) value;
            DynamicObject[] objs = new DynamicObject[refs.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = (DynamicObject) convert(refs.get(i), DynamicObject.class);
            }
            return objs;
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class
                && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            return new ArrayList<>(Arrays.asList((DynamicObject[]) convert(value, DynamicObject[].class)));
        }
        // whole numbers in untyped places arrive as Long (ids), others as BigDecimal (amounts)
        JSONReader.Context context = JSONFactory.createReadContext(JSONReader.Feature.UseLongForInts, JSONReader.Feature.UseBigDecimalForDoubles);
        context.setObjectSupplier(UntypedMap::new);
        return com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(value), type instanceof TypeVariable ? Object.class : type, context);
    }

    /** An untyped JSON object: a "yyyy-MM-dd" value arrives as a Date, a list of strings as a Set. */
    private static class UntypedMap extends LinkedHashMap<Object, Object> {

        @Override
        public Object put(Object key, Object value) {
            if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
                value = java.sql.Date.valueOf((String) value);
            } else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).stream().allMatch(String.class::isInstance)) {
                value = new LinkedHashSet<>((List<?>) value);
            }
            return super.put(key, value);
        }
    }

    private static String text(Object result) {
        return JSON.toJSONStringWithDateFormat(plain(result), "yyyy-MM-dd");
    }

    /** Bills and data-set rows as maps, arrays, iterables (collections, data sets), maps and tuples (as [item1, item2]) walked, anything else as is. */
    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            return ORM.toMap((DynamicObject) o);
        }
        if (o instanceof Tuple) {
            return plain(new Object[]{((Tuple<?, ?>) o).item1, ((Tuple<?, ?>) o).item2});
        }
        if (o instanceof Row) {
            return plain(((Row) o).toMap());
        }
        if (o instanceof Object[] || o instanceof Iterable) {
            List<Object> items = new ArrayList<>();
            for (Object item : o instanceof Object[] ? Arrays.asList((Object[]) o) : (Iterable<?>) o) {
                items.add(plain(item));
            }
            return items;
        }
        if (o instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        return o;
    }
}
