// Stand-in for the host platform's idempotency key of a distributed-transaction call.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {

    private String key;

    public IdempotentProperties() {
    }

    public IdempotentProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
