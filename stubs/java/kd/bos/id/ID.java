// Stand-in for the host platform's id generator: increasing long ids, unique within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
