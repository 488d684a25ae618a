/*
 * Holds one invoice as plain mutable state: every field starts null except items, and each setter
 * stores exactly the value it receives, with no check or conversion. Because nothing here
 * validates anything, callers must expect null amounts, null names and strings in whatever form
 * they were set.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An invoice as the invoice cloud returns it. canBeDeduction is "1" for a tax-deductible invoice.
 */
public class InvoiceVO {

    private String serialNo;
    /**
     * The raw type code; InvoiceType.getValue hands it back unchanged, and
     * InvoiceTypeHelper.getInvoiceTypePKMap keys its map by invoice-type number.
     */
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Kept as a string as received; nothing here parses the date or checks its format.
     */
    private String invoiceDate;
    /**
     * No scale is set on these amounts here, and each stays null until its setter is called.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal taxAmount;
    private BigDecimal totalAmount;
    private String salerName;
    private String buyerName;
    private String canBeDeduction;
    private String remark;
    /**
     * Starts as an empty list, so getItems gives a non-null list unless setItems is called with
     * null.
     */
    private List<InvoiceItemVO> items = new ArrayList<>();

    public InvoiceVO() {
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(String canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the live list, so adding items to it changes this invoice.
     */
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getItems.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }
}
