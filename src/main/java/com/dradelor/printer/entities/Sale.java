/*
 * Holds one sale as flat strings: identifiers, payment, staff, timestamps, a copy of the store's
 * details and the list of its SaleItem lines. Amounts stay as text, and SaleMapper parses them
 * when it builds a receipt. The constructor fills the core and store fields. zraReceiptJson,
 * customerOwes and customerName start as null and are set only through their setters, so callers
 * must set them after construction for them to reach the receipt.
 */
package com.dradelor.printer.entities;

import java.util.List;

public class Sale {
    /**
     * Raw fiscal JSON read by SaleMapper.fiscal; null, blank text or the text null means the
     * receipt gets no fiscal block.
     */
    private String zraReceiptJson;
    private String saleId;
    private String storeId;
    private String saleType;
    private String customerId;
    private String paymentMethod;
    /**
     * Decimal text; SaleMapper turns null or unparseable values into 0.
     */
    private String amountPaid;
    private String amountPaidAt;
    private String saleMadeBy;
    /**
     * Of the two staff fields, SaleMapper carries only this one onto the receipt.
     */
    private String saleMadeByPerson;
    /**
     * Passed to the receipt as text, with no date parsing.
     */
    private String saleCreatedAt;
    private String saleUpdatedAt;
    /**
     * Must be non-null for toString and SaleMapper.toReceiptData, because both iterate it; the
     * constructor keeps the caller's list reference.
     */
    private List<SaleItem> saleItems;
    /**
     * These store fields are copied onto the sale so that a receipt can be built from the Sale
     * alone; unlike Store, there is no phone or email here.
     */
    private String storeName;
    private String storeCountry;
    private String storeCurrency;
    private String storeAddress;
    private String storeDescription;
    /**
     * Passed unchanged into the receipt's store part.
     */
    private String storeTpin;
    /** Set from the sale JSON when present; null otherwise. */
    private String customerOwes;
    /** Set from the caller's customerName extra; null otherwise. */
    private String customerName;

    /**
     * Builds a newline-separated, labelled dump of the core and store fields, followed by one line
     * per item. SaleItem declares no toString of its own, so each item line comes from the
     * inherited Object version. Fields outside this list, such as storeTpin and customerName, are
     * left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sale ID: ").append(saleId).append("\n");
        sb.append("Store ID: ").append(storeId).append("\n");
        sb.append("Sale Type: ").append(saleType).append("\n");
        sb.append("Customer ID: ").append(customerId).append("\n");
        sb.append("Payment Method: ").append(paymentMethod).append("\n");
        sb.append("Amount Paid: ").append(amountPaid).append("\n");
        sb.append("Amount Paid At: ").append(amountPaidAt).append("\n");
        sb.append("Sale Made By: ").append(saleMadeBy).append("\n");
        sb.append("Sale Created At: ").append(saleCreatedAt).append("\n");
        sb.append("Sale Updated At: ").append(saleUpdatedAt).append("\n");
        sb.append("Store Name: ").append(storeName).append("\n");
        sb.append("Store Address: ").append(storeAddress).append("\n");
        sb.append("Store Currency: ").append(storeCurrency).append("\n");
        sb.append("Store Description: ").append(storeDescription).append(" \n");
        sb.append("Store Country: ").append(storeCountry).append("\n");
        sb.append("Store Currency: ").append(storeCurrency).append("\n");

        sb.append("Sale Items: \n");
        for (SaleItem item : saleItems) {
            sb.append(item.toString()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Parameter order differs from field order: storeName through storeTpin come after the
     * timestamps and saleItems comes last, so positional arguments must follow this signature.
     */
    public Sale(String saleId, String storeId, String saleType, String customerId,
                String paymentMethod, String amountPaid, String amountPaidAt,
                String saleMadeBy, String saleMadeByPerson, String saleCreatedAt, String saleUpdatedAt,
                String storeName, String storeCountry, String storeCurrency,
                String storeAddress, String storeDescription, String storeTpin,
                List<SaleItem> saleItems) {
        this.saleId = saleId;
        this.storeId = storeId;
        this.saleType = saleType;
        this.customerId = customerId;
        this.paymentMethod = paymentMethod;
        this.amountPaid = amountPaid;
        this.amountPaidAt = amountPaidAt;
        this.saleMadeBy = saleMadeBy;
        this.saleMadeByPerson = saleMadeByPerson;
        this.saleCreatedAt = saleCreatedAt;
        this.saleUpdatedAt = saleUpdatedAt;
        this.saleItems = saleItems;
        this.storeName = storeName;
        this.storeCountry = storeCountry;
        this.storeCurrency = storeCurrency;
        this.storeAddress = storeAddress;
        this.storeDescription = storeDescription;
        this.storeTpin = storeTpin;
    }


    /**
     * Plain accessors with no validation or copying; the setters accept null.
     */
    public String getSaleMadeByPerson() {
        return saleMadeByPerson;
    }

    public void setSaleMadeByPerson(String saleMadeByPerson) {
        this.saleMadeByPerson = saleMadeByPerson;
    }

    public String getStoreTpin() {
        return storeTpin;
    }

    public void setStoreTpin(String storeTpin) {
        this.storeTpin = storeTpin;
    }

    /**
     * Read by SaleMapper.toReceiptData, which passes it to fiscal.
     */
    public String getZraReceiptJson() {
        return zraReceiptJson;
    }

    public void setZraReceiptJson(String zraReceiptJson) {
        this.zraReceiptJson = zraReceiptJson;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(String amountPaid) {
        this.amountPaid = amountPaid;
    }

    public String getAmountPaidAt() {
        return amountPaidAt;
    }

    public void setAmountPaidAt(String amountPaidAt) {
        this.amountPaidAt = amountPaidAt;
    }

    public String getSaleMadeBy() {
        return saleMadeBy;
    }

    public void setSaleMadeBy(String saleMadeBy) {
        this.saleMadeBy = saleMadeBy;
    }

    public String getSaleCreatedAt() {
        return saleCreatedAt;
    }

    public void setSaleCreatedAt(String saleCreatedAt) {
        this.saleCreatedAt = saleCreatedAt;
    }

    public String getSaleUpdatedAt() {
        return saleUpdatedAt;
    }

    public void setSaleUpdatedAt(String saleUpdatedAt) {
        this.saleUpdatedAt = saleUpdatedAt;
    }

    /**
     * Returns the live list, so changes made through it alter this sale's items.
     */
    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    public void setSaleItems(List<SaleItem> saleItems) {
        this.saleItems = saleItems;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreCurrency() {
        return storeCurrency;
    }

    public void setStoreCurrency(String storeCurrency) {
        this.storeCurrency = storeCurrency;
    }

    public void setStoreCountry(String storeCountry) {
        this.storeCountry = storeCountry;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreDescription(String storeDescription) {
        this.storeDescription = storeDescription;
    }

    public String getStoreDescription() {
        return storeDescription;
    }

    public String getStoreCountry() {
        return storeCountry;
    }

    /**
     * SaleMapper parses this into a double only when it is non-null.
     */
    public String getCustomerOwes() {
        return customerOwes;
    }

    public void setCustomerOwes(String customerOwes) {
        this.customerOwes = customerOwes;
    }

    /**
     * Copied unchanged into the receipt's sale part.
     */
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
