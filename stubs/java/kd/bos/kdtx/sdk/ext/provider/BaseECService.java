// Stand-in for the host platform's eventual-consistency service base.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object param, Object context) throws Exception;
}
