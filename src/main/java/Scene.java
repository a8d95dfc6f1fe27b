import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game world shown after the title: the current map (a row of /bin/scene.txt), its actors,
 * the script runner and the screens opened over it. mode: 0 map, 1 party menu (BattleMenu),
 * 2 battle, 3 scripted, 6 shop (ShopScreen), 7 gift screen (GiftScreen).
 * Scene changes follow the rows of /bin/sceneChange.txt Connect:
 * fromScene=x=y=w=h=toScene=toX=toY=toDir.
 */
public final class Scene {
  /** The open party menu, null when none. */
  BattleMenu battleMenu;
  byte mode;
  /** The buy-silver page is open; keys and paint go to it. */
  boolean subPageActive;
  BuyMoneyPage buyMoneyPage;
  PaymentDialog paymentDialog;
  ShopScreen shopScreen;
  GiftScreen giftScreen;
  /** The open goods shop, null when none. */
  ShopScreen2 goodsShop;
  Guide guide = new Guide();
  Script script = new Script();
  /** The NPC dialogue box. */
  TextPanel dialogBox;
  ActorLayer unitGroup = new ActorLayer();
  BattleScene battle;
  /** The map monster that started the battle. */
  BattleUnit pendingUnit;
  TileMap tileMap;
  int sceneWidth;
  int sceneHeight;
  /** Free play allowed (moves, encounters). */
  boolean inputEnabled;
  /** 1 loading, 2 exploring, 3 battle. */
  int sceneState;
  /** Random-encounter zones {x,y,w,h}. */
  short[][] encounterZones;
  /** Encounter zone that started the battle, -1 none. */
  byte encounterIndex = -1;
  Animation emotionAnim;
  TransitionEffect transition = new TransitionEffect();
  /** The map being loaded, null when none. */
  TileMap pendingMap;
  Script statusPanel;
  /** The scripted task step being run (mode 3). */
  Script pendingTask;
  Script talkScript;
  boolean needsReload;
  /** The overlay layer replaces the party menu while visible. */
  boolean visible;
  /** Map music and free play come back by themselves after a battle. */
  boolean autoRun = true;
  ActorLayer overlay;
  Object pendingAction;

  /** Loading screen while a map loads. */
  SaveScreen loader;
  int viewX;
  int viewY;
  /** Last task whose markers changed. */
  int changedTask;
  /** The leader stands on an exit he arrived by; exits fire only once he has left it. */
  private boolean onExit = true;

  /** Starts loading the game (new or saved) on the loading screen. */
  public final void startLoading() {
    sceneState = 1;
    inputEnabled = false;
    loader = new SaveScreen();
    loader.startWorker();
  }

  /** Loader thread, first load: the game tables, the party, then the first map. */
  public final void loadResources() {
    Main m = Main.instance;
    GameData.loadGameSet();
    GameData.loadSceneConnects();
    if (loader != null) {
      loader.progress = 5;
    }
    short[] target;
    if (m.isContinue) {
      GameData.loadTeamForIndex(m.saveSlot);
      target = new short[] { GameData.currentSceneId };
      if (GameData.party != null && GameData.party[0] != null) {
        Hero h = GameData.findRoleState(GameData.party[0].id);
        if (h != null) {
          target = new short[] { GameData.currentSceneId, h.posX, h.posY, h.direction };
        }
      }
    } else {
      GameData.loadTeam();
      target = GameData.defaultScene;
    }
    m.isContinue = false;
    m.isNewGame = false;
    if (target == null || target.length == 0 || GameData.party == null) {
      loader = null;
      GameCanvas.instance.showMessage("载入失败", true);
      Main.instance.showMenu();
      return;
    }
    pendingMap = makeMap(target);
    pendingMap.loadMap();
  }

  private static TileMap makeMap(short[] target) {
    return new TileMap(target[0], GameData.findSceneRow(target[0]), target);
  }

  /** Goes to scene target[0]; then x, y, dir, or a single entry index. */
  public final void enterScene(short[] target) {
    if (target == null || target.length == 0) {
      return;
    }
    script.finish();
    closeDialog();
    pendingMap = makeMap(target);
    sceneState = 1;
    inputEnabled = false;
    GameCanvas.instance.keyStates = 0;
    if (transition != null && tileMap != null) {
      transition.setStyle(0);
      transition.startLeave();
    } else {
      refresh();
    }
  }

  /** Loader thread: the map is read; place actors and party and start exploring. */
  final void applyMap(TileMap map) {
    ActorLayer layer = new ActorLayer();
    for (int i = 0; map.npcs != null && i < map.npcs.length; i++) {
      BattleUnit u = makeActor(map.npcs[i]);
      if (u != null) {
        layer.addUnit(u);
      }
    }
    // The chests of this scene: the box group column is the scene id.
    TreasureBox.loadBoxTables();
    for (int i = 0; TreasureBox.boxIds != null && i < TreasureBox.boxIds.length; i++) {
      if (TreasureBox.boxGroups[i] == map.sceneId) {
        layer.addUnit(new TreasureBox(TreasureBox.boxIds[i]));
      }
    }
    sceneWidth = map.width;
    sceneHeight = map.height;
    encounterZones = map.encounters;
    GameData.currentSceneId = map.sceneId;
    BattleUnit leader = GameData.party != null ? GameData.party[0] : null;
    if (leader != null) {
      int x = map.width / 2;
      int y = map.height / 2;
      int dir = 0;
      short[] t = map.target;
      if (t != null && t.length >= 3) {
        x = t[1];
        y = t[2];
        if (t.length >= 4) {
          dir = t[3];
        }
      } else if (t != null && t.length == 2 && map.entries != null && t[1] >= 0 && t[1] < map.entries.length
          && map.entries[t[1]].length >= 2) {
        short[] e = map.entries[t[1]];
        x = e[0];
        y = e[1];
        if (e.length >= 3) {
          dir = e[2];
        }
      }
      leader.setPosition(x, y);
      leader.setDirection(dir % 4);
      leader.saveTrail();
      GameData.updateFollowers();
      layer.setUnits(GameData.party);
    }
    unitGroup = layer;
    script.markNpcs();
    tileMap = map;
    pendingMap = null;
    needsReload = false;
    onExit = true;
    mode = 0;
    sceneState = 2;
    inputEnabled = true;
    follow();
    playSceneMusic();
    if (loader != null) {
      loader.progress = 100;
    }
    loader = null;
    if (transition != null) {
      transition.setStyle(0);
      transition.startEnter();
    }
  }

  /** An actor row of the map: roleId=x=y=dir=aiMode[=limitX=limitY=limitW=limitH]. */
  private static BattleUnit makeActor(short[] row) {
    if (row == null || row.length < 3) {
      return null;
    }
    short idx = GameData.findRoleIndex(row[0]);
    if (idx < 0 || GameData.roleAvatars == null || GameData.roleAvatars[idx] == null) {
      return null;
    }
    String file = GameData.roleAvatars[idx];
    BattleUnit u;
    if (file.toLowerCase().endsWith(".av")) {
      Animation anim = new Animation();
      if (file.indexOf('/') >= 0) {
        anim.load(file, "pics", 0);
      } else {
        anim.load("/role/" + file, "/role/pics", 0);
      }
      u = new BattleUnit(anim);
    } else {
      Image img = ImageLoader.load(file.indexOf('/') >= 0 ? file : "/role/" + file, 0);
      if (img == null) {
        return null;
      }
      u = new BattleUnit(img, file);
    }
    u.id = row[0];
    u.name = GameData.roleNames[idx];
    u.aiMode = (byte) (row.length >= 5 ? row[4] : 0);
    u.autoControl = u.aiMode >= 2;
    if (row.length >= 9) {
      u.moveLimit = new short[] { row[5], row[6], row[7], row[8] };
    }
    u.setPosition(row[1], row[2]);
    u.setDirection(row.length >= 4 ? row[3] % 4 : 0);
    u.pickRandomDir();
    return u;
  }

  private void playSceneMusic() {
    if (!autoRun || tileMap == null) {
      return;
    }
    int row = tileMap.sceneRow;
    if (GameData.musicFiles != null && GameData.sceneMusic != null && row >= 0 && row < GameData.sceneMusic.length) {
      int n = GameData.sceneMusic[row];
      if (n > 0 && n <= GameData.musicFiles.length) {
        Main.instance.playMusic(musicPath(GameData.musicFiles[n - 1]), -1, GameConfig.defaultVolume);
      }
    }
  }

  static String musicPath(String name) {
    if (name == null || name.length() == 0 || name.startsWith("/")) {
      return name;
    }
    return "/music/" + name;
  }

  /** Starts the pending map load (the wipe has covered the screen). */
  public final void refresh() {
    if (pendingMap != null && loader == null) {
      sceneState = 1;
      loader = new SaveScreen();
      loader.startWorker();
    }
  }

  /** A task was accepted or finished: its markers are redrawn. */
  public final void refresh(int taskId) {
    changedTask = taskId;
    script.markNpcs();
    refresh();
  }

  /** One frame of the map: the leader walks while a direction is held, actors act, the view follows. */
  final void update() {
    if (loader != null || tileMap == null) {
      return;
    }
    if (pendingMap != null) {
      if (transition == null || !transition.isActive()) {
        refresh();
      }
      return;
    }
    if (battle != null && mode == 2 && goodsShop == null) {
      battle.update();
      return;
    }
    script.update();
    if (mode != 0 || battle != null || goodsShop != null) {
      return;
    }
    BattleUnit leader = GameData.party != null ? GameData.party[0] : null;
    boolean talking = dialogBox != null && dialogBox.active;
    if (leader != null && sceneState == 2 && inputEnabled && !talking && !GameCanvas.instance.dialogShown) {
      int dir = heldDirection(GameCanvas.instance.keyStates);
      if (dir >= 0) {
        // In flight the leader keeps the flying pose (action 8) that takeOff gave him.
        if (leader.flying) {
          leader.direction = (byte) dir;
        } else {
          leader.setDirection(dir);
        }
        leader.tryMove();
        checkExits(leader);
      }
    }
    for (int i = 0; unitGroup.actors != null && i < unitGroup.actors.length; i++) {
      Actor a = unitGroup.actors[i];
      if (a == null || a.kind != 1 || !a.active || !a.enabled || GameData.containsParty(a)) {
        continue;
      }
      BattleUnit u = (BattleUnit) a;
      if (u.moving) {
        u.updateMove();
      } else if (u.aiMode == 3) {
        u.updateAi();
      } else if (u.aiMode == 2 && !talking) {
        u.updateIdle();
      }
    }
    unitGroup.sort();
    follow();
  }

  /** Held direction as a facing: 0 down, 1 up, 2 left, 3 right; -1 none. */
  private static int heldDirection(int states) {
    if ((states & (1 << Canvas.UP)) != 0) {
      return 1;
    }
    if ((states & (1 << Canvas.DOWN)) != 0) {
      return 0;
    }
    if ((states & (1 << Canvas.LEFT)) != 0) {
      return 2;
    }
    if ((states & (1 << Canvas.RIGHT)) != 0) {
      return 3;
    }
    return -1;
  }

  private void checkExits(BattleUnit leader) {
    short[][] rows = GameData.connections;
    short[] box = leader.getBounds(1);
    if (box == null) {
      box = new short[] { leader.posX, leader.posY, 1, 1 };
    }
    boolean inside = false;
    for (int i = 0; rows != null && i < rows.length; i++) {
      short[] r = rows[i];
      if (r == null || r.length < 6 || r[0] != tileMap.sceneId) {
        continue;
      }
      for (int j = 0; j + 3 < box.length; j += 4) {
        if (TileMap.overlaps(box, j, r, 1)) {
          inside = true;
          if (!onExit) {
            short[] target = new short[r.length - 5];
            System.arraycopy(r, 5, target, 0, target.length);
            enterScene(target);
            return;
          }
        }
      }
    }
    onExit = inside;
  }

  /** Keeps the leader in the middle of the view, inside the map. */
  private void follow() {
    int w = GameCanvas.instance.screenWidth;
    int h = GameCanvas.instance.screenHeight;
    BattleUnit leader = GameData.party != null ? GameData.party[0] : null;
    if (leader == null) {
      return;
    }
    viewX = clamp(leader.posX - w / 2, sceneWidth - w);
    viewY = clamp(leader.posY - h / 2, sceneHeight - h);
  }

  private static int clamp(int v, int max) {
    if (v > max) {
      v = max;
    }
    return v < 0 ? 0 : v;
  }

  public final void paint(Graphics g) {
    int w = GameCanvas.instance.screenWidth;
    int h = GameCanvas.instance.screenHeight;
    if (loader != null) {
      loader.draw(g);
      return;
    }
    if (goodsShop != null) {
      goodsShop.paint(g);
      return;
    }
    if (pendingAction instanceof UpgradeScreen) {
      ((UpgradeScreen) pendingAction).paint(g);
      return;
    }
    if (mode == 6 && shopScreen != null) {
      shopScreen.paint(g);
      return;
    }
    if (mode == 7 && giftScreen != null) {
      giftScreen.drawGift(g);
      return;
    }
    if (mode == 1 && battleMenu != null && BattleMenu.mode != 1) {
      battleMenu.paint(g);
      return;
    }
    if (mode == 2 && battle != null) {
      battle.paint(g);
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    if (tileMap != null) {
      tileMap.draw(g, viewX, viewY);
      g.translate(-viewX, -viewY);
      unitGroup.draw(g);
      if (emotionAnim != null && emotionAnim.visible) {
        emotionAnim.paint(g);
      }
      g.translate(viewX, viewY);
    }
    g.setClip(0, 0, w, h);
    if (dialogBox != null && dialogBox.active) {
      dialogBox.paint(g);
    }
    if (transition != null && transition.isActive()) {
      transition.paint(g);
    }
    // The main ring of the menu opens over the map.
    if (mode == 1 && battleMenu != null) {
      battleMenu.paint(g);
    }
  }

  public final void handleKey(int key) {
    if (loader != null) {
      return;
    }
    if (goodsShop != null) {
      goodsShop.onKeyPress(key);
      return;
    }
    if (pendingAction instanceof UpgradeScreen) {
      ((UpgradeScreen) pendingAction).handleKey(key);
      return;
    }
    if (mode == 6) {
      if (shopScreen != null) {
        shopScreen.onKeyPressed(key);
      } else {
        mode = 1;
      }
      return;
    }
    if (mode == 7) {
      if (giftScreen != null) {
        giftScreen.handleKey(key);
      } else {
        mode = 1;
      }
      return;
    }
    if (mode == 1) {
      KeyHandler.dispatchKey(key);
      return;
    }
    if (battle != null) {
      AccountScreen.handleKey(key);
      return;
    }
    if (sceneState != 2 || pendingMap != null) {
      return;
    }
    if (dialogBox != null && dialogBox.active) {
      dialogBox.handleKey(key);
      return;
    }
    BattleUnit leader = GameData.party != null ? GameData.party[0] : null;
    if (key == KeyCodes.fire) {
      GameCanvas.instance.keyStates = 0;
      DamageNumber.openMenu(1);
    } else if (key == Canvas.FIRE && leader != null) {
      if (!openBox(leader)) {
        talk(leader);
      }
    } else if (key == Canvas.KEY_NUM9 && leader != null && ShopScreen.rareCharmCount > 0) {
      if (leader.flying) {
        // He lands only where he can stand: on a wall or a chest he would be stuck.
        if (leader.isBlocked(leader.getBounds(1), null)) {
          return;
        }
        leader.land(leader.posX, leader.posY, leader.direction);
        // Landing takes the leader off the layer; he is put back on foot.
        unitGroup.addUnit(leader);
        leader.setDirection(leader.direction);
      } else {
        leader.takeOff(leader.posX, leader.posY, leader.direction);
      }
    }
  }

  /** FIRE: the NPC in front of the leader says his lines of the map file. */
  private void talk(BattleUnit leader) {
    short[] front = leader.getFrontBox();
    if (front == null || tileMap == null) {
      return;
    }
    for (int i = 0; unitGroup.actors != null && i < unitGroup.actors.length; i++) {
      Actor a = unitGroup.actors[i];
      if (a == null || a.kind != 1 || !a.active || GameData.containsParty(a)) {
        continue;
      }
      short[] box = a.getBounds(1);
      if (box == null) {
        box = a.getBaseBox();
      }
      for (int j = 0; box != null && j + 3 < box.length; j += 4) {
        if (TileMap.overlaps(front, 0, box, j)) {
          String[] lines = tileMap.getTalk(a.id);
          if (lines != null) {
            BattleUnit npc = (BattleUnit) a;
            int d = leader.direction;
            npc.setDirection(d == 0 ? 1 : d == 1 ? 0 : d == 2 ? 3 : 2);
            script.startTalk(npc, lines);
          }
          return;
        }
      }
    }
  }

  /** OK in front of a closed chest opens it: its silver, items and equipment are added. */
  private boolean openBox(BattleUnit leader) {
    short[] front = leader.getFrontBox();
    for (int i = 0; front != null && unitGroup.actors != null && i < unitGroup.actors.length; i++) {
      if (!(unitGroup.actors[i] instanceof TreasureBox)) {
        continue;
      }
      TreasureBox box = (TreasureBox) unitGroup.actors[i];
      if (box.openState != 0 || !TextUtil.intersects(front, box.getBounds(1))) {
        continue;
      }
      box.openState = 1;
      GameData.openedBoxIds = TextUtil.append(GameData.openedBoxIds, box.id);
      StringBuffer msg = new StringBuffer("获得");
      if (box.goldBonus > 0) {
        GameData.addMoney(box.goldBonus);
        msg.append(" 银两").append(box.goldBonus);
      }
      for (int j = 0; box.itemRewards != null && j < box.itemRewards.length; j++) {
        ItemTable.add(box.itemRewards[j][0], box.itemRewards[j][1]);
        short k = ItemTable.indexOf(box.itemRewards[j][0]);
        msg.append(' ').append(k >= 0 ? ItemTable.names[k] : "").append('x').append(box.itemRewards[j][1]);
      }
      for (int j = 0; box.equipRewards != null && j < box.equipRewards.length; j++) {
        GameData.addEquip(box.equipRewards[j][0], box.equipRewards[j][1]);
        short k = Equipment.indexOf(box.equipRewards[j][0]);
        msg.append(' ').append(k >= 0 ? Equipment.names[k] : "");
      }
      GameCanvas.instance.showMessage(msg.toString(), true);
      return true;
    }
    return false;
  }

  /** The NPC dialogue box is closed (it tells the script). */
  public final void closeDialog() {
    TextPanel box = dialogBox;
    if (box == null) {
      return;
    }
    if (box.active) {
      box.reset();
    }
    // The script may have reopened the box for its choices; otherwise it goes, so the menu can open.
    if (!box.active && dialogBox == box) {
      dialogBox = null;
    }
  }

  /** The unit with this role id on the map (the party first), or null. */
  public final BattleUnit findUnit(short id) {
    for (int i = 0; GameData.party != null && i < GameData.party.length; i++) {
      if (GameData.party[i] != null && GameData.party[i].id == id) {
        return GameData.party[i];
      }
    }
    for (int i = 0; unitGroup.actors != null && i < unitGroup.actors.length; i++) {
      Actor a = unitGroup.actors[i];
      if (a != null && a.kind == 1 && a.id == id) {
        return (BattleUnit) a;
      }
    }
    return null;
  }

  /** A monster (pendingUnit) or an encounter zone (encounterIndex) starts a battle. */
  public final void startBattle() {
    if (battle != null) {
      return;
    }
    GameCanvas.instance.keyStates = 0;
    closeDialog();
    battle = new BattleScene();
    sceneState = 3;
    inputEnabled = false;
    mode = 2;
    Main.instance.playMusic(musicPath(GameData.inBattleMusic), -1, GameConfig.defaultVolume);
  }

  /** The battle is over: back to the map. */
  public final void endBattle() {
    battle = null;
    BattleScene.battleState = 0;
    encounterIndex = -1;
    mode = 0;
    GameCanvas.instance.keyStates = 0;
    if (autoRun) {
      sceneState = 2;
      inputEnabled = true;
      playSceneMusic();
    }
    autoRun = true;
  }

  /** After a lost battle: respawn at the live-back scene and entry. */
  public final void resumeGame() {
    enterScene(new short[] { GameData.currentSceneId, Config.returnScene });
  }

  /** Opens the goods shop: label 买道具/卖道具/买装备/卖装备, shop key, title, mode to go back to. */
  public final void openStore(String label, byte key, String title, byte returnMode) {
    ShopScreen2 shop = new ShopScreen2();
    if ("卖道具".equals(label)) {
      shop.mode = 2;
    } else if ("买装备".equals(label)) {
      shop.mode = 3;
    } else if ("卖装备".equals(label)) {
      shop.mode = 4;
    } else {
      shop.mode = 1;
    }
    shop.itemKey = key;
    shop.returnMode = returnMode;
    shop.loadImages();
    goodsShop = shop;
  }

  /** A one-off offer through the shop's purchase flow (costType 1 paid, 2 silver). */
  public final void openConfirm(byte kind, String text, int price, int bonus, byte returnMode, byte costType) {
    ShopScreen shop = new ShopScreen();
    shop.itemType = kind;
    shop.extraText = text;
    shop.costAmount = price;
    shop.giveAmount = bonus;
    shop.buyMode = returnMode;
    shop.costType = costType;
    shopScreen = shop;
    mode = 6;
    shop.openPurchase(kind);
  }

  /** A menu or screen closes: held keys and the overlay are dropped. */
  public final void reset() {
    GameCanvas.instance.keyStates = 0;
    visible = false;
    overlay = null;
    if (emotionAnim != null) {
      emotionAnim.visible = false;
    }
  }

  /** Second reset step: the sub-pages go; with nothing open the map takes the keys again. */
  public final void clearState() {
    subPageActive = false;
    buyMoneyPage = null;
    paymentDialog = null;
    if (battleMenu == null && shopScreen == null && giftScreen == null && goodsShop == null && battle == null) {
      mode = 0;
    }
  }

  /** The map comes back after a shop opened from it. */
  public final void restoreScene() {
    GameCanvas.instance.keyStates = 0;
    if (tileMap != null && pendingMap == null) {
      sceneState = 2;
      inputEnabled = true;
    }
    follow();
  }

  /** Drops everything of the running game. */
  public final void clearAll() {
    battle = null;
    battleMenu = null;
    shopScreen = null;
    giftScreen = null;
    goodsShop = null;
    buyMoneyPage = null;
    paymentDialog = null;
    subPageActive = false;
    dialogBox = null;
    script = new Script();
    guide = new Guide();
    unitGroup = new ActorLayer();
    tileMap = null;
    pendingMap = null;
    pendingUnit = null;
    encounterZones = null;
    emotionAnim = null;
    mode = 0;
    sceneState = 0;
    inputEnabled = false;
  }
}
