/*
 * Mutable integer x and y pair starting at the origin; Viewport keeps its scroll in one.
 */
package unnamed;

public final class Point
{
    public int x;
    public int y;
    
    public Point() {
        this.x = 0;
        this.y = 0;
    }
}
