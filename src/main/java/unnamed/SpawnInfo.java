package unnamed;

/**
 * One speech bubble or event mark of a scene: its kind, scale, index and how it is anchored.
 */
public final class SpawnInfo
{
    /**
     * All four fields start at 0 and nothing here checks them.
     */
    public int kind;
    public int scale;
    public int index;
    public int anchorType;
}
