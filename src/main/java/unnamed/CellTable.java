/*
 * Reads a table of cells from a stream: a count byte, a version byte, then that many cells, each
 * parsed in turn by Cell.read from the same stream.
 */
package unnamed;

import java.io.DataInputStream;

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
            final byte count = stream.readByte();
            this.version = stream.readByte();
            this.cells = null;
            // The count is a signed byte, so a header byte above 127 reads as negative; the array
            // creation then throws into the catch and cells stays null.
            this.cells = new Cell[count];
            for (int i = 0; i < count; ++i) {
                final Cell cell = new Cell();
                cell.read(stream);
                this.cells[i] = cell;
            }
        }
        catch (Exception ex) {}
    }
}
