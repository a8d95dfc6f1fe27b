import javax.microedition.lcdui.Image;

/** Shared sprite images, released with the menu images. */
public final class SpriteCache {
  static Image[] sprites;
}
