package unnamed;

import java.io.DataInputStream;

/**
 * A list of cells read from a stream.
 */
public final class CellTable
{
    public Cell[] cells;
    public byte version;
    
    public CellTable() {
        this.cells = null;
        this.version = 1;
    }
    
    public final void read(final DataInputStream stream) {
        try
        {
            final DataInputStream input = stream;

            // The count is a signed byte, so at most 127 cells. A negative count makes the array
            // allocation throw, which leaves cells null.
            final byte count = input.readByte();
            this.version = input.readByte();
            this.cells = null;
            this.cells = new Cell[count];
            for (int i = 0; i < count; ++i) {
                final Cell cell = new Cell();
                cell.read(input);
                this.cells[i] = cell;
            }
        }
        catch (Exception ex) {}
    }
}
