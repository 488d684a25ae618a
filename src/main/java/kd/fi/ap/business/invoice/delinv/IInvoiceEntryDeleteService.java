/*
 * Contract for removing invoice rows from bills, keyed bill to invoices.
 */
package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除单据上的发票分录。
 */
public interface IInvoiceEntryDeleteService {

    void deleteInvoiceRow(InvEntryDeleteParam param);

}
