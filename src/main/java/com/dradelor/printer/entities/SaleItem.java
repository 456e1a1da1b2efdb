/*
 * Holds one line of a sale as strings: its own and its parent's identifiers, the product reference
 * and name, quantity, unit price, discount, line total, unit of measure and timestamps. SaleMapper
 * reads only the product name and the four numeric strings, parsing each into a double with 0 for
 * unparseable text. The constructor sets every field with no checks, so a null or non-numeric
 * amount passes through unchanged until mapping.
 */
package com.dradelor.printer.entities;

public class SaleItem {

    private String saleItemId;
    /**
     * Identifier of the parent Sale; nothing here checks that it matches the Sale that holds this
     * item.
     */
    private String saleId;
    private String productId;
    /**
     * Numeric text such as "3" or "1.5", which SaleMapper turns into 3.0 or 1.5.
     */
    private String itemQuantity;
    private String itemPrice;
    private String itemDiscount;
    /**
     * Stored as given rather than computed from quantity, price and discount, and SaleMapper
     * parses it separately.
     */
    private String itemTotal;
    /**
     * All three timestamps are plain text, and SaleMapper reads none of them.
     */
    private String itemCreatedAt;
    private String itemUpdatedAt;
    private String itemDeletedAt;
    private String productName;
    /**
     * SaleMapper does not read this, so the unit never reaches the receipt item.
     */
    private String productMeasurementUnit;

    /**
     * Each argument goes to the field in the same position. All of them are strings, so swapping
     * two of them, such as price and discount, still compiles.
     */
    public SaleItem(String saleItemId, String saleId, String productId, String itemQuantity,
                    String itemPrice, String itemDiscount, String itemTotal, String itemCreatedAt,
                    String itemUpdatedAt, String itemDeletedAt, String productName, String productMeasurementUnit) {
        this.saleItemId = saleItemId;
        this.saleId = saleId;
        this.productId = productId;
        this.itemQuantity = itemQuantity;
        this.itemPrice = itemPrice;
        this.itemDiscount = itemDiscount;
        this.itemTotal = itemTotal;
        this.itemCreatedAt = itemCreatedAt;
        this.itemUpdatedAt = itemUpdatedAt;
        this.itemDeletedAt = itemDeletedAt;
        this.productName = productName;
        this.productMeasurementUnit = productMeasurementUnit;
    }

    /**
     * Plain accessors with no validation or copying.
     */
    public String getSaleItemId() {
        return saleItemId;
    }

    public void setSaleItemId(String saleItemId) {
        this.saleItemId = saleItemId;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(String itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getItemDiscount() {
        return itemDiscount;
    }

    public void setItemDiscount(String itemDiscount) {
        this.itemDiscount = itemDiscount;
    }

    public String getItemTotal() {
        return itemTotal;
    }

    public void setItemTotal(String itemTotal) {
        this.itemTotal = itemTotal;
    }

    public String getItemCreatedAt() {
        return itemCreatedAt;
    }

    public void setItemCreatedAt(String itemCreatedAt) {
        this.itemCreatedAt = itemCreatedAt;
    }

    public String getItemUpdatedAt() {
        return itemUpdatedAt;
    }

    public void setItemUpdatedAt(String itemUpdatedAt) {
        this.itemUpdatedAt = itemUpdatedAt;
    }

    public String getItemDeletedAt() {
        return itemDeletedAt;
    }

    public void setItemDeletedAt(String itemDeletedAt) {
        this.itemDeletedAt = itemDeletedAt;
    }

    /**
     * This is the only text field that SaleMapper passes to the receipt item.
     */
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductMeasurementUnit() {
        return productMeasurementUnit;
    }

    public void setProductMeasurementUnit(String productMeasurementUnit) {
        this.productMeasurementUnit = productMeasurementUnit;
    }
}
