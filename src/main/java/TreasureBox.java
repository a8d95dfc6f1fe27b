/*
 * Treasure chest actor whose data comes from tables parsed once from /bin/treasureBox.txt into
 * static parallel arrays, one entry per box row. The constructor finds the row whose id matches
 * and, if the row is animated, loads the animation named for its type. It then either marks the
 * chest as opened, when the id is in GameData.openedBoxIds, or adds up its rewards into goldBonus,
 * itemRewards and equipRewards. render uses openState as the animation action and steps the
 * animation every second frame.
 */
import javax.microedition.lcdui.Graphics;

public final class TreasureBox extends Actor {
  /**
   * boxTypes and boxNames run in parallel: they map a type byte from the "type:" section to an
   * animation file name.
   */
  private static byte[] boxTypes;
  private static String[] boxNames;
  static short boxCount;
  static short[] boxGroups;
  static short[] boxIds;
  private static byte[] boxTypeIds;
  private static short[][] boxPositions;
  private static byte[] boxIsAnimated;
  private static byte[] boxFlags;
  private static short[][][] boxRewards;
  /**
   * For each row, this holds the values of the column 7 sub-entry tagged 1, without the tag.
   * boxItemsB does the same for tag 2, and only the last sub-entry with each tag is kept.
   */
  static int[][] boxItems;
  static int[][] boxItemsB;
  /**
   * 0 means closed and 1 means already opened. render also passes it to the animation as the
   * action number.
   */
  byte openState;
  short goldBonus;
  short[][] itemRewards;
  short[][] equipRewards;
  byte boxType;
  private short[] frameInfo;

  public TreasureBox(int id) {
    this.id = (short) id;
    // 开始加载资源
    int index = id;
    // The tables load the first time any chest is built.
    if (boxIds == null) {
      loadBoxTables();
    }
    short idx = -1;
    // An id of 0 or less skips the search, leaving idx at -1. The constructor then returns with no
    // type, position or rewards.
    for (short i = 0; index > 0 && boxIds != null && i < boxIds.length; i++) {
      if (boxIds[i] != index) {
        continue;
      }
      // 匹配到相应的位置
      idx = i;
      break;
    }

    index = idx;
    if (idx < 0) {
      return;
    }

    this.boxType = boxTypeIds[index];

    this.animated = boxIsAnimated[index] == 1;
    if (this.animated) {
      for (byte j = 0; boxTypes != null && boxNames != null && j < boxTypes.length; j++) {
        if (boxTypes[j] != this.boxType) {
          continue;
        }
        String animationPath = boxNames[j];
        // Only the first matching type is checked, and only a name ending in "av" loads an
        // animation. Otherwise the animation stays null and render draws nothing.
        if (animationPath.endsWith("av")) {
          this.animation = new Animation();
          this.animation.load(new StringBuffer().append("/box/").append(animationPath).toString(), "pics", 0);
          // The start frame is picked at random from the animation's frames.
          this.animation.setFrame(Math.abs(GameCanvas.random.nextInt()) % this.animation.getFrameCount());
          this.renderMode = 1;
        }
        break;
      }

      if (this.animation != null) {
        this.frameInfo = this.animation.getBox();
      }

      if (this.frameInfo != null) {
        // Elements 2 and 3 of the frame box give the chest's width and height.
        this.boxWidth = this.frameInfo[2];
        this.boxHeight = this.frameInfo[3];
      }
    }

    // An id listed in openedBoxIds means the chest was already opened. It shows the last frame of
    // sequence 1 and gets no rewards.
    if (TextUtil.contains(GameData.openedBoxIds, id)) {
      // 已开启过的宝箱
      this.openState = 1;
      if (this.animation != null) {
        this.animation.setFrame(this.animation.getFrameCount(1) - 1);
      }
    } else {
      // 设置奖励
      this.openState = 0;
      // Each reward row starts with a kind. Kind 1 adds its value to the gold, so rows (1,50) and
      // (1,30) give 80. Kinds 2 and 3 append the pair of the second and third fields as an item or
      // equipment reward. Other kinds are ignored.
      short[][] tbBox = boxRewards[index];
      for (byte i = 0; tbBox != null && i < tbBox.length; i++) {
        if (tbBox[i][0] == 1) {
          // 金钱
          this.goldBonus += tbBox[i][1];
        } else if (tbBox[i][0] == 2) {
          // 道具
          this.itemRewards = TextUtil.append(this.itemRewards, new short[] { tbBox[i][1], tbBox[i][2] });
        } else if (tbBox[i][0] == 3) {
          // 装备
          this.equipRewards = TextUtil.append(this.equipRewards, new short[] { tbBox[i][1], tbBox[i][2] });
        }
      }
    }

    // 设置初始坐标
    short[] stpos = boxPositions[index];
    setPosition(stpos[0], stpos[1]);
    this.depth = 12;
  }

  public final void render(Graphics g) {
    if (this.animated && this.animation != null) {
      // openState picks the action, which steps on even frames only and loops only while closed.
      this.animation.setAction(this.openState);
      this.animation.paint(g);

      if (this.openState == 1) {
        if (GameCanvas.instance.frameCount % 2 == 0) {
          // Once opened, the animation steps without looping, so it stays on its last frame.
          this.animation.nextFrame(false);
        }
      } else if (GameCanvas.instance.frameCount % 2 == 0) {
        this.animation.nextFrame(true);
      }
    }
  }

  public final void setPosition(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
    if (this.animation != null) {
      this.animation.setPosition(this.posX, this.posY);
    }
  }

  public final short[] getBounds(int type) {
    if (this.animation != null) {
      // The bounds come from action 0's frame rectangles, whatever the open state. A chest without
      // an animation has none.
      return this.animation.getFrameRects(0, type);
    }
    return null;
  }

  public final void renderHitBoxes(Graphics g) {
    if (this.animation != null) {
      this.animation.drawBoxes(g);
    }
  }

  public static void loadBoxTables() {
    // Returns early once the box section has been parsed, since boxGroups is set only there.
    if (boxGroups != null) {
      return;
    }
    String rawConfig = TextUtil.readText("/bin/treasureBox.txt");
    String[][] typeTable = TextUtil.parseRows(rawConfig, "type:", "typeEnd", null, "\t");
    // The tables are cleared first, because TextUtil.append extends the existing arrays and would
    // otherwise add rows twice.
    clearBoxTables();
    if (typeTable != null) {
      for (short i = 0; i < typeTable.length; i++) {
        boxTypes = TextUtil.append(boxTypes, TextUtil.parseByte(typeTable[i][0]));
        boxNames = TextUtil.append(boxNames, typeTable[i][1]);
      }
    }

    String[][] rows = TextUtil.parseRows(rawConfig, "box:", "end", null, "\t");
    // With no "box:" section, only the type tables are filled, and every constructor then finds no
    // matching id.
    if (rows == null) {
      return;
    }

    // Row columns are group, id, type, "x,y" position, animated flag, flag, rewards and item
    // lists. A value of "0" in the last two columns means none.
    boxCount = (short) rows.length;
    boxRewards = new short[rows.length][][];
    boxItems = new int[rows.length][];
    boxItemsB = new int[rows.length][];

    for (short i = 0; i < rows.length; i++) {
      boxGroups = TextUtil.append(boxGroups, TextUtil.parseShort(rows[i][0]));
      boxIds = TextUtil.append(boxIds, TextUtil.parseShort(rows[i][1]));
      boxTypeIds = TextUtil.append(boxTypeIds, TextUtil.parseByte(rows[i][2]));
      boxPositions = TextUtil.append(boxPositions, TextUtil.parseShorts(rows[i][3], ","));
      boxIsAnimated = TextUtil.append(boxIsAnimated, TextUtil.parseByte(rows[i][4]));
      boxFlags = TextUtil.append(boxFlags, TextUtil.parseByte(rows[i][5]));

      if (!rows[i][6].equals("0")) {
        boxRewards[i] = UiRenderer.parseShortGrid(rows[i][6], "|", ",");
      }
      if (!rows[i][7].equals("0")) {
        int[][] parsedItems = UiRenderer.parseIntGrid(rows[i][7], "|", ",");
        for (byte j = 0; parsedItems != null && j < parsedItems.length; j++) {
          if (parsedItems[j][0] == 1) {
            // The copy drops the leading tag, so "1,5,6|2,7" gives boxItems [5,6] and boxItemsB
            // [7].
            boxItems[i] = new int[parsedItems[j].length - 1];
            System.arraycopy(parsedItems[j], 1, boxItems[i], 0, parsedItems[j].length - 1);
          } else if (parsedItems[j][0] == 2) {
            boxItemsB[i] = new int[parsedItems[j].length - 1];
            System.arraycopy(parsedItems[j], 1, boxItemsB[i], 0, parsedItems[j].length - 1);
          }
        }
      }
    }
  }

  /**
   * Null unless the chest is animated and its animation returned a frame box.
   */
  public final short[] getBaseBox() {
    return this.frameInfo;
  }

  public static void clearBoxTables() {
    // The tables are set to null so that the next loadBoxTables rebuilds them from empty arrays.
    boxIds = null;
    boxGroups = null;
    boxTypes = null;
    boxFlags = null;
    boxIsAnimated = null;
    boxTypeIds = null;
    boxPositions = null;
    boxRewards = null;
    boxItems = null;
    boxItemsB = null;
    boxNames = null;
  }
}
