package unnamed;

/**
 * An item placed on a map: its type and its position in pixels.
 */
public final class ItemSpawn
{
    public int type;
    /**
     * x and y are signed shorts in the map file.
     */
    public int x;
    public int y;
}
