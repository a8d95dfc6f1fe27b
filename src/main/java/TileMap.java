import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of one scene, read from /map/<background>.txt (background = /bin/scene.txt column 3):
 * <pre>
 * size=480,640             map size in pixels (default: the picture's size)
 * image=/map/town.png      map picture (default /map/<background>.png)
 * block: x=y=w=h rows blockEnd            rects of type 1 (walls)
 * water: x=y=w=h rows waterEnd            rects of type 2 (water, for reflections)
 * encounter: x=y=w=h rows encounterEnd    random-encounter zones
 * entry: x=y=dir rows entryEnd            entry points (index = entry position)
 * npc: roleId=x=y=dir=aiMode rows npcEnd  actors placed on the map
 * talk<roleId>: script lines talk<roleId>End   the NPC's script (see Script): says "<roleId>.<text>", choices, quests, shops
 * </pre>
 */
public final class TileMap {
  /** Row of the scene in the GameData scene tables. */
  short sceneRow;
  short sceneId;
  String name;
  Image image;
  int width;
  int height;
  /** Entry wanted: x, y, dir; or a single entry index. */
  short[] target;
  short[][] encounters;
  short[][] entries;
  short[][] npcs;
  private short[] blocks;
  private short[] water;
  private String text;

  public TileMap(short sceneId, short sceneRow, short[] target) {
    this.sceneId = sceneId;
    this.sceneRow = sceneRow;
    this.target = target;
    if (sceneRow >= 0 && GameData.sceneBgs != null && sceneRow < GameData.sceneBgs.length) {
      name = GameData.sceneBgs[sceneRow];
    }
  }

  /** Loads the map file and picture, then hands the map to the scene. Runs on the loader thread. */
  public final void loadMap() {
    Scene scene = GameCanvas.instance.scene;
    setProgress(scene, 10);
    if (name != null) {
      String path = name.startsWith("/") ? name : "/map/" + name;
      if (path.indexOf('.') < 0) {
        path = path + ".txt";
      }
      text = TextUtil.readText(path);
      setProgress(scene, 30);
      String picture = text != null ? TextUtil.getString(text, "image") : null;
      if (picture == null || picture.length() == 0) {
        picture = path.substring(0, path.lastIndexOf('.')) + ".png";
      }
      image = ImageLoader.load(picture, 0);
      setProgress(scene, 60);
    }
    short[] size = text != null ? TextUtil.parseShortArray(text, "size") : null;
    if (size != null && size.length >= 2) {
      width = size[0];
      height = size[1];
    } else if (image != null) {
      width = image.getWidth();
      height = image.getHeight();
    } else {
      width = GameCanvas.instance.screenWidth;
      height = GameCanvas.instance.screenHeight;
    }
    blocks = flatten(section("block:", "blockEnd"));
    water = flatten(section("water:", "waterEnd"));
    encounters = section("encounter:", "encounterEnd");
    entries = section("entry:", "entryEnd");
    npcs = section("npc:", "npcEnd");
    setProgress(scene, 80);
    if (scene != null) {
      scene.applyMap(this);
    }
  }

  private static void setProgress(Scene scene, int value) {
    if (scene != null && scene.loader != null) {
      scene.loader.progress = (byte) value;
    }
  }

  private short[][] section(String start, String end) {
    if (text == null) {
      return null;
    }
    return TextUtil.parseBlocks(text, start, end, "=");
  }

  /** Rows of x=y=w=h become one flat {x,y,w,h}* array. */
  private static short[] flatten(short[][] rows) {
    if (rows == null) {
      return null;
    }
    short[] out = new short[rows.length * 4];
    int n = 0;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null && rows[i].length >= 4) {
        System.arraycopy(rows[i], 0, out, n, 4);
        n += 4;
      }
    }
    short[] exact = new short[n];
    System.arraycopy(out, 0, exact, 0, n);
    return exact;
  }

  /** The lines of an NPC's script, or null. */
  final String[] getTalk(int roleId) {
    if (text == null) {
      return null;
    }
    return TextUtil.parseSection(text, "talk" + roleId + ":", "talk" + roleId + "End", null);
  }

  /** Rects of a type as {x,y,w,h}*: 1 walls, 2 water. */
  public final short[] getRects(int type) {
    if (type == 1) {
      return blocks;
    }
    if (type == 2) {
      return water;
    }
    return null;
  }

  /** True when any of the rects meets a wall. */
  public final boolean collides(short[] rects) {
    if (rects == null || blocks == null) {
      return false;
    }
    for (int i = 0; i + 3 < rects.length; i += 4) {
      for (int j = 0; j + 3 < blocks.length; j += 4) {
        if (overlaps(rects, i, blocks, j)) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean overlaps(short[] a, int i, short[] b, int j) {
    return a[i] < b[j] + b[j + 2] && b[j] < a[i] + a[i + 2]
        && a[i + 1] < b[j + 1] + b[j + 3] && b[j + 1] < a[i + 1] + a[i + 3];
  }

  /** Draws the map with its top-left corner at (-viewX, -viewY). */
  public final void draw(Graphics g, int viewX, int viewY) {
    if (image != null) {
      g.drawImage(image, -viewX, -viewY, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(0x204020);
      g.fillRect(-viewX, -viewY, width, height);
    }
  }
}
