/*
 * Collects, for each payable bill, the ids of its invoice-entry rows that appear in the configured
 * delete list, and hands that map to the invoice-row delete service obtained from the service
 * factory. initDelParam must be called first, because delApInvEntrys reads the stored parameter
 * for the row ids, app number and view flag.
 */
package kd.fi.ap.mservice.assign;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * @Description :应付开票关系删除服务类
 */
@Deprecated
public class ApDeleteInvEntryService {

    private ApInvDeleteParam apInvDeleteParam;

    public void initDelParam(ApInvDeleteParam delParam) {
        this.apInvDeleteParam = delParam;
    }

    public void delApInvEntrys(DynamicObject[] apBills) {
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        for (DynamicObject apBill : apBills) {
            long billId = apBill.getLong("id");
            // A set, so an invoice id repeated on one bill is listed once.
            Set<Long> deleteRowInvIds = new HashSet<>(8);
            DynamicObjectCollection invEntry = apBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (apInvDeleteParam.getDelRowIds().contains(invId)) {
                    deleteRowInvIds.add(invId);
                }
            }
            // Every bill gets an entry even when none of its rows match; a repeated bill id keeps
            // the later set.
            bill4InvoiceMap.put(billId, deleteRowInvIds);
        }

        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // billClose is the inverse of isByView.
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setAppId(apInvDeleteParam.getAppNumber()).setBillClose(!apInvDeleteParam.isByView());

        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }


}
