/*
 * Runs a loading or saving job on a worker thread while draw paints the matching screen. In mode
 * 0, run loads title, map or scene resources, and draw shows a random tip plus an animation moved
 * by progress. In mode 1, run writes a save slot and shows a confirmation dialog, while draw shows
 * a framed waiting message. startWorker starts run on a new thread, so run and draw execute at the
 * same time and share progress and tipLines.
 */
import javax.microedition.lcdui.Graphics;

final class SaveScreen implements Runnable {
  /** 0为载入时的画面，1为存储时的画面 */
  byte mode;

  byte recordIndex;
  private Thread worker;
  byte progress;
  private byte percent;
  private String[] tipLines;
  private Animation animation;

  public SaveScreen() {
    // mode is still 0 when the constructor runs, so every instance loads this animation.
    if (this.mode == 0) {
      animation = new Animation();
      animation.load("/av/rolefly01.av", "/av/pics", 0);
    }
  }

  /** 启动线程 */
  public final void startWorker() {
    this.worker = new Thread(this);
    this.worker.start();
  }

  public final void run() {
    // 载入
    if (this.mode == 0) {
      if (GameCanvas.instance.titleMenu != null) {
        GameCanvas.instance.titleMenu.loadResources();
      } else if (GameCanvas.instance.scene != null) {
        if (GameCanvas.instance.scene.pendingMap != null) {
          GameCanvas.instance.scene.pendingMap.loadMap();
        } else {
          GameCanvas.instance.scene.loadResources();
        }
      }

      // Clearing tipLines makes the next mode-0 draw pick a fresh random tip.
      this.progress = 0;
      this.percent = 0;
      this.tipLines = null;
      return;
    }

    GameData.writeSaveSlot(this.recordIndex);

    // The dialog numbers slots from 1, so recordIndex 0 is shown as the first record.
    String message = new StringBuffer()
        .append("<0xffffff-0x000000>存储完成，已保存到第 ")
        .append(this.recordIndex + 1)
        .append(" 个记录，谢谢支持！</>")
        .toString();

    GameCanvas.instance.showDialog(message, (byte) 0, 0);
    // The battle menu's reference to this screen is dropped once the save has finished.
    GameCanvas.instance.scene.battleMenu.saveScreen = null;
  }

  public final void draw(final Graphics g) {
    if (this.mode == 0) {
      if (GameData.tips != null && this.tipLines == null) {
        int index = Math.abs(GameCanvas.random.nextInt()) % GameData.tips.length;

        this.tipLines = TextUtil.wrapText(
            GameData.tips[index],
            GameCanvas.instance.screenWidth - 20);
      }
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // percent is copied from progress once per draw, so the animation's position and the
      // loader's updates are read only once per frame.
      this.percent = this.progress;
      // The loader thread drops tipLines when it ends, so the lines are read once here.
      String[] lines = this.tipLines;
      if (lines != null) {
        g.setColor(0x00FFF000);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(
              lines[i],
              GameCanvas.instance.screenWidth / 2,
              10 + i * (TextUtil.fontHeight + 2),
              17);
        }
      }

      if (this.animation != null) {
        // x is (width − 40) × percent / 100. For example, a 240-pixel screen at 50 percent gives
        // 100.
        this.animation.setPosition((GameCanvas.instance.screenWidth - 40) * this.percent / 100,
            GameCanvas.instance.screenHeight);
        this.animation.setAction(3);
        this.animation.paint(g);
        // The animation advances on every third canvas frame, which slows it relative to the paint
        // rate.
        if (GameCanvas.instance.frameCount % 3 == 0) {
          this.animation.nextFrame(true);
        }
      }
    } else {
      // The box is five characters wide and two text lines tall, centred on the screen, with the
      // frame drawn 8 pixels larger above and below.
      int width = 5 * TextUtil.charWidth;
      int height = 2 * TextUtil.fontHeight;
      int x = (GameCanvas.instance.screenWidth - width) / 2;
      int y = (GameCanvas.instance.screenHeight - height) / 2;
      BattleMenu.drawMessagesFrame(g, x, y - 8, width, height + 16);
      g.setColor(0x00FF0000);
      g.drawString("存储中", GameCanvas.instance.getWidth() / 2, y, 17);
      g.drawString("请稍候", GameCanvas.instance.getWidth() / 2, y + TextUtil.fontHeight, 17);
    }
  }
}
