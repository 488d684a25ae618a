/*
 * Links invoices to financial bills by splitting each invoice's unrelated amount across the given
 * bills in array order, with each bill's share coming from the inherited deductFinBill. Each
 * nonzero share lowers the bill's uninvoiced amount and is recorded on the bill's invoice entry
 * rows. The share is either added onto the row already holding that invoice or written into a new
 * row copied from the invoice's fields. The invoice's remaining amount shrinks after each bill, so
 * later bills are offered only what earlier ones left; invoices that gave any amount are then
 * reduced through the inherited deductInvoice, and both changed lists are returned.
 */
package kd.fi.ap.mservice.assign;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;

/**
 * <p>
 * 发票认领方式的业务处理
 */
@Deprecated
public class ManauAssignService extends AbstractAssignService {

    @Override
    public List<Long> getInvoicePks(Object jsonStr) {
        // Expects the argument to be a String holding a JSON array; any other argument type fails
        // the cast.
        return (List<Long>)JSONObject.parseObject((String)jsonStr, List.class);
    }

    @Override
    public Tuple<List<DynamicObject>, List<DynamicObject>> deductAmt(DynamicObject[] finbills, DynamicObject[] invoices) {
        Set<Long> idSet = new HashSet<>();
        List<DynamicObject> finList = new ArrayList<>();
        List<DynamicObject> invoiceList = new ArrayList<>();
        int i = 1;
        for (DynamicObject invoice : invoices) {
            //增值税发票扣减未用金额
            BigDecimal deductAmt = invoice.getBigDecimal("unrelatedamt");
            // Running total taken from this invoice across all bills, later passed to
            // deductInvoice.
            BigDecimal usedAmt = BigDecimal.ZERO;
            for (DynamicObject finbill : finbills) {
                BigDecimal c_usedAmt = deductFinBill(deductAmt, finbill);
                // A zero share leaves the bill's amounts and invoice rows untouched, though the
                // bill still goes into the returned bill list below.
                if(c_usedAmt.compareTo(BigDecimal.ZERO) != 0 ){
                    finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(c_usedAmt));
                    DynamicObjectCollection invEntrys = finbill.getDynamicObjectCollection("inventry");
                    // Rows are matched by invoice id, so a second share of the same invoice on the
                    // same bill is summed into one row instead of adding a duplicate row.
                    Optional<DynamicObject> hasExistInvRow = invEntrys.stream().filter(invRow -> invoice.getLong("id") == invRow.getLong("invid")).findFirst();
                    if (hasExistInvRow.isPresent()) {
                        DynamicObject invEntry = hasExistInvRow.get();
                        //i_usedamt：本次扣减金额
                        invEntry.set("i_usedamt", c_usedAmt.add(invEntry.getBigDecimal("i_usedamt")));
                    } else {
                        // The new row follows this bill's own rows: 3 existing rows give seq 4.
                        i = invEntrys.size() + 1;
                        DynamicObject invEntry = new DynamicObject(invEntrys.getDynamicObjectType());
                        invEntry.set("seq", i);
                        invEntry.set("invid", invoice.getPkValue());
                        //i_canuseamt：发票未关联金额
                        invEntry.set("i_canuseamt", deductAmt);
                        invEntry.set("i_usedamt", c_usedAmt);
                        //发票
                        BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
                        BigDecimal tax = invoice.getBigDecimal("tax");
                        // Net amount is total less tax, e.g. 113 - 13 = 100.
                        BigDecimal amount = priceTaxTotal.subtract(tax);
                        invEntry.set("i_invoicetype", invoice.getString("invoicetype"));
                        invEntry.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                        invEntry.set("i_invoicecode", invoice.getString("invoicecode"));
                        invEntry.set("i_invoiceno", invoice.getString("invoiceno"));
                        invEntry.set("i_invoicedate", invoice.getDate("issuedate"));
                        invEntry.set("i_pricetaxtotal", priceTaxTotal);
                        invEntry.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                        invEntry.set("i_tax", tax);
                        invEntry.set("i_amount", amount);
                        invEntry.set("i_asstactname", invoice.getString("asstactname"));
                        invEntry.set("i_buyername", invoice.getString("buyername"));
                        invEntry.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                        invEntry.set("i_remark", invoice.getString("remark"));
                        invEntry.set("i_srctype", InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                        invEntry.set("i_billno", invoice.getString("billno"));
                        // Bill status C marks the row as supplementary with "1"; any other status
                        // gives "0".
                        invEntry.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0");
                        invEntry.set("i_serialno", invoice.getString("serialno"));
                        invEntry.set("i_currency", invoice.getDynamicObject("currency"));
                        invEntry.set("isprepayinv", "ap_payapply".equals(invoice.getString("businesssource")));
                        invEntrys.add(invEntry);
                        //发票分录序号
                        i++;
                    }
                }
                // The primary key must be a Long; the id set keeps each bill once in the result
                // even when several invoices touch it.
                long finPk = (Long)finbill.getPkValue();
                if(idSet.add(finPk)){
                    finList.add(finbill);
                }
                usedAmt = usedAmt.add(c_usedAmt);
                // Example: unrelated amount 100 and bill A takes 60, so bill B is offered 40, and
                // usedAmt ends at 100 if B takes all 40.
                deductAmt = deductAmt.subtract(c_usedAmt);
            }
            // Invoices that gave nothing to any bill are not reduced and are left out of the
            // returned invoice list.
            if (usedAmt.compareTo(BigDecimal.ZERO) != 0){
                //发票未用总额扣减
                deductInvoice(usedAmt, invoice);
                invoiceList.add(invoice);
            }
        }
        // The first element holds the bills and the second holds the invoices that were used.
        return Tuple.create(finList, invoiceList);
    }

}
