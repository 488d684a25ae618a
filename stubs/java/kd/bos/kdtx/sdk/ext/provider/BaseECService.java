// Stand-in for the host platform's eventual-consistency service base: a step runs once per idempotency key.
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    private static final Map<String, DtxResponse> DONE = Collections.synchronizedMap(new HashMap<>());

    protected abstract DtxResponse doExecute(Object param, Object context) throws Exception;

    /** Runs the step; a repeat with an idempotency key already run returns the stored response instead. */
    public DtxResponse execute(Object param, Object context) throws Exception {
        String key = this instanceof IdempotentService
                ? ((IdempotentService) this).getIdempotentProperties(param, context).getKey() : null;
        if (key != null && DONE.containsKey(key)) {
            return DONE.get(key);
        }
        DtxResponse response = doExecute(param, context);
        if (key != null) {
            DONE.put(key, response);
        }
        return response;
    }
}
