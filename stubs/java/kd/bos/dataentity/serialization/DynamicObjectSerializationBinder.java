// Stand-in for the host platform's serialization settings: the serializer here always writes every stored property with its value.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
    }
}
