import javax.microedition.lcdui.Image;

/**
 * The script runner of the scene. An NPC's script is the talk<roleId>: section of the map file,
 * run from its first line when the leader talks to him; one command a line:
 * <pre>
 * <roleId>.<text>[=<emotion>]            say: the role's face and name, the text, emotion n of /data/emotion.txt
 * ?<a>|<b>...[=<labelA>|<labelB>...]     choice; the answer jumps to its label (none or empty: next line)
 * label=<name>                           a place to jump to
 * goto=<name>
 * quest=<taskId>=<offer>=<doing>=<ready>=<done>   jump by the quest's state: can be accepted,
 *                                        accepted, ready to hand in, handed in (no label, or it
 *                                        cannot be accepted yet: next line)
 * accept=<taskId>                        accepts the quest when Task.canAccept allows
 * handin=<taskId>                        when Task.isReady: the rewards; a quest (type 1, 2)
 *                                        leaves the journal, renown/training/achievements stay
 * shop=<label>=<shopKey>                 goods shop: 买道具, 卖道具, 买装备 or 卖装备; row of /data/shop.txt
 * upgrade                                artifact upgrade screen
 * artifacts                              artifact shop (menu page 13)
 * buy=<itemId>=<price>=<text>=<unpaid>   paid purchase (ShopScreen kind 22); unpaid jumps to its label
 * end                                    ends the script
 * </pre>
 * A command that shows something waits until it is done: the dialogue box reports 3 when it
 * closes, the purchase 0 (setState); a popup, a shop or the upgrade screen is watched in update().
 */
public final class Script {
  /** A script or talk is running (encounters and free moves wait). */
  boolean open;
  /** The block being run; non-null talk on it marks an NPC talk. */
  Script current;
  /** Lines of the NPC script in progress. */
  String[] talk;
  String[] choices;
  String lastChoice;
  /** Next line of the running block. */
  int stage;
  /** Last signal: 0 purchase done, 2 command done, 3 talk closed, 6 move failed. */
  int state;
  /** The screen the script shows changed and must be rebuilt. */
  boolean dirty;
  int screen;
  BattleUnit speaker;
  /** Labels of the choice or purchase waiting for its answer. */
  private String[] labels;
  /** The signal the running command waits for, -1 none. */
  private int waitFor = -1;
  /** Watched in update: 1 the popup, 2 the shop or upgrade screen. */
  private int watch;

  /** Runs an NPC's script; the speaker turns to face the leader. */
  public final void startTalk(BattleUnit npc, String[] lines) {
    if (lines == null || lines.length == 0) {
      return;
    }
    speaker = npc;
    talk = lines;
    current = this;
    open = true;
    stage = 0;
    // The reward popup tells the script when it closes (PopupDialog action 1).
    GameCanvas.instance.scene.talkScript = this;
    run();
  }

  /** Runs lines until a command has to wait or the script ends. */
  private void run() {
    waitFor = -1;
    watch = 0;
    while (talk != null && stage < talk.length) {
      if (step(talk[stage++])) {
        return;
      }
    }
    finish();
  }

  /** One command; true when it waits. */
  private boolean step(String line) {
    Scene scene = GameCanvas.instance.scene;
    String[] f = TextUtil.split(line.trim(), "=");
    String cmd = f[0];
    if (cmd.length() == 0) {
      return false;
    }
    char c = cmd.charAt(0);
    if (c >= '0' && c <= '9') {
      say(cmd, f.length > 1 ? TextUtil.parseShort(f[1]) : 0);
      waitFor = 3;
      return true;
    }
    if (c == '?') {
      choices = TextUtil.split(cmd.substring(1), "|");
      labels = f.length > 1 ? TextUtil.split(f[1], "|") : null;
      lastChoice = null;
      TextPanel box = new TextPanel();
      scene.dialogBox = box;
      box.choices = choices;
      box.mode = TextPanel.MODE_CHOICE;
      box.active = true;
      waitFor = 3;
      return true;
    }
    int id = f.length > 1 ? TextUtil.parseInt(f[1]) : 0;
    if (cmd.equals("goto")) {
      jump(f[1]);
    } else if (cmd.equals("quest")) {
      int s = questState(id);
      if (s >= 0 && s + 2 < f.length) {
        jump(f[s + 2]);
      }
    } else if (cmd.equals("accept")) {
      if (Task.canAccept(id)) {
        Task.accept(id);
      }
    } else if (cmd.equals("handin")) {
      if (Task.isReady(id)) {
        if (Task.taskData[Task.indexOf(id)][0] <= 2) {
          Task.abandon(id);
        } else {
          Task.submit(id);
        }
        markNpcs();
        if (GameCanvas.instance.dialogShown) {
          watch = 1;
          return true;
        }
      }
    } else if (cmd.equals("shop")) {
      scene.openStore(f[1], TextUtil.parseByte(f[2]), "商店", (byte) 0);
      watch = 2;
      return true;
    } else if (cmd.equals("upgrade")) {
      UpgradeScreen upgrade = new UpgradeScreen();
      scene.pendingAction = upgrade;
      scene.mode = 3;
      upgrade.open();
      watch = 2;
      return true;
    } else if (cmd.equals("artifacts")) {
      scene.dialogBox = null;
      KeyHandler.pendingRecover = true;
      DamageNumber.openMenu(13);
      watch = 2;
      return true;
    } else if (cmd.equals("buy")) {
      ShopScreen.pendingItemId = (short) id;
      labels = new String[] { f[4] };
      scene.openConfirm((byte) 22, f[3], TextUtil.parseInt(f[2]), 0, (byte) 0, (byte) 1);
      waitFor = 0;
      return true;
    } else if (cmd.equals("end")) {
      stage = talk.length;
    }
    return false;
  }

  /** A line of the speaker in a new dialogue box; emotion 0 shows no bubble. */
  private void say(String text, int emotion) {
    Scene scene = GameCanvas.instance.scene;
    TextPanel box = new TextPanel();
    scene.dialogBox = box;
    box.lines = new String[] { text };
    box.lineIndex = 0;
    box.active = true;
    box.layoutText();
    if (scene.emotionAnim != null) {
      scene.emotionAnim.visible = emotion > 0 && scene.emotionAnim.visible;
      if (emotion > 0) {
        scene.emotionAnim.setAction(emotion - 1);
      }
    }
  }

  /** Goes on after the line "label=<name>"; an empty name goes on with the next line. */
  private void jump(String name) {
    for (int i = 0; name != null && name.length() > 0 && i < talk.length; i++) {
      if (talk[i].trim().equals("label=" + name)) {
        stage = i + 1;
        return;
      }
    }
  }

  /** 0 can be accepted, 1 accepted, 2 ready to hand in, 3 handed in; -1 none of these. */
  private static int questState(int id) {
    int i = Task.findTaskIndex(GameData.tasks, id);
    if (i >= 0) {
      if (GameData.tasks[i].status == 2) {
        return 3;
      }
      return Task.isReady(id) ? 2 : 1;
    }
    if (TextUtil.contains(Task.rewardedIds, id)) {
      return 3;
    }
    return Task.canAccept(id) ? 0 : -1;
  }

  /** Puts the quest marker (Task.images) over each NPC with a quest to offer or to hand in. */
  final void markNpcs() {
    Scene scene = GameCanvas.instance.scene;
    Task.loadData();
    if (Task.images == null) {
      // /sys/renwu01.png holds the marker's frames stacked, each as high as the picture is wide.
      Image img = ImageLoader.load("/sys/renwu01.png", 0);
      if (img == null) {
        return;
      }
      int w = img.getWidth();
      Image[] frames = new Image[img.getHeight() / w];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = Image.createImage(img, 0, i * w, w, w, 0);
      }
      Task.images = frames;
    }
    for (int i = 0; scene.unitGroup.actors != null && i < scene.unitGroup.actors.length; i++) {
      Actor a = scene.unitGroup.actors[i];
      if (a != null && a.kind == 1 && !GameData.containsParty(a)) {
        ((BattleUnit) a).taskMarker = null;
      }
    }
    for (int j = 0; Task.taskIds != null && j < Task.taskIds.length; j++) {
      short[] d = Task.taskData[j];
      BattleUnit u;
      if (d.length >= 2 && d[1] > 0 && (u = scene.findUnit(d[1])) != null && u.taskMarker == null) {
        int s = questState(Task.taskIds[j]);
        if (s == 0 || s == 2) {
          u.taskMarker = new Animation();
          u.taskMarker.load("/sys/renwu01.av", "/sys/pics", 0);
          u.taskMarker.sprite.loadSprite(new String[] { "renwu01.gf" }, new Image[] { Task.images[0] });
        }
      }
    }
  }

  /** Each frame: a watched popup or screen that has closed lets the script go on. */
  final void update() {
    Scene scene = GameCanvas.instance.scene;
    if (watch == 1 && !GameCanvas.instance.dialogShown
        || watch == 2 && scene.goodsShop == null && scene.pendingAction == null && scene.mode == 0) {
      run();
    }
  }

  public final void setState(int state) {
    this.state = state;
    if (current == null || state != waitFor) {
      return;
    }
    if (state == 3 && choices != null && lastChoice == null) {
      // Back closes the choice box before it answers: onChoice goes on.
      waitFor = 4;
      return;
    }
    if (state == 0 && !TextUtil.contains(ShopScreen.ownedItems, ShopScreen.pendingItemId)) {
      jump(labels[0]);
    }
    choices = null;
    run();
  }

  public final void onChoice(String choice) {
    lastChoice = choice;
    for (int i = 0; choices != null && labels != null && i < choices.length && i < labels.length; i++) {
      if (choices[i].equals(choice)) {
        jump(labels[i]);
      }
    }
    if (waitFor == 4) {
      choices = null;
      run();
    }
  }

  /** Ends the running block. */
  public final void finish() {
    open = false;
    current = null;
    talk = null;
    choices = null;
    speaker = null;
    waitFor = -1;
    watch = 0;
  }

  /** The reward popup closed (screen 0); update() sees it and goes on. */
  public final void setScreen(int screen) {
    this.screen = screen;
    dirty = false;
  }

  /** Starts the block's steps again. */
  public final void resetPoints() {
    stage = 0;
    state = 0;
  }

  /** Runs the block again from its first line. */
  public final void refresh() {
    if (talk != null) {
      startTalk(speaker, talk);
    }
  }
}
