/*
 * Holds one named set of small numeric settings, with the defaults given in the constructor. The
 * constructor never assigns height, so height keeps Java's default of 0.
 */
package unnamed;

public final class Attributes
{
    public String name;
    public byte kind;
    public byte radius;
    public byte flags;
    public byte range;
    public byte mode;
    public short width;
    public short offsetX;
    public short offsetY;
    public short height;
    public short angle;
    
    public Attributes() {
        this.name = null;
        this.kind = 0;
        this.radius = 10;
        this.flags = 0;
        this.range = 50;
        this.mode = 0;
        this.width = 100;
        this.offsetX = 0;
        this.offsetY = 0;
        this.angle = 0;
    }
}
