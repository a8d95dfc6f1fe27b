import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the game. It runs the frame thread, maps keys to the numbers the code
 * compares with and sends paint and keys to whatever is showing: the logos, the music question,
 * the title menu or the scene. The popup dialog and the toast are drawn over everything.
 */
public final class GameCanvas extends Canvas implements Runnable {
  static GameCanvas instance;
  static Random random = new Random();
  /** System dialog requested by the title menu (6 = start refused). */
  static int dialogId;

  short screenWidth;
  short screenHeight;
  short frameCount;
  /** Bouncing offset for arrow icons, 0..3 and back. */
  int arrowOffset;
  private int arrowStep = 1;
  /** A popup dialog is up. */
  boolean dialogShown;
  boolean paused;
  /** Held keys as 1 << game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). */
  int keyStates;
  PopupDialog pendingDialog;
  /** The title menu while it is showing. */
  GameMenu titleMenu;
  Scene scene;
  /** The hint drawn over the screen; content is the toast text while one shows. */
  Guide overlay = new Guide();

  SplashPlayer splash;
  /** The music question is showing; soundChoice 0 = yes, 1 = no. */
  boolean soundQuestion;
  private byte soundChoice;

  private String toastText;
  private int toastFrames;
  private boolean toastCentered;
  private int toastY = -1;

  private Thread thread;
  private boolean running;
  private static final int FRAME_MILLIS = 60;

  public GameCanvas() {
    instance = this;
    setFullScreenMode(true);
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
  }

  protected void sizeChanged(int w, int h) {
    screenWidth = (short) w;
    screenHeight = (short) h;
  }

  public final void start() {
    running = true;
    thread = new Thread(this);
    thread.start();
  }

  public final void stop() {
    running = false;
    thread = null;
  }

  public final void run() {
    while (running) {
      long begin = System.currentTimeMillis();
      frameCount++;
      if (frameCount < 0) {
        frameCount = 0;
      }
      arrowOffset += arrowStep;
      if (arrowOffset >= 3 || arrowOffset <= 0) {
        arrowStep = -arrowStep;
      }
      if (toastFrames > 0) {
        toastFrames--;
        if (toastFrames == 0) {
          toastText = null;
          overlay.content = null;
        }
      }
      try {
        if (!paused && titleMenu == null && scene != null) {
          scene.update();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      repaint();
      serviceRepaints();
      long used = System.currentTimeMillis() - begin;
      try {
        Thread.sleep(used < FRAME_MILLIS ? FRAME_MILLIS - used : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void hideNotify() {
    paused = true;
    keyStates = 0;
  }

  protected void showNotify() {
    paused = false;
  }

  protected void paint(Graphics g) {
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    g.setClip(0, 0, screenWidth, screenHeight);
    try {
      if (splash != null) {
        splash.paint(g);
      } else if (soundQuestion) {
        drawSoundQuestion(g);
      } else if (titleMenu != null) {
        GameMenu menu = titleMenu;
        menu.paint(g);
        if (menu.state == 3) {
          GameMenu.drawFlowers(g, screenWidth, screenHeight, screenWidth, screenHeight);
        }
      } else if (scene != null) {
        scene.paint(g);
      } else {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if (pendingDialog != null) {
        pendingDialog.paint(g);
      }
      if (toastText != null) {
        drawToast(g);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void drawSoundQuestion(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int h = TextUtil.font != null ? TextUtil.font.getHeight() : 16;
    int y = screenHeight / 2 - h * 2;
    g.setColor(0xffffff);
    g.drawString("是否开启音乐？", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    String[] answers = { "是", "否" };
    for (int i = 0; i < answers.length; i++) {
      int x = screenWidth / 2 + (i == 0 ? -40 : 40);
      g.setColor(i == soundChoice ? 0xffff00 : 0x808080);
      g.drawString(answers[i], x, y + h * 2, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(0xffffff);
    g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void drawToast(Graphics g) {
    int h = TextUtil.font != null ? TextUtil.font.getHeight() : 16;
    int w = (TextUtil.font != null ? TextUtil.font.stringWidth(toastText) : toastText.length() * 12) + 16;
    if (w > screenWidth) {
      w = screenWidth;
    }
    int y = toastY >= 0 ? toastY : (toastCentered ? (screenHeight - h) / 2 : screenHeight - h - 30);
    int x = (screenWidth - w) / 2;
    g.setColor(0x202020);
    g.fillRect(x, y - 4, w, h + 8);
    g.setColor(0xffffff);
    g.drawRect(x, y - 4, w - 1, h + 7);
    g.drawString(toastText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
  }

  /** Maps a raw key code to the number the game compares with. */
  private int mapKey(int keyCode) {
    if (keyCode == KeyCodes.fire || keyCode == KeyCodes.back) {
      return keyCode;
    }
    switch (keyCode) {
      case KEY_NUM2:
        return UP;
      case KEY_NUM8:
        return DOWN;
      case KEY_NUM4:
        return LEFT;
      case KEY_NUM6:
        return RIGHT;
      case KEY_NUM5:
        return FIRE;
    }
    if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
      return keyCode;
    }
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
      return action;
    }
    return keyCode;
  }

  private static boolean isAction(int key) {
    return key == UP || key == DOWN || key == LEFT || key == RIGHT || key == FIRE;
  }

  protected void keyPressed(int keyCode) {
    int key = mapKey(keyCode);
    if (isAction(key)) {
      keyStates |= 1 << key;
    }
    try {
      handleKey(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void keyRepeated(int keyCode) {
  }

  protected void keyReleased(int keyCode) {
    int key = mapKey(keyCode);
    if (isAction(key)) {
      keyStates &= ~(1 << key);
    }
  }

  private void handleKey(int key) {
    if (splash != null) {
      return;
    }
    if (pendingDialog != null) {
      pendingDialog.onKey(key);
      return;
    }
    if (soundQuestion) {
      if (key == LEFT || key == RIGHT || key == UP || key == DOWN) {
        soundChoice = (byte) (1 - soundChoice);
      } else if (key == FIRE || key == KeyCodes.fire || key == KeyCodes.back) {
        if (key == KeyCodes.fire) {
          soundChoice = 0;
        } else if (key == KeyCodes.back) {
          soundChoice = 1;
        }
        GameConfig.playMusic = soundChoice == 0;
        soundQuestion = false;
        Main.instance.showMenu();
      }
      return;
    }
    if (titleMenu != null) {
      titleMenu.handleKey(key);
      return;
    }
    if (scene != null) {
      scene.handleKey(key);
    }
  }

  /** Shows the music question in place of the logos. */
  final void askSound() {
    splash = null;
    soundChoice = 0;
    soundQuestion = true;
  }

  /** A short toast; centered puts it in the middle of the screen, else near the bottom. */
  public final void showMessage(String text, boolean centered) {
    showMessage(text, centered, false, -1);
  }

  /** A toast at the given y (negative: default place); longer keeps it twice as long. */
  public final void showMessage(String text, boolean centered, boolean longer, int y) {
    toastText = text;
    toastCentered = centered;
    toastY = y;
    toastFrames = longer ? 60 : 30;
    overlay.content = text;
  }

  /** Opens the popup dialog: mode 0 message, 1 yes/no; action is run on confirm. */
  public final void showDialog(String text, byte mode, int action) {
    if (pendingDialog == null) {
      pendingDialog = new PopupDialog();
    }
    pendingDialog.show(text, mode);
    pendingDialog.action = (byte) action;
    dialogShown = true;
  }
}
