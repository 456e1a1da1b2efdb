/*
 * Flattens a Sale, with its copied store fields and its item list, into a ReceiptData made of a
 * store part, a sale part and an optional fiscal part. Numeric text goes through parse, which
 * turns anything unparseable into 0. The stored fiscal JSON goes through fiscal, which returns
 * null rather than throwing when that JSON is absent or malformed.
 */
package com.dradelor.printer;

import com.dradelor.printer.entities.Sale;
import com.dradelor.printer.entities.SaleItem;
import com.dradelor.receipt.data.ReceiptData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the POS entity graph into {@link ReceiptData}.
 */
public final class SaleMapper {

    /**
     * Used as the store website on every receipt, because Sale has no website field.
     */
    private static final String WEBSITE = "www.shop.example";

    private SaleMapper() {
    }

    /** @param sale the assembled sale + store + items */
    public static ReceiptData toReceiptData(Sale sale) {
        ReceiptData.Store store = new ReceiptData.Store(
                sale.getStoreName(),
                sale.getStoreDescription(),
                sale.getStoreAddress(),
                sale.getStoreCountry(),
                sale.getStoreCurrency(),
                sale.getStoreTpin(),
                WEBSITE);

        List<ReceiptData.Item> items = new ArrayList<>();
        // Items keep the order of getSaleItems, and that list must be non-null or the loop throws.
        for (SaleItem si : sale.getSaleItems()) {
            items.add(new ReceiptData.Item(
                    si.getProductName(),
                    parse(si.getItemQuantity()),
                    parse(si.getItemPrice()),
                    parse(si.getItemDiscount()),
                    parse(si.getItemTotal())));
        }

        // A null owed amount stays null instead of becoming 0 through parse, so an absent amount
        // and a zero amount remain distinct.
        ReceiptData.Sale saleData = new ReceiptData.Sale(
                sale.getSaleId(),
                sale.getSaleCreatedAt(),
                sale.getPaymentMethod(),
                parse(sale.getAmountPaid()),
                sale.getSaleMadeByPerson(),
                items,
                sale.getCustomerOwes() == null ? null : parse(sale.getCustomerOwes()),
                sale.getCustomerName());

        return new ReceiptData(store, saleData, fiscal(sale.getZraReceiptJson()));
    }

    /**
     * Maps the stored fiscal JSON into {@link ReceiptData.Fiscal}. Returns null when the
     * JSON is missing, invalid or carries no link.
     */
    public static ReceiptData.Fiscal fiscal(String json) {
        // Blank text, and the word null after trimming (such as " null "), count as absent.
        if (json == null || json.trim().isEmpty() || "null".equals(json.trim())) return null;
        try {
            JSONObject o = new JSONObject(json);
            String link = o.optString("link", "").trim();
            if (link.isEmpty()) return null;   // no fiscal document link
            // A missing fiscalised flag defaults to false, and missing text fields become null.
            return new ReceiptData.Fiscal(
                    link,
                    o.optBoolean("fiscalised", false),
                    text(o, "label"),
                    text(o, "invoiceNo"),
                    text(o, "sdcId"),
                    text(o, "mrcNo"),
                    text(o, "vsdcDate"),
                    text(o, "internalData"),
                    text(o, "signature"));
        } catch (JSONException e) {
            // Text that is not a JSON object, such as "{" or "[1]", gives null.
            return null;
        }
    }

    private static String text(JSONObject o, String key) {
        // isNull is true for both a missing key and a JSON null, so neither becomes the string
        // "null"; a number such as 42 comes back as "42".
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private static double parse(String v) {
        try {
            // "12.50" gives 12.5; null throws NullPointerException and "" or "abc" throw
            // NumberFormatException, and the catch turns each of these into 0.
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }
}
