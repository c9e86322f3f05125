package unnamed;

/**
 * readFlag() synchronizes on this instance.
 */
public final class Flag
{
    // the flag's one byte; nothing in the game sets it, so it reads false
    private final byte[] flag = new byte[1];

    public final boolean readFlag()
    {
        byte value;
        synchronized (this)
        {
            value = this.flag[0];
        }
        return value != 0;
    }

}
