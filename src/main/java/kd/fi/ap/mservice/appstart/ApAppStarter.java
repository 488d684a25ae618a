/*
 * At application start, installs implementations into the static hooks of ApInitializer so that
 * SDK-level callers reach this module's logic. It sets a report query service, then routes
 * settlement, assign-push and write-off hooks to the matching SDKServiceHelper methods. Begin and
 * end log markers bracket the assignments.
 */
package kd.fi.ap.mservice.appstart;

import java.util.List;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.mservice.appstart.impl.ArApReportQueryServiceImpl;
import kd.fi.arapcommon.helper.SDKServiceHelper;
import kd.sdk.fi.ap.ApInitializer;

public class ApAppStarter implements AppStarter {

    private static Log logger = LogFactory.getLog(ApAppStarter.class);

    /**
     * Each line overwrites a static field, so calling start again simply reinstalls the same
     * implementations.
     */
    public void start() {
        logger.info("ApAppStarter-start-begin");
        // Report queries from the SDK are answered by ArApReportQueryServiceImpl, a new instance
        // shared through this static field.
        ApInitializer.reportQueryService = new ArApReportQueryServiceImpl();
        ApInitializer.apPayNoAssignSettle = SDKServiceHelper::apPayNoAssignSettle;
        ApInitializer.apPayAssignSettle = SDKServiceHelper::apPayAssignSettle;
        ApInitializer.apArNoAssignSettle = SDKServiceHelper::apArNoAssignSettle;
        ApInitializer.apArAssignSettle=SDKServiceHelper::apArAssignSettle;
        ApInitializer.apSelfNoAssignSettle = SDKServiceHelper::apSelfNoAssignSettle;
        ApInitializer.apSelfAssignSettle = SDKServiceHelper::apSelfAssignSettle;
        ApInitializer.payRecNoAssignSettle = SDKServiceHelper::payRecNoAssignSettle;
        ApInitializer.payRecAssignSettle = SDKServiceHelper::payRecAssignSettle;
        ApInitializer.paySelfNoAssignSettle = SDKServiceHelper::paySelfNoAssignSettle;
        ApInitializer.paySelfAssignSettle = SDKServiceHelper::paySelfAssignSettle;
        ApInitializer.assignBillPushFinAp=SDKServiceHelper::assignBillPushFinAp;
        // Unlike the bill-level hooks, which are plain method references, each entry-level push
        // hook is a lambda. It casts the source entity and entry entity to String and the
        // parameter list to List before calling the typed SDKServiceHelper method.
        ApInitializer.assignBillEntryPushFinAp=(sourEntity, sourEntryEntity,paramList)->
                SDKServiceHelper.assignBillEntryPushFinAp((String) sourEntity,(String) sourEntryEntity,(List) paramList);
        ApInitializer.assignBillPushFinAr=SDKServiceHelper::assignBillPushFinAr;
        ApInitializer.assignBillEntryPushFinAr=(sourEntity, sourEntryEntity,paramList)->
                SDKServiceHelper.assignBillEntryPushFinAr((String) sourEntity,(String) sourEntryEntity,(List) paramList);
        ApInitializer.assignBillPushBusAp=SDKServiceHelper::assignBillPushBusAp;
        ApInitializer.assignBillEntryPushBusAp=(sourEntity, sourEntryEntity,paramList)->
                SDKServiceHelper.assignBillEntryPushBusAp((String) sourEntity,(String) sourEntryEntity,(List) paramList);
        ApInitializer.assignBillPushBusAr=SDKServiceHelper::assignBillPushBusAr;
        ApInitializer.assignBillEntryPushBusAr=(sourEntity, sourEntryEntity,paramList)->
                SDKServiceHelper.assignBillEntryPushBusAr((String) sourEntity,(String) sourEntryEntity,(List) paramList);
        // finApBillWriteOff and finArBillWriteOff cover bill-level write-off only. busAp and busAr
        // each get both a bill hook and an entry hook.
        ApInitializer.finApBillWriteOff=SDKServiceHelper::finApBillWriteOff;
        ApInitializer.finArBillWriteOff=SDKServiceHelper::finArBillWriteOff;
        ApInitializer.busApBillWoff=SDKServiceHelper::busApBillWoff;
        ApInitializer.busApEntryWoff=SDKServiceHelper::busApEntryWoff;
        ApInitializer.busArBillWoff=SDKServiceHelper::busArBillWoff;
        ApInitializer.busArEntryWoff=SDKServiceHelper::busArEntryWoff;

        logger.info("ApAppStarter-start-end");
    }
}
