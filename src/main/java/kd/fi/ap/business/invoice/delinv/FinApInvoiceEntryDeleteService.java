/*
 * Removes invoice rows from payable bills and hands each row's used amount back to both sides. The
 * bill's detail rows and header uninvoiced amount grow by it, and so do the invoice's rows and
 * header unrelated amount. All invoices named for any bill are loaded once into a map keyed by id,
 * each bill's invoice rows are then walked, and bills are saved before invoices.
 */
package kd.fi.ap.business.invoice.delinv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除应付单上的发票分录：分录的占用金额退回应付单（未开票金额）和发票（未关联金额）。
 */
public class FinApInvoiceEntryDeleteService implements IInvoiceEntryDeleteService {

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam param) {
        Map<Long, Set<Long>> bill4InvoiceMap = param.getBill4InvoiceMap();
        // Invoice ids from every bill are merged so one query loads them all. An invoice named for
        // two bills is one shared object, so the give-backs from both bills add up on it.
        Set<Long> invIds = new HashSet<>(8);
        bill4InvoiceMap.values().forEach(invIds::addAll);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
        for (DynamicObject invoice : BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,entry",
                new QFilter[]{new QFilter("id", "in", invIds)})) {
            invoiceMap.put(invoice.getLong("id"), invoice);
        }
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", "id,uninvoicedamt,detailentry,inventry",
                new QFilter[]{new QFilter("id", "in", bill4InvoiceMap.keySet())});
        for (DynamicObject apBill : apBills) {
            // Bills were loaded by the map's keys, so each loaded bill finds its set of invoice
            // ids here.
            Set<Long> delInvIds = bill4InvoiceMap.get(apBill.getLong("id"));
            BigDecimal totalBackAmt = BigDecimal.ZERO;
            Iterator<DynamicObject> invRows = apBill.getDynamicObjectCollection("inventry").iterator();
            while (invRows.hasNext()) {
                DynamicObject invRow = invRows.next();
                if (!delInvIds.contains(invRow.getLong("invid"))) {
                    continue;
                }
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                // The same usedAmt is returned on both sides, and giveBack spreads it over the
                // rows in their order.
                giveBack(usedAmt, apBill.getDynamicObjectCollection("detailentry"), "e_uninvoicedamt", "e_invoicedamt");
                giveBack(usedAmt, invoice.getDynamicObjectCollection("entry"), "e_unrelatedamt", "e_relatedamt");
                invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(usedAmt));
                totalBackAmt = totalBackAmt.add(usedAmt);
                // Removing through the iterator drops the row from the bill's collection while it
                // is being walked.
                invRows.remove();
            }
            // The header is raised once per bill by the sum of removed rows. For example, removed
            // rows of 30 and 20 raise uninvoicedamt by 50.
            apBill.set("uninvoicedamt", apBill.getBigDecimal("uninvoicedamt").add(totalBackAmt));
        }
        SaveServiceHelper.save(apBills);
        SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Moves the amount from the rows' done field back to their open field, row by row, as far as each row has it.
     */
    private void giveBack(BigDecimal amt, DynamicObjectCollection rows, String openField, String doneField) {
        for (DynamicObject row : rows) {
            // The loop stops once the amount is used up, and later rows are left untouched.
            if (amt.signum() == 0) {
                break;
            }
            BigDecimal done = row.getBigDecimal(doneField);
            // Each row gives back at most its done amount, compared by magnitude so negative
            // amounts work too. For example, 100 over rows with done 60 and 70: the first row
            // gives 60 (done 0, 40 left), the second gives 40 (done 30, 0 left).
            BigDecimal back = done.abs().compareTo(amt.abs()) >= 0 ? amt : done;
            row.set(openField, row.getBigDecimal(openField).add(back));
            row.set(doneField, done.subtract(back));
            amt = amt.subtract(back);
        }
    }
}
