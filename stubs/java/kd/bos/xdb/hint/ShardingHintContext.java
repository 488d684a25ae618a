// Stand-in for the host platform's sharding hint scope (one database here: nothing to route).
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;

    private final HintCondition condition;

    private ShardingHintContext(String table, HintCondition condition) {
        this.table = table;
        this.condition = condition;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        return new ShardingHintContext(table, condition);
    }

    @Override
    public void close() {
    }
}
