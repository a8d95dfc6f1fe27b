import javax.microedition.lcdui.Graphics;

/**
 * Step tables of skill previews: rows of shorts, [0] the tick a row starts at, [1] the action,
 * [2] and [3] the x/y offsets.
 */
public final class StepUtil {

  /** Index of the row whose first column is key, or -1 (also for a null table). */
  public static short findRowIndex(short[][] rows, short key) {
    for (short i = 0; rows != null && i < rows.length; i++) {
      if (rows[i] != null && rows[i].length > 0 && rows[i][0] == key) {
        return i;
      }
    }
    return -1;
  }

  /** The last row that has started at tick, or null. */
  private static short[] rowAt(short[][] rows, int tick) {
    short[] row = null;
    for (int i = 0; rows != null && i < rows.length; i++) {
      if (rows[i] != null && rows[i].length > 0 && rows[i][0] <= tick) {
        row = rows[i];
      }
    }
    return row;
  }

  /** Sets the action, frame and frame within the row on the animation. */
  private static void pose(Animation anim, short[] row, int tick) {
    if (row.length > 1) {
      anim.setAction(row[1]);
    }
    int count = anim.getFrameCount();
    if (count > 0) {
      anim.setFrame((tick - row[0]) % count);
    }
  }

  /** Poses the unit for tick: action and frame from its row, placed at x,y plus the row offsets. */
  public static void applyFrame(BattleUnit unit, short[][] rows, int tick, short x, short y, short targetX, short targetY) {
    short[] row;
    if (unit == null || (row = rowAt(rows, tick)) == null) {
      return;
    }
    Animation anim = unit.previewAnim != null ? unit.previewAnim : unit.animation;
    if (anim != null) {
      pose(anim, row, tick);
    }
    unit.offsetX = x;
    unit.offsetY = y;
    unit.drawOffsetX = row.length > 2 ? row[2] : 0;
    unit.drawOffsetY = row.length > 3 ? row[3] : 0;
  }

  /** Draws the effect animation for tick at the target point plus the row offsets. */
  public static void drawSpriteFromTable(Graphics g, Animation anim, short[][] rows, int tick, short x, short y, int targetX, short targetY) {
    short[] row;
    if (anim == null || (row = rowAt(rows, tick)) == null) {
      return;
    }
    pose(anim, row, tick);
    anim.drawAt(g, targetX + (row.length > 2 ? row[2] : 0), targetY + (row.length > 3 ? row[3] : 0));
  }
}
