import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw resource bytes. Resources come from the packed index (ResourcePack) when
 * it holds the name, otherwise from the jar. Images are cached per path with a cache group; with
 * GameConfig.notCaching the callers clear the cache whenever they leave a screen.
 */
public final class ImageLoader {
  /** path -> Image */
  private static Hashtable cache = new Hashtable();
  /** path -> Integer cache group */
  private static Hashtable groups = new Hashtable();

  /** Returns the image at path, or null when it is missing or unreadable. */
  public static Image load(String path, int group) {
    if (path == null) return null;
    Image image = (Image) cache.get(path);
    if (image != null) return image;
    image = loadAlternate(path, group);
    if (image != null) {
      cache.put(path, image);
      groups.put(path, new Integer(group));
    }
    return image;
  }

  /** Loads a fresh copy of the image, bypassing the cache. Null when missing. */
  public static Image loadAlternate(String path, int group) {
    if (path == null) return null;
    try {
      if (ResourcePack.hasEntry(path)) {
        byte[] data = ResourcePack.readFile(path);
        return data == null ? null : Image.createImage(data, 0, data.length);
      }
      return Image.createImage(path);
    } catch (Exception e) {
      return null;
    }
  }

  /** Reads the whole resource, or null when it is missing. */
  public static byte[] loadBytes(String path, int group) {
    return TextUtil.readResource(path, true);
  }

  /** Drops every cached image. */
  public static void clearCache() {
    cache.clear();
    groups.clear();
  }

  /** Drops the cached images of one group. */
  public static void clearCache(int group) {
    Hashtable kept = new Hashtable();
    for (java.util.Enumeration e = groups.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      if (((Integer) groups.get(key)).intValue() == group) {
        cache.remove(key);
      } else {
        kept.put(key, groups.get(key));
      }
    }
    groups = kept;
  }
}
