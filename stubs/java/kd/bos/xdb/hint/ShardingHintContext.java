// Stand-in for the host platform's sharding hint scope (one database here: nothing to route).
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
