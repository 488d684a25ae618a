/*
 * Parameter holder whose setters return this so calls can be chained; only the bill-to-invoice map
 * has a getter.
 */
package kd.fi.ap.business.pojo;

import java.util.Map;
import java.util.Set;

/**
 * 删除发票分录入参：单据id对应要删除的发票id。
 */
public class InvEntryDeleteParam {

    /**
     * FinApInvoiceEntryDeleteService loads bills by these keys and invoices by the union of the
     * values.
     */
    private Map<Long, Set<Long>> bill4InvoiceMap;
    private String appId;
    private boolean billClose;

    public Map<Long, Set<Long>> getBill4InvoiceMap() {
        return bill4InvoiceMap;
    }

    public InvEntryDeleteParam setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
        this.bill4InvoiceMap = bill4InvoiceMap;
        return this;
    }

    public InvEntryDeleteParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public InvEntryDeleteParam setBillClose(boolean billClose) {
        this.billClose = billClose;
        return this;
    }

}
