/*
 * Holds a store's identity, address, country, currency and contact details as strings, and its
 * toString prints them one labelled line each. Unlike the store fields copied onto Sale, it has a
 * phone and an email but no description or tpin. SaleMapper builds the receipt's store part from
 * Sale, not from this class.
 */
package com.dradelor.printer.entities;

public class Store {

    private String storeId;
    private String storeName;
    private String storeAddress;
    private String storeCountry;
    private String storeCurrency;
    private String storePhone;
    private String storeEmail;

    /**
     * Prints the fields in a different order from the constructor: name and currency come before
     * address and country.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Store ID: ").append(storeId).append("\n");
        sb.append("Store Name: ").append(storeName).append("\n");
        sb.append("Store Currency: ").append(storeCurrency).append("\n");
        sb.append("Store Phone: ").append(storePhone).append("\n");
        sb.append("Store Email: ").append(storeEmail).append("\n");
        sb.append("Store Address: ").append(storeAddress).append(" \n");
        sb.append("Store Country: ").append(storeCountry).append("\n");
        return sb.toString();
    }

    /**
     * Argument order is id, name, address, country, currency, phone, email; all are strings, so a
     * positional mix-up compiles without any warning.
     */
    public Store(String storeId, String storeName, String storeAddress, String storeCountry,
                 String storeCurrency, String storePhone, String storeEmail) {
        this.storeId = storeId;
        this.storeName = storeName;
        this.storeAddress = storeAddress;
        this.storeCountry = storeCountry;
        this.storeCurrency = storeCurrency;
        this.storePhone = storePhone;
        this.storeEmail = storeEmail;
    }

    /**
     * Plain accessors with no validation; the setters accept null and replace the value in place.
     */
    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreCountry() {
        return storeCountry;
    }

    public String getStoreCurrency() {
        return storeCurrency;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getStoreEmail() {
        return storeEmail;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public void setStoreCountry(String storeCountry) {
        this.storeCountry = storeCountry;
    }

    public void setStoreCurrency(String storeCurrency) {
        this.storeCurrency = storeCurrency;
    }

    public void setStorePhone(String storePhone) {
        this.storePhone = storePhone;
    }

    public void setStoreEmail(String storeEmail) {
        this.storeEmail = storeEmail;
    }
}
