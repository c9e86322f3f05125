/*
 * Reads one cell from a binary stream: a kind byte, then a short index and a byte count unless the
 * kind is -1.
 */
package unnamed;

import java.io.DataInputStream;

public final class Cell
{
    public byte kind;
    public short index;
    public byte count;
    
    public Cell() {
        this.index = -1;
    }
    
    public final void read(final DataInputStream stream) {
        try
        {

            this.kind = stream.readByte();
            // A kind of -1 marks an empty cell that has no further bytes, so index -1 and count 0
            // are set instead of being read.
            if (this.kind != -1) {
                this.index = stream.readShort();
                this.count = stream.readByte();
            }
            else {
                this.index = -1;
                this.count = 0;
            }
        }
        catch (Exception ex) {}
    }
}
