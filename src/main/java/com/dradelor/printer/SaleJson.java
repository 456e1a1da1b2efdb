/*
 * Parses sale JSON that must hold "sale" and "store" objects, with a "saleItems" array inside
 * "sale", into a Sale with its SaleItems. Those three are read with getJSONObject and
 * getJSONArray, which throw JSONException when they are missing; every other field is read with
 * optString, so an absent field becomes an empty string instead of an error. Item ids, names and
 * units accept either of two key spellings through first. zraReceipt and customerOwes are set only
 * when present and not JSON null.
 */
package com.dradelor.printer;

import com.dradelor.printer.entities.Sale;
import com.dradelor.printer.entities.SaleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the sale JSON handed to the printer into the {@link Sale} the printer works with.
 */
public final class SaleJson {

    /**
     * Static helpers only; never instantiated.
     */
    private SaleJson() { }

    public static Sale parse(String jsonString) throws JSONException {
        JSONObject root = new JSONObject(jsonString);
        JSONObject saleObj = root.getJSONObject("sale");
        JSONObject storeObj = root.getJSONObject("store");

        List<SaleItem> items = new ArrayList<>();
        JSONArray itemsArray = saleObj.getJSONArray("saleItems");
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject item = itemsArray.getJSONObject(i);
            // Arguments are positional, so their order must match the SaleItem constructor
            // exactly.
            items.add(new SaleItem(
                    item.optString("saleItemId"),
                    item.optString("saleId"),
                    first(item, "businessItemId", "productId"),
                    item.optString("itemQuantity"),
                    item.optString("itemPrice"),
                    item.optString("itemDiscount"),
                    item.optString("itemTotal"),
                    item.optString("itemCreatedAt"),
                    item.optString("itemUpdatedAt"),
                    item.optString("itemDeletedAt"),
                    // Either the businessItem* or the product* spelling is accepted.
                    first(item, "businessItemName", "productName"),
                    first(item, "businessItemMeasurementUnit", "productMeasurementUnit")));
        }

        Sale sale = new Sale(
                saleObj.optString("saleId"),
                saleObj.optString("storeId"),
                saleObj.optString("saleType"),
                saleObj.optString("customerId"),
                saleObj.optString("paymentMethod"),
                saleObj.optString("amountPaid"),
                saleObj.optString("amountPaidAt"),
                saleObj.optString("saleMadeBy"),
                saleObj.optString("saleMadeByPerson"),
                saleObj.optString("saleCreatedAt"),
                saleObj.optString("saleUpdatedAt"),
                storeObj.optString("storeName"),
                storeObj.optString("storeCountry"),
                storeObj.optString("storeCurrency"),
                storeObj.optString("storeAddress"),
                storeObj.optString("storeDescription"),
                storeObj.optString("storeTpin"),
                items);
        // isNull is true for an absent key or JSON null; a value that is not an object still gets
        // past it, and then null is stored.
        if (!saleObj.isNull("zraReceipt")) {
            sale.setZraReceiptJson(saleObj.optJSONObject("zraReceipt") == null
                    ? null : saleObj.optJSONObject("zraReceipt").toString());
        }
        if (!saleObj.isNull("customerOwes")) {
            // optString also turns a numeric customerOwes into its text form.
            sale.setCustomerOwes(saleObj.optString("customerOwes"));
        }
        return sale;
    }

    /** The value under the current name, or under the legacy one when that is empty. */
    private static String first(JSONObject item, String current, String legacy) {
        // With {"businessItemName":"","productName":"Tea"} this returns "Tea"; with neither key
        // present it returns "".
        String value = item.optString(current, "");
        if (value.isEmpty()) value = item.optString(legacy, "");
        return value;
    }
}
