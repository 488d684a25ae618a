// Stand-in for the host platform's data object: typed values of one bill, row or reference, read by dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.findProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.findProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                String rest = name.substring(dot + 1);
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(rest);
                }
                return head == null && "id".equals(rest) ? 0L : null;
            }
            if (type.isOpen()) {
                return values.get(name);
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        String key = p.getName();
        Object v = values.get(key);
        if (p instanceof EntryProp) {
            if (v == null) {
                v = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType());
                values.put(key, v);
            }
            return v;
        }
        if ("ref".equals(p.getType())) {
            if (v instanceof Long) {
                v = ORM.loadReference(p.getRefEntity(), (Long) v);
                values.put(key, v);
            }
            return v;
        }
        return v == null && !values.containsKey(key) ? p.getDefaultValue() : v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            values.put(name, value);
            return;
        }
        if (p instanceof EntryProp && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            rows.clear();
            rows.addAll((DynamicObjectCollection) value);
            return;
        }
        values.put(p.getName(), ORM.convert(p, value));
    }

    public long getLong(String name) {
        Object v = get(name);
        v = ORM.convertValue("long", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = ORM.convertValue("int", get(name));
        return v == null ? 0 : (Integer) v;
    }

    public boolean getBoolean(String name) {
        return ORM.toBoolean(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) ORM.convertValue("decimal", get(name));
    }

    public Date getDate(String name) {
        return (Date) ORM.convertValue("date", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored value without resolving a reference (a reference set by id gives the id). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
