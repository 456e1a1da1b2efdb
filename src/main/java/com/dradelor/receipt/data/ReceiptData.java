/*
 * Immutable input for receipt layout: one store, one sale with its items and payment, and an
 * optional fiscal block. Only Sale computes anything. total() and change() are built from the
 * per-item totals exactly as supplied, not from quantity and price.
 */
package com.dradelor.receipt.data;

import java.util.Collections;
import java.util.List;

/**
 * Plain input data for the receipt engine: the {@link Store}, the {@link Sale} (its {@link Item}s +
 * payment), and an optional {@link Fiscal} block.
 */
public final class ReceiptData {

    public final Store store;
    public final Sale sale;
    /** null when there is no fiscal data. */
    public final Fiscal fiscal;

    /** A receipt without fiscal data. */
    public ReceiptData(Store store, Sale sale) {
        // Passes null for the fiscal block.
        this(store, sale, null);
    }

    public ReceiptData(Store store, Sale sale, Fiscal fiscal) {
        this.store = store;
        this.sale = sale;
        this.fiscal = fiscal;
    }

    // ---- sub-data ----

    public static final class Store {
        public final String name;
        public final String description;
        public final String address;
        public final String country;
        public final String currency;
        public final String tpin;
        public final String website;

        public Store(String name, String description, String address, String country, String currency, String tpin, String website) {
            this.name = name;
            this.description = description;
            this.address = address;
            this.country = country;
            this.currency = currency;
            this.tpin = tpin;
            this.website = website;
        }
    }

    public static final class Sale {
        public final String id;
        public final String createdAt;
        public final String paymentMethod;
        public final double amountPaid;
        public final String madeBy;
        public final List<Item> items;
        /** The customer's outstanding balance; null if none. */
        public final Double customerOwes;
        public final String customerName;

        public Sale(String id, String createdAt, String paymentMethod, double amountPaid, String madeBy, List<Item> items) {
            // The shorter constructors pass null for customerOwes and customerName.
            this(id, createdAt, paymentMethod, amountPaid, madeBy, items, null, null);
        }

        public Sale(String id, String createdAt, String paymentMethod, double amountPaid, String madeBy, List<Item> items, Double customerOwes) {
            this(id, createdAt, paymentMethod, amountPaid, madeBy, items, customerOwes, null);
        }

        public Sale(String id, String createdAt, String paymentMethod, double amountPaid, String madeBy,
                    List<Item> items, Double customerOwes, String customerName) {
            this.id = id;
            this.createdAt = createdAt;
            this.paymentMethod = paymentMethod;
            this.amountPaid = amountPaid;
            this.madeBy = madeBy;
            // Collections.unmodifiableList rejects null with a NullPointerException, so items must
            // be non-null. An empty list is allowed.
            this.items = Collections.unmodifiableList(items);
            this.customerOwes = customerOwes;
            this.customerName = customerName;
        }

        /** Sum of the item totals. */
        public double total() {
            // Adds each item's stored total without recomputing qty × price − discount, so
            // mismatched item figures print as given. Item totals 12.50 and 7.50 give 20.0. An
            // empty list gives 0.0.
            double sum = 0.0;
            for (Item item : items) {
                sum += item.total;
            }
            return sum;
        }

        /** Amount paid minus the total. */
        public double change() {
            // Paid 25.0 against a total of 20.0 gives 5.0. An underpayment gives a negative
            // result: 15.0 paid gives −5.0. Values are doubles, so results can carry small
            // rounding errors.
            return amountPaid - total();
        }
    }

    public static final class Fiscal {
        public final String link;
        public final boolean fiscalised;
        public final String label;
        public final String invoiceNo;
        public final String sdcId;
        public final String mrcNo;
        public final String vsdcDate;
        public final String internalData;
        public final String signature;

        public Fiscal(String link, boolean fiscalised, String label, String invoiceNo, String sdcId, String mrcNo,
                      String vsdcDate, String internalData, String signature) {
            this.link = link;
            this.fiscalised = fiscalised;
            this.label = label;
            this.invoiceNo = invoiceNo;
            this.sdcId = sdcId;
            this.mrcNo = mrcNo;
            this.vsdcDate = vsdcDate;
            this.internalData = internalData;
            this.signature = signature;
        }
    }

    public static final class Item {
        public final String name;
        public final double qty;
        public final double price;
        public final double discount;
        /**
         * Kept apart from qty, price and discount, and never checked against them. Sale.total
         * reads only this field.
         */
        public final double total;

        public Item(String name, double qty, double price, double discount, double total) {
            this.name = name;
            this.qty = qty;
            this.price = price;
            this.discount = discount;
            this.total = total;
        }
    }

}
