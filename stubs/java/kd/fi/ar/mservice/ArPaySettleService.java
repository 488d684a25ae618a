// Stand-in for the AR app's arpaysettle service: settles the audited receivables that payments were pushed from against those payments.
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArPaySettleService {

    /** Settles through the arpaysettle template (receivables main, payments assistant); record ids go to the scheme. */
    public Object batchAutoSettle(DynamicObject[] payBills, Boolean isMain, SettleSchemeVO scheme) {
        List<Long> payIds = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            payIds.add(payBill.getLong("id"));
        }
        List<Long> arIds = new ArrayList<>();
        for (DynamicObject link : BotpService.links(true, "cas_paybill", payIds)) {
            if ("ar_finarbill".equals(link.getString("srcentity"))) {
                arIds.add(link.getLong("srcbillid"));
            }
        }
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", "id", new QFilter[]{new QFilter("id", "in", arIds), new QFilter("billstatus", "=", "C")});
        if (arBills.length > 0) {
            scheme.setOnlyByBotp(true);
            SettleServiceFactory.getService(SettleRelationEnum.ARPAYSETTLE.getValue())
                    .settle(arBills, payBills, scheme, SettleTypeEnum.AUTO.getValue());
        }
        return scheme.getRecordPks();
    }
}
