package kd.fi.arapcommon.kdtx.ec.service;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * Idempotency key of an eventual-consistency service call: the service name and the parameter
 * as JSON.
 */
public class DefaultECServiceIdempotentProperties extends IdempotentProperties {

    public DefaultECServiceIdempotentProperties(String key) {
        super(key);
    }

    public static IdempotentProperties generate(String serviceName, Object param) {
        // The same service name and a parameter with the same JSON give the same key, such as
        // "svc:{"id":1}".
        return new DefaultECServiceIdempotentProperties(serviceName + ":" + JSON.toJSONString(param));
    }
}
