/*
 * Implements the SDK hooks as thin routes. Each settle hook pairs a relation with its main and
 * assisting entity and passes the work to settle. The NoAssign variants first replace the given
 * rows with every nonzero row of the listed bills. The push and write-off hooks convert each loose
 * parameter to AssignBillPushParam and call the push service for their target. The write-off
 * variants pass a key such as "ar_finarbill-writeoff" where the plain pushes pass null.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.api.push.PushFinApBillServiceImpl;
import kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.push.PlainPushBillService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * The implementations behind the SDK hooks of ApInitializer (wired by the app starter).
 */
public class SDKServiceHelper {

    /**
     * Pays payables with pay bills; the caller's row choice is dropped and only its bill ids are
     * kept.
     */
    public static Object apPayNoAssignSettle(Object param) {
        return settle(SettleRelationEnum.APPAYSETTLE.getValue(), "ap_finapbill", "cas_paybill", param, false);
    }

    public static Object apPayAssignSettle(Object param) {
        return settle(SettleRelationEnum.APPAYSETTLE.getValue(), "ap_finapbill", "cas_paybill", param, true);
    }

    /**
     * This relation is the only one the factory routes to ApArSettleServiceImpl; the others go to
     * FinPaySettleServiceImpl.
     */
    public static Object apArNoAssignSettle(Object param) {
        return settle(SettleRelationEnum.APARSETTLE.getValue(), "ap_finapbill", "ar_finarbill", param, false);
    }

    public static Object apArAssignSettle(Object param) {
        return settle(SettleRelationEnum.APARSETTLE.getValue(), "ap_finapbill", "ar_finarbill", param, true);
    }

    /**
     * Both sides name the same entity, so openRows reads the main and the assisting bills from
     * ap_finapbill alike.
     */
    public static Object apSelfNoAssignSettle(Object param) {
        return settle(SettleRelationEnum.APSELF.getValue(), "ap_finapbill", "ap_finapbill", param, false);
    }

    public static Object apSelfAssignSettle(Object param) {
        return settle(SettleRelationEnum.APSELF.getValue(), "ap_finapbill", "ap_finapbill", param, true);
    }

    /**
     * Pairs pay bills with receipt bills, so neither side here is a payable.
     */
    public static Object payRecNoAssignSettle(Object param) {
        return settle(SettleRelationEnum.PAYRECSETTLE.getValue(), "cas_paybill", "cas_recbill", param, false);
    }

    public static Object payRecAssignSettle(Object param) {
        return settle(SettleRelationEnum.PAYRECSETTLE.getValue(), "cas_paybill", "cas_recbill", param, true);
    }

    public static Object paySelfNoAssignSettle(Object param) {
        return settle(SettleRelationEnum.PAYSELF.getValue(), "cas_paybill", "cas_paybill", param, false);
    }

    public static Object paySelfAssignSettle(Object param) {
        return settle(SettleRelationEnum.PAYSELF.getValue(), "cas_paybill", "cas_paybill", param, true);
    }

    /**
     * The financial AP target uses its own PushFinApBillServiceImpl, while the AR and
     * business-bill targets share PlainPushBillService keyed by the target entity.
     */
    public static List<Object> assignBillPushFinAp(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PushFinApBillServiceImpl().assignBillPush(sourEntity, params(paramList), null);
    }

    public static List<Object> assignBillPushFinAr(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_finarbill").assignBillPush(sourEntity, params(paramList), null);
    }

    public static List<Object> assignBillPushBusAp(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ap_busbill").assignBillPush(sourEntity, params(paramList), null);
    }

    public static List<Object> assignBillPushBusAr(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_busbill").assignBillPush(sourEntity, params(paramList), null);
    }

    /**
     * The entry variants also pass the source entry entity, so rows of the source bills are pushed
     * rather than whole bills.
     */
    public static List<Object> assignBillEntryPushFinAp(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PushFinApBillServiceImpl().assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), null);
    }

    public static List<Object> assignBillEntryPushFinAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_finarbill").assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), null);
    }

    public static List<Object> assignBillEntryPushBusAp(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ap_busbill").assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), null);
    }

    public static List<Object> assignBillEntryPushBusAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_busbill").assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), null);
    }

    /**
     * AP financial write-off goes through ApWriteOffServiceImpl's two-argument call, while AR
     * builds its write-off on PlainPushBillService with a key.
     */
    public static List<Object> finApBillWriteOff(String sourEntity, List<AssignBillPushParam> paramList) {
        return new ApWriteOffServiceImpl().assignBillPush(sourEntity, params(paramList));
    }

    public static List<Object> finArBillWriteOff(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_finarbill").assignBillPush(sourEntity, params(paramList), "ar_finarbill-writeoff");
    }

    /**
     * Business-bill write-offs reuse the plain push with a "-writeoff" key, in a bill form and an
     * entry form.
     */
    public static List<Object> busApBillWoff(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ap_busbill").assignBillPush(sourEntity, params(paramList), "ap_busbill-writeoff");
    }

    public static List<Object> busApEntryWoff(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ap_busbill").assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), "ap_busbill-writeoff");
    }

    public static List<Object> busArBillWoff(String sourEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_busbill").assignBillPush(sourEntity, params(paramList), "ar_busbill-writeoff");
    }

    public static List<Object> busArEntryWoff(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return new PlainPushBillService("ar_busbill").assignBillEntryPush(sourEntity, sourEntryEntity, params(paramList), "ar_busbill-writeoff");
    }

    /**
     * Settles through the relation's API settle service: the given rows, or (not assigned) every open row of
     * the given bills for its whole open amount.
     */
    private static Object settle(String relation, String mainEntity, String asstEntity, Object param, boolean assign) {
        // An AssignSettleParam is used as it is; any other object is round-tripped through
        // fastjson2, so any object whose JSON properties match AssignSettleParam can be passed.
        AssignSettleParam settleParam = param instanceof AssignSettleParam ? (AssignSettleParam) param
                : JSON.parseObject(JSON.toJSONString(param), AssignSettleParam.class);
        // Only the NoAssign path rewrites both detail lists; the assign path sends the caller's
        // rows and amounts unchanged.
        if (!assign) {
            settleParam.setMainDetailParamList(openRows(mainEntity, settleParam.getMainDetailParamList()));
            settleParam.setAsstDetailParamList(openRows(asstEntity, settleParam.getAsstDetailParamList()));
        }
        // The relation string picks the service implementation, and its SettleResult is returned
        // as a plain Object.
        return ArApServiceAPIFactory.getSettleService(relation).assignSettle(settleParam);
    }

    /**
     * Only the bill id of each detail is read; the entry ids and amounts the caller gave are
     * ignored.
     */
    private static List<SettleDetailParam> openRows(String entity, List<SettleDetailParam> details) {
        List<Long> billIds = new ArrayList<>();
        for (SettleDetailParam detail : details) {
            billIds.add(detail.getBillId());
        }
        // The side derives, from each bill's org, a pair of names: fields[0] is the row collection
        // to walk and fields[1] the row amount that is tested.
        SettleSide side = SettleSide.of(entity);
        List<SettleDetailParam> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", billIds)})) {
            String[] fields = side.rows(side.settleParam(bill.getLong("org.id")));
            for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                // Rows with a zero amount are skipped and both signs are kept, so rows of 100, 0
                // and -20 give two details, for the first and third.
                if (row.getBigDecimal(fields[1]).signum() != 0) {
                    rows.add(new SettleDetailParam(bill.getLong("id"), row.getLong("id"), BigDecimal.ZERO, false));
                }
            }
        }
        // Ids that match no bill contribute nothing, so the list can come back empty and is sent
        // to the settle service as it is.
        return rows;
    }

    /**
     * Converts the parameters the same way settle converts its parameter: instances pass straight
     * through and anything else is mapped through JSON. The input order is kept.
     */
    private static List<AssignBillPushParam> params(List<?> paramList) {
        List<AssignBillPushParam> params = new ArrayList<>();
        for (Object param : paramList) {
            params.add(param instanceof AssignBillPushParam ? (AssignBillPushParam) param
                    : JSON.parseObject(JSON.toJSONString(param), AssignBillPushParam.class));
        }
        return params;
    }
}
