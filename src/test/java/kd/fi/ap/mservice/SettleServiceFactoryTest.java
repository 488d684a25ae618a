/*
 * Checks that SettleServiceFactory maps relation keys to their automatic and manual settle service
 * classes. A key with no class must throw a RuntimeException whose message starts with that key.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SettleServiceFactoryTest {

    @Test
    public void knownKeysGiveTheirClasses() {
        assertTrue(SettleServiceFactory.getService("aparsettle") instanceof ApArSettleService);
        assertTrue(SettleServiceFactory.getService("transwar") instanceof PremSettleService);
        // The automatic and manual lookups are separate: aparsettle gives a different class in
        // each.
        assertTrue(SettleServiceFactory.getManualService("aparsettle") instanceof ApArManualSettleService);
        assertTrue(SettleServiceFactory.getManualService("payself") instanceof PaySelfManualSettleService);
    }

    @Test
    public void unknownKeyThrowsWithTheKey() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> SettleServiceFactory.getService("nosuch"));
        assertEquals("nosuch对应的服务实现未找到。", e.getMessage());
        // apverify has an automatic service but no manual one
        e = assertThrows(RuntimeException.class, () -> SettleServiceFactory.getManualService("apverify"));
        assertEquals("apverify对应的服务实现未找到。", e.getMessage());
    }
}
