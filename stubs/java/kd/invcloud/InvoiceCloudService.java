// Stand-in for the invoice cloud's invoice query: answers, as JSON, from the invoices kept in the entity invcloud_invoice.
package kd.invcloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class InvoiceCloudService {

    /** The invoices of the org with the given serial numbers, as a JSON array of invoices with their items. */
    public static String queryInvoices(long orgId, List<String> serialNos) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject inv : ORM.load("invcloud_invoice", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("serialno", "in", serialNos)}, null)) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("serialNo", inv.getString("serialno"));
            json.put("invoiceType", inv.getString("invoicetype"));
            json.put("invoiceCode", inv.getString("invoicecode"));
            json.put("invoiceNo", inv.getString("invoiceno"));
            json.put("invoiceDate", inv.getDate("invoicedate") == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(inv.getDate("invoicedate")));
            json.put("invoiceAmount", inv.getBigDecimal("invoiceamount"));
            json.put("taxAmount", inv.getBigDecimal("taxamount"));
            json.put("totalAmount", inv.getBigDecimal("totalamount"));
            json.put("salerName", inv.getString("salername"));
            json.put("buyerName", inv.getString("buyername"));
            json.put("canBeDeduction", inv.getString("canbededuction"));
            json.put("remark", inv.getString("remark"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject row : inv.getDynamicObjectCollection("items")) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("goodsName", row.getString("goodsname"));
                item.put("detailAmount", row.getBigDecimal("detailamount"));
                item.put("taxAmount", row.getBigDecimal("taxamount"));
                item.put("taxRate", row.getBigDecimal("taxrate"));
                items.add(item);
            }
            json.put("items", items);
            result.add(json);
        }
        return JSON.toJSONString(result);
    }
}
