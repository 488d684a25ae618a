// Stand-in for the host platform's data-object JSON serializer: a bill as JSON (entries as arrays, references as ids).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class DcJsonSerializer {

    /**
     * The binder is ignored here, and so is the option below, while the platform's serializer
     * follows the binder's settings.
     */
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    public String serializeToString(DynamicObject obj, Object option) {
        return JSON.toJSONString(ORM.toMap(obj));
    }
}
