import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn-based battle (Scene.battle) and the battle state shared as statics: heroUnits are the
 * player's heroes (target ids 0..n), monsterUnits the monsters (target ids 10..), commandIndex
 * the selected command of the command bar. AccountScreen.handleKey is the key handling.
 * battleState: 1 acting, 2 waiting for a command, 5 victory, 6 defeat, 10 reward cards.
 * inputStep (while 2): 0 command bar, 1 skill list, 2 skill target, 3 item list,
 * 4 item target, 7 capture target.
 */
public final class BattleScene {
  static byte battleState;
  static byte inputStep;
  static byte commandIndex;
  /** Page of the skill list: 0 skills, 1 combos. */
  static byte skillPage;
  /** Monsters defeated in all battles (task condition 15). */
  static int killCount;
  /** Battles won (task condition 18). */
  static int battlesWon;
  /** Damage numbers shown. */
  static int hitCount;
  static boolean soundEnabled;

  int inputMode = 1;
  boolean autoBattle;
  boolean noEscape;
  boolean rewardShown;
  boolean battleEnded;
  boolean needsRedraw;
  Animation commandCursor = new Animation();
  BattleUnit[] monsterUnits;
  BattleUnit[] heroUnits;
  int monsterCount;
  BattleUnit currentUnit;
  ItemList menu;
  /** Victory or defeat text. */
  ScrollBar battleLog;

  /** Units still to act this round, fastest first. */
  private BattleUnit[] queue;
  private int queuePos;
  private int delay;
  private String lastMessage;
  /** Damage and heal numbers in flight. */
  private DamageNumber[] numbers;
  private Image backdrop;
  /** Battle animations (the units' battleAni), by index of heroUnits / monsterUnits. */
  private Animation[] heroAnims;
  private Animation[] monsterAnims;

  private static final String[] COMMANDS = {"\u6280\u80fd", "\u593a\u9b44", "\u6012\u6c14", "\u4e70\u836f\u54c1", "\u626b\u5e73", "\u9003\u8dd1", "\u9053\u5177"};
  private static final int ACTION_FRAMES = 8;

  /**
   * Starts a battle of the party's fighting heroes against the map monster that started it
   * (Scene.pendingUnit, a boss that cannot be captured) or against 1 to 3 monsters of the
   * encounter.
   */
  public BattleScene() {
    heroUnits = GameData.getActivePartyMembers(1);
    if (heroUnits == null) {
      heroUnits = GameData.getActivePartyMembers(0);
    }
    if (heroUnits == null) {
      heroUnits = new BattleUnit[0];
    }
    for (int i = 0; i < heroUnits.length; i++) {
      heroUnits[i].battleCombos = heroUnits[i].combos;
      heroUnits[i].actionStage = 0;
    }
    String team = TextUtil.readText("/data/team.txt");
    BattleUnit mapMonster = GameCanvas.instance.scene.pendingUnit;
    if (mapMonster != null) {
      addMonster(team, mapMonster.id);
    } else {
      short[] ids = encounterIds(team);
      int n = ids.length == 0 ? 0 : 1 + Math.abs(GameCanvas.random.nextInt()) % 3;
      for (int i = 0; i < n; i++) {
        addMonster(team, ids[Math.abs(GameCanvas.random.nextInt()) % ids.length]);
      }
    }
    monsterCount = monsterUnits == null ? 0 : monsterUnits.length;
    heroAnims = new Animation[heroUnits.length];
    for (int i = 0; i < heroUnits.length; i++) {
      heroAnims[i] = battleAnim(heroUnits[i].battleAniPath);
    }
    monsterAnims = new Animation[monsterCount];
    for (int i = 0; i < monsterCount; i++) {
      monsterAnims[i] = battleAnim(monsterUnits[i].battleAniPath);
      // A boss battle cannot be fled.
      noEscape |= monsterUnits[i].monsterStats.boss == 1;
    }
    backdrop = loadBackdrop();
    battleState = 1;
    inputStep = 0;
    commandIndex = 0;
    delay = ACTION_FRAMES;
  }

  /** Monster role ids met in encounter zones: the roles from 20 up that have a team.txt section, bosses left out. */
  private static short[] encounterIds(String team) {
    short[] ids = new short[0];
    for (short id = 20; team != null && id < 100; id++) {
      String section = TextUtil.sectionOf(team, "role" + id + ":", "role" + id + "end");
      if (section == null) {
        break;
      }
      if (TextUtil.getInt(section, "boss") != 1) {
        ids = TextUtil.append(ids, id);
      }
    }
    return ids;
  }

  private static Animation battleAnim(String label) {
    if (label == null) {
      return null;
    }
    Animation a = new Animation();
    a.load(label, "pics", 0);
    a.loop = true;
    return a;
  }

  /** The backdrop of the scene's battle map (scene.txt column 6 names a battleMap row). */
  private static Image loadBackdrop() {
    TileMap map = GameCanvas.instance.scene.tileMap;
    if (map == null || GameData.sceneBattleMapIds == null || map.sceneRow < 0 || map.sceneRow >= GameData.sceneBattleMapIds.length) {
      return null;
    }
    for (int i = 0; GameData.battleMaps != null && i < GameData.battleMaps.length; i++) {
      if (TextUtil.parseShort(GameData.battleMaps[i][0]) == GameData.sceneBattleMapIds[map.sceneRow]) {
        return ImageLoader.load(GameData.battleMaps[i][1], 0);
      }
    }
    return null;
  }

  /**
   * A monster from its team.txt section (baseInfo: level, exp, -, life, max life, -, magic,
   * attack, defense, speed, dodge). values: [0] life, [1] max life, [2] level, [3] magic,
   * [4] attack, [5] defense, [6] speed, [7] dodge, [8] experience given.
   */
  private void addMonster(String team, int id) {
    String section = team == null ? null : TextUtil.sectionOf(team, "role" + id + ":", "role" + id + "end");
    if (section == null) {
      return;
    }
    int[] base = TextUtil.parseIntSection(section, "baseInfo:", "end", "=");
    if (base == null || base.length < 11) {
      return;
    }
    BattleUnit m = new BattleUnit();
    m.id = (short) id;
    m.monsterId = (short) id;
    short idx = GameData.findRoleIndex(id);
    m.name = idx >= 0 ? GameData.roleNames[idx] : "";
    m.battleAniPath = TextUtil.getString(section, "battleAni");
    m.monsterStats = new ownerScene();
    m.monsterStats.values = new int[] {base[3], base[4], base[0], base[6], base[7], base[8], base[9], base[10], base[1]};
    m.monsterStats.boss = TextUtil.getInt(section, "boss");
    short[] skills = TextUtil.parseShortArray(section, "skill");
    if (skills != null) {
      m.skillSet = new Skill[skills.length];
      for (int i = 0; i < skills.length; i++) {
        m.skillSet[i] = new Skill(skills[i]);
        m.skillSet[i].level = 1;
      }
    }
    BattleUnit[] grown = new BattleUnit[monsterUnits == null ? 1 : monsterUnits.length + 1];
    if (monsterUnits != null) {
      System.arraycopy(monsterUnits, 0, grown, 0, monsterUnits.length);
    }
    grown[grown.length - 1] = m;
    monsterUnits = grown;
  }

  /** cur + delta kept within 0..max. */
  static int clampAdd(int cur, int max, int delta) {
    int v = cur + delta;
    if (v > max) {
      v = max;
    }
    return v < 0 ? 0 : v;
  }

  /** Experience needed to pass a level: 50 per level (500 at level 10), never below 50. */
  static int getRequiredExp(int level) {
    return level <= 1 ? 50 : level * 50;
  }

  private static boolean monsterAlive(BattleUnit m) {
    return m.monsterStats != null && !m.monsterStats.dead && m.monsterStats.values[0] > 0;
  }

  private static int speedOf(BattleUnit u) {
    return u.monsterStats != null ? u.monsterStats.values[6] : u.calcSpeedFinal(u);
  }

  /** Ids (10 + index) of the monsters still standing. */
  public byte[] getAliveUnitIds() {
    byte[] ids = new byte[0];
    for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
      if (monsterAlive(monsterUnits[i])) {
        ids = TextUtil.append(ids, 10 + i);
      }
    }
    return ids;
  }

  /** The units currentUnit.targetIds addresses: ids below 10 are heroes, 10 and up monsters. */
  public BattleUnit[] getTargetUnits() {
    if (currentUnit == null || currentUnit.targetIds == null) {
      return null;
    }
    return unitsOf(currentUnit.targetIds);
  }

  private BattleUnit[] unitsOf(byte[] ids) {
    BattleUnit[] res = new BattleUnit[ids.length];
    int n = 0;
    for (int i = 0; i < ids.length; i++) {
      BattleUnit u = null;
      if (ids[i] >= 10 && monsterUnits != null && ids[i] - 10 < monsterUnits.length) {
        u = monsterUnits[ids[i] - 10];
      } else if (ids[i] >= 0 && ids[i] < 10 && ids[i] < heroUnits.length) {
        u = heroUnits[ids[i]];
      }
      if (u != null) {
        res[n++] = u;
      }
    }
    if (n < res.length) {
      BattleUnit[] cut = new BattleUnit[n];
      System.arraycopy(res, 0, cut, 0, n);
      res = cut;
    }
    return res;
  }

  private ItemList newMenu() {
    ItemList list = new ItemList();
    int w = GameCanvas.instance.screenWidth;
    int h = GameCanvas.instance.screenHeight;
    list.setCellSize(w - 40, TextUtil.fontHeight + 6);
    list.setBounds(10, h / 2, w - 20, h / 2 - 30);
    return list;
  }

  /** Skill page (skillPage 0): plain attack and the active skills; page 1: the ready combos. */
  public void initSkillMenu() {
    menu = newMenu();
    BattleUnit u = currentUnit;
    if (skillPage == 1) {
      for (int i = 0; u.combos != null && i < u.combos.length; i++) {
        if (u.combos[i] != null && u.combos[i].isComplete()) {
          menu.addItem(u.combos[i]);
        }
      }
    } else {
      menu.addItem((Skill) null);
      for (int i = 0; u.skillSet != null && i < u.skillSet.length; i++) {
        Skill s = u.skillSet[i];
        byte[] effect = s == null ? null : Skill.getEffect(s.skillId);
        if (s != null && s.level > 0 && effect != null && (effect[0] == 1 || effect[0] == 2)) {
          menu.addItem(s);
        }
      }
    }
    menu.selectedIndex = (short) (menu.getItemCount() > 0 ? 0 : -1);
  }

  /** Bag items usable in battle (on heroes or on monsters) that are not already reserved. */
  public void initItemMenu() {
    menu = newMenu();
    ItemTable.init();
    for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; i++) {
      ItemTable it = GameData.bagItems[i];
      int kind = ItemTable.getItemKind(it.itemId);
      if ((kind == 1 || kind == 2) && it.count - it.usedCount > 0) {
        menu.addItem(it);
      }
    }
    menu.selectedIndex = (short) (menu.getItemCount() > 0 ? 0 : -1);
  }

  /** currentUnit's command is chosen: it acts on the next update. */
  public void confirmCommand() {
    inputStep = 0;
    battleState = 1;
    delay = 0;
  }

  /** Auto battle: the waiting hero attacks the first standing monster at once. */
  public void autoAttackNow() {
    if (currentUnit != null && battleState == 2) {
      autoAttack(currentUnit);
    }
  }

  private void autoAttack(BattleUnit u) {
    byte[] alive = getAliveUnitIds();
    u.targetIds = alive.length > 0 ? new byte[] {alive[0]} : alive;
    u.actionType = 0;
    u.actionStage = 1;
    inputStep = 0;
    battleState = 1;
  }

  /** Clears the battle-time state: reserved items, chosen actions, the turn queue. */
  public void clearBattleState() {
    for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; i++) {
      GameData.bagItems[i].usedCount = 0;
    }
    for (int i = 0; i < heroUnits.length; i++) {
      heroUnits[i].actionStage = 0;
      heroUnits[i].targetIds = null;
      // After a lost battle the heroes rise again with full life.
      if (battleState == 6) {
        heroUnits[i].attributes[3] = heroUnits[i].calcLife(heroUnits[i]);
      }
    }
    queue = null;
    currentUnit = null;
  }

  /** Ends this stage of a challenge chain; the next stage starts a new battle. */
  public void reset() {
    clearBattleState();
    monsterUnits = null;
    monsterCount = 0;
    GameCanvas.instance.scene.guide.battleOutcome = 1;
    GameCanvas.instance.scene.endBattle();
  }

  /** "Sweep all enemies" (bought): every monster falls. */
  public void defeatAllMonsters() {
    for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
      monsterUnits[i].monsterStats.values[0] = 0;
    }
    currentUnit = null;
    battleState = 1;
  }

  /**
   * Half the won battles offer reward cards (silver, an item, silver); two in five of those add an
   * equipment card for the monsters' level, half as likely again for each level of 战斗宝箱祝福
   * (ShopScreen.extraRateLevel). False: no cards.
   */
  public boolean rollGift() {
    if (Math.abs(GameCanvas.random.nextInt()) % 2 != 0) {
      return false;
    }
    menu = newMenu();
    menu.battleMode = true;
    int level = 1;
    for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
      level += monsterUnits[i].monsterStats.values[2];
    }
    menu.addItem(level * 20, (byte) 0);
    ItemTable.init();
    short[] usable = new short[0];
    for (int i = 0; ItemTable.ids != null && i < ItemTable.ids.length; i++) {
      if (ItemTable.getItemKind(ItemTable.ids[i]) == 1) {
        usable = TextUtil.append(usable, ItemTable.ids[i]);
      }
    }
    if (usable.length > 0) {
      ItemTable stack = new ItemTable(usable[Math.abs(GameCanvas.random.nextInt()) % usable.length]);
      stack.count = 1;
      menu.addItem(stack, (byte) 1);
    }
    menu.addItem(level * 5, (byte) 2);
    Equipment.loadTable();
    Equipment probe = new Equipment(0, (byte) 0);
    short[] equips = new short[0];
    for (int i = 0; Equipment.ids != null && i < Equipment.ids.length; i++) {
      probe.itemId = Equipment.ids[i];
      if (Equipment.typeInfo[i][0] != 3 && Equipment.getRequiredLevel(probe) <= level) {
        equips = TextUtil.append(equips, Equipment.ids[i]);
      }
    }
    if (equips.length > 0 && Math.abs(GameCanvas.random.nextInt()) % 100 < 20 * (2 + ShopScreen.extraRateLevel)) {
      menu.addFlaggedItem(new Equipment(equips[Math.abs(GameCanvas.random.nextInt()) % equips.length]), (byte) 2);
    }
    menu.selectedIndex = 0;
    rewardShown = false;
    battleState = 10;
    return true;
  }

  /** One step of the battle; called every frame while the battle runs. */
  public void update() {
    for (int i = 0; numbers != null && i < numbers.length; i++) {
      numbers[i].update();
      if (!numbers[i].alive) {
        numbers = DamageNumber.removeAt(numbers, i--);
      }
    }
    if (GameCanvas.instance.frameCount % 4 == 0) {
      for (int i = 0; i < heroAnims.length; i++) {
        if (heroAnims[i] != null) {
          heroAnims[i].nextFrame(true);
        }
      }
      for (int i = 0; i < monsterAnims.length; i++) {
        if (monsterAnims[i] != null) {
          monsterAnims[i].nextFrame(true);
        }
      }
    }
    if (battleState != 1) {
      return;
    }
    if (delay > 0) {
      delay--;
      return;
    }
    checkEnd();
    if (battleState != 1) {
      return;
    }
    if (currentUnit != null) {
      // The chosen command (none after a failed escape) uses up the hero's turn.
      if (currentUnit.actionStage > 0) {
        act(currentUnit);
      }
      currentUnit.actionStage = 0;
      currentUnit = null;
      delay = ACTION_FRAMES;
      return;
    }
    if (queue == null || queuePos >= queue.length) {
      buildQueue();
    }
    while (queuePos < queue.length) {
      BattleUnit u = queue[queuePos++];
      if (u.monsterStats != null) {
        if (monsterAlive(u)) {
          monsterAct(u);
          delay = ACTION_FRAMES;
          return;
        }
      } else if (u.attributes[3] > 0) {
        currentUnit = u;
        if (autoBattle) {
          autoAttack(u);
        } else {
          inputStep = 0;
          battleState = 2;
        }
        return;
      }
    }
  }

  /** This round's order: every standing unit, fastest first. */
  private void buildQueue() {
    int n = heroUnits.length + (monsterUnits == null ? 0 : monsterUnits.length);
    queue = new BattleUnit[n];
    int k = 0;
    for (int i = 0; i < heroUnits.length; i++) {
      queue[k++] = heroUnits[i];
    }
    for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
      queue[k++] = monsterUnits[i];
    }
    for (int i = 1; i < n; i++) {
      BattleUnit u = queue[i];
      int j = i - 1;
      while (j >= 0 && speedOf(queue[j]) < speedOf(u)) {
        queue[j + 1] = queue[j];
        j--;
      }
      queue[j + 1] = u;
    }
    queuePos = 0;
  }

  private void act(BattleUnit u) {
    if (u.actionType == 0) {
      attack(u, unitsOf(u.targetIds == null ? new byte[0] : u.targetIds));
    } else if (u.actionType == 1 && u.chosenSkill != null) {
      payCost(u, Skill.calcCost(u, u.chosenSkill.skillId, u.chosenSkill.level, (byte) 1));
      cast(u, u.chosenSkill);
    } else if (u.actionType == 4 && u.chosenCombo != null) {
      payCost(u, u.chosenCombo.getCost(u));
      Skill[] list = u.chosenCombo.getSkills(u);
      for (int i = 0; list != null && i < list.length; i++) {
        cast(u, list[i]);
      }
    } else if (u.actionType == 6 && u.rageSkill != null) {
      cast(u, u.rageSkill);
    } else if (u.actionType == 2 && u.chosenItem != null) {
      useItem(u, u.chosenItem);
    } else if (u.actionType == 7) {
      lastMessage = u.name + "\u593a\u9b44\u6210\u529f";
    }
  }

  private void payCost(BattleUnit u, int cost) {
    cost -= cost * Pearl.sumBonus(u, 5) / 100;
    if (GameCanvas.instance.scene.guide.freeCost) {
      cost = 0;
    }
    u.attributes[5] = clampAdd(u.attributes[5], u.attributes[5], -cost);
  }

  /** Effect 1 hurts the target monsters, effect 2 heals the target heroes. */
  private void cast(BattleUnit u, Skill s) {
    byte[] effect = Skill.getEffect(s.skillId);
    byte[] ids = s.extraData != null ? s.extraData : u.targetIds;
    int power = Skill.calcAttackPower(u, s.skillId, s.level, (byte) 1);
    BattleUnit[] targets = unitsOf(ids == null ? new byte[0] : ids);
    if (effect != null && effect[0] == 2) {
      for (int i = 0; i < targets.length; i++) {
        if (targets[i].monsterStats == null && targets[i].attributes[3] > 0) {
          targets[i].attributes[3] = clampAdd(targets[i].attributes[3], targets[i].calcLife(targets[i]), power);
          showNumber(power, 2, targets[i]);
        }
      }
      lastMessage = u.name + "\uff1a" + Skill.getName(s.skillId) + " +" + power;
    } else {
      int total = 0;
      for (int i = 0; i < targets.length; i++) {
        total += hurtMonster(targets[i], power);
      }
      lastMessage = u.name + "\uff1a" + Skill.getName(s.skillId) + " -" + total;
    }
  }

  /** A plain attack: the monster dodges by its dodge %, a critical hit (crit %) doubles the power. */
  private void attack(BattleUnit u, BattleUnit[] targets) {
    int total = 0;
    for (int i = 0; i < targets.length; i++) {
      if (targets[i].monsterStats != null && Math.abs(GameCanvas.random.nextInt()) % 100 < targets[i].monsterStats.values[7]) {
        showNumber(0, 0, targets[i]);
        continue;
      }
      int power = u.calcPhysicalAttackFinal(u);
      if (Math.abs(GameCanvas.random.nextInt()) % 100 < u.calcCriticalFinal(u)) {
        power *= 2;
      }
      total += hurtMonster(targets[i], power);
    }
    u.rage = clampAdd(u.rage, 100, 10);
    lastMessage = u.name + "\u653b\u51fb -" + total;
  }

  /** Damage is the power less half the defense (at least 1); returns the damage done. */
  private int hurtMonster(BattleUnit m, int power) {
    if (m.monsterStats == null || !monsterAlive(m)) {
      return 0;
    }
    int damage = power - m.monsterStats.values[5] / 2 + Math.abs(GameCanvas.random.nextInt()) % (power / 10 + 1);
    if (damage < 1) {
      damage = 1;
    }
    m.monsterStats.values[0] = clampAdd(m.monsterStats.values[0], m.monsterStats.values[1], -damage);
    showNumber(-damage, 1, m);
    return damage;
  }

  /** Screen place of a unit: monsters on the left, heroes on the right. */
  private int unitX(BattleUnit u) {
    int i = indexOf(monsterUnits, u);
    if (i >= 0) {
      return 50 + (i % 2) * 40;
    }
    return GameCanvas.instance.screenWidth - 50 - (indexOf(heroUnits, u) % 2) * 40;
  }

  private int unitY(BattleUnit u) {
    int i = indexOf(monsterUnits, u);
    return 90 + (i >= 0 ? i : indexOf(heroUnits, u)) * 45;
  }

  private static int indexOf(BattleUnit[] units, BattleUnit u) {
    for (int i = 0; units != null && i < units.length; i++) {
      if (units[i] == u) {
        return i;
      }
    }
    return -1;
  }

  /** A number over the unit: kind 0 miss, 1 damage, 2 heal; heroes' numbers drift left. */
  private void showNumber(int value, int kind, BattleUnit u) {
    numbers = DamageNumber.append(numbers, new DamageNumber(value, 1, kind, unitX(u), unitY(u) - 40, u.monsterStats == null));
  }

  private void useItem(BattleUnit u, ItemTable stack) {
    BattleUnit[] targets = unitsOf(u.targetIds == null ? new byte[0] : u.targetIds);
    if (ItemTable.getItemKind(stack.itemId) == 2) {
      int[][] effects = ItemTable.getEffects(stack.itemId);
      int power = effects != null && effects.length > 0 && effects[0].length > 1 ? effects[0][1] : 0;
      for (int i = 0; i < targets.length; i++) {
        hurtMonster(targets[i], power);
      }
      ItemTable.remove(stack.itemId, 1);
    } else {
      // GameData.useItem takes the used item from the bag itself.
      GameData.useItem(targets, stack.itemId);
    }
    if (stack.usedCount > 0) {
      stack.usedCount--;
    }
    short idx = ItemTable.indexOf(stack.itemId);
    lastMessage = idx >= 0 ? u.name + "\uff1a" + ItemTable.names[idx] : null;
  }

  /**
   * A monster acts on a random standing hero: one time in three it uses its first skill (power
   * by Skill.calcAttackPower on its attack; range 1 one hero, else all), otherwise it attacks, and
   * the hero dodges by his dodge %. Damage is the power less half the defense, at least 1.
   */
  private void monsterAct(BattleUnit m) {
    BattleUnit[] alive = new BattleUnit[heroUnits.length];
    int n = 0;
    for (int i = 0; i < heroUnits.length; i++) {
      if (heroUnits[i].attributes[3] > 0) {
        alive[n++] = heroUnits[i];
      }
    }
    if (n == 0) {
      return;
    }
    BattleUnit h = alive[Math.abs(GameCanvas.random.nextInt()) % n];
    if (m.skillSet != null && Math.abs(GameCanvas.random.nextInt()) % 3 == 0) {
      Skill s = m.skillSet[0];
      int power = Skill.calcAttackPower(m, s.skillId, s.level, (byte) 2);
      int total = 0;
      for (int i = 0; i < n; i++) {
        if (s.scope != 1 || alive[i] == h) {
          total += hurtHero(alive[i], power);
        }
      }
      lastMessage = m.name + "\uff1a" + Skill.getName(s.skillId) + " -" + total;
      return;
    }
    if (Math.abs(GameCanvas.random.nextInt()) % 100 < h.calcDodgeFinal(h)) {
      showNumber(0, 0, h);
      lastMessage = m.name + "\u2192" + h.name + " miss";
      return;
    }
    lastMessage = m.name + "\u2192" + h.name + " -" + hurtHero(h, m.monsterStats.values[4]);
  }

  private int hurtHero(BattleUnit h, int power) {
    int damage = power - h.calcDefenseFinal(h) / 2 + Math.abs(GameCanvas.random.nextInt()) % (power / 10 + 1);
    if (damage < 1) {
      damage = 1;
    }
    h.attributes[3] = clampAdd(h.attributes[3], h.attributes[3], -damage);
    h.rage = clampAdd(h.rage, 100, 5);
    showNumber(-damage, 1, h);
    return damage;
  }

  /** All monsters down: victory with experience and silver; all heroes down: defeat. */
  private void checkEnd() {
    if (getAliveUnitIds().length == 0) {
      int exp = 0;
      int silver = 0;
      for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
        exp += monsterUnits[i].monsterStats.values[8];
        silver += monsterUnits[i].monsterStats.values[2] * 10;
        if (!monsterUnits[i].monsterStats.dead) {
          killCount++;
          Task.addProgress(monsterUnits[i].monsterId);
        }
      }
      exp *= ShopScreen.battleExp[2];
      battlesWon++;
      StringBuffer log = new StringBuffer("\u6218\u6597\u80dc\u5229|\u83b7\u5f97\u94f6\u4e24").append(silver);
      for (int i = 0; i < heroUnits.length; i++) {
        BattleUnit h = heroUnits[i];
        if (h.attributes[3] <= 0) {
          continue;
        }
        h.attributes[1] += exp;
        int level = h.attributes[0];
        while (h.attributes[1] >= h.attributes[2]) {
          h.attributes[0]++;
          h.attributes[1] -= h.attributes[2];
          h.attributes[2] = getRequiredExp(h.attributes[0]);
        }
        log.append('|').append(h.name).append(" \u7ecf\u9a8c+").append(exp);
        String gain = Task.applyStatGain(h, (byte) (h.attributes[0] - level), null, 1);
        if (gain != null && gain.length() > 0) {
          log.append('|').append(gain);
        }
      }
      GameData.syncParty(GameData.party);
      GameData.addMoney(silver);
      Main.instance.playMusic(Scene.musicPath(GameData.winMusic), 1, GameConfig.defaultVolume);
      showLog(log.toString());
      battleState = 5;
    } else {
      boolean anyHero = false;
      for (int i = 0; i < heroUnits.length; i++) {
        anyHero |= heroUnits[i].attributes[3] > 0;
      }
      if (!anyHero) {
        showLog("\u6218\u6597\u5931\u8d25");
        // A lost boss battle (no escape) still sends the party back to the live-back point.
        noEscape = false;
        Main.instance.playMusic(Scene.musicPath(GameData.loseMusic), 1, GameConfig.defaultVolume);
        battleState = 6;
      }
    }
  }

  private void showLog(String text) {
    int w = GameCanvas.instance.screenWidth;
    int h = GameCanvas.instance.screenHeight;
    battleLog = new ScrollBar();
    battleLog.setPosition(20, h / 3);
    battleLog.setSize(w - 40, h / 3);
    battleLog.addLine(text, "|", 0xFFFFFF);
    battleLog.layout();
  }

  /**
   * The battle, plainly: the backdrop, the monsters left and the heroes right (battle animation,
   * name, life bar; heroes also magic bar and rage), the target marks, the numbers, then the
   * command bar, the open list or the victory / defeat text.
   */
  public void paint(Graphics g) {
    int w = GameCanvas.instance.screenWidth;
    int h = GameCanvas.instance.screenHeight;
    int lh = TextUtil.fontHeight > 0 ? TextUtil.fontHeight : g.getFont().getHeight();
    g.setClip(0, 0, w, h);
    g.setColor(0x202830);
    g.fillRect(0, 0, w, h);
    if (backdrop != null) {
      g.drawImage(backdrop, w / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }
    byte[] marked = currentUnit != null && battleState == 2 && (inputStep == 2 || inputStep == 4 || inputStep == 7) ? currentUnit.targetIds : null;
    for (int i = 0; monsterUnits != null && i < monsterUnits.length; i++) {
      BattleUnit m = monsterUnits[i];
      if (!monsterAlive(m)) {
        continue;
      }
      paintUnit(g, m, monsterAnims[i], m.monsterStats.values[0], m.monsterStats.values[1], -1, 0,
          marked != null && TextUtil.contains(marked, 10 + i), lh);
    }
    for (int i = 0; i < heroUnits.length; i++) {
      BattleUnit u = heroUnits[i];
      paintUnit(g, u, heroAnims[i], u.attributes[3], u.calcLife(u), u.attributes[5], u.calcMagic(u),
          marked != null && TextUtil.contains(marked, i), lh);
      if (u == currentUnit) {
        g.setColor(0xFFBE43);
        g.drawRect(unitX(u) - 18, unitY(u) - 42, 36, 44);
      }
      g.setColor(0xFFFFFF);
      g.drawString("\u6012" + u.rage, unitX(u), unitY(u) + lh + 12, Graphics.HCENTER | Graphics.TOP);
    }
    for (int i = 0; numbers != null && i < numbers.length; i++) {
      numbers[i].paint(g);
    }
    if (lastMessage != null) {
      g.setColor(0x000000);
      g.fillRect(0, 4, w, lh + 4);
      g.setColor(0xEBF17F);
      g.drawString(lastMessage, w / 2, 6, Graphics.HCENTER | Graphics.TOP);
    }
    if (autoBattle) {
      g.setColor(0xFFBE43);
      g.drawString("\u81ea\u52a8", w - 4, lh + 10, Graphics.RIGHT | Graphics.TOP);
    }
    if (battleState == 2 && inputStep == 0) {
      int top = h - 2 * lh - 12;
      g.setColor(0x000000);
      g.fillRect(0, top - 4, w, h - top + 4);
      for (int i = 0; i < COMMANDS.length; i++) {
        g.setColor(i == commandIndex ? 0xFFBE43 : 0xA09080);
        g.drawString(COMMANDS[i], 10 + (i % 4) * (w - 20) / 4, top + (i / 4) * (lh + 2), Graphics.LEFT | Graphics.TOP);
      }
    } else if (menu != null && ((battleState == 2 && (inputStep == 1 || inputStep == 3)) || battleState == 10)) {
      g.setColor(0x000000);
      g.fillRect(10, h / 2, w - 20, h / 2 - 30);
      g.setColor(0xA09080);
      g.drawRect(10, h / 2, w - 21, h / 2 - 31);
      menu.paint(g);
    }
    if ((battleState == 5 || battleState == 6) && battleLog != null) {
      g.setColor(0x000000);
      g.fillRect(10, h / 3 - 6, w - 20, h / 3 + 12);
      battleLog.paint(g);
    }
    needsRedraw = false;
  }

  /** One unit: its animation at its place, marked when targeted, name and life (and magic) bars below. */
  private void paintUnit(Graphics g, BattleUnit u, Animation a, int life, int maxLife, int magic, int maxMagic, boolean mark, int lh) {
    int x = unitX(u);
    int y = unitY(u);
    if (a != null) {
      a.drawFrame(g, u.monsterStats == null, false);
      a.setPosition(x, y);
    }
    if (mark) {
      g.setColor(0xFF4040);
      g.fillTriangle(x - 5, y - 52, x + 5, y - 52, x, y - 44);
    }
    g.setColor(life > 0 ? 0xFFFFFF : 0x808080);
    g.drawString(u.name, x, y + 2, Graphics.HCENTER | Graphics.TOP);
    bar(g, x - 20, y + lh + 3, life, maxLife, 0xE03030);
    if (magic >= 0) {
      bar(g, x - 20, y + lh + 7, magic, maxMagic, 0x3060E0);
    }
  }

  private static void bar(Graphics g, int x, int y, int value, int max, int color) {
    g.setColor(0x404040);
    g.fillRect(x, y, 40, 3);
    g.setColor(color);
    g.fillRect(x, y, max > 0 ? 40 * Math.min(value, max) / max : 0, 3);
  }
}
