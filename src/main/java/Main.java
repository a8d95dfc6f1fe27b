import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. Start-up: handset config, save slots, the canvas and its frame thread, the logos,
 * the music question and the title menu. It also starts and stops the background music.
 */
public final class Main extends MIDlet {
  static Main instance;
  static Display display;
  /** The MIDlet while music plays (setVolume reaches the player), null when none plays. */
  static Main musicPlayer;
  /** The handset config shipped with the resources. */
  static final String CONFIG_PATH = "/bin/config.txt";

  boolean isNewGame;
  boolean isContinue;
  byte saveSlot;
  /** Play-time start in milliseconds. */
  long startTime;
  long now;

  private GameCanvas canvas;
  private boolean started;
  private Player player;
  private String playingPath;

  public Main() {
    instance = this;
  }

  protected void startApp() throws MIDletStateChangeException {
    instance = this;
    display = Display.getDisplay(this);
    if (started) {
      if (canvas != null) {
        display.setCurrent(canvas);
      }
      return;
    }
    started = true;
    try {
      GameConfig.loadConfig(CONFIG_PATH);
    } catch (Exception e) {
      // Without the file the defaults of GameConfig stay.
      e.printStackTrace();
    }
    // The packed resources, when shipped; the readers then take their entries from the packs.
    ResourcePack.loadIndex("/res/a.idx");
    GameData.setCampaignCount(GameConfig.rmsCount > 0 ? GameConfig.rmsCount : 3);
    GameData.loadSaveSlots();

    canvas = new GameCanvas();
    display.setCurrent(canvas);
    canvas.start();

    String[] logos = CustomLogo.logoFiles != null ? CustomLogo.logoFiles : GameConfig.logoFiles;
    if (logos != null && logos.length > 0) {
      canvas.splash = new SplashPlayer();
    } else if (GameConfig.allowMusic) {
      showSoundSet();
    } else {
      showMenu();
    }
  }

  protected void pauseApp() {
  }

  /** The music question; the canvas sets GameConfig.playMusic from the answer and calls showMenu. */
  public final void showSoundSet() {
    if (!GameCanvas.instance.soundQuestion) {
      GameCanvas.instance.askSound();
    }
  }

  /** Drops the logos and any scene, then creates the title menu and starts its loading worker. */
  public final void showMenu() {
    GameCanvas c = GameCanvas.instance;
    c.splash = null;
    c.soundQuestion = false;
    if (c.scene != null) {
      c.scene.clearAll();
      c.scene = null;
    }
    GameMenu menu = new GameMenu();
    c.titleMenu = menu;
    menu.start();
  }

  /** Leaves the title and loads a new game on the loading screen. */
  public final void newGame() {
    isNewGame = true;
    isContinue = false;
    enterGame();
  }

  /** Leaves the title (or the running game) and loads save slot saveSlot. */
  public final void continueGame() {
    isContinue = true;
    isNewGame = false;
    // The title resets the running flags before it continues; the system menu's load does not.
    Config.reset();
    enterGame();
  }

  private void enterGame() {
    GameCanvas c = GameCanvas.instance;
    GameMenu.clearFlowers();
    c.titleMenu = null;
    if (c.scene != null) {
      c.scene.clearAll();
    }
    c.scene = new Scene();
    c.scene.startLoading();
  }

  /** Plays a resource (loops -1 = forever); a null, missing or unplayable file is skipped. */
  public final void playMusic(String path, int loops, int volume) {
    if (path == null || path.length() == 0 || !GameConfig.playMusic) {
      return;
    }
    if (player != null && path.equals(playingPath)) {
      return;
    }
    stopMusic();
    try {
      byte[] data = ImageLoader.loadBytes(path, 0);
      if (data == null) {
        return;
      }
      InputStream in = new ByteArrayInputStream(data);
      String type = "audio/midi";
      String lower = path.toLowerCase();
      if (lower.endsWith(".wav")) {
        type = "audio/x-wav";
      } else if (lower.endsWith(".mp3")) {
        type = "audio/mpeg";
      } else if (lower.endsWith(".amr")) {
        type = "audio/amr";
      }
      player = Manager.createPlayer(in, type);
      player.realize();
      player.prefetch();
      player.setLoopCount(loops == 0 ? 1 : loops);
      playingPath = path;
      musicPlayer = this;
      setVolume(volume);
      player.start();
    } catch (Exception e) {
      player = null;
      playingPath = null;
      musicPlayer = null;
    }
  }

  /** Sets the level (0..100) of the playing music. */
  public final void setVolume(int volume) {
    if (player == null) {
      return;
    }
    try {
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(volume);
      }
    } catch (Exception e) {
    }
  }

  public final void stopMusic() {
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
      }
      player.close();
    }
    player = null;
    playingPath = null;
    musicPlayer = null;
  }

  /** Stops the frame thread. */
  public final void stopThread() {
    if (GameCanvas.instance != null) {
      GameCanvas.instance.stop();
    }
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    stopThread();
    stopMusic();
    notifyDestroyed();
  }
}
