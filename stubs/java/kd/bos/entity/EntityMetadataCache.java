// Stand-in for the host platform's metadata cache: entity types read from the classpath files metadata/<entity>.json.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ClasspathJson;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static Map<String, DynamicObjectType> types;

    public static DynamicObjectType getDataEntityType(String entity) {
        DynamicObjectType type = all().get(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    public static boolean exists(String entity) {
        return all().containsKey(entity);
    }

    public static Collection<DynamicObjectType> getAll() {
        return all().values();
    }

    private static synchronized Map<String, DynamicObjectType> all() {
        if (types == null) {
            Map<String, DynamicObjectType> read = new LinkedHashMap<>();
            for (JSONObject json : ClasspathJson.readAll("metadata")) {
                String name = json.getString("name");
                String table = json.getString("table");
                read.put(name, buildType(name, table == null ? "t_" + name : table, null, json));
            }
            types = read;
        }
        return types;
    }

    private static DynamicObjectType buildType(String name, String table, DynamicObjectType parent, JSONObject json) {
        DynamicObjectType type = new DynamicObjectType(name, table, parent, false);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String spec;
                String column = null;
                String fieldTable = null;
                if (f.getValue() instanceof JSONObject) {
                    JSONObject o = (JSONObject) f.getValue();
                    spec = o.getString("type");
                    column = o.getString("column");
                    fieldTable = o.getString("table");
                } else {
                    spec = (String) f.getValue();
                }
                String ref = spec.startsWith("ref:") ? spec.substring(4) : null;
                if (column == null) {
                    column = "f" + f.getKey() + (ref == null ? "" : "id");
                }
                type.addProperty(new DynamicProperty(f.getKey(), ref == null ? spec : "ref", ref, column,
                        fieldTable == null ? table : fieldTable));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject e = entries.getJSONObject(entry);
                String entryTable = e.getString("table");
                String prefix = parent == null ? name : parent.getName();
                DynamicObjectType item = buildType(entry, entryTable == null ? "t_" + prefix + entry : entryTable, type, e);
                type.addProperty(new EntryProp(entry, item));
            }
        }
        return type;
    }
}
