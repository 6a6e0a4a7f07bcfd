import java.io.DataInputStream;

/*
 * Strings are loaded by passing the resource ID to this object
 */
public abstract class StringTable
{
    static private String[] strings;

    static
    {
        strings = null;
    }

    // Load locale data
    public static void load(int resId)
    {
        DataInputStream data;
        try
        {
            // read the data
            data = new DataInputStream(Game.openResource(resId));
            // initialize the array
            strings = new String[data.readUnsignedByte()];
            // populate the array
            for (int i = 0; i < strings.length; i++)
                strings[i] = data.readUTF();
            // close the reader
            data.close();
            System.gc();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * resId must be below the count read by load.
     */
    public static String get(int resId) { return strings[resId]; }
}
