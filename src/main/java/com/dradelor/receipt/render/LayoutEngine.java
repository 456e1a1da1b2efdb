/*
 * Renders a receipt template into physical lines on a RenderTarget, one block at a time in
 * template order. render first places the customer line, builds the fiscal QR code and reads the
 * target width, then dispatches each block by type. Text values pass through Placeholders.resolve
 * and are flattened by oneLine before they are fitted to the width using the block's overflow
 * mode. Key-value rows pad their labels, the item table solves column widths and wraps names, and
 * totals compare payments in whole cents. Every line reaches the target through emit.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.model.TextSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure renderer: walks blocks top-to-bottom and emits physical-line commands
 * to a {@link RenderTarget}, resolving placeholders against the supplied data.
 */
public final class LayoutEngine {

  /**
   * Item names are cut to this many characters before they are wrapped inside their table column.
   */
  static final int MAX_ITEM_NAME_CHARS = 255;

  private LayoutEngine() {}

  public static void render(ReceiptTemplate tpl, ReceiptData data, RenderTarget t) {
    final int w = t.width();
    // The raw name is capped at 2000 characters here; place then flattens and trims it.
    final CustomerLine customer =
        CustomerLine.place(tpl.blocks, Placeholders.limit(data.sale.customerName));
    // Stays null unless a fiscal link is present and the template has at least one ZraFiscal
    // block, so encoding happens at most once even when several fiscal blocks exist.
    final QrMatrix qrMatrix = fiscalQr(tpl, data); // built once per receipt
    for (int i = 0; i < tpl.blocks.size(); i++) {
      Block b = tpl.blocks.get(i);
      // The before check runs ahead of the block and the after check follows it, so the customer
      // line lands on the correct side of its index.
      if (customer != null && customer.before == i) renderCustomer(customer, w, t);
      // A block whose type matches none of these branches emits nothing.
      if (b instanceof Block.Logo)              renderLogo((Block.Logo) b, t);
      else if (b instanceof Block.Text)         renderText((Block.Text) b, data, w, t);
      else if (b instanceof Block.Divider)      renderDivider((Block.Divider) b, w, t);
      else if (b instanceof Block.Kv)           renderKv((Block.Kv) b, data, w, t);
      else if (b instanceof Block.ItemTable)    renderTable((Block.ItemTable) b, data, w, t);
      else if (b instanceof Block.Totals)       renderTotals((Block.Totals) b, data, w, t);
      else if (b instanceof Block.Footer)       renderFooter((Block.Footer) b, data, w, t);
      else if (b instanceof Block.Feed)         t.feed(((Block.Feed) b).lines);
      else if (b instanceof Block.Cut)          t.cut();
      else if (b instanceof Block.ZraFiscal)    renderFiscal((Block.ZraFiscal) b, data, qrMatrix, w, t);
      if (customer != null && customer.after == i) renderCustomer(customer, w, t);
    }
  }

  private static void renderCustomer(CustomerLine customer, int w, RenderTarget t) {
    kvLine(CustomerLine.LABEL, customer.name, customer.labelWidth, customer.overflow, w, t);
  }

  private static void emit(RenderTarget t, String text, Align a, TextSize s, boolean bold) {
    // Every line is flattened here, so a ReceiptLine never contains a line break, even when the
    // caller skipped fitting.
    t.line(new ReceiptLine(oneLine(text), a, s, bold));
  }

  /** Collapses each run of line breaks to one space, turns tabs into spaces
   *  and drops other control characters. */
  static String oneLine(String s) {
    if (s == null) return "";
    // When the string has no control characters, it is returned as is, without copying.
    if (!hasControl(s)) return s;
    StringBuilder out = new StringBuilder(s.length());
    boolean sawLineBreak = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Any run of \r and \n becomes one space, so "a\r\n\nb" turns into "a b".
      if (ch == '\r' || ch == '\n') {
        if (!sawLineBreak) out.append(' ');
        sawLineBreak = true;
        continue;
      }
      sawLineBreak = false;
      // C0 controls, DEL and the C1 range are removed, but tabs count as whitespace and become
      // spaces.
      if (ch == '\t') out.append(' ');
      else if (!isControl(ch)) out.append(ch);
    }
    return out.toString();
  }

  private static boolean hasControl(String s) {
    for (int i = 0; i < s.length(); i++) if (isControl(s.charAt(i))) return true;
    return false;
  }

  private static void renderLogo(Block.Logo b, RenderTarget t) {
    if (!b.enabled) return;
    t.logo(b.maxWidth, b.align);
  }

  private static void renderText(Block.Text b, ReceiptData d, int w, RenderTarget t) {
    // The -1 limit keeps trailing empty strings, so "a\n" prints "a" followed by a blank line, and
    // blank lines in the template survive.
    for (String ln : Placeholders.resolve(b.value, d, null).split("\n", -1)) {
      emitFitted(t, ln, b.align, b.size, b.bold, w, b.overflow);
    }
  }

  private static void renderFooter(Block.Footer b, ReceiptData d, int w, RenderTarget t) {
    for (String ln : Placeholders.resolve(b.value, d, null).split("\n", -1)) {
      emitFitted(t, ln, b.align, TextSize.NORMAL, false, w, b.overflow);
    }
  }

  private static void emitFitted(RenderTarget t, String text, Align align, TextSize size,
      boolean bold, int w, Overflow ov) {
    // NONE skips fitting, but emit still flattens the text.
    if (ov == Overflow.NONE) {
      emit(t, text, align, size, bold);
      return;
    }

    // Double-size text takes two columns per glyph.
    int limit = size == TextSize.DOUBLE ? w / 2 : w;
    // The limit drops below 1 only when w is 0, or when w is 1 with double size; the text is then
    // emitted unfitted.
    if (limit < 1) {
      emit(t, text, align, size, bold);
      return;
    }

    // Flattening comes before measuring, so dropped control characters never count toward the
    // width.
    String single = oneLine(text);
    if (ov == Overflow.TRUNCATE) {
      emit(t, Placeholders.truncate(single, limit), align, size, bold);
      return;
    }

    // Word wrap; words longer than the limit are hard-split.
    for (String part : wrap(single, limit)) {
      emit(t, part, align, size, bold);
    }
  }

  private static void renderDivider(Block.Divider b, int w, RenderTarget t) {
    // The divider repeats its character across the full width w.
    emit(t, repeat(b.ch, w), Align.LEFT, TextSize.NORMAL, false);
  }

  private static void renderKv(Block.Kv b, ReceiptData d, int w, RenderTarget t) {
    // The value is resolved and flattened before kvLine measures it against the remaining width.
    kvLine(b.label, oneLine(Placeholders.resolve(b.value, d, null)), b.labelWidth, b.overflow, w, t);
  }

  private static void kvLine(String label, String value, int labelWidth, Overflow ov, int w, RenderTarget t) {
    // With label "Total" and width 9 the prefix is "Total    : ", 11 characters, so w = 32 leaves
    // a budget of 21; a label longer than its width is kept whole.
    String prefix = pad(label, labelWidth, Align.LEFT) + ": ";
    int budget = w - prefix.length();
    // A budget below 1 means the prefix alone fills the line, so the value is appended without
    // fitting.
    if (budget < 1 || value.length() <= budget || ov == Overflow.NONE) {
      emit(t, prefix + value, Align.LEFT, TextSize.NORMAL, false);
      return;
    }
    if (ov == Overflow.TRUNCATE) {
      emit(t, prefix + Placeholders.truncate(value, budget), Align.LEFT, TextSize.NORMAL, false);
      return;
    }

    // Wrap: first line carries the label, continuations hang-indent under it.
    List<String> parts = wrap(value, budget);
    emit(t, prefix + parts.get(0), Align.LEFT, TextSize.NORMAL, false);
    // Continuation rows are indented by the full prefix length, so wrapped text lines up under the
    // first value character.
    String hang = repeat(' ', prefix.length());
    for (int i = 1; i < parts.size(); i++) {
      emit(t, hang + parts.get(i), Align.LEFT, TextSize.NORMAL, false);
    }
  }

  private static void renderTable(Block.ItemTable b, ReceiptData d, int w, RenderTarget t) {
    // A table with no columns prints neither a header nor any rows.
    if (b.columns.isEmpty()) return;
    int[] widths = solveWidths(b.columns, w);

    StringBuilder header = new StringBuilder();
    for (int i = 0; i < b.columns.size(); i++) {
      if (i > 0) header.append(' ');
      header.append(pad(b.columns.get(i).header, widths[i], b.columns.get(i).align));
    }
    // rstrip drops the padding of the last column, so aligned rows carry no trailing spaces.
    emit(t, rstrip(header.toString()), Align.LEFT, TextSize.NORMAL, false);

    boolean first = true;
    for (ReceiptData.Item it : d.sale.items) {
      // The dashed rule goes between items only, never before the first item or after the last.
      if (!first) emit(t, repeat('-', w), Align.LEFT, TextSize.NORMAL, false);
      first = false;

      List<List<String>> cells = new ArrayList<>();
      int rows = 1;
      for (int c = 0; c < b.columns.size(); c++) {
        String val = oneLine(fieldValue(b.columns.get(c).field, it, d));
        // Only the name column can span several rows; every other cell is cut to a single row.
        List<String> cellRows = cellLines(b.columns.get(c), val, widths[c]);
        cells.add(cellRows);
        rows = Math.max(rows, cellRows.size());
      }

      for (int r = 0; r < rows; r++) {
        StringBuilder row = new StringBuilder();
        for (int c = 0; c < b.columns.size(); c++) {
          if (c > 0) row.append(' ');
          List<String> cellRows = cells.get(c);
          // Cells shorter than the tallest one are filled with blanks, keeping the columns
          // aligned.
          String v = r < cellRows.size() ? cellRows.get(r) : "";
          row.append(pad(v, widths[c], b.columns.get(c).align));
        }
        emit(t, rstrip(row.toString()), Align.LEFT, TextSize.NORMAL, false);
      }

      // The detail row prints for every item, or only for items with qty above 1 when
      // detailWhenQtyOverOne is set, and it resolves with item scope available.
      if (b.detailRowValue != null && (!b.detailWhenQtyOverOne || it.qty > 1)) {
        emit(t, oneLine(Placeholders.resolve(b.detailRowValue, d, it)), Align.LEFT, TextSize.NORMAL, false);
      }
    }
  }

  private static List<String> cellLines(Block.Column c, String val, int w) {
    // The w >= 1 guard matters because wrap returns the whole string at widths below 1; a
    // zero-width name column instead goes to truncate, which yields "".
    if ("name".equals(c.field) && w >= 1) {
      // Item names are capped, then wrapped to the column width.
      return wrap(Placeholders.truncate(val, MAX_ITEM_NAME_CHARS), w);
    }
    List<String> one = new ArrayList<>();
    // truncate adds "..." once the width exceeds 3, so "1234.56" in a width-5 column prints
    // "12...".
    one.add(Placeholders.truncate(val, w));
    return one;
  }

  /** Resolve column char widths. Flex columns share the leftover space;
   *  fixed columns keep their declared width. Separator = 1 space/gap. */
  static int[] solveWidths(List<Block.Column> cols, int w) {
    // Adjacent columns are separated by exactly one space.
    int gaps = cols.size() - 1;
    int fixed = 0;
    int flex = 0;
    for (Block.Column c : cols) {
      if (c.flex) flex++;
      else fixed += c.width;
    }
    int[] widths = new int[cols.size()];
    // For w = 32 with fixed widths 5 and 8 and two flex columns, gaps = 3 and flexTotal = 16, so
    // each flex column gets 8. Fixed columns never shrink: if they overflow w, each flex column
    // still gets 1 and the row runs past w.
    int flexTotal = Math.max(0, w - gaps - fixed);
    for (int i = 0; i < cols.size(); i++) {
      Block.Column c = cols.get(i);
      // Flex cells are always at least one char wide.
      widths[i] = c.flex
          ? Math.max(flex == 0 ? 0 : flexTotal / flex, 1)
          : c.width;
    }
    return widths;
  }

  private static String fieldValue(String field, ReceiptData.Item it, ReceiptData d) {
    if ("name".equals(field))     return it.name == null ? "" : it.name;
    // trim prints 2.0 as "2" and 1.5 as "1.5".
    if ("qty".equals(field))      return Placeholders.trim(it.qty);
    if ("price".equals(field))    return moneyOf(it.price, d);
    if ("discount".equals(field)) return moneyOf(it.discount, d);
    if ("total".equals(field))    return moneyOf(it.total, d);
    // A field name this code does not recognise leaves its cell empty.
    return "";
  }

  private static void renderTotals(Block.Totals b, ReceiptData d, int w, RenderTarget t) {
    emitTotal(t, b.totalLabel, moneyOf(d.sale.total(), d), w);
    // The comparison uses rounded cents, so double noise cannot flip it; for total 25.50 and paid
    // 20, 2550 > 2000 and 5.50 is printed as on account.
    long totalCents = cents(d.sale.total());
    long paidCents = cents(d.sale.amountPaid);
    if (paidCents < totalCents) {
      emitTotal(t, b.paidNowLabel, moneyOf(d.sale.amountPaid, d), w);
      emitTotal(t, b.onAccountLabel, moneyOf((totalCents - paidCents) / 100.0, d), w);
      // The owes row appears only when the sale supplies a value.
      if (d.sale.customerOwes != null) {
        emitTotal(t, b.owesLabel, moneyOf(d.sale.customerOwes, d), w);
      }
    } else {
      emitTotal(t, b.paidLabel, moneyOf(d.sale.amountPaid, d), w);
      double change = d.sale.change();
      // With showChangeIfPositive set, a change of zero is not printed.
      if (!b.showChangeIfPositive || change > 0) {
        emitTotal(t, b.changeLabel, moneyOf(change, d), w);
      }
    }
  }

  private static void emitTotal(RenderTarget t, String label, String value, int w) {
    // The gap right-aligns the value and never drops below one space, so a long label and value
    // run past w instead of touching.
    int gap = w - label.length() - value.length();
    if (gap < 1) gap = 1;
    emit(t, label + repeat(' ', gap) + value, Align.LEFT, TextSize.NORMAL, false);
  }

  private static long cents(double value) {
    return Math.round(value * 100.0);
  }

  private static String moneyOf(double n, ReceiptData d) {
    // Locale.ROOT keeps '.' as the decimal mark, and the currency string is prefixed with no
    // space; a null currency prints only the number.
    return (d.store.currency == null ? "" : d.store.currency)
        + String.format(Locale.ROOT, "%.2f", n);
  }

  /** Greedy word wrap; words longer than the width are hard-split. */
  static List<String> wrap(String s, int width) {
    List<String> out = new ArrayList<>();
    // A width below 1 returns the input unchanged as a single line.
    if (width < 1) {
      out.add(s);
      return out;
    }
    StringBuilder line = new StringBuilder();
    // With width 4, "abcdefghij xy" becomes "abcd", "efgh", "ij", "xy"; "ij xy" would be 5
    // characters, so "xy" starts a new line.
    for (String word : s.split(" ")) {
      while (word.length() > width) {
        // Any partial line is flushed before the hard-split chunks, so the output keeps word
        // order.
        if (line.length() > 0) {
          out.add(line.toString());
          line.setLength(0);
        }
        out.add(word.substring(0, width));
        word = word.substring(width);
      }
      if (line.length() == 0) {
        line.append(word);
      } else if (line.length() + 1 + word.length() <= width) {
        line.append(' ').append(word);
      } else {
        out.add(line.toString());
        line.setLength(0);
        line.append(word);
      }
    }
    if (line.length() > 0) out.add(line.toString());
    // Empty input still yields one empty line, so kvLine can safely read parts.get(0).
    if (out.isEmpty()) out.add("");
    return out;
  }

  private static String pad(String s, int width, Align a) {
    // A string at or over the width is returned whole, never cut.
    if (s.length() >= width) return s;
    int gap = width - s.length();
    if (a == Align.RIGHT)  return repeat(' ', gap) + s;
    if (a == Align.CENTER) {
      // Centering puts the odd space on the right, so a gap of 5 pads 2 spaces on the left and 3
      // on the right.
      int left = gap / 2;
      return repeat(' ', left) + s + repeat(' ', gap - left);
    }
    return s + repeat(' ', gap);
  }

  private static String rstrip(String s) {
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == ' ') end--;
    return s.substring(0, end);
  }

  /** Build the fiscal QR once, or {@code null} when there is nothing to encode. */
  private static QrMatrix fiscalQr(ReceiptTemplate tpl, ReceiptData d) {
    ReceiptData.Fiscal f = d.fiscal;
    // These checks match the early return in renderFiscal, so t.qr is reached only after this
    // method has produced a code.
    if (f == null || f.link == null || f.link.isEmpty()) return null;
    for (Block b : tpl.blocks) if (b instanceof Block.ZraFiscal) return QrMatrix.encode(f.link);
    return null;
  }

  private static void renderFiscal(Block.ZraFiscal b, ReceiptData d, QrMatrix qr, int w, RenderTarget t) {
    ReceiptData.Fiscal f = d.fiscal;
    if (f == null || f.link == null || f.link.isEmpty()) return;
    emit(t, repeat('-', w), Align.LEFT, TextSize.NORMAL, false);
    if (f.fiscalised) {
      // An empty or missing label falls back to the fixed heading.
      String label = f.label == null || f.label.isEmpty() ? "TAX INVOICE" : f.label;
      fiscalText(t, label, b.align, true, w);
      fiscalRow("Invoice", f.invoiceNo, d, w, t);
      fiscalRow("SDC ID", f.sdcId, d, w, t);
      fiscalRow("MRC No", f.mrcNo, d, w, t);
      fiscalRow("Date", vsdcDate(f.vsdcDate), d, w, t);
      fiscalRow("Int.Data", f.internalData, d, w, t);
      fiscalRow("Signature", f.signature, d, w, t);
    } else {
      fiscalText(t, b.pendingHeading, b.align, true, w);
      fiscalText(t, b.pendingText, b.align, false, w);
    }
    // The QR code prints in both the fiscalised and the pending state, but the caption follows it
    // only when fiscalised.
    t.qr(qr, b.qrMaxWidth, b.align);
    if (f.fiscalised) fiscalText(t, b.caption, b.align, false, w);
  }

  private static void fiscalText(RenderTarget t, String s, Align a, boolean bold, int w) {
    if (s == null || s.isEmpty()) return;
    for (String ln : wrap(oneLine(s), w)) emit(t, ln, a, TextSize.NORMAL, bold);
  }

  private static void fiscalRow(String label, String value, ReceiptData d, int w, RenderTarget t) {
    // A blank value drops the whole row, label included.
    if (value == null || value.trim().isEmpty()) return;
    // Removing "{{" keeps fiscal data from forming a placeholder token when renderKv resolves it;
    // the row uses a fixed label width of 9 and wraps.
    renderKv(new Block.Kv(label, value.trim().replace("{{", ""), 9, Overflow.WRAP), d, w, t);
  }

  static String vsdcDate(String d) {
    // Only an exact 14-digit string is reformatted, so "12345678901234" becomes "1234-56-78
    // 90:12:34"; anything else, null included, passes through unchanged.
    return d != null && d.matches("\\d{14}")
        ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6,8) + " " +
          d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14)
        : d;
  }

  private static String repeat(char c, int n) {
    // Counts of zero or below give an empty string, which covers negative widths from callers.
    if (n <= 0) return "";
    StringBuilder sb = new StringBuilder(n);
    for (int i = 0; i < n; i++) sb.append(c);
    return sb.toString();
  }

  private static boolean isControl(char ch) {
    // Covers C0 controls below 0x20, plus DEL and the C1 range 0x7F to 0x9F.
    return ch < 0x20 || (ch >= 0x7F && ch <= 0x9F);
  }
}
