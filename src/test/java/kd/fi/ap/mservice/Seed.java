/*
 * Builds data objects from alternating field and value pairs, saves them through
 * SaveServiceHelper, loads them back by id, and compares amounts as numbers.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds test data through the data layer (objects built from field/value pairs; id 0 gets a new id) and reads it back.
 */
public final class Seed {

    private Seed() {
    }

    public static DynamicObject bill(String entity, long id, Object... fieldValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        return set(bill, fieldValues);
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... fieldValues) {
        // addNew appends the row to the named entry of the bill, so it is saved together with the
        // bill.
        return set(bill.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    public static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static void assertAmt(double expected, BigDecimal actual) {
        // compareTo ignores scale, so 60 and 60.00 count as equal; BigDecimal.valueOf turns the
        // double into its decimal form.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    private static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // Reads the values two at a time; an odd count throws on the missing value, and a name
        // that is not a String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
