package kd.fi.arapcommon.helper;

import java.util.List;

import kd.fi.arapcommon.api.param.AssignBillPushParam;

/**
 * The implementations behind the SDK hooks of ApInitializer (wired by the app starter).
 */
public class SDKServiceHelper {

    public static Object apPayNoAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object apPayAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object apArNoAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object apArAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object apSelfNoAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object apSelfAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object payRecNoAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object payRecAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object paySelfNoAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static Object paySelfAssignSettle(Object param) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillPushFinAp(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillPushFinAr(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillPushBusAp(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillPushBusAr(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillEntryPushFinAp(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillEntryPushFinAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillEntryPushBusAp(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> assignBillEntryPushBusAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> finApBillWriteOff(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> finArBillWriteOff(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> busApBillWoff(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> busApEntryWoff(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> busArBillWoff(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    public static List<Object> busArEntryWoff(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }
}
