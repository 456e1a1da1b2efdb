/*
 * Works out where a single consolidated customer key-value line goes among a template's blocks,
 * and which label width and overflow mode it borrows. place finds the first item table or totals
 * block, then looks before it for a Kv or Text block whose value holds a sale id or sale createdAt
 * token. The line is anchored after that block, or failing that before the table or totals block.
 * LayoutEngine.render reads after and before while it walks the blocks, and exactly one of them is
 * set, the other being -1.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;

import java.util.List;
import java.util.regex.Pattern;

/** Where the consolidated {@code Customer: <name>} line is printed, and the
 *  label width to carry. */
final class CustomerLine {

  static final String LABEL = "Customer";
  private static final int DEFAULT_LABEL_WIDTH = 9;
  private static final Overflow DEFAULT_OVERFLOW = Overflow.TRUNCATE;

  /**
   * Matches the token with or without a filter, for example {{sale.id|upper}} or
   * {{sale.id|truncate:8}}, but not one written with spaces inside the braces.
   */
  private static final Pattern SALE_CODE =
      Pattern.compile("\\{\\{sale\\.id(\\|[a-zA-Z]+(?::\\d+)?)?\\}\\}");
  private static final Pattern SALE_DATE =
      Pattern.compile("\\{\\{sale\\.createdAt(\\|[a-zA-Z]+(?::\\d+)?)?\\}\\}");

  final String name;
  /** Block index to print after, or -1. */
  final int after;
  /** Block index to print before, or -1. */
  final int before;
  final int labelWidth;
  final Overflow overflow;

  private CustomerLine(String name, int after, int before, Block.Kv kv) {
    this.name = name;
    this.after = after;
    this.before = before;
    this.labelWidth = kv == null ? DEFAULT_LABEL_WIDTH : kv.labelWidth;
    this.overflow = kv == null ? DEFAULT_OVERFLOW : kv.overflow;
  }

  /** Null when the name is absent/blank or no anchor line exists. */
  static CustomerLine place(List<Block> blocks, String customerName) {
    if (customerName == null) return null;
    String name = LayoutEngine.oneLine(customerName).trim();
    if (name.isEmpty()) return null;

    // Starting at blocks.size() means that when no table or totals block exists, the anchor search
    // covers every block.
    int itemOrTotals = blocks.size();
    for (int i = 0; i < blocks.size(); i++) {
      Block b = blocks.get(i);
      if (b instanceof Block.ItemTable || b instanceof Block.Totals) {
        itemOrTotals = i;
        break;
      }
    }
    // Each search returns the first match for its token or -1, and max takes the later of the two;
    // for example, id found at 2 and date at 4 anchors after block 4.
    int idx = Math.max(firstPrinting(blocks, itemOrTotals, SALE_CODE),
                       firstPrinting(blocks, itemOrTotals, SALE_DATE));
    if (idx >= 0) {
      Block b = blocks.get(idx);
      // A Text anchor carries no width, so the first Kv before the table supplies one; a null kv
      // makes the constructor fall back to width 9 and TRUNCATE.
      Block.Kv kv = b instanceof Block.Kv ? (Block.Kv) b : firstKv(blocks, itemOrTotals);
      return new CustomerLine(name, idx, -1, kv);
    }
    // Without an anchor block and without any table or totals block, no customer line is printed.
    return itemOrTotals < blocks.size()
        ? new CustomerLine(name, -1, itemOrTotals, firstKv(blocks, itemOrTotals))
        : null;
  }

  private static int firstPrinting(List<Block> blocks, int before, Pattern p) {
    for (int i = 0; i < before; i++) {
      Block b = blocks.get(i);
      String v = null;
      if (b instanceof Block.Kv) v = ((Block.Kv) b).value;
      else if (b instanceof Block.Text) v = ((Block.Text) b).value;
      if (v != null && p.matcher(v).find()) return i;
    }
    return -1;
  }

  private static Block.Kv firstKv(List<Block> blocks, int before) {
    for (int i = 0; i < before; i++) if (blocks.get(i) instanceof Block.Kv) return (Block.Kv) blocks.get(i);
    return null;
  }
}
