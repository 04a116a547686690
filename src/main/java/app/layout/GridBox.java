package app.layout;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

public final class GridBox extends Box {

    public int rows = 0;
    public int columns = 0;

    /**
     * Defaults to 100 percent width.
     */
    public GridBox() {
        super();
        this.width = 100;
        this.widthIsPercent = true;
        set("name", "gridbox");
    }

    public final void set(String fieldName, Object value) {
        // The base class stores every field first. The switch then updates the grid counts, which
        // mark layout dirty only on change.
        super.set(fieldName, value);

        // Check for specific field setting and perform invalidation if neccessary
        switch (fieldName.hashCode()) {
        case 3059443: // "cols"
            setColumns(TypeUtil.toInt(value));
            break;
        case 3506649: // "rows"
            setRows(TypeUtil.toInt(value));
            break;
        default:
            break;
        }
    }

    /**
     * Marks dirty only when the value differs from the one set before.
     */
    private void setRows(int rows) {
        if (this.rows == rows) {
            return;
        }

        this.rows = rows;
        markDirty(true);
    }

    private void setColumns(int columns) {
        if (this.columns == columns) {
            return;
        }

        this.columns = columns;
        markDirty(true);
    }

    /**
     * With rows unset and columns set, rows are derived by rounding up: 7 children in 3 columns
     * give 3 rows. The result is not stored, so it follows later changes in child count.
     */
    public final int getRows() {
        int size = this.children.size();
        if (rows == 0 && columns != 0) {
            int derived = size / columns;
            if ((size % columns) > 0) {
                ++derived;
            }
            return derived;
        }

        return this.rows;
    }

    /**
     * Same rule the other way: 7 children in 2 rows give 4 columns, also not stored.
     */
    public final int getColumns() {
        int size = this.children.size();
        if (columns == 0 && rows != 0) {
            int derived = size / rows;
            if ((size % rows) > 0) {
                ++derived;
            }
            return derived;
        }

        return this.columns;
    }

    private Widget getCell(int row, int column) {
        // Row-major: with 3 columns, row 1 column 2 is child 5. Uses the columns count (set by
        // "cols", the cells in a line), derived when only "rows" was given.
        int index = (getColumns() * row) + column;
        return (Widget) children.get(index);
    }

    public final void invoke(String fname, List args, Frame frame) {
        if (fname.equals("getChild")) {
            // getChild takes exactly two arguments, row then column.
            if (args.size() != 2) {
                throw new CoreException("Invalid args for Gridbox.getCell(row, col)");
            }
            frame.push(getCell(TypeUtil.toInt(args.get(0)), TypeUtil.toInt(args.get(1))));
            return;
        }

        super.invoke(fname, args, frame);
    }

}
