/*
 * Holds an array of cell tables as one data set.
 */
package unnamed;

public final class DataSet
{
    public CellTable[] tables;
}
