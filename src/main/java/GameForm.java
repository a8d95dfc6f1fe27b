import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The item list is changed by reply threads too, so the methods that touch it are synchronized.
 * A small form drawn on the game canvas: a column of items (Command2) that scrolls, a focus that
 * UP/DOWN move, soft-key labels, and a message or wait box over it. OK (left soft key or FIRE)
 * hands the focused item to the listener; Back (right soft key) hands it getBackCommand().
 */
public final class GameForm {
  private MIDlet midlet;
  private int width;
  private int height;
  private EventListener listener;
  private boolean enabled;
  private boolean visible = true;
  private Vector items = new Vector();
  private int selected = -1;
  private int scrollY;
  private int contentHeight;
  private String leftLabel = "";
  private String rightLabel = "";
  private String alertText;
  private String waitText;
  private Command2 backCommand = new Button("\u8fd4\u56de");
  private static final short MARGIN = 4;
  private static final int BG_COLOR = 0x3E3830;

  public GameForm(MIDlet midlet, int width, int height) {
    this.midlet = midlet;
    this.width = width;
    this.height = height;
  }

  static Font font() {
    return TextUtil.font != null ? TextUtil.font : Font.getDefaultFont();
  }

  static int lineHeight() {
    return TextUtil.fontHeight > 0 ? TextUtil.fontHeight : font().getHeight();
  }

  public void setListener(EventListener listener) {
    this.listener = listener;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public MIDlet getMidlet() {
    return midlet;
  }

  public short getMargin() {
    return MARGIN;
  }

  /** Top of the item column. */
  public int getY() {
    return MARGIN;
  }

  /** Height of the items laid out so far. */
  public int getContentHeight() {
    return contentHeight;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  private int barHeight() {
    return lineHeight() + 4;
  }

  private int viewBottom() {
    return height - barHeight();
  }

  public synchronized void clear() {
    items.removeAllElements();
    selected = -1;
    scrollY = 0;
    contentHeight = 0;
    alertText = null;
    waitText = null;
  }

  public synchronized void append(Command2 item) {
    item.layout(this);
    item.host = this;
    items.addElement(item);
    contentHeight += item.height + 2;
    if (selected < 0 && item.focusable) {
      setSelectedIndex(items.size() - 1);
    }
  }

  public void setCommands(String left, String right) {
    leftLabel = left == null ? "" : left;
    rightLabel = right == null ? "" : right;
  }

  public int getSelectedIndex() {
    return selected;
  }

  public synchronized void setSelectedIndex(int index) {
    if (index < 0 || index >= items.size() || !((Command2) items.elementAt(index)).focusable) {
      return;
    }
    if (selected >= 0 && selected < items.size()) {
      ((Command2) items.elementAt(selected)).focused = false;
    }
    selected = index;
    Command2 item = (Command2) items.elementAt(index);
    item.focused = true;
    // Scroll so the focused item is inside the view.
    if (item.y - scrollY < getY()) {
      scrollY = item.y - getY();
    } else if (item.y + item.height - scrollY > viewBottom()) {
      scrollY = item.y + item.height - viewBottom();
    }
  }

  public Command2 getBackCommand() {
    return backCommand;
  }

  /** A message box over the form; OK or Back closes it. It replaces a wait box. */
  public void showAlert(String text) {
    waitText = null;
    alertText = text;
    refresh();
  }

  /** A wait box that takes no keys until an alert or a new panel replaces it. */
  public void showWait(String text) {
    alertText = null;
    waitText = text;
    refresh();
  }

  public void refresh() {
    if (GameCanvas.instance != null) {
      GameCanvas.instance.repaint();
    }
  }

  public synchronized void draw(Graphics g) {
    if (!visible) {
      return;
    }
    g.setClip(0, 0, width, height);
    g.setColor(BG_COLOR);
    g.fillRect(0, 0, width, height);
    g.setFont(font());
    g.clipRect(0, 0, width, viewBottom());
    g.translate(0, -scrollY);
    for (int i = 0; i < items.size(); i++) {
      Command2 item = (Command2) items.elementAt(i);
      if (item.y + item.height >= scrollY && item.y <= scrollY + viewBottom()) {
        item.paint(g);
      }
    }
    g.translate(0, scrollY);
    g.setClip(0, 0, width, height);
    // Soft-key bar.
    g.setColor(0);
    g.fillRect(0, viewBottom(), width, barHeight());
    g.setColor(0xFFFFFF);
    g.setFont(font());
    if (waitText == null) {
      g.drawString(alertText != null ? "\u786e\u8ba4" : leftLabel, 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString(alertText != null ? "" : rightLabel, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
    String box = waitText != null ? waitText : alertText;
    if (box != null) {
      String[] lines = TextItem.wrap(box, "\n", width - 24, font());
      int h = lines.length * lineHeight() + 12;
      int top = (viewBottom() - h) / 2;
      g.setColor(0);
      g.fillRect(8, top, width - 16, h);
      g.setColor(0xFFBE43);
      g.drawRect(8, top, width - 17, h - 1);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], width / 2, top + 6 + i * lineHeight(), Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  public synchronized void handleKey(int key) {
    if (!enabled || !visible || waitText != null) {
      return;
    }
    if (alertText != null) {
      if (key == KeyCodes.fire || key == Canvas.FIRE || key == KeyCodes.back) {
        alertText = null;
      }
      return;
    }
    if (key == Canvas.UP || key == Canvas.DOWN) {
      int step = key == Canvas.UP ? -1 : 1;
      for (int i = selected + step; i >= 0 && i < items.size(); i += step) {
        if (((Command2) items.elementAt(i)).focusable) {
          setSelectedIndex(i);
          return;
        }
      }
      // No further focusable item: scroll the text instead.
      int max = contentHeight + getY() - viewBottom();
      scrollY += step * lineHeight();
      if (scrollY > max) {
        scrollY = max;
      }
      if (scrollY < 0) {
        scrollY = 0;
      }
    } else if (key == KeyCodes.fire || key == Canvas.FIRE) {
      if (listener != null && selected >= 0 && selected < items.size()) {
        listener.handle((Command2) items.elementAt(selected));
      }
    } else if (key == KeyCodes.back) {
      if (listener != null) {
        listener.handle(backCommand);
      }
    }
  }

  /** A tap on the soft-key bar acts as that key; a tap on an item focuses it, a second tap activates it. */
  public synchronized void handlePointer(int px, int py) {
    if (!enabled || !visible || waitText != null) {
      return;
    }
    if (py >= viewBottom()) {
      if (px < width / 3) {
        handleKey(KeyCodes.fire);
      } else if (px > width * 2 / 3) {
        handleKey(KeyCodes.back);
      }
      return;
    }
    if (alertText != null) {
      alertText = null;
      return;
    }
    int cy = py + scrollY;
    for (int i = 0; i < items.size(); i++) {
      Command2 item = (Command2) items.elementAt(i);
      if (item.focusable && cy >= item.y && cy < item.y + item.height) {
        if (i == selected) {
          handleKey(KeyCodes.fire);
        } else {
          setSelectedIndex(i);
        }
        return;
      }
    }
  }
}
