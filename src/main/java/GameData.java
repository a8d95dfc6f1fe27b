/*
 * Keeps the game's shared state in static fields and holds the routines that fill, change and
 * persist it. The scene, scene-link, role, emotion, tip, music and battle-map tables are parsed
 * from text resources on first use. Later calls reuse them while their fields are non-null, and
 * resetGame nulls them so they are parsed again. Party members are BattleUnit objects built from
 * role data. syncParty copies each unit's live stats into the roleSaves Hero array, and loadRole
 * and applyRoleStates read them back. serializeGameState writes roleSaves, so a unit's change
 * reaches a save only after a sync. Each save slot is an RMS record store that holds one record: a
 * short text header followed by the serialized body.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameData {
    /**
     * Parallel per-row scene columns filled by loadGameSet from scene.txt. findSceneRow turns a
     * scene id into a row index for these arrays.
     */
    static short[] sceneIds;
    static String[] sceneNames;
    static int[] sceneTypes;
    static String[] sceneBgs;
    /**
     * Indexed by scene row. A row whose text column is "-1" or "0" leaves its entry null.
     */
    static String[] sceneTexts;
    /**
     * This array and the four optional byte columns after it are appended only for rows that have
     * the column. They stay aligned with sceneIds only when every row has the column.
     */
    static byte[] sceneEnemyLevels;
    static byte[] sceneBattleMapIds;
    static byte[] sceneMusic;
    static byte[] sceneExtraB;
    static byte[] sceneExtraC;
    static short[][] connections;     // sceneChange.txt 中的连接表
    private static short[] sceneNums; // 场景编号列表 (SceneNum)
    static short[][][] sceneAConnect;  // 每场景 A 端连接
    static short[][][] scenePConnect;  // 每场景 P 端连接
    /**
     * Written as the first byte of every save body and read back by readGameState. loadTeam sets
     * it to 1 for a new game.
     */
    static byte saveVersion = 1;
    static short[] defaultScene;
    static byte defaultChapter;
    static byte defaultAutoEvent;
    private static byte[] defaultTeamIds;
    /**
     * Saved and restored with each slot; it is the scene the game resumes in.
     */
    static short currentSceneId;
    static byte stageFlag;
    static short[] switchIds;
    /**
     * Followers advance their animation only on frames whose frameCount is a multiple of this
     * value, so it must not be 0.
     */
    static byte moveInterval = 2;
    /**
     * Index 0 is the leader, who records the movement trail; the other entries follow that trail
     * in order.
     */
    static BattleUnit[] party;
    /**
     * Role ids in joining order. It is saved with the slot, and loadTeamForIndex rebuilds the
     * party from it.
     */
    static byte[] partyIds;
    static ItemTable[] bagItems;
    static byte battleState;
    /**
     * Distance in trail terms that setTrailGap divides by the move step to get trailGap.
     */
    private static byte followerSpacing = 20;
    /**
     * Number of trail entries between consecutive followers, computed by setTrailGap.
     */
    static byte trailGap = 0;
    static int money;
    static Equipment[][] equipBag;
    /**
     * flags, openedBoxIds and unlockedBits are all written to saves as counted lists. unlockedBits
     * is maintained without duplicates by addFlag and removeFlag.
     */
    static short[] flags;
    static short[] openedBoxIds;
    static int[] unlockedBits;
    private static short[] roleIds;
    static String[] roleNames;
    static String[] roleAvatars;
    static String[] roleFaces;
    /**
     * One Hero per role that has ever been synced. Its array fields are the same objects as the
     * unit's, assigned by reference in syncParty and loadRole.
     */
    static Hero[] roleSaves;
    /**
     * Pairs of role id text and a replacement name. readGameState writes each name into roleNames
     * when the slot is loaded.
     */
    static String[][] roleNameMap;
    /**
     * Key and value pairs kept by setFlagPair. Each key appears at most once.
     */
    static short[][] flagPairs;
    static String[][] emotions;
    static boolean loaded;
    static String[] musicFiles;
    static String inBattleMusic;
    static String winMusic;
    static String loseMusic;
    static String bgmPath;
    static String[][] battleMaps;
    static short liveBackScene;
    static byte liveBackPos;
    static byte debugEnemyCount;
    static String[] saveSlotNames;
    /**
     * Only baseStatMax and baseStatMin are saved. resetGame sets both back to baseStatFloor.
     */
    static short baseStatMax = 100;
    static short baseStatMin = 100;
    static short baseStatFloor = 100;
    static short baseStatCap = 100;
    static String[] tips;
    static Task[] tasks;
    static int reputation;
    static boolean saveEnabled;
    /**
     * Play time in milliseconds for each slot, filled by readSaveSlot and writeSaveSlot and shown
     * by drawSaveSlots.
     */
    private static long[] saveTimes;
    static int score;
    static int steps;
    static Pearl[] ownedPearls;
    static int extraCounter;
    static short[] artifactIds;
    static short[][] challengeChain;
    static boolean challengeStarted;
    static byte challengeStage = 1;
    static byte[] openPages;
    static boolean autoSave;
    static String smsStoreName = "QSQN73_Sms";
    static String movieStoreName = "QSQN73_Movie";
    static String[][] saveSlotInfo;
    /**
     * Largest total of life, magic, physical attack and defense ever summed over the party. It is
     * saved and restored with the slot.
     */
    private static int highestScore;

    /**
     * Starts a new game: it loads the item, skill, equipment and pearl tables, then builds each
     * default role from team.txt and fills bag, money and pearls from the same file. The tables
     * come first because loadRole and buildEquipBag look ids up in them.
     */
    public static void loadTeam() {
        try {
            Equipment.loadTable();
            Skill.loadData();
            ItemTable.init();
            Task.acceptAvailable();
            Pearl.load();
            // When gameset.txt gave no defaultTeamIds, the party starts with role 1 alone.
            if (defaultTeamIds == null) {
                defaultTeamIds = new byte[] {1};
            }
            battleState = 0;
            // 遍历默认队伍 id，从 team.txt 读取人物数据并加载
            String text = TextUtil.readText("/data/team.txt");

            int curPower = 0;
            // party[i] lines up with defaultTeamIds[i] only while party starts empty and each
            // restoreRole appends exactly one unit.
            for(byte i=0 ;defaultTeamIds!=null && i<defaultTeamIds.length;i++){
                restoreRole(defaultTeamIds[i], text);
                // A new game starts each ready member at full life and magic. attributes[3] and
                // attributes[5] are set to the maxima that syncParty later clamps against.
                if (party != null && party[i] != null && party[i].statsReady) {
                    party[i].attributes[3] = party[i].calcLife(party[i]);
                    party[i].attributes[5] = party[i].calcMagic(party[i]);
                    String section = TextUtil.sectionOf(text, "role" + defaultTeamIds[i] + ":",
                            "role" + defaultTeamIds[i] + "end");
                    loadBattleAni(party[i], section);
                    // curPower totals the four derived stats per member, for example 400 + 120 +
                    // 60 + 40 = 620. It raises highestScore if larger.
                    curPower += party[i].calcLife(party[i]);
                    curPower += party[i].calcMagic(party[i]);
                    curPower += party[i].calcPhysicalAttack(party[i]);
                    curPower += party[i].calcDefense(party[i]);
                    // With more than three members only the first three are shown on the map; with
                    // three or fewer, every ready member is.
                    if (party.length > 3) {
                        if (i < 3) {party[i].visible = true;}
                    } else {
                        party[i].visible = true;
                    }
                }
            }

            // Copies the freshly set full life and magic into roleSaves, since restoreRole synced
            // before they were set.
            syncParty(party);
            if (curPower > highestScore) {
                highestScore = curPower;
            }
            if (party != null && party[0] != null) {
                party[0].canMove = true;
            }
            saveVersion = 1;
            // Each itemBag entry is an id and count pair, for example "12=3" adds three of item
            // 12.
            short[][] bag = TextUtil.parseBlocks(text, "itemBag:", "end", "=");
            if (bag != null) {
                // 只遍历角色背包中的物品及数量
                for (int i = 0; i < bag.length; i++) {
                    ItemTable.add(bag[i][0], bag[i][1]);
                }
            }
            short[][] equipTable;
            // Without an equipBag block the bag still gets one empty row per equipment category,
            // so category-indexed code can rely on its length.
            if ((equipTable = TextUtil.parseBlocks(text, "equipBag:", "end", "=")) != null) {
                equipBag = buildEquipBag(equipTable);
            } else {
                equipBag = new Equipment[Equipment.categoryNames.length][];
            }
            money = TextUtil.getInt(text, "money");
            // The menu pages open at start (3 combos, 5 pearls), the artifacts on sale and the
            // pearls the party starts with.
            openPages = TextUtil.parseByteArray(text, "open");
            artifactIds = TextUtil.parseShortArray(text, "artifacts");
            short[] pearls = TextUtil.parseShortArray(text, "pearl");
            // The loop tolerates a missing "pearl" line, since the null check stops it before the
            // first pass.
            for (int i = 0; pearls != null && i < pearls.length; i++) {
                Pearl.addPearl(pearls[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Continues a saved game from slot index. readGameState runs first so partyIds and roleSaves
     * exist. Then each createRole, through loadRole, finds its roleSaves entry and takes the saved
     * stats instead of the team.txt defaults.
     */
    public static void loadTeamForIndex(byte index) {
        try {
            Equipment.loadTable();
            Skill.loadData();
            ItemTable.init();
            Pearl.load();
            battleState = 0;
            // The result is ignored. When the slot has no record, partyIds keeps whatever value it
            // already had.
            readGameState(index);
            String text = TextUtil.readText("/data/team.txt");
            for(byte i=0 ;partyIds!=null && i<partyIds.length;i++){
                restoreRole(partyIds[i], text);
                // Only units with a team.txt section get a battle animation path.
                if (party != null && party[i] != null && party[i].statsReady) {
                    String section = TextUtil.sectionOf(text, "role" + partyIds[i] + ":", // 角色数据起始标签 "role" + ID + ":"
                            "role" + partyIds[i] + "end");       // 角色数据结束标签 "role" + ID + "end"
                    loadBattleAni(party[i], section);
                }

            }
            if (party != null && party[0] != null) {
                party[0].canMove = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "battleAni" value of a role section into the unit. A null section leaves the
     * unit's path unchanged.
     */
    public static void loadBattleAni(BattleUnit unit, String section) {
        if (section == null) {
            return;
        }
        try {
            unit.battleAniPath = TextUtil.getString(section, "battleAni");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the role table, emotions and tips once each; any table whose field is already set is
     * skipped. findRoleIndex calls this before every lookup.
     */
    public static void loadRoleData() {
        String text;
        if (roleIds == null) {
            // Each role row is tab-separated: id, name, avatar file, face file. Missing trailing
            // columns leave nulls in the matching arrays.
            String[][] rows = TextUtil.parseRows(text = TextUtil.readText("/bin/role.txt"), "role:", "roleEnd", null, "\t");
            if (rows != null) {
                roleIds = new short[rows.length];
                roleNames = new String[rows.length];
                roleAvatars = new String[rows.length];
                roleFaces = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] != null) {
                        roleIds[i] = TextUtil.parseShort(rows[i][0]);
                        if (rows[i].length > 1) {
                            roleNames[i] = rows[i][1];
                        }
                        if (rows[i].length > 2) {
                            roleAvatars[i] = rows[i][2];
                        }
                        if (rows[i].length > 3) {
                            roleFaces[i] = rows[i][3];
                        }
                    }
                }
            }
        }

        if (emotions == null) {
            emotions = TextUtil.parseSections(text = TextUtil.readText("/data/emotion.txt"), "em:", "emEnd", null);
        }
        if (tips == null) {
            tips = TextUtil.parseSection(text = TextUtil.readText("/data/tips.txt"), "tip:", "end", "=");
        }
    }

    /**
     * Parses the scene connection table once. It then reads, for every number in the SceneNum
     * line, that scene's A and P blocks into arrays indexed like sceneNums.
     */
    public static void loadSceneConnects() {
        if (connections == null) {
            String text;
            connections = TextUtil.parseBlocks(text = TextUtil.readText("/bin/sceneChange.txt"), "Connect:", "ConnectEnd", "=");
            if ((sceneNums = TextUtil.parseShortArray(text, "SceneNum")) != null) {
                sceneAConnect = new short[sceneNums.length][][];
                scenePConnect = new short[sceneNums.length][][];
                for (short i = 0;i<sceneNums.length;i++) {
                    // For scene number 12 the A block runs from "S12A:" to "S12AEnd", and the P
                    // block from "S12P:" to "S12PEnd".
                    sceneAConnect[i] = TextUtil.parseBlocks(text, "S" + sceneNums[i] + "A:",
                            "S" + sceneNums[i] + "AEnd", "=");
                    scenePConnect[i] = TextUtil.parseBlocks(text, "S" + sceneNums[i] + "P:",
                            "S" + sceneNums[i] + "PEnd", "=");
                }
            }
        }
    }

    /**
     * Searches sceneNums, the list used by the connection arrays, and not sceneIds. There is no
     * break, so the last match wins. An id of 0 or less, or unloaded data, gives -1.
     */
    public static short findSceneIndex(int sceneId) {
        short index = -1;
        for (int i = 0;sceneId > 0 && sceneNums != null&&i<sceneNums.length;i++) {
            if (sceneNums[i] == sceneId) {
                index = (short) i;
            }
        }
        return index;
    }

    /**
     * Loads game settings from gameset.txt and the scene table from scene.txt. The whole body runs
     * only while sceneNames is null, so a second call does nothing until resetGame clears it.
     */
    public static void loadGameSet() {
        String text;
        if (sceneNames == null) {
            defaultScene = TextUtil.parseShortArray(text = TextUtil.readText("/data/gameset.txt"), "default");
            defaultChapter = TextUtil.getByte(text, "defaultChapter");
            defaultAutoEvent = TextUtil.getByte(text, "defaultAutoEvent");
            defaultTeamIds = TextUtil.parseByteArray(text, "defaultTeamIds");
            inBattleMusic = TextUtil.getString(text, "inbattle");
            winMusic = TextUtil.getString(text, "win");
            loseMusic = TextUtil.getString(text, "lose");
            musicFiles = TextUtil.parseStrings(text, "music:", "end", "\t", null);
            battleMaps = TextUtil.parseRows(text, "battleMap:", "end", null, "\t");
            liveBackScene = TextUtil.parseShort(text, "liveBackScene");
            liveBackPos = TextUtil.getByte(text, "liveBackPos");
            debugEnemyCount = TextUtil.getByte(text, "debugEnemyCount");
            String[][] sceneRows;
            // Each scene row is tab-separated: id, name, type, background, text, then up to five
            // optional byte columns.
            if ((sceneRows = TextUtil.parseRows(text = TextUtil.readText("/bin/scene.txt"), "data:", "dataEnd", null, "\t")) != null) {
                // The columns are reset to null because TextUtil.append grows each array from null
                // one row at a time.
                sceneIds = null;
                sceneNames = null;
                sceneTypes = null;
                sceneBgs = null;
                sceneEnemyLevels = null;
                sceneBattleMapIds = null;
                sceneMusic = null;
                sceneExtraB = null;
                sceneExtraC = null;
                sceneTexts = new String[sceneRows.length];
                for (short i = 0; i < sceneRows.length; i++) {
                    // Each scene column grows by one append per row, so building the table costs a
                    // new array per row.
                    sceneIds = TextUtil.append(sceneIds, TextUtil.parseShort(sceneRows[i][0]));
                    sceneNames = TextUtil.append(sceneNames, sceneRows[i][1]);
                    sceneTypes = TextUtil.append(sceneTypes, TextUtil.parseShort(sceneRows[i][2]));
                    sceneBgs = TextUtil.append(sceneBgs, sceneRows[i][3]);
                    if (!sceneRows[i][4].equals("-1") && !sceneRows[i][4].equals("0")) {
                        sceneTexts[i] = sceneRows[i][4];
                    }
                    if (sceneRows[i].length >= 6) {
                        sceneEnemyLevels = TextUtil.append(sceneEnemyLevels, TextUtil.parseByte(sceneRows[i][5]));
                    }
                    // The battle map column is read only when gameset.txt defined battleMaps, and
                    // the music column only when it defined musicFiles.
                    if (sceneRows[i].length >= 7 && battleMaps != null) {
                        sceneBattleMapIds = TextUtil.append(sceneBattleMapIds, TextUtil.parseByte(sceneRows[i][6]));
                    }
                    if (sceneRows[i].length >= 8 && musicFiles != null) {
                        sceneMusic = TextUtil.append(sceneMusic, TextUtil.parseByte(sceneRows[i][7]));
                    }
                    if (sceneRows[i].length >= 9) {
                        sceneExtraB = TextUtil.append(sceneExtraB, TextUtil.parseByte(sceneRows[i][8]));
                    }
                    if (sceneRows[i].length >= 10) {
                        sceneExtraC = TextUtil.append(sceneExtraC, TextUtil.parseByte(sceneRows[i][9]));
                    }
                }
            }
        }
    }

    /**
     * Adds the skill at the given level if the unit lacks it, or changes the level of the existing
     * entry. Either way it then syncs the unit so roleSaves holds the new skill array.
     */
    public static void setSkillLevel(BattleUnit unit, int skillId, int level) {
        short idx = findSkillIndex(unit.skillSet, skillId);
        if (idx < 0) {
            Skill skill = new Skill(skillId);
            skill.level = (byte) level;
            unit.skillSet = appendSkill(unit.skillSet, skill);
            BattleUnit[] syncUnits = new BattleUnit[1];
            syncUnits[0] = unit;
            syncParty(syncUnits);
        } else {
            unit.skillSet[idx].level = (byte) level;
            BattleUnit[] syncUnits = new BattleUnit[1];
            syncUnits[0] = unit;
            syncParty(syncUnits);
        }
    }

    /**
     * Removes the first entry with this id by shifting the rest left and copying to a shorter
     * array. A one-entry set becomes null. An absent id changes nothing and skips the sync.
     */
    public static void removeSkill(BattleUnit unit, int skillId) {
        short idx = findSkillIndex(unit.skillSet, skillId);
        if (idx >= 0) {
            Skill[] skills = unit.skillSet;
            if (skills != null && skills.length != 1) {
                for (int i = idx; i < skills.length - 1; i++) {
                    skills[i] = skills[i + 1];
                }
                // For skills [A,B,C] removing A: shifting gives [B,C,C], and the copy of the first
                // two gives [B,C].
                Skill[] shrunk = new Skill[skills.length - 1];
                System.arraycopy(skills, 0, shrunk, 0, skills.length - 1);
                unit.skillSet = shrunk;
            } else {
                unit.skillSet = null;
            }
            BattleUnit[] syncUnits = new BattleUnit[1];
            syncUnits[0] = unit;
            syncParty(syncUnits);
        }
    }

    /**
     * Adds a new Equipment for itemId to the bag row of its category. Ids missing from the
     * equipment table are ignored. The bag is created on demand with one row per category.
     */
    public static void addEquip(int itemId, int iffuseNum) {
        Equipment.loadTable();
        short idx = Equipment.indexOf(itemId);
        if (idx >= 0) {
            if (equipBag == null) {
                equipBag = new Equipment[Equipment.categoryNames.length][];
            }
            Equipment equip = new Equipment(itemId);
            // Equipment.categories holds 1-based categories, so category 2 lands in equipBag[1].
            equipBag[Equipment.categories[idx] - 1] = appendEquip(equipBag[Equipment.categories[idx] - 1], equip);
        }
    }

    /**
     * Same as addEquip but stores the given object itself, keeping its existing state. Null items
     * and ids missing from the table are ignored.
     */
    public static void addEquipItem(Equipment item) {
        if (item == null) {
            return;
        }
        short idx = Equipment.indexOf(item.itemId);
        if (idx >= 0) {
            if (equipBag == null) {
                equipBag = new Equipment[Equipment.categoryNames.length][];
            }
            equipBag[Equipment.categories[idx] - 1] = appendEquip(equipBag[Equipment.categories[idx] - 1], item);
        }
    }

    /**
     * Matches by object identity, not by id.
     */
    public static boolean containsParty(Actor actor) {
        for(byte i=0;party!=null&&i<party.length;i++){
            if (actor == party[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first member with this id, or null. Every party entry must be non-null.
     */
    public static BattleUnit findPartyMember(int unitId) {
        BattleUnit unit = null;
        for(byte i=0;party!=null&&i<party.length;i++){
            if (unitId == party[i].id) {
                unit = party[i];
                break;
            }
        }
        return unit;
    }

    /**
     * Checks only targets[0] and only the first effect row, and only for items of kind 1 and
     * sub-kind 1. A null return means either the item can be used or it is not held at all.
     * Callers that need the difference must check the count themselves.
     */
    public static String getUseItemError(BattleUnit[] targets, int itemId) {
        String msg = null;
        ItemTable.init();
        short cnt = ItemTable.countOf(itemId);
        short idx = ItemTable.indexOf(itemId);
        if (idx < 0 || cnt <= 0) {
            return msg;
        }
        if (ItemTable.getItemKind(itemId) == 1
                && ItemTable.getItemSubKind(itemId) == 1 && targets[0].statsReady) {
            int[][] effect = ItemTable.getEffects(itemId);
            // Effect type 5 needs a living target and type 3 a dead one. Every other type also
            // needs a living target. A target counts as dead when attributes[3] is 0 or below.
            if (effect[0][0] == 5) {
                if (targets[0].attributes[3] <= 0) {
                    msg = "抱歉，死亡者不可食用";
                }
            } else if (effect[0][0] == 3) {
                if (targets[0].attributes[3] > 0) {
                    msg = "抱歉，活人不可用该道具";
                }
            } else if (targets[0].attributes[3] <= 0){
                msg = "抱歉，死亡者不可用该道具";
            }
        }
        return msg;
    }

    /**
     * Applies every effect row of the item to every target, syncs the targets, then uses up one
     * item if its flag is 1. effect[j][0] picks the kind of effect, and the rest of the row holds
     * its values.
     */
    public static void useItem(BattleUnit[] targets, int itemId) {
        ItemTable.init();
        short idx;
        short cnt = ItemTable.countOf(itemId);
        idx = ItemTable.indexOf(itemId);
        if (idx < 0 || cnt <= 0) {
            return;
        }
        int[][] effect = ItemTable.getEffects(itemId);
        for (byte i = 0; i < targets.length; i++) {
            // Targets without stats are skipped only for sub-kind 1 items; other items still run
            // the effect loop for them.
            if (!targets[i].statsReady && ItemTable
                    .getItemSubKind(itemId) == 1) {
                continue;
            }
            for (byte j = 0; j < effect.length; j++) {
                if (effect[j][0] == 1) { // 加血
                    if (targets[i].attributes[3] <= 0) {
                        continue;
                    }
                    // The restore amount is flat plus a percent of max life, and the percent adds
                    // the pearl bonus. With effect {1, 50, 10}, max life 400 and bonus 5 it is 50
                    // + 400 * 15 / 100 = 110. clampAdd gets the current value, the maximum and
                    // this change.
                    int change = effect[j][1] + targets[i].calcLife(targets[i])
                            * (effect[j][2] + Pearl.sumBonus(targets[i],
                            13))
                            / 100;
                    BattleUnit unit = targets[i];
                    if (unit.statsReady) {
                        unit.attributes[3] = BattleScene.clampAdd(
                                unit.attributes[3], unit.calcLife(unit),
                                change);
                        GameCanvas.instance.showMessage(
                                BattleUnit.statNames[0] + "+"
                                        + change, true);
                    }
                } else if (effect[j][0] == 2) {
                    if (targets[i].attributes[3] <= 0) {
                        continue;
                    }
                    // Same formula as the life branch, applied to attributes[5] against calcMagic.
                    int change = effect[j][1] + targets[i].calcMagic(targets[i])
                            * (effect[j][2] + Pearl.sumBonus(targets[i],
                            13))
                            / 100;
                    BattleUnit unit = targets[i];
                    if (unit.statsReady) {
                        unit.attributes[5] = BattleScene.clampAdd(
                                unit.attributes[5],
                                unit.calcMagic(unit), change);
                        GameCanvas.instance.showMessage(
                                BattleUnit.statNames[1] + "+"
                                        + change, true);
                    }
                } else if (effect[j][0] == 3) { // 死亡复活
                    if (targets[i].attributes[3] > 0) {
                        GameCanvas.instance.showMessage(
                                "道具使用无效，活人不可用该道具", true,
                                false, 110);
                    } else {
                        // A revived target gets a percent of max life, capped at the max. With max
                        // 400, effect[j][1] = 30 and no pearl bonus, life becomes 120.
                        targets[i].attributes[3] = targets[i].calcLife(
                                targets[i])
                                * (effect[j][1] + Pearl.sumBonus(
                                targets[i], 13))
                                / 100;
                        int lifeMax = targets[i].calcLife(targets[i]);
                        if (targets[i].attributes[3] > lifeMax) {
                            targets[i].attributes[3] = lifeMax;
                        }
                        GameCanvas.instance.showMessage("人物复活",
                                true);
                    }
                } else if (effect[j][0] == 4) { // 习得技能
                    if (targets[i].attributes[3] <= 0) {
                        continue;
                    }
                    // Only skills the target does not yet have are learned, at level 0. A known
                    // skill produces no message.
                    if (findSkillIndex(targets[i].skillSet,
                            effect[j][1]) < 0) {
                        setSkillLevel(targets[i], effect[j][1],
                                0);
                        GameCanvas.instance.showMessage(
                                "习得“" + Skill
                                        .getName(effect[j][1])
                                        + "”", true);
                    }
                } else if (effect[j][0] == 5) { // 增加属性
                    if (targets[i].attributes[3] <= 0) {
                        continue;
                    }
                    // effect[j][1] selects the stat slot: 0 to 13, 1 to 14, 2 to 11, 3 to 12, 4 to
                    // 15, 5 to 16, 6 to 32. The message uses statNames at effect[j][1], so it is
                    // shown even for a selector that changes nothing.
                    if (effect[j][1] == 0) {
                        int change = effect[j][2];
                        targets[i].attributes[13] += change;
                    } else if (effect[j][1] == 1) {
                        int change = effect[j][2];
                        targets[i].attributes[14] += change;
                    } else if (effect[j][1] == 2) {
                        int change = effect[j][2];
                        targets[i].attributes[11] += change;
                    } else if (effect[j][1] == 3) {
                        int change = effect[j][2];
                        targets[i].attributes[12] += change;
                    } else if (effect[j][1] == 4) {
                        int change = effect[j][2];
                        targets[i].attributes[15] += change;
                    } else if (effect[j][1] == 5) {
                        int change = effect[j][2];
                        targets[i].attributes[16] += change;
                    } else if (effect[j][1] == 6) {
                        int change = effect[j][2];
                        targets[i].attributes[32] += change;
                    }
                    GameCanvas.instance.showMessage(
                            "增加" + BattleUnit.statNames[effect[j][1]] + "："
                                    + effect[j][2] + "点", true);
                }
            }
        }
        syncParty(targets);
        // The item is removed only when its flag is 1; other items stay in the bag after use.
        if (ItemTable.flags[idx] == 1) {
            ItemTable.consume(itemId, 1);
        }
    }

    /**
     * Counts matching entries across all category rows; null rows and slots are skipped.
     */
    public static int countInEquipBag(int itemId) {
        int count = 0;
        for(int i=0;equipBag!=null&&i<equipBag.length;i++){
            for(int j=0;equipBag[i]!=null&&j<equipBag[i].length;j++){
                if (equipBag[i][j] != null && equipBag[i][j].itemId == itemId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Mode 0 returns every member with stats, and any other mode returns only the visible ones.
     * The result is null rather than empty when nobody qualifies, and party must be non-null.
     */
    public static BattleUnit[] getActivePartyMembers(int mode) {
        Vector vector = new Vector();
        BattleUnit[] resUnits = null;
        for (byte i = 0; i < party.length; i++) {
            if (party[i].statsReady) {
                if (mode == 0) {
                    vector.addElement(party[i]);
                } else if (party[i].visible) {
                    vector.addElement(party[i]);
                }
            }
        }
        if (vector.size() > 0) {
            resUnits = new BattleUnit[vector.size()];
            vector.copyInto(resUnits);
        }
        return resUnits;
    }

    /**
     * Ids of 0 or below are ignored, and an id already present is not added twice.
     */
    public static void addFlag(int cond) {
        if (cond > 0 && !TextUtil.contains(unlockedBits, cond)) {
            unlockedBits = TextUtil.append(unlockedBits, cond);
        }
    }

    public static void removeFlag(int cond) {
        if (cond > 0 && TextUtil.contains(unlockedBits, cond)) {
            unlockedBits = TextUtil.removeInt(unlockedBits, cond);
        }
    }

    /**
     * Unlike addFlag this accepts any value, so asking for 0 or a negative id simply searches for
     * it.
     */
    public static boolean hasFlag(int flag) {
        if (TextUtil.contains(unlockedBits, flag)) {
            return true;
        }
        return false;
    }
    /**
     * Builds a map unit for a role: an avatar ending in ".av" is loaded as an Animation, anything
     * else as a plain image. A path containing "/" is used as is, otherwise it is taken from
     * "/role/". loadRole then fills its stats. The result is null for an unknown role id or on any
     * exception.
     */
    public static BattleUnit createRole(int roleId, String teamText) {
        try {
            BattleUnit unit = null;
            short roleIdx;
            if ((roleIdx = findRoleIndex(roleId)) >= 0) {
                String avatarFile = roleAvatars[roleIdx];
                if (avatarFile != null && avatarFile.toLowerCase().endsWith(".av")) {
                    if (teamText == null) {
                        teamText = TextUtil.readText("/data/team.txt");
                    }
                    // The section is looked up only to choose the last load argument: 1 when
                    // team.txt has a section for this role, 0 otherwise.
                    String section = TextUtil.sectionOf(teamText, "role" + roleId + ":",
                            "role" + roleId + "end");
                    Animation anim = new Animation();
                    if (avatarFile == null || avatarFile.indexOf("/") >= 0) {
                        if (section != null) {
                            anim.load(avatarFile, "pics", 1);
                        } else {
                            anim.load(avatarFile, "pics", 0);
                        }
                    } else {
                        if (section != null) {
                            anim.load("/role/" + avatarFile, "/role/pics", 1);
                        } else {
                            anim.load("/role/" + avatarFile, "/role/pics", 0);
                        }
                    }
                    unit = new BattleUnit(anim);
                } else {
                    if (avatarFile == null || avatarFile.indexOf("/") >= 0) {
                        unit = new BattleUnit(ImageLoader.load(avatarFile, 0), avatarFile);
                    } else {
                        avatarFile = "/role/" + avatarFile;
                        unit = new BattleUnit(ImageLoader.load(avatarFile, 0), avatarFile);
                    }
                }
                // Every new unit starts facing direction 0, with joinOrder 1.
                unit.setDirection(0);
                unit.id = (short) roleId;
                unit.name = roleNames[roleIdx];
                unit.joinOrder = 1;
                loadRole(unit, teamText);
            }
            return unit;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Loads role data on demand, then returns the first table index holding roleId. An id of 0 or
     * below gives -1.
     */
    public static short findRoleIndex(int roleId) {
        loadRoleData();
        short index = -1;
        for (int i = 0;roleId > 0 &&roleIds != null && i < roleIds.length; i++) {
            if (roleIds[i] == roleId) {
                index = (short) i;
                break;
            }
        }
        return index;
    }

    /**
     * Looks up a scene row in sceneIds from scene.txt, the index used by the scene column arrays,
     * and returns the first match or -1.
     */
    public static short findSceneRow(int sceneId) {
        short index = -1;
        for (short i = 0;sceneId > 0 && sceneIds != null && i < sceneIds.length;i++) {
            if (sceneIds[i] == sceneId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Fills a unit's stats from its team.txt section. A saved Hero state, when present, wins over
     * the file defaults. A role with no section is marked not ready and keeps no stats. teamText
     * may be null, and the file is then read here.
     */
    public static void loadRole(BattleUnit unit, String teamText) {
        try {
            if (teamText == null) {
                teamText = TextUtil.readText("/data/team.txt");
            }
            String section;
            if ((section = TextUtil.sectionOf(teamText, "role" + unit.id + ":",
                    "role" + unit.id + "end")) != null) {
                unit.statsReady = true;
                unit.battleAniPath = TextUtil.getString(section, "battleAni");
                // A roleSaves entry exists once a save is loaded or the role was synced earlier.
                // Its arrays are taken by reference, not copied.
                Hero state = findRoleState(unit.id);
                if (state != null) {
                    // Here and in syncParty and applyRoleStates, Hero.skills holds unit.skillSet
                    // (Skill[]) and Hero.equipment holds unit.wornEquipment (Equipment[]).
                    unit.attributes = state.attributes;
                    unit.bonusAttributes = state.bonusAttributes;
                    unit.skillSet = state.skills;
                    unit.wornEquipment = state.equipment;
                    unit.combos = state.combos;
                    unit.speedBonus = state.speedBonus;
                    unit.rageSkill = state.mainSkill;
                    unit.visible = state.visible;
                    unit.subSkill = state.subSkill;
                } else {
                    int[] baseInfo = TextUtil.parseIntSection(section, "baseInfo:",
                            "end", "=");
                    // A baseInfo section longer than BattleUnit.attributeCount makes arraycopy
                    // throw. The outer catch then leaves the unit partly loaded.
                    unit.attributes = new int[BattleUnit.attributeCount];
                    System.arraycopy(baseInfo, 0, unit.attributes, 0,
                            baseInfo.length);
                    int[] lvUpInfo = TextUtil.parseIntSection(section, "lvUPAdd:",
                            "end", "=");
                    if (lvUpInfo != null) {
                        unit.bonusAttributes = new int[BattleUnit.bonusAttributeCount];
                        System.arraycopy(lvUpInfo, 0, unit.bonusAttributes,
                                0, lvUpInfo.length);
                    }
                    Skill.loadData();
                    int attackSkills = 0;
                    short defenseSkillId = 0;
                    // Every skill whose first target type equals this role's id is innate and
                    // learned at level 0. Type-8 skill ids are summed, and the last type-9 id seen
                    // is kept.
                    for (byte i = 0; Skill.skillIds != null
                            && i < Skill.skillIds.length; i++) {
                        short skillId;
                        byte[] targetTypes = Skill
                                .getTargetTypes(skillId = Skill.skillIds[i]);
                        if (unit.id == targetTypes[0]) {
                            setSkillLevel(unit, skillId, 0);
                        }
                        if (targetTypes[0] == 8) {
                            attackSkills += skillId;
                        }
                        if (targetTypes[0] == 9) {
                            defenseSkillId = skillId;
                        }
                    }
                    Skill attackSkill;
                    // The rage skill id is derived from the type-8 sum. A sum of 69 with unit id 2
                    // gives 69 / 6 - 3 + 2 = 10.
                    attackSkill = new Skill(attackSkills / 6 - 3 + unit.id);
                    if (unit.attributes[0] / 10 <= 5) {
                        // The level comes from attributes[0] in steps of 10, at most 5. For
                        // example, 23 gives 2.
                        attackSkill.level = (byte) (unit.attributes[0] / 10);
                    } else {
                        attackSkill.level = 5;
                    }
                    unit.rageSkill = attackSkill;
                    Skill defenseSkill;
                    (defenseSkill = new Skill(defenseSkillId)).level = 0;
                    unit.subSkill = defenseSkill;

                    // Must run after rageSkill and subSkill are set, because equipSkills
                    // reads both and skips their ids.
                    equipSkills(unit,
                            TextUtil.parseShortArray(section, "skill"));
                    // Equipment ids and ranks are parallel lists. buildEquipList returns null when
                    // their lengths differ, and the padding below then gives empty slots.
                    unit.wornEquipment = buildEquipList(TextUtil.parseShortList(section, "equip:", "end",
                            "="), TextUtil.parseBytes(section, "equipRank:", "end", "="));
                    byte[] previewSkills;
                    // Each "tgcc" id becomes a Dialog titled with its 1-based position.
                    if ((previewSkills = TextUtil.parseByteArray(section, "tgcc")) != null) {
                        unit.combos = new Dialog[previewSkills.length];
                        for (byte i = 0; i < previewSkills.length; i++) {
                            unit.combos[i] = new Dialog(previewSkills[i]);
                            unit.combos[i].title = "连技" + (i + 1);
                        }
                    }
                }
                unit.aiMode = 2;
                // Worn equipment is padded to one slot per equipment category, so code indexing by
                // category never runs past the end.
                if (unit.wornEquipment == null) {
                    unit.wornEquipment = new Equipment[Equipment.categoryNames.length];
                } else if (unit.wornEquipment.length < Equipment.categoryNames.length) {
                    Equipment[] pickables = new Equipment[Equipment.categoryNames.length];
                    System.arraycopy(unit.wornEquipment, 0, pickables, 0,
                            unit.wornEquipment.length);
                    unit.wornEquipment = null;
                    unit.wornEquipment = pickables;
                }
                // The returned index is not used; the call only makes sure role data is loaded.
                findRoleIndex(unit.id);
                // Syncing creates or updates this role's roleSaves entry, so later loads take the
                // saved state path.
                BattleUnit[] syncUnits = new BattleUnit[1];
                syncUnits[0] = unit;
                syncParty(syncUnits);
            } else {
                findRoleIndex(unit.id);
                unit.statsReady = false;
                unit.aiMode = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a unit from team.txt and ignores roleSaves. true reads the "role<id>:" section;
     * false reads "role<id>other:". rageSkill and subSkill are not rebuilt, so they must
     * already be set for equipSkills.
     */
    public static void reloadRole(BattleUnit unit, boolean mainSection) {
        try {
            String teamText = TextUtil.readText("/data/team.txt");
            String section;
            if (mainSection) {
                section = TextUtil.sectionOf(teamText, "role" + unit.id + ":",
                        "role" + unit.id + "end");
            } else {
                section = TextUtil.sectionOf(teamText, "role" + unit.id + "other:",
                        "role" + unit.id + "otherend");
            }
            if (section != null) {
                unit.statsReady = true;
                int[] baseInfo = TextUtil.parseIntSection(section, "baseInfo:",
                        "end", "=");
                // Attributes are always rebuilt from the file here, so any saved progress for this
                // unit is replaced.
                unit.attributes = new int[BattleUnit.attributeCount];
                System.arraycopy(baseInfo, 0, unit.attributes, 0,
                        baseInfo.length);
                int[] lvUpInfo = TextUtil.parseIntSection(section, "lvUPAdd:",
                        "end", "=");
                if (lvUpInfo != null) {
                    unit.bonusAttributes = new int[BattleUnit.bonusAttributeCount];
                    System.arraycopy(lvUpInfo, 0, unit.bonusAttributes, 0,
                            lvUpInfo.length);
                }
                Skill.loadData();
                for (byte i = 0; Skill.skillIds != null
                        && i < Skill.skillIds.length; i++) {
                    short skillId;
                    byte[] targetTypes = Skill
                            .getTargetTypes(skillId = Skill.skillIds[i]);
                    if (unit.id == targetTypes[0]) {
                        setSkillLevel(unit, skillId, 0);
                    }
                }

                // Innate skills are added at level 0 first, then listed skills at level 1. A skill
                // in both stays at level 1 because setSkillLevel overwrites the level.
                equipSkills(unit, TextUtil.parseShortArray(section, "skill"));
                unit.wornEquipment = buildEquipList(
                        TextUtil.parseShortList(section, "equip:", "end", "="),
                        TextUtil.parseBytes(section, "equipRank:", "end", "="));
                byte[] previewSkills;
                if ((previewSkills = TextUtil.parseByteArray(section, "tgcc")) != null) {
                    unit.combos = new Dialog[previewSkills.length];
                    for (byte i = 0; i < previewSkills.length; i++) {
                        unit.combos[i] = new Dialog(previewSkills[i]);
                        unit.combos[i].title = "连技" + (i + 1);
                    }
                }
                // Same padding to one slot per category as in loadRole.
                if (unit.wornEquipment == null) {
                    unit.wornEquipment = new Equipment[Equipment.categoryNames.length];
                } else if (unit.wornEquipment.length < Equipment.categoryNames.length) {
                    Equipment[] pickables = new Equipment[Equipment.categoryNames.length];
                    System.arraycopy(unit.wornEquipment, 0, pickables, 0,
                            unit.wornEquipment.length);
                    unit.wornEquipment = null;
                    unit.wornEquipment = pickables;
                }
                BattleUnit[] syncUnits = new BattleUnit[1];
                syncUnits[0] = unit;
                syncParty(syncUnits);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * joinParty ignores the null that createRole returns for an unknown role.
     */
    private static void restoreRole(int roleId, String teamText) {
        joinParty(createRole(roleId, teamText), teamText);
    }

    /**
     * Adds a unit to the party unless a member with the same id is already there. Either way it
     * loads missing stats, sets follower control, syncs, rebuilds the leader's trail and places
     * the followers. party[0] must exist after the append, so the first call with an empty party
     * makes this unit the leader.
     */
    public static void joinParty(BattleUnit cUnit, String teamText) {
        if (cUnit == null) {
            return;
        }
        try {
            boolean contains = false;
            for(byte i=0;party!=null&&i<party.length;i++){
                if (party[i].id == cUnit.id) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                if (party == null) {
                    party = new BattleUnit[1];
                } else {
                    BattleUnit[] newTeam = new BattleUnit[party.length + 1];
                    System.arraycopy(party, 0, newTeam, 0, party.length);
                    party = newTeam;
                }
                party[party.length - 1] = cUnit;
            }
            if (cUnit.attributes == null) {
                loadRole(cUnit, teamText);
            }
            cUnit.aiMode = 1;
            BattleUnit[] syncUnits = new BattleUnit[1];
            syncUnits[0] = cUnit;
            syncParty(syncUnits);
            cUnit.resetIdle();
            cUnit.autoControl = false;
            // The leader's first join records a fresh trail; later joins rebuild the existing one
            // so the new follower gets a place.
            if (party[0].trail == null) {
                party[0].saveTrail();
            } else {
                party[0].rebuildTrail();
            }
            updateFollowers();
            // partyIds keeps each id once, in joining order, which is the order readGameState and
            // loadTeamForIndex rebuild from.
            if (!TextUtil.contains(partyIds, cUnit.id)) {
                partyIds = TextUtil.append(partyIds, cUnit.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by removePartyMember and rebuildParty to record whether any member was seen visible, so
     * one can be shown when none is.
     */
    private static boolean anyActive;
    /**
     * Hides the member with this id and syncs it, so its save entry keeps visible false. It then
     * removes the member from party and partyIds. When no other visible member was seen, the first
     * remaining member is made visible.
     */
    public static void removePartyMember(short roleId) {
        anyActive = false;
        for(byte i=0;i<party.length;i++){
            if (party[i].id == roleId) {
                party[i].visible = false;
                BattleUnit[] syncUnits = new BattleUnit[1];
                syncUnits[0] = party[i];
                syncParty(syncUnits);
                BattleUnit removed = party[i];
                boolean removedFlag = false;
                // After the removed unit is found, every later entry shifts left and the last
                // becomes null. For [A,B,C] removing B, this gives [A,C,null], then the copy gives
                // [A,C].
                for(byte j=0;party!=null&&j<party.length;j++){
                    if (removedFlag) {
                        if (j < party.length - 1) {
                            party[j] = party[j + 1];
                        } else {
                            party[j] = null;
                        }
                    }else if (party[j] == removed && j < party.length - 1) {
                        party[j] = party[j + 1];
                        removedFlag = true;
                    }
                }
                BattleUnit[] shrunk = new BattleUnit[party.length - 1];
                System.arraycopy(party, 0, shrunk, 0, party.length - 1);
                party = shrunk;
                if (shrunk.length > 0&&party[0] != null) {
                    // The new leader rebuilds its trail so the followers line up behind it.
                    party[0].rebuildTrail();
                }
                // Only the first matching id is removed from partyIds.
                for(byte j=0;j<partyIds.length;j++){
                    if (partyIds[j] == removed.id) {
                        partyIds = TextUtil.removeByteAt(partyIds, j);
                        break;
                    }
                }
            } else if (party[i].visible) {
                anyActive = true;
            }
        }
        if (!anyActive&&party!=null) {
            party[0].visible = true;
        }
    }

    /**
     * Places each follower on the leader's recorded trail, trailGap entries apart. With trailGap
     * 7, member 1 reads trail[7] and member 2 reads trail[14]. party must be non-null, and the
     * trail must hold more than (party.length - 1) * trailGap entries.
     */
    public static void updateFollowers() {
        int leaderPos = 0;
        short[][] trail = party[0].trail;
        for(byte i=0;trail!=null&&party!=null&&i<party.length;i++){
            // Index 0 is the leader and is skipped; leaderPos counts followers, so follower n
            // reads trail entry n * trailGap.
            if (i != 0) {
                if (!party[i].alive
                        || party[i].alive
                        && Math.abs(party[i].posX - trail[(leaderPos + 1)
                        * trailGap][0]) == 0
                        && Math.abs(party[i].posY - trail[(leaderPos + 1)
                        * trailGap][1]) == i) {
                    party[i].alive = false;
                    party[i].posX = trail[(leaderPos + 1) * trailGap][0];
                    party[i].posY = trail[(leaderPos + 1) * trailGap][1];
                    party[i].setDirection(trail[(leaderPos + 1) * trailGap][2]);
                }
                // Follower animation is advanced only every moveInterval frames, which slows their
                // walk cycle relative to the frame rate.
                if (GameCanvas.instance!=null&&
                        GameCanvas.instance.frameCount % moveInterval == 0) {
                    party[i].advanceAnimation(true);
                }
                leaderPos++;
            }
        }
    }

    /**
     * Clears the loaded tables and the game state so the next loadGameSet, loadRoleData and
     * loadSceneConnects parse their files again. party must hold a leader when this runs, because
     * the leader's flight flags are cleared before party is dropped.
     */
    public static void resetGame() {
        Equipment.clear();
        Task.reset();
        Skill.clearData();
        Pearl.clearData();
        UiRenderer.resetScrollState();
        UiRenderer.releaseNumberImages();
        UiRenderer.scrollTrackImage = null;
        UiRenderer.edgeImage = null;
        GameCanvas.instance.scene.clearAll();
        ItemTable.clear();
        defaultScene = null;
        switchIds = null;
        openedBoxIds = null;
        flags = null;
        unlockedBits = null;
        partyIds = null;
        party[0].flying = false;
        party[0].inFlight = false;
        party[0].waitingRetreat = false;
        party = null;
        bagItems = null;
        ownedPearls = null;
        flagPairs = null;
        highestScore = 0;
        score = 0;
        money = 0;
        roleSaves = null;
        tasks = null;
        equipBag = null;
        defaultAutoEvent = 0;
        defaultChapter = 0;
        stageFlag = 0;
        roleIds = null;
        sceneNums = null;
        sceneIds = null;
        musicFiles = null;
        tips = null;
        roleFaces = null;
        roleAvatars = null;
        roleNames = null;
        sceneTexts = null;
        sceneBgs = null;
        sceneNames = null;
        sceneTypes = null;
        sceneExtraB = null;
        sceneMusic = null;
        sceneBattleMapIds = null;
        sceneEnemyLevels = null;
        flagPairs = null;
        connections = null;
        scenePConnect = null;
        sceneAConnect = null;
        battleMaps = null;
        emotions = null;
        roleNameMap = null;
        // Both saved base stats return to the floor value; baseStatFloor and baseStatCap
        // themselves are left alone.
        baseStatMax =  baseStatMin = baseStatFloor;
        // When caching is off, the image cache, TextUtil's cached text and menu and number images
        // are released too.
        if (GameConfig.notCaching) {
            ImageLoader.clearCache();
            // 清空 TextUtil 的文本缓存
            TextUtil.cachedText = null;
            TextUtil.cachedPath = null;
            // 清空数字图片
            UiRenderer.releaseNumberImages();
            // 清空菜单图片数据
            BattleMenu.releaseImages();
        }
    }

    /**
     * trailGap becomes followerSpacing divided by moveStep, rounded up. For 20 and 3, that is 6
     * remainder 2, so 7. moveStep must not be 0.
     */
    public static void setTrailGap(byte moveStep) {
        byte n = (byte) (followerSpacing / moveStep);
        byte extra = (byte) (followerSpacing % moveStep);
        byte total;
        if (extra > 0) {
            total = (byte) (n + 1);
        } else {
            total = n;
        }
        trailGap = total;
    }

    /**
     * Stores each ready unit's live state in roleSaves. It first clamps current life and magic to
     * their maxima, then updates the unit's entry or appends a new one. It also recomputes party
     * power to raise highestScore. Units with statsReady false are skipped entirely.
     */
    public static void syncParty(BattleUnit[] units) {
        int totalPower = 0;
        for(byte i=0;units!=null&&i<units.length;i++){
            if (units[i].statsReady) {
                // Each unit looks for its own save entry.
                boolean targetFound = false;
                for (byte j = 0; roleSaves != null
                        && j < roleSaves.length; j++) {
                    if (roleSaves[j].heroId == units[i].id) {
                        targetFound = true;
                        // Clamping happens on the unit itself, so a unit whose maximum fell, for
                        // example after unequipping, loses the excess.
                        if (units[i].attributes[3] > units[i]
                                .calcLife(units[i])) {
                            units[i].attributes[3] = units[i]
                                    .calcLife(units[i]);
                        }
                        if (units[i].attributes[5] > units[i]
                                .calcMagic(units[i])) {
                            units[i].attributes[5] = units[i]
                                    .calcMagic(units[i]);
                        }
                        // These are reference assignments: the Hero and the unit share the same
                        // attribute, skill, equipment and combo arrays afterwards.
                        roleSaves[j].attributes = units[i].attributes;
                        roleSaves[j].bonusAttributes = units[i].bonusAttributes;
                        roleSaves[j].skills = units[i].skillSet;
                        roleSaves[j].equipment = units[i].wornEquipment;
                        roleSaves[j].combos = units[i].combos;
                        roleSaves[j].speedBonus = units[i].speedBonus;
                        roleSaves[j].mainSkill = units[i].rageSkill;
                        roleSaves[j].visible = units[i].visible;
                        roleSaves[j].subSkill = units[i].subSkill;
                        break;
                    }
                }
                // Only positive ids get a new entry. A new entry also records position and
                // direction, which an existing entry does not update here.
                if (!targetFound && units[i].id > 0) {
                    if (roleSaves == null) {
                        roleSaves = new Hero[1];
                    } else {
                        Hero[] newRoles = new Hero[roleSaves.length + 1];
                        System.arraycopy(roleSaves, 0, newRoles, 0,
                                roleSaves.length);
                        roleSaves = newRoles;
                    }
                    roleSaves[roleSaves.length - 1] = new Hero();
                    roleSaves[roleSaves.length - 1].heroId = units[i].id;
                    if (units[i].attributes[3] > units[i].calcLife(units[i])) {
                        units[i].attributes[3] = units[i].calcLife(units[i]);
                    }
                    if (units[i].attributes[5] > units[i].calcMagic(units[i])) {
                        units[i].attributes[5] = units[i].calcMagic(units[i]);
                    }
                    roleSaves[roleSaves.length - 1].attributes = units[i].attributes;
                    roleSaves[roleSaves.length - 1].bonusAttributes = units[i].bonusAttributes;
                    roleSaves[roleSaves.length - 1].skills = units[i].skillSet;
                    roleSaves[roleSaves.length - 1].equipment = units[i].wornEquipment;
                    roleSaves[roleSaves.length - 1].combos = units[i].combos;
                    roleSaves[roleSaves.length - 1].posX = units[i].posX;
                    roleSaves[roleSaves.length - 1].posY = units[i].posY;
                    roleSaves[roleSaves.length - 1].direction = units[i].direction;
                    roleSaves[roleSaves.length - 1].speedBonus = units[i].speedBonus;
                    roleSaves[roleSaves.length - 1].mainSkill = units[i].rageSkill;
                    roleSaves[roleSaves.length - 1].visible = units[i].visible;
                    roleSaves[roleSaves.length - 1].subSkill = units[i].subSkill;
                }
            }
        }
        // Power is summed over the whole party, not just the synced units. For members with life
        // 400, magic 120, attack 60 and defense 40 plus another totaling 500, the total is 1120.
        for(byte i=0;party!=null&&i<party.length;i++){
            if (party[i].statsReady) {
                totalPower += party[i].calcLife(party[i]);
                totalPower += party[i].calcMagic(party[i]);
                totalPower += party[i].calcPhysicalAttack(party[i]);
                totalPower += party[i].calcDefense(party[i]);
            }
        }
        if (totalPower > highestScore) {
            highestScore = totalPower;
        }
    }

    /**
     * The reverse of syncParty: every ready party member with a matching heroId takes the saved
     * arrays and skills by reference. The parameter shadows the roleSaves field.
     */
    public static void applyRoleStates(Hero[] roleSaves) {
        for(byte i=0;roleSaves!=null&&i<roleSaves.length;i++){
            for (byte j = 0; party != null && j < party.length; j++) {
                if (party[j].id == roleSaves[i].heroId
                        && party[j].statsReady) {
                    party[j].attributes = roleSaves[i].attributes;
                    party[j].bonusAttributes = roleSaves[i].bonusAttributes;
                    party[j].skillSet = roleSaves[i].skills;
                    party[j].wornEquipment = roleSaves[i].equipment;
                    party[j].combos = roleSaves[i].combos;
                    party[j].speedBonus = roleSaves[i].speedBonus;
                    party[j].rageSkill = roleSaves[i].mainSkill;
                    party[j].visible = roleSaves[i].visible;
                    party[j].subSkill = roleSaves[i].subSkill;
                    break;
                }
            }
        }
    }

    /**
     * Returns the first entry with this heroId, skipping null entries, or null.
     */
    public static Hero findRoleState(int roleId) {
        for(byte i=0;roleSaves!=null&&i<roleSaves.length;i++){
            if (roleSaves[i] != null
                    && roleSaves[i].heroId == roleId) {
                return roleSaves[i];
            }
        }
        return null;
    }

    /**
     * searchType 2 searches only the bag, 1 only the worn equipment of the member with unitId, and
     * 0 both. Any other value returns false.
     */
    public static boolean hasItemOwned(int unitId, int itemId,
                                       byte searchType) {
        if (searchType == 2 || searchType == 0) {
            for(int i=0;equipBag!=null&&i<equipBag.length;i++){
                for(int j=0;equipBag[i]!=null&&j<equipBag[i].length;j++){
                    if (equipBag[i][j] != null && equipBag[i][j].itemId == itemId) {
                        return true;
                    }
                }
            }
        }

        if (searchType == 1 || searchType == 0) {
            for(int i=0;party!=null&&i<party.length;i++){
                if (party[i] != null
                        && party[i].id == unitId) {
                    if (party[i].wornEquipment != null) {
                        Equipment[] equip = party[i].wornEquipment;
                        for(short j=0;equip!=null&&j<equip.length;j++){
                            if (equip[j] != null
                                    && equip[j].itemId == itemId) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first slot holding this skill id, or -1 for a null array or no match.
     */
    public static short findSkillIndex(Skill[] skills,
                                      int skillId) {
        for(short i=0;skills!=null&&i<skills.length;i++){
            if (skills[i] != null
                    && skills[i].skillId == skillId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts bag slots, including null slots left by unknown ids.
     */
    public static short countEquipSlots() {
        short count = 0;
        for(int i=0;equipBag!=null&&i<equipBag.length;i++){
            if (equipBag[i] != null) {
                count += equipBag[i].length;
            }
        }
        return count;
    }

    /**
     * Listed skills are learned at level 1, except the rage and sub skill ids, which are kept
     * separately. Both of those must already be set.
     */
    private static void equipSkills(BattleUnit unit, short[] skillIds) {
        if (skillIds != null) {
            for (byte i = 0; i < skillIds.length; i++) {
                if (skillIds[i] != unit.rageSkill.skillId
                        && skillIds[i] != unit.subSkill.skillId) {
                    setSkillLevel(unit, skillIds[i], 1);
                }
            }
        }
    }

    /**
     * Builds worn equipment in slot order. Ids of 0 or below, or missing from the table, leave
     * null so later slots keep their positions. levels is checked only for matching length; the
     * ranks are not applied to the items.
     */
    private static Equipment[] buildEquipList(short[] data, byte[] levels) {
        if (data == null) {
            return null;
        }
        if (data.length !=  levels.length) {
            return null;
        }
        if (data != null) {
            Equipment[] result = new Equipment[data.length];
            for (int i = 0; i < data.length; i++) {
                short idx = Equipment.indexOf(data[i]);
                if (data[i] > 0 && idx >= 0) {
                    result[i] = new Equipment(data[i]);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Builds one bag row per table row, in file order. Ids missing from the equipment table leave
     * null slots.
     */
    private static Equipment[][] buildEquipBag(short[][] table) {
        if (table == null) {
            return null;
        }
        byte tiers = (byte) table.length;
        Equipment[][] result = new Equipment[tiers][];
        for (int i = 0; i < tiers; i++) {
            if (table[i] != null) {
                byte items = (byte) table[i].length;
                result[i] = new Equipment[items];
                for (int j = 0; j < items; j++) {
                    short idx;
                    if ((idx = Equipment.indexOf(table[i][j])) >= 0) {
                        result[i][j] = new Equipment(table[i][j]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a new array one longer with item at the end; callers must store the result.
     */
    public static Equipment[] appendEquip(Equipment[] bag, Equipment item) {
        Equipment[] result;
        if (bag == null) {
            (result = new Equipment[1])[0] = item;
        } else {
            result = new Equipment[bag.length + 1];
            System.arraycopy(bag, 0, result, 0, bag.length);
            result[result.length - 1] = item;
        }
        return result;
    }

    /**
     * Removes the first entry whose uid matches. It shifts entries left inside the given array,
     * which also changes the caller's copy, then returns a shorter copy. A one-entry or null bag
     * gives null.
     */
    public static Equipment[] removeEquip(Equipment[] bag, Equipment item) {
        short idx = -1;
        for (short j = 0; bag != null && j < bag.length; j++) {
            if (bag[j].uid == item.uid) {
                idx = j;
                break;
            }
        }
        Equipment[] result;
        if (bag != null && bag.length != 1) {
            for (int j = idx; j < bag.length - 1; j++) {
                bag[j] = bag[j + 1];
            }
            Equipment[] shrunk = new Equipment[bag.length - 1];
            System.arraycopy(bag, 0, shrunk, 0, bag.length - 1);
            result = shrunk;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Same growth rule as appendEquip, for skills.
     */
    public static Skill[] appendSkill(Skill[] bag, Skill item) {
        Skill[] result;
        if (bag == null) {
            (result = new Skill[1])[0] = item;
        } else {
            result = new Skill[bag.length + 1];
            System.arraycopy(bag, 0, result, 0, bag.length);
            result[result.length - 1] = item;
        }
        return result;
    }

    /**
     * Creates one record store name per save slot, numbered from 1. saveEnabled picks between two
     * naming schemes, so the two modes use separate stores. A count of 0 or less keeps the old
     * names.
     */
    public static void setCampaignCount(int count) {
        if (count > 0) {
            saveSlotNames = new String[count];
            for(byte i=0;i<saveSlotNames.length;i++){
                if (saveEnabled) {
                    saveSlotNames[i] = "QSQN73" + (i + 1);
                } else {
                    saveSlotNames[i] = "QSQN73_NO" + (i + 1);
                }
            }
        }
    }

    /**
     * Needs saveSlotNames from setCampaignCount. saveTimes is replaced first because readSaveSlot
     * writes each slot's play time into it.
     */
    public static void loadSaveSlots() {
        saveSlotInfo = new String[saveSlotNames.length][];
        saveTimes = new long[saveSlotNames.length];
        for(byte i = 0; i < saveSlotNames.length; i++) {
            saveSlotInfo[i] = readSaveSlot(i);
        }
    }
    /**
     * Horizontal offset of the selected slot's text, in pixels, kept between draw calls to animate
     * scrolling.
     */
    private static short textScroll;
    /**
     * Counts draw calls spent waiting at either end of a scroll; at 50 the scroll moves.
     */
    private static short scrollPause = 10;
    /**
     * Draws one framed box per save slot, spreading the leftover screen height evenly between
     * boxes. The selected slot gets highlight colors, a corner frame and a scrolling line when its
     * text is wider than the box.
     */
    public static void drawSaveSlots(Graphics g, int selected, int x, int y,
                                     int width) {
        // Each box holds three text lines plus 8 pixels. With lineHeight 16, a box is 56 tall;
        // with screenHeight 320, y 40 and 3 slots, the gap is (320 - 40 - 22 - 168) / 3 = 30.
        short itemHeight = (short) (TextUtil.lineHeight * 3);
        int itemSpacing = itemHeight + 8;
        int spacing =
                (GameCanvas.instance.screenHeight - y - (TextUtil.lineHeight + 6) - saveSlotNames.length
                        * itemSpacing)
                        / saveSlotNames.length;
        if (spacing < 0) {
            spacing = 0;
        }
        short currentY = (short) y;
        for (byte i = 0; i < saveSlotNames.length; i++) {
            BattleMenu.drawFrame(g, x, currentY, width, itemSpacing, 2, null);
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            int textX = x + 7;
            int textY = currentY + (itemSpacing - itemHeight) / 2 + 1;
            int allowedWidth = (x + width) - textX - 5;
            // Text is clipped to the box interior so scrolled text does not spill outside; the old
            // clip is restored after drawing.
            g.setClip(textX, currentY, allowedWidth, itemSpacing);

            String timeText = "时间：";
            // Without loaded times the line shows just the label.
            if (saveTimes != null) {
                timeText = timeText + UiRenderer.formatDuration(saveTimes[i]);
            }

            String saveIndexText = "存档" + (i + 1) + "：";
            // Only the selected row is shifted by textScroll; other rows always draw at offset 0.
            short scrollX = (selected == i) ? textScroll : 0; // 滚动位移量

            TextUtil.drawText(g, saveIndexText, textX + scrollX, textY,
                    16777215, 0, 20);

            // The selected row draws the leader name and level in separate colors. Other rows join
            // them with a space in white. Slots without a record show only the slot label.
            if (selected == i) {
                if (saveSlotInfo != null&&saveSlotInfo[i]!=null) {
                    TextUtil.drawText(g, saveSlotInfo[i][1],
                            textX + TextUtil.font.stringWidth(saveIndexText)
                                    + scrollX, textY, 5632511, 1198517,
                            20);
                    TextUtil.drawText(g,
                            saveSlotInfo[i][2],
                            textX + TextUtil.font.stringWidth(saveIndexText)
                                    + TextUtil.font.stringWidth(saveSlotInfo[i][1])
                                    + scrollX + 5, textY, 16774954, 3283748,
                            20);
                    TextUtil.drawText(g, saveSlotInfo[i][0],
                            textX + scrollX, textY + TextUtil.lineHeight,
                            15987164, 6036305, 20);
                    TextUtil.drawText(g, timeText, textX + scrollX,
                            textY + (TextUtil.lineHeight << 1), 15987164,
                            6036305, 20);
                }
            } else {
                if (saveSlotInfo != null&&saveSlotInfo[i]!=null) {
                    TextUtil.drawText(g, saveSlotInfo[i][1] + " " + saveSlotInfo[i][2],
                            textX + TextUtil.font.stringWidth(saveIndexText)
                                    + scrollX, textY,
                            16777215, 0, 20);
                    TextUtil.drawText(g, saveSlotInfo[i][0],
                            textX + scrollX,
                            textY + TextUtil.lineHeight,
                            16777215, 0, 20);
                    TextUtil.drawText(g, timeText, textX + scrollX,
                            textY + (TextUtil.lineHeight << 1), 16777215, 0,
                            20);
                }
            }

            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            if (selected == i) {
                BattleMenu.drawCornerFrameStyled(g, x - 2, currentY - 2,
                        width + 4, itemSpacing + 4, 1);

                if (saveSlotInfo != null&&saveSlotInfo[i]!=null) {
                    // The widest of the three lines decides whether scrolling is needed.
                    short longestLine = (short) TextUtil.font.stringWidth(saveIndexText + saveSlotInfo[i][1] + " " + saveSlotInfo[i][2]);
                    short lineWidth = (short) TextUtil.font.stringWidth(saveSlotInfo[i][0]);
                    if (longestLine < lineWidth) longestLine = lineWidth;
                    lineWidth = (short) TextUtil.font.stringWidth(timeText);
                    if (longestLine < lineWidth) longestLine = lineWidth;

                    if (longestLine <= allowedWidth) {
                        textScroll = 0;
                    }

                    // While the text overflows, the row waits until scrollPause reaches 50, then
                    // moves one pixel left per call until the right end fits. The pause then
                    // resets. After another 50 calls textScroll jumps back to 0. Starting from 10,
                    // the first move happens after 40 calls.
                    if (textScroll + longestLine > allowedWidth) {
                        if (scrollPause < 50) {
                            scrollPause++;
                        } else {
                            textScroll--;
                            if (textScroll + longestLine <= allowedWidth) {
                                scrollPause = 0;
                            }
                        }
                    } else {
                        if (scrollPause < 50) {
                            scrollPause++;
                        } else {
                            if (textScroll < 0) {
                                textScroll = 0;
                                scrollPause = 0;
                            }
                        }
                    }
                } else {
                    textScroll = 0;
                }
            }

            // Each box advances by its height plus the shared gap.
            currentY += (itemSpacing + spacing);
        }
    }

    /**
     * Opens the slot's store without creating it and reads only the record header: save time text,
     * play time into saveTimes, leader name and level text. A missing store returns null silently;
     * other failures are printed and also return null.
     */
    private static String[] readSaveSlot(int index) {
        RecordStore store;
        store = null;
        try {
            store = RecordStore.openRecordStore(saveSlotNames[index], false);
            byte[] data = null;
            RecordEnumeration recordEnumeration;
            if ((recordEnumeration = store.enumerateRecords(null, null,
                    false)).hasNextElement()) {
                data = store.getRecord(recordEnumeration.nextRecordId());
            }
            if (data != null) {
                DataInputStream dataInputStream = new DataInputStream(
                        new ByteArrayInputStream(data));
                String time = dataInputStream.readUTF();
                saveTimes[index] = dataInputStream.readLong();
                String leaderName = dataInputStream.readUTF();
                String lv = dataInputStream.readUTF();
                return new String[] { time, leaderName, lv };
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Total play time in milliseconds, carried across saves and restored by readGameState.
     */
    private static long playMillis;
    /**
     * Writes a full save to slot index: a header of time text, play time, leader name and level,
     * followed by the serialized body, all in one record. On success it also refreshes the cached
     * header shown by drawSaveSlots.
     */
    public static void writeSaveSlot(int index) {
        try {
            Main.instance.now = System.currentTimeMillis();
            // Elapsed time since startTime is added, and startTime is reset right after, so each
            // save adds only the time since the previous one.
            playMillis += Math.abs(Main.instance.now - Main.instance.startTime);
            saveTimes[index] = playMillis;
            Main.instance.startTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Fields are not zero-padded, so 9:05:03 on the 7th of March appears as "-3-7 9:5:3"
            // after the year.
            String time = "" + year + "-" + month + "-" + day + " " + hour + ":"
                    + minute + ":" + second;
            byte[] data = serializeGameState();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(time);
            dos.writeLong(playMillis);
            // The header needs a leader; an empty party throws here and the save is abandoned.
            String leaderName = party[0].name;
            dos.writeUTF(leaderName);
            String leaderLevel = "LV " + party[0].attributes[0];
            dos.writeUTF(leaderLevel);
            dos.write(data);
            byte[] payload = baos.toByteArray();
            // writeRecord replaces the store, so the slot always holds exactly this one record.
            writeRecord(saveSlotNames[index], payload);
            if (saveSlotInfo == null) {
                saveSlotInfo = new String[saveSlotNames.length][];
                saveSlotInfo[index] = new String[] {time, leaderName,
                        leaderLevel};
            } else {
                saveSlotInfo[index] = new String[] {time, leaderName,
                        leaderLevel};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a save body in the order serializeGameState writes it, after skipping the header
     * except its play time. A list count of 0 leaves the existing field as it was rather than
     * clearing it. A failure partway through is printed, the fields read so far keep their new
     * values, and the method still returns true.
     */
    private static boolean readGameState(int index) {
        try {
            byte[] data;
            if ((data = readRecord(saveSlotNames[index])) == null) {
                return false;
            }
            try {
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(data));
                dis.readUTF();

                playMillis = dis.readLong();
                dis.readUTF();

                dis.readUTF();

                saveVersion = dis.readByte();
                currentSceneId = dis.readShort();
                // Music is on when the stored byte is 1; the volume byte follows and is read
                // either way.
                GameConfig.playMusic = dis.readByte() == 1;
                GameConfig.defaultVolume = dis.readByte();
                short count;
                if ((count = dis.readShort()) > 0) {
                    flags = new short[count];
                    for(short i=0;i<count;i++){
                        flags[i] = dis.readShort();
                    }
                }
                short typeCount;
                if ((typeCount = dis.readShort()) > 0) {
                    openedBoxIds = new short[typeCount];
                    for(short i=0;i<typeCount;i++){
                        openedBoxIds[i] = dis.readShort();
                    }
                }
                short flagCount;
                if ((flagCount = dis.readShort()) > 0) {
                    unlockedBits = new int[flagCount];
                    for(int i=0;i<flagCount;i++){
                        unlockedBits[i] = dis.readInt();
                    }
                }
                Task.restore(dis);
                byte partyCount;
                if ((partyCount = dis.readByte()) > 0) {
                    partyIds = new byte[partyCount];
                    for(byte i=0;i<partyCount;i++){
                        partyIds[i] = dis.readByte();
                    }
                }
                short bagCount;
                if ((bagCount = dis.readShort()) > 0) {
                    bagItems = new ItemTable[bagCount];
                    for(short i=0;i<bagItems.length;i++){
                        short itemId = dis.readShort();
                        bagItems[i] = new ItemTable(itemId);
                        bagItems[i].load(dis);
                    }
                }
                // The bag gets one row per category in the current equipment table, and one count
                // is read per category. The saved layout must have the same number of categories.
                equipBag = new Equipment[Equipment.categoryNames.length][];
                for(byte i=0;i<Equipment.categoryNames.length;i++){
                    if ((bagCount = dis.readShort()) > 0) {
                        equipBag[i] = new Equipment[bagCount];
                        for(short j=0;j<equipBag[i].length;j++){
                            short itemId = dis.readShort();
                            short idx = Equipment.indexOf(itemId);
                            // The reader expects each bag entry to start with a short id, where 0
                            // or an unknown id marks an empty slot with nothing more to read.
                            // Otherwise Equipment.load reads the rest.
                            if (itemId > 0 && idx >= 0) {
                                equipBag[i][j] = new Equipment(itemId,
                                        (byte) 0);
                                equipBag[i][j].load(dis);
                            }
                        }
                    }
                }

                byte pearlCount;
                if ((pearlCount = dis.readByte()) > 0) {
                    ownedPearls = new Pearl[pearlCount];
                    for(byte i=0;i<ownedPearls.length;i++){
                        ownedPearls[i] = new Pearl();
                        ownedPearls[i].read(dis);
                    }
                }

                byte extraCount;
                if ((extraCount = dis.readByte()) > 0) {
                    artifactIds = new short[extraCount];
                    for(byte i=0;i<artifactIds.length;i++){
                        artifactIds[i] = dis.readShort();
                    }
                }

                // A negative stored amount is replaced with 99999, matching the same rule in
                // serializeGameState.
                if ((money = dis.readInt()) < 0) {
                    money = 99999;
                }
                score = dis.readInt();
                highestScore = dis.readInt();
                byte roleCount;
                if ((roleCount = dis.readByte()) > 0) {
                    roleSaves = new Hero[roleCount];
                    for(int i=0;roleSaves!=null&&i<roleSaves.length;i++){
                        roleSaves[i] = new Hero();
                        // heroId is stored as one byte, so role ids must fit in a byte to
                        // round-trip.
                        roleSaves[i].heroId = dis.readByte();
                        roleSaves[i].speedBonus = dis.readShort();
                        roleSaves[i].mainSkill = new Skill();
                        roleSaves[i].mainSkill.load(dis);
                        roleSaves[i].subSkill = new Skill();
                        roleSaves[i].subSkill.load(dis);
                        byte attrCount;
                        if ((attrCount = dis.readByte()) > 0) {
                            roleSaves[i].attributes = new int[attrCount];
                            for(int j=0;j<attrCount;j++){
                                roleSaves[i].attributes[j] = dis.readInt();
                            }
                        }

                        if ((attrCount = dis.readByte()) > 0) {
                            roleSaves[i].bonusAttributes = new int[attrCount];
                            for(int j=0;j<attrCount;j++){
                                roleSaves[i].bonusAttributes[j] = dis.readInt();
                            }
                        }

                        if ((attrCount = dis.readByte()) > 0) {
                            roleSaves[i].skills = new Skill[attrCount];
                            for(int j=0;j<roleSaves[i].skills.length;j++){
                                roleSaves[i].skills[j] = new Skill();
                                roleSaves[i].skills[j].load(dis);
                            }
                        }

                        if ((flagCount = dis.readShort()) > 0) {
                            roleSaves[i].equipment = new Equipment[flagCount];
                            for(int j=0;j<roleSaves[i].equipment.length;j++){
                                short itemId = dis.readShort();
                                short idx = Equipment.indexOf(itemId);
                                if (itemId > 0 && idx >= 0) {
                                    roleSaves[i].equipment[j] = new Equipment(itemId,
                                            (byte) 0);
                                    roleSaves[i].equipment[j].load(dis);
                                }
                            }
                        }

                        if ((attrCount = dis.readByte()) > 0) {
                            roleSaves[i].combos = new Dialog[attrCount];
                            for(byte j=0;j<roleSaves[i].combos.length;j++){
                                roleSaves[i].combos[j] = new Dialog();
                                roleSaves[i].combos[j].load(dis);
                            }
                        }

                        roleSaves[i].posX = dis.readShort();
                        roleSaves[i].posY = dis.readShort();
                        roleSaves[i].direction = dis.readByte();
                        roleSaves[i].visible = dis.readBoolean();
                    }
                }
                liveBackScene = dis.readShort();
                liveBackPos = dis.readByte();
                short nameCount;
                if ((nameCount = dis.readShort()) > 0) {
                    roleNameMap = new String[nameCount][];
                    for(short i=0;i<nameCount;i++){
                        roleNameMap[i] = new String[2];
                        roleNameMap[i][0] = dis.readUTF();
                        roleNameMap[i][1] = dis.readUTF();
                        short idx;
                        // findRoleIndex loads the role table first, so renamed roles overwrite
                        // their entries in roleNames.
                        if ((idx = findRoleIndex(TextUtil.parseShort(roleNameMap[i][0]))) >= 0) {
                            roleNames[idx] = roleNameMap[i][1];
                        }
                    }
                }
                Config.hintsOn = dis.readBoolean();
                Config.fastMode = dis.readBoolean();
                short pairCount;
                if ((pairCount = dis.readShort()) > 0) {
                    flagPairs = new short[pairCount][];
                    for(short i=0;i<pairCount;i++){
                        flagPairs[i] = new short[2];
                        flagPairs[i][0] = dis.readShort();
                        flagPairs[i][1] = dis.readShort();
                    }
                }
                baseStatMax = dis.readShort();
                baseStatMin = dis.readShort();
                reputation = dis.readInt();
                DamageNumber.maxDamage = dis.readInt();
                BattleScene.killCount = dis.readInt();
                steps = dis.readInt();
                Task.loaded = dis.readBoolean();
                Config.skipAnim = dis.readBoolean();
                BattleScene.soundEnabled = dis.readBoolean();
                BattleScene.battlesWon = dis.readInt();
                autoSave = dis.readBoolean();
                byte freeCount;
                if ((freeCount = dis.readByte()) > 0) {
                    openPages = new byte[freeCount];
                    for(byte i=0;i<freeCount;i++){
                        openPages[i] = dis.readByte();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the inner block failed, so callers see the slot as loaded.
            loaded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the body of a save record in the exact order readGameState reads it. It expects
     * partyIds to be non-null and equipBag to have one entry per equipment category. Every
     * roleSaves entry needs non-null mainSkill, subSkill, attributes and bonusAttributes.
     */
    private static byte[] serializeGameState() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Layout of the body after the version byte: scene, sound, lists, tasks, party, bags,
        // pearls, artifacts, money, scores, role states, revive point, names, options, flag pairs,
        // then counters.
        dos.writeByte(saveVersion);
        dos.writeShort(currentSceneId);
        dos.writeByte(GameConfig.playMusic ? 1 : 0);
        // The volume is stored only while music is on. Otherwise 0 is written, and it loads back
        // as default volume 0.
        dos.writeByte(GameConfig.playMusic ? GameConfig.defaultVolume : 0);
        int sceneCount = flags != null ? flags.length : 0;
        dos.writeShort(sceneCount);
        if (sceneCount > 0) {
            for(short i=0;i<flags.length;i++){
                dos.writeShort(flags[i]);
            }
        }
        int typeCount = openedBoxIds != null ? openedBoxIds.length : 0;
        dos.writeShort(typeCount);
        if (typeCount > 0) {
            for(short i=0;i<typeCount;i++){
                dos.writeShort(openedBoxIds[i]);
            }
        }
        int flagCount = unlockedBits != null ? unlockedBits.length : 0;
        dos.writeShort(flagCount);
        if (flagCount > 0) {
            for(short i=0;i<flagCount;i++){
                dos.writeInt(unlockedBits[i]);
            }
        }
        Task.save(dos);
        // partyIds is written as a byte count followed by the raw bytes, so at most 127 ids
        // round-trip.
        dos.writeByte(partyIds.length);
        dos.write(partyIds);
        int bagCount = bagItems != null ? bagItems.length : 0;
        dos.writeShort(bagCount);
        if (bagCount > 0) {
            for(short i=0;i<bagItems.length;i++) {
                ItemTable item = bagItems[i];
                // Each bag item is a short id and an int count. A failure writing one item is
                // printed and skipped, which would leave the stream shorter than its count.
                try {
                    dos.writeShort(item.itemId);
                    dos.writeInt(item.count);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        for(byte i=0;i<Equipment.categoryNames.length;i++){
            bagCount = equipBag[i] != null ? equipBag[i].length : 0;
            dos.writeShort(bagCount);
            if (bagCount > 0) {
                for(short j=0;j<bagCount;j++){
                    if (equipBag[i][j] != null) {
                        equipBag[i][j].save(dos);
                    } else {
                        // An empty slot is written as id 0, which the reader treats as an empty
                        // slot with no further data.
                        dos.writeShort(0);
                    }
                }
            }
        }
        int pearlCount = ownedPearls != null ? ownedPearls.length : 0;
        dos.writeByte(pearlCount);
        if (pearlCount > 0) {
            for(byte i=0;i<ownedPearls.length;i++){
                ownedPearls[i].write(dos);
            }
        }
        int extraCount = artifactIds != null ? artifactIds.length : 0;
        dos.writeByte(extraCount);
        if (extraCount > 0) {
            for(byte i=0;i<extraCount;i++){
                dos.writeShort(artifactIds[i]);
            }
        }
        // A negative balance is stored as 99999, and the field itself is changed too.
        if (money < 0) {
            money = 99999;
        }
        dos.writeInt(money);
        dos.writeInt(score);
        dos.writeInt(highestScore);
        dos.writeByte(roleSaves != null ? roleSaves.length : 0);
        for(byte i=0;roleSaves!=null&&i<roleSaves.length;i++){
            dos.writeByte(roleSaves[i].heroId);
            dos.writeShort(roleSaves[i].speedBonus);
            roleSaves[i].mainSkill.save(dos);
            roleSaves[i].subSkill.save(dos);
            dos.writeByte(roleSaves[i].attributes.length);
            for(int j=0;j<roleSaves[i].attributes.length;j++){
                dos.writeInt(roleSaves[i].attributes[j]);
            }
            dos.writeByte(roleSaves[i].bonusAttributes.length);
            for(int j=0;j<roleSaves[i].bonusAttributes.length;j++){
                dos.writeInt(roleSaves[i].bonusAttributes[j]);
            }
            bagCount = roleSaves[i].skills != null ? roleSaves[i].skills.length : 0;
            dos.writeByte(bagCount);
            if (bagCount > 0) {
                for(int j=0;j<roleSaves[i].skills.length;j++){
                    roleSaves[i].skills[j].save(dos);
                }
            }
            bagCount = roleSaves[i].equipment != null ? roleSaves[i].equipment.length : 0;
            dos.writeShort(bagCount);
            if (bagCount > 0) {
                for(int j=0;j<roleSaves[i].equipment.length;j++){
                    if (roleSaves[i].equipment[j] != null) {
                        roleSaves[i].equipment[j].save(dos);
                    } else {
                        dos.writeShort(0);
                    }
                }
            }
            bagCount = roleSaves[i].combos != null ? roleSaves[i].combos.length : 0;
            dos.writeByte(bagCount);
            if (bagCount > 0) {
                for(byte j=0;j<roleSaves[i].combos.length;j++){
                    roleSaves[i].combos[j].save(dos);
                }
            }
            // Only the leader's entry is refreshed with the current map position and direction
            // before writing. Other roles keep the posX, posY and direction captured when their
            // entry was created.
            if (roleSaves[i].heroId == party[0].id) {
                roleSaves[i].posX = party[0].posX;
                roleSaves[i].posY = party[0].posY;
                roleSaves[i].direction = party[0].direction;
            }
            dos.writeShort(roleSaves[i].posX);
            dos.writeShort(roleSaves[i].posY);
            dos.writeByte(roleSaves[i].direction);
            dos.writeBoolean(roleSaves[i].visible);
        }
        dos.writeShort(liveBackScene);
        dos.writeByte(liveBackPos);
        int nameCount = roleNameMap != null ? roleNameMap.length : 0;
        dos.writeShort(nameCount);
        if (nameCount > 0) {
            for(short i=0;i<nameCount;i++){
                dos.writeUTF(roleNameMap[i][0]);
                dos.writeUTF(roleNameMap[i][1]);
            }
        }

        dos.writeBoolean(Config.hintsOn);
        dos.writeBoolean(Config.fastMode);
        int pairCount = flagPairs != null ? flagPairs.length : 0;
        dos.writeShort(pairCount);
        if (pairCount > 0) {
            for(short i=0;i<pairCount;i++){
                dos.writeShort(flagPairs[i][0]);
                dos.writeShort(flagPairs[i][1]);
            }
        }
        dos.writeShort(baseStatMax);
        dos.writeShort(baseStatMin);
        dos.writeInt(reputation);
        dos.writeInt(DamageNumber.maxDamage);
        dos.writeInt(BattleScene.killCount);
        dos.writeInt(steps);
        dos.writeBoolean(Task.loaded);
        dos.writeBoolean(Config.skipAnim);
        dos.writeBoolean(BattleScene.soundEnabled);
        dos.writeInt(BattleScene.battlesWon);
        dos.writeBoolean(autoSave);
        int freeCount = openPages != null ? openPages.length : 0;
        dos.writeByte(freeCount);
        if (freeCount > 0) {
            for(byte i=0;i<freeCount;i++){
                dos.writeByte(openPages[i]);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Replaces a store's contents with one record. It creates the store if needed, closes and
     * deletes it, then recreates it empty and adds data. The finally block closes again; a
     * RecordStoreNotOpenException from that second close is ignored.
     */
    public static void writeRecord(String storeName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first record of an existing store, or null when the store is missing, empty or
     * fails to open. Missing stores are not reported.
     */
    public static byte[] readRecord(String storeName) {
        byte[] record = null;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(storeName, false)) != null) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    record = store.getRecord(re.nextRecordId());
                }
            }

            if (record != null) {
                return record;
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets the value for key, adding a new pair when the key is absent. The value is widened from
     * byte to short for storage.
     */
    public static void setFlagPair(short key, byte value) {
        boolean found = false;
        byte foundIdx = 0;
        for(byte i=0;flagPairs!=null&&i<flagPairs.length;i++){
            if (flagPairs[i][0] == key) {
                found = true;
                foundIdx = i;
                break;
            }
        }
        if (found) {
            flagPairs[foundIdx][1] = value;
        } else {
            flagPairs = TextUtil.append(flagPairs, new short[] { key, value });
        }
    }

    /**
     * Negative amounts spend money; money never drops below 0.
     */
    public static void addMoney(int amount) {
        money += amount;
        if (money < 0) {
            money = 0;
        }
    }

    /**
     * Rebuilds the party from roleIds and keeps the leader's position and facing. It syncs the old
     * members first so their state survives, swaps the units in the scene's unit group, and makes
     * members visible if none were. The first id must create a unit, since party[0] is used right
     * after.
     */
    public static void rebuildParty(int[] roleIds) {
        if (roleIds == null || party == null) {
            return;
        }
        GameData.syncParty(party);
        short savedX = party[0].posX;
        short savedY = party[0].posY;
        byte savedDir = party[0].direction;
        for(byte i=0;i<party.length;i++){
            GameCanvas.instance.scene.unitGroup.removeUnit(party[i]);
        }
        party = null;
        partyIds = null;
        for(byte i=0;i<roleIds.length;i++){
            // A null teamText makes each role read team.txt again; loadRole then takes saved stats
            // from roleSaves.
            restoreRole(roleIds[i], null);
        }
        party[0].setPosition(savedX, savedY);
        party[0].setDirection(savedDir);
        // A fresh trail is recorded at the restored position so followers start there.
        party[0].saveTrail();
        updateFollowers();
        anyActive = false;
        for(byte i=0;i<party.length;i++){
            GameCanvas.instance.scene.unitGroup.addUnit(party[i]);
            if (party[i].visible) {
                anyActive = true;
            }
        }
        // When nobody is visible, all members are shown for parties of three or fewer, otherwise
        // only the first three.
        for(byte i=0;party!=null&&i<party.length;i++){
            if (!anyActive) {
                if (party.length <= 3) {
                    party[i].visible = true;
                } else if (i < 3) {
                    party[i].visible = true;
                }
            }
        }
        // Gives the final party to the scene's unit group after the per-unit adds above.
        GameCanvas.instance.scene.unitGroup.setUnits(party);
    }
}
