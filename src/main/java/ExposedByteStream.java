import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream
{

    // Expose the underlying byte array
    public final byte[] getBuffer()
    {
        // The live internal array; only the first getCount() bytes hold written data.
        return this.buf;
    }

    // Get the number of bytes in the buffer
    public final int getCount()
    {
        return this.count;
    }


    public ExposedByteStream(int initialSize) {
        super(initialSize);
    }
}
