// Stand-in for the host platform's distributed-transaction response.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
