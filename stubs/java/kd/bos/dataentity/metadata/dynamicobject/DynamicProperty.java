// Stand-in for the host platform's entity property: one field of an entity (name, type, column, table).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicProperty {

    private final String name;

    private final String type;

    private final String refEntity;

    private final String column;

    private final String table;

    public DynamicProperty(String name, String type, String refEntity, String column, String table) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.column = column;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /** long, int, string, decimal, date, boolean, ref or entry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getColumn() {
        return column;
    }

    public String getTable() {
        return table;
    }

    public Object getDefaultValue() {
        switch (type) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "string":
                return "";
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
