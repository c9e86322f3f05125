package unnamed;

/**
 * readFlag() synchronizes on this instance.
 */
public final class Flag
{
    // reads from a null array, so this always throws a NullPointerException
    public final boolean readFlag()
    {
        byte value;
        synchronized (this)
        {
            value = ((byte[]) null)[0];
        }
        return value != 0;
    }

}
