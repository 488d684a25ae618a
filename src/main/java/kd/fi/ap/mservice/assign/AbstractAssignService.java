/*
 * Base for services that match payable bills against invoices. Subclasses pick invoice ids and
 * drive deductAmt, while the shared deductFinBill and deductInvoice move an amount between the
 * open-amount fields of bill and invoice rows. deductFinBill runs first and returns the amount
 * actually taken from the bill; that amount is then passed to deductInvoice, so both documents
 * change by the same figure. Both mutate the passed DynamicObjects in place and save nothing.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description :抽象的分摊服务类
 */
@Deprecated
public abstract class AbstractAssignService {

    /**
     * 获取应付单明细中可用已生成的扣减发票分录集合
     *
     * @param entities 应付单对象数组
     * @return 返回可用发票主键集合
     */
    public abstract List<Long> getInvoicePks(Object entities);

    /**
     * 扣减已开发票上的金额
     *
     * @param finbills 应付单
     * @param invoices 可用发票信息
     * @return 完成占用金额扣减的应付单和发票
     */
    public abstract Tuple<List<DynamicObject>, List<DynamicObject>> deductAmt(DynamicObject[] finbills, DynamicObject[] invoices);

    /**
     * 扣减应付单可占用金额
     *
     * @param deductAmt 待扣减金额
     * @param finbill   应付单
     * @return 本次占用金额
     */
    public BigDecimal deductFinBill(BigDecimal deductAmt, DynamicObject finbill) {
        // Clears opposite-sign rows first, then consumes same-sign rows in entry order. Example:
        // deductAmt 100, row A total −30 with −30 open, row B total 200 with 200 open. Pass one
        // empties A, so deductAmt becomes 130 and negativeAmt −30. Pass two skips A and takes 130
        // from B (open 70, invoiced 130). The result is 130 + (−30) = 100.
        BigDecimal usedAmt = BigDecimal.ZERO;
        DynamicObjectCollection entry = finbill.getDynamicObjectCollection("detailentry");

        // 1、若存在红负蓝正，优先扣减
        // 负的应付可用金额，最后合并处理
        BigDecimal negativeAmt = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt");
            // Rows with nothing open neither change the amount nor count toward negativeAmt.
            if (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            if (isNegativeRow(deductAmt, priceTaxTotal)) {
                row.set("e_uninvoicedamt", BigDecimal.ZERO);
                row.set("e_invoicedamt", priceTaxTotal);
                // Absorbing an opposite-sign row enlarges the amount to take from same-sign rows,
                // since its open amount offsets the deduction.
                deductAmt = deductAmt.add(uninvoicedAmt.negate());
                negativeAmt = negativeAmt.add(uninvoicedAmt);
            }
        }

        for (DynamicObject detail : entry) {
            BigDecimal applyAmt = detail.getBigDecimal("e_uninvoicedamt");
            BigDecimal rowPriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
            if (isNegativeRow(deductAmt, rowPriceTaxTotal)) {
                continue;
            } else if (applyAmt.abs().compareTo(deductAmt.abs()) >= 0) {
                detail.set("e_uninvoicedamt", applyAmt.subtract(deductAmt));
                detail.set("e_invoicedamt", rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                usedAmt = usedAmt.add(deductAmt);
                break;
            } else if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                detail.set("e_uninvoicedamt", applyAmt.subtract(applyAmt));
                detail.set("e_invoicedamt", rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                deductAmt = deductAmt.subtract(applyAmt);
                usedAmt = usedAmt.add(applyAmt);
            }
        }
        // Adds negativeAmt back, so the result is the net amount taken: same-sign consumption plus
        // the opposite-sign rows cleared.
        usedAmt = usedAmt.subtract(negativeAmt.negate());
        return usedAmt;
    }


    /**
     * True only when the two values have strictly opposite signs; a zero on either side gives
     * false.
     */
    private boolean isNegativeRow(BigDecimal deductAmt, BigDecimal priceTaxTotal) {
        return (deductAmt.compareTo(BigDecimal.ZERO) > 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) < 0)
                || (deductAmt.compareTo(BigDecimal.ZERO) < 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * 扣减发票上的金额
     *
     * @param usedAmt 本次占用金额
     * @param invoice 发票
     */
    public void deductInvoice(BigDecimal usedAmt, DynamicObject invoice) {
        // Walks invoice rows in order, taking from e_unrelatedamt the same way bill rows are
        // consumed, and keeps e_relatedamt equal to the row total minus the open part.
        BigDecimal decompAmt = usedAmt;
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject detail : entries) {
            BigDecimal applyAmt = detail.getBigDecimal("e_unrelatedamt");
            if (applyAmt.abs().compareTo(decompAmt.abs()) >= 0) {
                detail.set("e_unrelatedamt", applyAmt.subtract(decompAmt));
                detail.set("e_relatedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                break;
            } else if (applyAmt.abs().compareTo(decompAmt.abs()) < 0) {
                detail.set("e_unrelatedamt", applyAmt.subtract(applyAmt));
                detail.set("e_relatedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
        // 回写主单上的占用金额
        invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
    }


}
