// Stand-in for the supply-chain apps' shared order/contract amount logic: over-pay figures and prepaid write-back.
package kd.scmc.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CoreBillAmounts {

    /** Per bill: over-pay flag, invoice supplier, settle currency, prepay amount and per-row settle org and amount. */
    public static List<Map<String, Object>> overPayInfo(String entity, Map<Long, Set<Long>> billIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter("id", "in", billIds.keySet())})) {
            Map<String, Object> info = new HashMap<>();
            info.put("billid", bill.getLong("id"));
            info.put("isallowoverpay", bill.getBoolean("isallowoverpay"));
            info.put("invoicesupplier", bill.getLong("invoicesupplier.id"));
            info.put("settlecurrency", bill.getLong("settlecurrency.id"));
            info.put("sumprepayamount", bill.getBigDecimal("payamount"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                Map<String, Object> rowInfo = new HashMap<>();
                rowInfo.put("settleorg", row.getLong("settleorg.id"));
                rowInfo.put("amountandtax", row.getBigDecimal("amountandtax"));
                if (row.containsProperty("conbillid") && row.getLong("conbillid") != 0L) {
                    putContract(rowInfo, BusinessDataServiceHelper.loadSingle(row.getLong("conbillid"), "conm_purcontract"));
                }
                rows.add(rowInfo);
            }
            info.put("entryinfo", rows);
            result.add(info);
        }
        return result;
    }

    /** An order row's contract: id, settle currency, prepay and over-pay flags, price-tax total. */
    private static void putContract(Map<String, Object> rowInfo, DynamicObject contract) {
        rowInfo.put("conbillid", contract.getLong("id"));
        rowInfo.put("consettlecurrency", contract.getLong("settlecurrency.id"));
        rowInfo.put("conhasprepay", contract.getBoolean("hasprepay"));
        rowInfo.put("conisallowoverpay", contract.getBoolean("isallowoverpay"));
        rowInfo.put("consumamountandtax", contract.getBigDecimal("totalallamount"));
    }

    /** Adds each successful payment's amount to the bill's and the row's paid amounts. */
    public static void writeBackPrePaid(String entity, List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            if (!Boolean.TRUE.equals(param.get("issuccess"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.get("mainBillID"), entity);
            BigDecimal amount = (BigDecimal) param.get("amount");
            bill.set("paidallamount", bill.getBigDecimal("paidallamount").add(amount));
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (row.getLong("id") == ((Number) param.get("mainBillEntryID")).longValue()) {
                    row.set("paidamount", row.getBigDecimal("paidamount").add(amount));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
