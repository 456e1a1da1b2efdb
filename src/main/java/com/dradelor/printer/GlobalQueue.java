/*
 * Keeps at most one pending Sale in a process-wide static slot; setting one replaces any earlier
 * sale, and null means empty.
 */
package com.dradelor.printer;

import com.dradelor.printer.entities.Sale;

public class GlobalQueue {
    private static Sale printSale;

    public static Sale getPrintSale() {
        return printSale;
    }

    public static void setPrintSale(Sale sale) {
        GlobalQueue.printSale = sale;
    }

    public static boolean isPrintSaleEmpty() {
        return printSale == null;
    }

    public static void clearPrintSale() {
        printSale = null;
    }
}
