// Stand-in for the host platform's entity type: the fields and entries of an entity (or of an entry row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;

    private final String tableName;

    private final DynamicObjectType parent;

    private final boolean open;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String tableName, DynamicObjectType parent, boolean open) {
        this.name = name;
        this.tableName = tableName;
        this.parent = parent;
        this.open = open;
        addProperty(new DynamicProperty("id", "long", null, parent == null ? "fid" : "fentryid", tableName));
        if (parent != null) {
            addProperty(new DynamicProperty("seq", "int", null, "fseq", tableName));
        }
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /** The type that owns this entry type; null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** An open type (query rows, parameters) answers null for a property it does not have. */
    public boolean isOpen() {
        return open;
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty findProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p == null) {
            for (DynamicProperty q : properties.values()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    /** The entry that owns a field given without its entry prefix, or null. */
    public EntryProp findEntryOf(String field) {
        for (DynamicProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.findProperty(field) != null || item.findEntryOf(field) != null) {
                    return (EntryProp) p;
                }
            }
        }
        return null;
    }
}
