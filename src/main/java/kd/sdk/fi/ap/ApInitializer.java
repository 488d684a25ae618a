/*
 * Exposes the payable app's hook slots as public static, non-final fields: a report query service
 * plus settle, push and write-off functions. Any code can assign a slot, and each read sees the
 * latest value. A slot that is never assigned stays null, so invoking it throws
 * NullPointerException.
 */
package kd.sdk.fi.ap;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.sdk.fi.arapcommon.service.IArApReportQueryService;

/**
 * SDK hooks of the payable app. They are empty until the app starter assigns them.
 */
public class ApInitializer {

    public static IArApReportQueryService reportQueryService;

    // 结算
    public static Function<Object, Object> apPayNoAssignSettle;
    public static Function<Object, Object> apPayAssignSettle;
    public static Function<Object, Object> apArNoAssignSettle;
    public static Function<Object, Object> apArAssignSettle;
    public static Function<Object, Object> apSelfNoAssignSettle;
    public static Function<Object, Object> apSelfAssignSettle;
    public static Function<Object, Object> payRecNoAssignSettle;
    public static Function<Object, Object> payRecAssignSettle;
    public static Function<Object, Object> paySelfNoAssignSettle;
    public static Function<Object, Object> paySelfAssignSettle;

    // 指定单据下推
    public static BiFunction<String, List, Object> assignBillPushFinAp;
    public static BiFunction<String, List, Object> assignBillPushFinAr;
    public static BiFunction<String, List, Object> assignBillPushBusAp;
    public static BiFunction<String, List, Object> assignBillPushBusAr;
    /**
     * The four entry push hooks use the raw Fn3 type, so their three arguments and their result
     * are untyped. The entry write-off hooks below are typed.
     */
    public static Fn3 assignBillEntryPushFinAp;
    public static Fn3 assignBillEntryPushFinAr;
    public static Fn3 assignBillEntryPushBusAp;
    public static Fn3 assignBillEntryPushBusAr;

    // 冲销
    public static BiFunction<String, List, Object> finApBillWriteOff;
    public static BiFunction<String, List, Object> finArBillWriteOff;
    public static BiFunction<String, List, Object> busApBillWoff;
    public static BiFunction<String, List, Object> busArBillWoff;
    public static Fn3<String, String, List, Object> busApEntryWoff;
    public static Fn3<String, String, List, Object> busArEntryWoff;

    /**
     * A hook taking three arguments.
     */
    @FunctionalInterface
    public interface Fn3<A, B, C, R> {
        /**
         * Works like BiFunction with a third argument. R is the result type, for example Object in
         * busApEntryWoff.
         */
        R apply(A a, B b, C c);
    }

}
