/*
 * Settles a finance payable against a finance receivable through the "aparsettle" settle service
 * and checks the saved settle record and the open amounts left on both bills.
 */
package kd.fi.ap.mservice.api.settle;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.Seed;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * Payables against receivables through the settle API.
 */
public class ApArSettleServiceImplTest {

    private static final long BASE = 5700000L;

    @Test
    public void assignSettleSettlesTheGivenRowsAndAmountOnTheReceivablesPlanRowsByItsOrgParameter() {
        DynamicObject ap = Seed.bill("ap_finapbill", BASE + 1, "org", BASE, "unsettleamount", 100);
        Seed.row(ap, "detailentry", "id", BASE + 11, "unsettleamt", 100);
        DynamicObject ar = Seed.bill("ar_finarbill", BASE + 2, "org", BASE, "unsettleamount", 80);
        Seed.row(ar, "entry", "id", BASE + 21, "e_unsettleamt", 80);
        Seed.row(ar, "planentity", "id", BASE + 22, "unplansettleamt", 80);
        // Settle parameter 2 for this org, stored as a bos_parameter with form id "ar". The row
        // named on the receivable side is a plan row, so the record's entry must name
        // "planentity".
        Seed.save(ap, ar, Seed.bill("bos_parameter", BASE + 3, "formid", "ar", "orgid", BASE, "data", "{\"ar_settleparam\": 2}"));

        // Main rows come from the payable and assistant rows from the receivable. Each side offers
        // 50, which is less than both the payable's 100 and the receivable's 80.
        AssignSettleParam param = new AssignSettleParam(BASE, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
        param.getMainDetailParamList().add(new SettleDetailParam(BASE + 1, BASE + 11, new BigDecimal(50), true));
        param.getAsstDetailParamList().add(new SettleDetailParam(BASE + 2, BASE + 22, new BigDecimal(50), true));
        SettleResult result = ArApServiceAPIFactory.getSettleService("aparsettle").assignSettle(param);

        assertEquals(1, result.getSettleRecordPKs().size());
        DynamicObject record = load("ap_settlerecord", (Long) result.getSettleRecordPKs().get(0));
        assertEquals("aparsettle", record.getString("settlerelation"));
        assertAmt(50, record.getBigDecimal("totalsettleamt"));
        assertEquals("planentity", record.getDynamicObjectCollection("entry").get(0).getString("e_settleentry"));
        // 100 - 50 leaves 50 open on the payable.
        assertAmt(50, load("ap_finapbill", BASE + 1).getBigDecimal("unsettleamount"));
        DynamicObject settledAr = load("ar_finarbill", BASE + 2);
        // The plan row gets the 50 as settled, and the receivable's detail row and header drop
        // from 80 to 80 - 50 = 30.
        assertAmt(50, settledAr.getDynamicObjectCollection("planentity").get(0).getBigDecimal("plansettledamt"));
        assertAmt(30, settledAr.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettleamt"));
        assertAmt(30, settledAr.getBigDecimal("unsettleamount"));
    }
}
