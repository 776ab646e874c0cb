package pl.melterel.template;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A pool of byte buffers, so downloads reuse their buffers instead of allocating new ones.
 */
public class ByteBufferBag
{
  private static final ByteBufferBag instance = new ByteBufferBag();
  private final ArrayList<ByteBuffer> buffers = new ArrayList<>();

  public static ByteBufferBag getInstance()
  {
    return instance;
  }

  public synchronized ByteBuffer getBuffer(int size)
  {
    // Only a buffer of exactly the asked capacity is reused.
    for (ByteBuffer buf : buffers)
      if (buf.capacity() == size)
      {
        buffers.remove(buf);
        // clear resets position and limit but not the contents, so old bytes remain past what is
        // written.
        buf.clear();
        return buf;
      }
    return ByteBuffer.allocate(size);
  }

  public synchronized void putBuffer(ByteBuffer buf)
  {
    buffers.add(buf);
  }
}
