import javax.microedition.lcdui.Graphics;

/** Runtime flags of a running game (not the handset config, see GameConfig). */
public final class Config {
  /** set while the leader flies (聆风珠): no encounter checks and no monster contact */
  static boolean leaderFlying;
  /** set on take-off and cleared on landing */
  static boolean lockInput;
  /** set when the take-off is done */
  static boolean tookOff;
  /** saved settings */
  static boolean hintsOn;
  static boolean fastMode;
  static boolean skipAnim;
  /** "coming soon" entries are shown locked */
  static boolean comingSoon;
  /** the level-locked shop kind is refused */
  static boolean levelLocked;
  /** scene to return to after a live challenge */
  static byte returnScene;
  /** growth multipliers; [2] scales the value-bar count-up */
  static int[] rates = { 1, 1, 1 };

  /** the position given to the last take-off or landing */
  static int targetX;
  static int targetY;
  static int targetDir;

  public static void setTarget(int x, int y, int dir) {
    targetX = x;
    targetY = y;
    targetDir = dir;
  }

  /** Clears the running state when a game starts or continues. Saved settings are kept. */
  public static void reset() {
    leaderFlying = false;
    lockInput = false;
    tookOff = false;
    returnScene = 0;
    setTarget(0, 0, 0);
  }

  /**
   * Frame of width lines of the color, drawn outward-in from the rect, with corners rounded by
   * arc.
   */
  public static void drawOuterBorder(Graphics g, int x, int y, int w, int h, int arc, int color, int width) {
    g.setColor(color);
    for (int i = 0; i < width; i++) {
      g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arc, arc);
    }
  }

  /** The same frame inset by its own width, inside the outer border. */
  public static void drawInnerBorder(Graphics g, int x, int y, int w, int h, int arc, int color, int width) {
    drawOuterBorder(g, x + width, y + width, w - 2 * width, h - 2 * width, arc, color, width);
  }
}
