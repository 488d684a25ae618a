/*
 * Matches each payable bill against the invoices linked in its inventry rows. getInvoicePks lists
 * invoice ids from rows not yet used (i_usedamt zero) so the caller can load those invoices.
 * deductAmt then goes row by row, taking the available invoice amount off the bill through
 * deductFinBill and off the invoice through deductInvoice. Invoice objects are shared across bills
 * and rows, so an earlier deduction lowers what a later row referencing the same invoice can take.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description :自动占用开票金额处理服务
 */
@Deprecated
public class AutoAssignService extends AbstractAssignService {
    protected static final Log logger = LogFactory.getLog(AutoAssignService.class);

    /**
     * 获取应付单明细中可用已生成的扣减发票分录集合
     *
     * @param entities 应付单对象数组
     * @return 返回可用发票主键集合
     */
    @Override
    public List<Long> getInvoicePks(Object entities) {
        List<Long> invPks = new ArrayList<>(2);
        for (DynamicObject finApBill : (DynamicObject[]) entities) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            // Ids are concatenated across bills without removing duplicates.
            List<Long> pks = invEntries.stream().filter(invEntry -> BigDecimal.ZERO.compareTo(invEntry.getBigDecimal("i_usedamt")) == 0)
                    .map(invEntry -> invEntry.getLong("invid")).collect(Collectors.toList());
            invPks.addAll(pks);
        }

        return invPks;
    }

    /**
     * 扣减已开发票上的金额
     *
     * @param finbills 应付单
     * @param invoices 可用发票信息
     * @return 完成占用金额扣减的应付单和发票
     */
    @Override
    public Tuple<List<DynamicObject>, List<DynamicObject>> deductAmt(DynamicObject[] finbills, DynamicObject[] invoices) {
        List<DynamicObject> invoiceList = new ArrayList<>(invoices.length);
        for (DynamicObject finbill : finbills) {
            BigDecimal totalUsedAmt = BigDecimal.ZERO;
            DynamicObjectCollection invEntries = finbill.getDynamicObjectCollection("inventry");
            List<Long> invPks = invEntries.stream().map(invEntryRow -> invEntryRow.getLong("invid")).collect(Collectors.toList());
            // Only invoices referenced by this bill are indexed; when several share an id, the
            // first is used.
            Map<Long, List<DynamicObject>> invMap = Stream.of(invoices).filter(inv -> invPks.contains(inv.getLong("id")))
                    .collect(Collectors.groupingBy(inv -> inv.getLong("id")));
            for (DynamicObject invEntry : invEntries) {
                // Rows with a non-zero used amount are skipped.
                if (BigDecimal.ZERO.compareTo(invEntry.getBigDecimal("i_usedamt")) != 0) {
                    continue;
                }
                DynamicObject invoice = invMap.get(invEntry.getLong("invid")).get(0);
                BigDecimal unRelatedAmt = invoice.getBigDecimal("unrelatedamt");
                String srctype = invEntry.getString("i_srctype");
                // For source type "6" the row's own i_canuseamt is the available amount instead of
                // the invoice header's unrelatedamt; either way the chosen amount is then written
                // to i_canuseamt.
                if ("6".equals(srctype)) {
                    unRelatedAmt = invEntry.getBigDecimal("i_canuseamt");
                }
                invEntry.set("i_canuseamt", unRelatedAmt);
                logger.info("可占用金额为" + unRelatedAmt);

                BigDecimal usedAmt = deductFinBill(unRelatedAmt, finbill);
                logger.info("本次占用金额为" + usedAmt);
                invEntry.set("i_usedamt", usedAmt);
                deductInvoice(usedAmt, invoice);
                // An invoice used by several rows is added once per row.
                invoiceList.add(invoice);
                totalUsedAmt = totalUsedAmt.add(usedAmt);
            }
            // 回写主单上的占用金额
            finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(totalUsedAmt));
        }

        // Returns every input bill, whether or not any of its rows was processed.
        return Tuple.create(Arrays.asList(finbills), invoiceList);
    }


}
