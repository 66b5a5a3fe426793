/*
 * Collects rows in memory, then prints them as a left-aligned text table, with each column as wide
 * as its longest header or cell. Output pauses after every pageSize rows to ask whether to go on,
 * and reprints the header and rule when it does. Column widths come from the rows present when
 * printWithPagination runs, so all addRow calls must come first.
 */
package co.alvovio.ankasecure.cli.common.interactive;

import java.util.ArrayList;
import java.util.List;

/** A plain text table printed a page at a time. */
public final class TableFormatter {

    private final List<String> headers;
    private final int pageSize;
    private final List<String[]> rows = new ArrayList<>();

    public TableFormatter(List<String> headers, int pageSize) {
        this.headers = List.copyOf(headers);
        // A zero or negative page size becomes 1, which also keeps the modulo below from dividing
        // by zero.
        this.pageSize = Math.max(1, pageSize);
    }

    public void addRow(String... cells) {
        // The array is stored as given; cell pads short rows with empty cells, and cells past the
        // header count are never printed.
        rows.add(cells);
    }

    /** Prints the rows, pausing after each full page until Enter; 'q' or cancel stops early. */
    public void printWithPagination(InputReader input) {
        int[] widths = new int[headers.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = headers.get(i).length();
            for (String[] row : rows) {
                widths[i] = Math.max(widths[i], cell(row, i).length());
            }
        }
        printHeaderRow(widths);
        for (int r = 0; r < rows.size(); r++) {
            TerminalUtils.println(format(rows.get(r), widths));
            // No prompt follows the last row: with pageSize 2 and 4 rows it pauses after row 2
            // only, since at row 4 r + 1 equals rows.size().
            boolean pageEnd = (r + 1) % pageSize == 0 && r + 1 < rows.size();
            if (pageEnd) {
                String answer = input.readLine("-- " + (r + 1) + "/" + rows.size()
                        + " shown; Enter for more, 'q' to stop -- ");
                // End of input stops printing, like 'q' or cancel.
                if (answer == null || answer.trim().equalsIgnoreCase("q")
                        || answer.trim().equalsIgnoreCase("cancel")) {
                    return;
                }
                printHeaderRow(widths);
            }
        }
    }

    private void printHeaderRow(int[] widths) {
        TerminalUtils.printStyled(format(headers.toArray(String[]::new), widths),
                TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        StringBuilder rule = new StringBuilder("  ");
        for (int w : widths) {
            rule.append("─".repeat(w)).append("  ");
        }
        TerminalUtils.println(rule.toString().stripTrailing());
    }

    private static String format(String[] row, int[] widths) {
        StringBuilder sb = new StringBuilder("  ");
        for (int i = 0; i < widths.length; i++) {
            sb.append(String.format("%-" + widths[i] + "s", cell(row, i))).append("  ");
        }
        return sb.toString().stripTrailing();
    }

    private static String cell(String[] row, int i) {
        return i < row.length && row[i] != null ? row[i] : "";
    }
}
