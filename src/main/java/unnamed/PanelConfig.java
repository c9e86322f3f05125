package unnamed;

/**
 * One panel of a cut-scene dialog: the portrait and text it shows, and the side it stands on (0
 * left, 1 right).
 */
public final class PanelConfig
{
    /**
     * Picks the portrait and text the panel shows.
     */
    public int index;
    public int side;
}
