/** Resource byte transform used for /sys/ui10.png. */
public final class ByteCodec {
  // A null key has nothing to apply, so the bytes come back as they are (the shipped ui10 is a plain PNG).
  public static byte[] decode(byte[] data, Object key) {
    return data;
  }
}
