/*
 * Tests how SettleServiceHelper finds prepaid bills, pay bills and payables that share a core bill
 * number or a contract number with given bills or orgs. A one-time seed saves two payment types,
 * four payables, five paid bills and five pay bills. Most of them differ from a matching bill in
 * one field, such as status, payment type, org, core bill or unsettled amount, so each assertion
 * pins exactly which ids are picked. Results come back as id sets keyed by a settle-model value or
 * by org.
 */
package kd.fi.ap.mservice.helper;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleServiceHelperTest {

    /**
     * Every seeded id is an offset from BASE, so ids(21) in the assertions means paid bill BASE +
     * 21. ORG1 and ORG2 are the two orgs, and PREPAY and NOT_PREPAY are the two payment types.
     */
    private static final long BASE = 7250000L;
    private static final long ORG1 = BASE + 1;
    private static final long ORG2 = BASE + 2;
    private static final long PREPAY = BASE + 3;
    private static final long NOT_PREPAY = BASE + 4;

    /**
     * The payables passed as input to the paid-bill and pay-bill lookups: ap1 in ORG1 and ap2 in
     * ORG2, both in status C.
     */
    private static List<DynamicObject> payables;

    private static DynamicObject prepaid(String entity, long id, String status, long paymentType, long org) {
        return bill(entity, id, "billstatus", status, "paymenttype", paymentType, "org", org);
    }

    @BeforeAll
    public static void seed() {
        // PREPAY is saved as a part-payment type and NOT_PREPAY is not, so paid bill 23 differs
        // from 21 only in its payment type.
        save(bill("bd_paymenttype", PREPAY, "ispartpayment", true), bill("bd_paymenttype", NOT_PREPAY, "ispartpayment", false));
        // Payables 11 and 12 both carry core bill PO-25-1 and contract CON-25-1, in different
        // orgs. 13 is in status B and 14 has no unsettled amount, and neither appears in any
        // expected result.
        DynamicObject ap1 = bill("ap_finapbill", BASE + 11, "billstatus", "C", "org", ORG1);
        // The first row also carries an entry sequence and the contract number; the second row
        // brings a second core bill, PO-25-2.
        row(ap1, "detailentry", "corebillno", "PO-25-1", "corebillentryseq", "1", "e_conbillnumber", "CON-25-1", "unsettleamt", 10);
        row(ap1, "detailentry", "corebillno", "PO-25-2", "unsettleamt", 10);
        DynamicObject ap2 = bill("ap_finapbill", BASE + 12, "billstatus", "C", "org", ORG2);
        row(ap2, "detailentry", "corebillno", "PO-25-1", "e_conbillnumber", "CON-25-1", "unsettleamt", 10);
        DynamicObject ap3 = bill("ap_finapbill", BASE + 13, "billstatus", "B", "org", ORG1);
        row(ap3, "detailentry", "corebillno", "PO-25-1", "unsettleamt", 10);
        DynamicObject ap4 = bill("ap_finapbill", BASE + 14, "billstatus", "C", "org", ORG1);
        row(ap4, "detailentry", "corebillno", "PO-25-1", "e_conbillnumber", "CON-25-1");
        save(ap1, ap2, ap3, ap4);
        payables = Arrays.asList(ap1, ap2);

        // Paid bills 22 to 25 each differ from 21 in one field: status A, the non-part-payment
        // type, no unsettled amount, and core bill PO-25-2. Only 21 is expected.
        DynamicObject[] paid = {prepaid("ap_paidbill", BASE + 21, "C", PREPAY, ORG1), prepaid("ap_paidbill", BASE + 22, "A", PREPAY, ORG1),
            prepaid("ap_paidbill", BASE + 23, "C", NOT_PREPAY, ORG1), prepaid("ap_paidbill", BASE + 24, "C", PREPAY, ORG1),
            prepaid("ap_paidbill", BASE + 25, "C", PREPAY, ORG1)};
        for (int i = 0; i < 3; i++) {
            row(paid[i], "entry", "e_corebillno", "PO-25-1", "e_unsettledamt", 10);
        }
        row(paid[3], "entry", "e_corebillno", "PO-25-1");
        row(paid[4], "entry", "e_corebillno", "PO-25-2", "e_unsettledamt", 10);
        save(paid);

        DynamicObject[] pays = {prepaid("cas_paybill", BASE + 31, "D", PREPAY, ORG1), prepaid("cas_paybill", BASE + 32, "F", PREPAY, ORG1),
            prepaid("cas_paybill", BASE + 33, "C", PREPAY, ORG1), prepaid("cas_paybill", BASE + 34, "I", PREPAY, ORG1),
            prepaid("cas_paybill", BASE + 35, "D", PREPAY, ORG1)};
        row(pays[0], "entry", "settleorg", ORG1, "e_corebillno", "PO-25-1", "e_unsettledamt", 10);
        row(pays[1], "entry", "settleorg", ORG2, "e_corebillno", "PO-25-1", "e_unsettledamt", 10);
        row(pays[2], "entry", "settleorg", ORG1, "e_corebillno", "PO-25-1", "conbillnumber", "CON-25-1", "e_unsettledamt", 10);
        row(pays[3], "entry", "settleorg", ORG1, "conbillnumber", "CON-25-1", "e_corebilltype", "pm_purorderbill",
                "e_corebillno", "PO-25-9", "e_unsettledamt", 10);
        row(pays[4], "entry", "settleorg", ORG2, "conbillnumber", "CON-25-1", "e_corebilltype", "conm_purcontract",
                "e_unsettledamt", 10);
        save(pays);
    }

    /**
     * Turns offsets into seeded ids, so ids(31, 32) is {BASE + 31, BASE + 32}.
     */
    private static Set<Long> ids(long... offsets) {
        Set<Long> ids = new HashSet<>();
        for (long offset : offsets) {
            ids.add(BASE + offset);
        }
        return ids;
    }

    @Test
    public void prepaymentsOfThePayablesCoreBillsAreGroupedBySettleModel() {
        Map<Long, Map<String, Object>> params = new HashMap<>();
        // Only ORG1 gets a parameter map, with ap_003 set to 2.
        params.put(ORG1, Collections.singletonMap("ap_003", "2"));
        // Of the paid bills only 21 is returned, under key 2, the value set for ORG1, where 21
        // belongs.
        assertEquals(Collections.singletonMap("2", ids(21)), SettleServiceHelper.getPaidBillIdsByCoreBill(payables, params));
        // With no parameters the key is 1. Pay bills 31 and 32 are found through core bill PO-25-1
        // of the payables, 32 even though it settles in ORG2, while 33, in status C, is not.
        assertEquals(Collections.singletonMap("1", ids(31, 32)), SettleServiceHelper.getPayBillIdsByCoreBill(payables, new HashMap<>()));
        // The lookup by contract CON-25-1 returns only 35, under key 1 rather than ORG1's 2. 35
        // settles in ORG2, which has no entry in params, and 34, in status I, is left out.
        assertEquals(Collections.singletonMap("1", ids(35)), SettleServiceHelper.getPayBillIdsByConBill(payables, params));
    }

    @Test
    public void payablesOfCoreBillsAndContractsAreGroupedByOrg() {
        Map<Long, Set<Long>> byCoreBill = new HashMap<>();
        byCoreBill.put(ORG1, ids(11));
        byCoreBill.put(ORG2, ids(12));
        // An empty org set is given and both orgs come back. Payables 13 (status B) and 14 (no
        // unsettled amount) are left out.
        assertEquals(byCoreBill, SettleServiceHelper.getFinApBillIdsByCoreBill(new HashSet<>(), Collections.singleton("PO-25-1")));
        // Restricted to ORG2, only 12 is returned, though 11 in ORG1 has the same contract.
        assertEquals(Collections.singletonMap(ORG2, ids(12)),
                SettleServiceHelper.getFinApBillIdsByConBill(Collections.singleton(ORG2), Collections.singleton("CON-25-1")));
        // From pay bill 31, whose row settles in ORG1 with core bill PO-25-1, only payable 11 in
        // ORG1 is expected, not 12 in ORG2 with the same core bill.
        assertEquals(ids(11), SettleServiceHelper.getFinApBillIdsByCoreBill(ids(31)));
    }
}
