package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

/**
 * One goods line of an invoice from the invoice cloud. taxRate is a fraction (0.13 means 13%).
 */
public class InvoiceItemVO {

    private String goodsName;
    private BigDecimal detailAmount;
    private BigDecimal taxAmount;
    private BigDecimal taxRate;

    public InvoiceItemVO() {
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
}
