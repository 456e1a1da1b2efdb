/*
 * Replaces template tokens with receipt data. resolve finds each token with TOKEN, lookup maps its
 * scope and field to a string, and applyFilter transforms that string before it is spliced back
 * into the text. The joined result is capped by limit. Item scope resolves only when the caller
 * passes an item, as item-table detail rows do. Numbers are rendered by trim, and the money filter
 * adds the currency.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholder resolution.
 *
 * <p>Tokens are {@code {{scope.field}}} with an optional {@code |filter}
 * ({@code upper|lower|date|money|truncate:N}). Unknown tokens resolve to the
 * empty string.
 */
public final class Placeholders {

  private Placeholders() {}

  /** Longest resolved value; longer values are cut. */
  private static final int MAX_VALUE_CHARS = 2000;

  /**
   * Group 1 is the scope, group 2 the field, and group 3 the filter with its leading '|'; truncate
   * needs digits after the colon, or the token does not match at all.
   */
  private static final Pattern TOKEN =
      Pattern.compile("\\{\\{([a-zA-Z]+)\\.([a-zA-Z]+)(\\|[a-zA-Z]+(?::\\d+)?)?\\}\\}");

  public static String resolve(String value, ReceiptData d, ReceiptData.Item item) {
    if (value == null) return "";
    Matcher m = TOKEN.matcher(value);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String raw = lookup(m.group(1), m.group(2), d, item);
      // The leading '|' is stripped, so applyFilter sees "upper" or "truncate:8".
      String filtered = applyFilter(raw, m.group(3) == null ? null : m.group(3).substring(1), d);
      // quoteReplacement stops a '$' or '\' in the data from being read as a group reference.
      m.appendReplacement(out, Matcher.quoteReplacement(filtered));
    }
    m.appendTail(out);
    return limit(out.toString());
  }

  static String limit(String value) {
    // Null passes through unchanged, and an over-long value is cut hard, without "...".
    return value != null && value.length() > MAX_VALUE_CHARS
        ? value.substring(0, MAX_VALUE_CHARS) : value;
  }

  private static String lookup(String scope, String field, ReceiptData d, ReceiptData.Item item) {
    if ("store".equals(scope)) {
      if ("name".equals(field))        return nz(d.store.name);
      if ("description".equals(field)) return nz(d.store.description);
      if ("address".equals(field))     return nz(d.store.address);
      if ("country".equals(field))     return nz(d.store.country);
      if ("currency".equals(field))    return nz(d.store.currency);
      if ("tpin".equals(field))        return nz(d.store.tpin);
      if ("website".equals(field))     return nz(d.store.website);
    } else if ("sale".equals(scope)) {
      if ("id".equals(field))            return nz(d.sale.id);
      if ("createdAt".equals(field))     return nz(d.sale.createdAt);
      if ("paymentMethod".equals(field)) return nz(d.sale.paymentMethod);
      if ("madeBy".equals(field))        return nz(d.sale.madeBy);
      if ("amountPaid".equals(field))    return trim(d.sale.amountPaid);
      if ("total".equals(field))         return trim(d.sale.total());
      if ("change".equals(field))        return trim(d.sale.change());
    } else if ("item".equals(scope)) {
      // Item tokens resolved outside a table row have no item, so they become empty.
      if (item == null) return "";
      if ("name".equals(field))     return nz(item.name);
      if ("qty".equals(field))      return trim(item.qty);
      if ("price".equals(field))    return trim(item.price);
      if ("discount".equals(field)) return trim(item.discount);
      if ("total".equals(field))    return trim(item.total);
    }
    return "";
  }

  private static String applyFilter(String value, String filter, ReceiptData d) {
    // Empty values skip filters, so a missing amount with |money prints nothing rather than the
    // bare currency.
    if (filter == null || value.isEmpty()) return value;
    if ("upper".equals(filter)) return value.toUpperCase(Locale.ROOT);
    if ("lower".equals(filter)) return value.toLowerCase(Locale.ROOT);
    if ("date".equals(filter))  return formatDate(value);
    if ("money".equals(filter)) return money(value, d.store.currency);
    if (filter.startsWith("truncate:")) {
      int n;
      try {
        // TOKEN only admits digits here, but a number too large for an int still throws and leaves
        // the value unfiltered.
        n = Integer.parseInt(filter.substring("truncate:".length()));
      } catch (NumberFormatException e) {
        return value; // malformed filter degrades to a no-op
      }
      return truncate(value, n);
    }
    return value;
  }

  /** Truncate with a trailing {@code ...} when it did not fit. */
  static String truncate(String s, int n) {
    if (s.length() <= n) return s;
    // At n of 3 or less there is no room for dots: "abcdef" with n = 3 gives "abc", while
    // "abcdefgh" with n = 6 gives "abc...".
    if (n <= 3) return s.substring(0, n);
    return s.substring(0, n - 3) + "...";
  }

  /** {@code |money} -> currency + 2dp. */
  private static String money(String value, String currency) {
    try {
      // The value is normally trim output, so it parses back as a plain number.
      double d = Double.parseDouble(value);
      return nz(currency) + String.format(Locale.ROOT, "%.2f", d);
    } catch (NumberFormatException e) {
      return value; // non-numeric kept verbatim
    }
  }

  private static String formatDate(String iso) {
    // Both patterns are tried in order; parse reads from the start of the string, so text after
    // the seconds does not stop a match. The output pattern is abbreviated month, two-digit day,
    // year and 12-hour time with AM/PM.
    for (String fmt : new String[] { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss" }) {
      try {
        java.util.Date d = new java.text.SimpleDateFormat(fmt, Locale.ENGLISH).parse(iso);
        return new java.text.SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(d);
      } catch (Exception ignored) { /* try next format */ }
    }
    return iso;
  }

  /** Format a double without a trailing {@code .0} for whole numbers. */
  static String trim(double x) {
    // Whole numbers print without decimals, so 3.0 gives "3".
    if (x == Math.floor(x) && !Double.isInfinite(x)) {
      return String.valueOf((long) x);
    }
    // Rounding to 2 places and then stripping zeros gives 2.5 as "2.5", 2.456 as "2.46" and 0.004
    // as "0".
    String s = String.format(Locale.ROOT, "%.2f", x);
    while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
    if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
    return s;
  }

  private static String nz(String s) { return s == null ? "" : s; }
}
