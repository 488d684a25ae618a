/*
 * Links one invoice to one payable bill. ManauAssignService deducts the requested amount from the
 * bill, and the amount it reports as used is then deducted from the invoice and from the bill's
 * header uninvoiced amount. A supplier-coordination invoice row recording that amount is added to
 * the bill, and bill and invoice are saved in one call.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.mservice.assign.AbstractAssignService;
import kd.fi.ap.mservice.assign.ManauAssignService;

/**
 * 发票协同：参数 invoiceid 的发票以 amount 金额关联到 finapbillid 的应付单（以应付单未开票金额为限），
 * 应付单增加一行来源为供应商协同的发票分录。
 */
public class CoordinationInvoiceServiceImpl implements CoordinationInvoiceService {

    @Override
    public void coordinationInvoice(Map<String, Object> param) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(param.get("invoiceid"), "ap_invoice");
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(param.get("finapbillid"), "ap_finapbill");
        AbstractAssignService assignService = new ManauAssignService();
        // The amount is parsed from its toString, so a Number or a numeric String both work. The
        // returned usedAmt, not the requested amount, drives every later step.
        BigDecimal usedAmt = assignService.deductFinBill(new BigDecimal(param.get("amount").toString()), finApBill);
        assignService.deductInvoice(usedAmt, invoice);
        // The header uninvoicedamt drops by the same usedAmt that the new invoice row records.
        finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").subtract(usedAmt));
        // The new row copies the invoice's code, number and tax-inclusive total, so the bill shows
        // them without reloading the invoice.
        DynamicObject invRow = finApBill.getDynamicObjectCollection("inventry").addNew();
        invRow.set("invid", invoice.getPkValue());
        invRow.set("i_usedamt", usedAmt);
        invRow.set("i_srctype", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
        invRow.set("i_invoicecode", invoice.getString("invoicecode"));
        invRow.set("i_invoiceno", invoice.getString("invoiceno"));
        invRow.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        // Both objects are saved only after every change to them is made.
        SaveServiceHelper.save(new DynamicObject[]{finApBill, invoice});
    }
}
