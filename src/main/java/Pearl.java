/*
 * Holds pearl data. Static tables are loaded once from /data/pearl.txt and indexed in parallel by
 * row. Each instance is an owned pearl with a level, per-stat base/step pairs and bonus rows.
 * addPearl finds an id in the table, builds an instance seeded from its row and appends it to
 * GameData.ownedPearls. write and read move an instance's id, owner, level and stats through a
 * data stream. describe renders a pearl into a ScrollBar, and sumBonus totals one bonus type over
 * the pearls a battle unit owns.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Pearl {
    private static short[] ids;
    public static String[] names;
    static String[] iconPaths;
    private static String[] descriptions;
    static short[][][] statTable;
    private static short[][][] bonusTable;
    public static short[][] groupIds;
    short pearlId;
    int level;
    short[][] stats;
    private short[][] bonuses;
    byte ownerId;
    /**
     * There are seven labels, indexed by stat row, matching the seven rows applyStats allocates.
     * describe picks the label with the same index as the stat row.
     */
    private String[] statNames = {
            "生命", "法力", "攻击力", "防御力", "速度", "闪避", "爆击"
    };

    /**
     * This constructor loads the tables and takes a uid. pearlId, level, stats and bonuses keep
     * their default values until read or direct assignment sets them.
     */
    public Pearl() {
        load();
        Equipment.allocateUid();
    }

    private Pearl(int id) {
        load();
        pearlId = (short) id;
        Equipment.allocateUid();
        applyStats();
    }

    /**
     * Each table stat row is [statIndex, base, step] and fills stats[statIndex]. For example, row
     * 2,10,3 sets stats[2] to {10,3}, so getAttack at level 1 returns 13. statIndex must be 0 to
     * 6, and a pearl may have at most 12 bonus rows, or indexing throws. Nothing happens when the
     * id is not in the table.
     */
    private void applyStats() {
        short index;
        if ((index = indexOfId(pearlId)) >= 0) {
            level = 1;

            if (stats == null)
                stats = new short[7][2];
            if (stats != null) {
                short[][] rows = statTable[index];

                for (byte i = 0; rows != null && i < rows.length; i = (byte) (i + 1)) {
                    short statIndex = rows[i][0];

                    stats[statIndex][0] = rows[i][1];
                    stats[statIndex][1] = rows[i][2];
                }
            }
            if (bonuses == null)
                bonuses = new short[12][2];
            if (bonuses != null) {
                short[][] bonusRows = bonusTable[index];

                for (byte i = 0; bonusRows != null && i < bonusRows.length; i = (byte) (i + 1)) {
                    bonuses[i][0] = bonusRows[i][0];
                    // A bonus row with only a type keeps its value slot at 0.
                    if (bonusRows[i].length >= 2) {
                        bonuses[i][1] = bonusRows[i][1];
                    }
                }
            }
        }
    }

    public static void load() {
        try {
            String text;
            String[][] rows;
            // This only runs while ids is null, so later calls do nothing until clearData. The
            // tab-separated columns are id, name, icon, description, stats, bonuses and group ids.
            // "0" in the stats or bonus column leaves that entry null. Any exception stops loading
            // and keeps the rows read so far.
            if (ids == null && (rows = TextUtil.parseRows(text = TextUtil.readText("/data/pearl.txt"), "pearl:",
                    "end", null, "\t")) != null) {

                statTable = new short[rows.length][][];
                bonusTable = new short[rows.length][][];
                groupIds = new short[rows.length][];

                for (byte i = 0; i < rows.length; i = (byte) (i + 1)) {
                    // Every per-row array grows by one per row, so index i means the same pearl in
                    // all of them. The byte counter limits the section to 127 rows.
                    ids = TextUtil.append(ids, TextUtil.parseShort(rows[i][0]));
                    names = TextUtil.append(names, rows[i][1]);

                    iconPaths = TextUtil.append(iconPaths, rows[i][2]);
                    descriptions = TextUtil.append(descriptions, rows[i][3]);

                    if (!rows[i][4].equals("0")) {
                        statTable[i] = TextUtil.parseShortGrid(rows[i][4], "|", ",");
                    }
                    if (!rows[i][5].equals("0")) {
                        bonusTable[i] = TextUtil.parseShortGrid(rows[i][5], "|", ",");
                    }

                    groupIds[i] = TextUtil.parseShorts(rows[i][6], ",");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The result is the table row for id, or -1. Any id of 0 or less gives -1 without scanning.
     * For example, with ids {5,9}, id 9 gives 1.
     */
    public static byte indexOfId(int id) {
        if (ids == null)
            load();
        byte result = -1;
        for (byte i = 0; id > 0 && ids != null && i < ids.length; i = (byte) (i + 1)) {
            if (ids[i] == id) {
                result = i;

                break;
            }
        }
        return result;
    }

    /**
     * groupIds is not cleared. The next load, which runs because ids is now null, replaces it.
     */
    public static void clearData() {
        ids = null;
        names = null;
        descriptions = null;
        iconPaths = null;
        statTable = null;
        bonusTable = null;
    }

    /**
     * The value is base plus step times level. For example, stats[2] = {10,3} at level 4 gives 22.
     * stats must be non-null with at least four rows.
     */
    public final int getAttack() {
        return this.stats[2][0] + this.stats[2][1] * this.level;
    }

    public final int getDefense() {
        return this.stats[3][0] + this.stats[3][1] * this.level;
    }

    /**
     * Returns a new array one longer than the input, with the pearl last. A null input gives a
     * one-element array.
     */
    public static Pearl[] append(Pearl[] pearls, Pearl pearl) {
        Pearl[] result;

        if (pearls == null) {
            (result = new Pearl[1])[0] = pearl;
        } else {
            result = new Pearl[pearls.length + 1];

            System.arraycopy(pearls, 0, result, 0, pearls.length);

            result[result.length - 1] = pearl;
        }
        return result;
    }

    /**
     * A pearl is added to GameData.ownedPearls only when its id is in the table and no entry with
     * the same pearlId exists, so duplicates are ignored.
     */
    public static void addPearl(int id) {
        load();
        short index;

        if ((index = indexOfId(id)) >= 0) {
            short found;
            Pearl[] list = GameData.ownedPearls;
            // This is a linear scan for an owned pearl with the same id. found stays -1 when the
            // list is null or nothing matches.
            short k = 0;

            while (true) {
                if (list != null && k < list.length) {
                    if (list[k] != null && list[k].pearlId == id) {
                        found = k;

                        break;
                    }
                    k = (short) (k + 1);

                    continue;
                }
                found = -1;
                break;
            }
            if (found < 0) {
                Pearl pearl = new Pearl(id);

                GameData.ownedPearls = append(GameData.ownedPearls, pearl);
            }
        }
    }

    /**
     * The layout is a short id, a byte ownerId, an int level, a byte row count, then for each row a
     * byte length followed by that many shorts. read expects exactly this order.
     */
    public final void write(DataOutputStream stream) {
        try {
            // Bonuses are not part of the record, so read leaves an instance's bonuses unchanged.
            stream.writeShort(this.pearlId);

            stream.writeByte(this.ownerId);

            stream.writeInt(this.level);

            if (this.stats != null) {
                stream.writeByte(this.stats.length);

                for (byte i = 0; i < this.stats.length; i = (byte) (i + 1)) {
                    if (this.stats[i] != null) {
                        stream.writeByte(this.stats[i].length);

                        for (byte k = 0; k < this.stats[i].length; k = (byte) (k + 1)) {
                            stream.writeShort(this.stats[i][k]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A count of 0 or less keeps the current stats. An exception is printed and leaves the fields
     * read so far in place.
     */
    public final void read(DataInputStream stream) {
        try {
            this.pearlId = stream.readShort();

            this.ownerId = stream.readByte();

            this.level = stream.readInt();

            byte count;
            if ((count = stream.readByte()) > 0) {
                this.stats = new short[count][];

                for (byte i = 0; i < this.stats.length; i = (byte) (i + 1)) {
                    byte length = stream.readByte();

                    this.stats[i] = new short[length];

                    for (byte k = 0; k < this.stats[i].length; k = (byte) (k + 1)) {
                        this.stats[i][k] = stream.readShort();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void describe(ScrollBar scrollBar) {
        StringBuffer buffer = new StringBuffer();
        short index = indexOfId(this.pearlId);

        // The title line shows the table name and the current level. It relies on indexOfId
        // finding pearlId.
        buffer.append(new StringBuffer()
                .append("<0xffffff-0x000000>")
                .append(names[index])
                .append("   ")
                .append(this.level)
                .append("级</>")
                .toString());

        scrollBar.addLine(buffer.toString(), null, 0);

        // The owner line appears only when the battle menu has a pearl list, its selected pearl
        // has a non-zero owner, and focus is 35.
        if (GameCanvas.instance.scene.battleMenu.pearlList != null &&
                GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId != 0 &&
                BattleMenu.focus == 35) {
            scrollBar.addLine(
                    new StringBuffer()
                            .append("<0xffffff-0x000000>|")
                            .append(GameData.findPartyMember(
                                    (short) GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId).name)
                            .append("拥有</>")
                            .toString(), "|", 0);
        }

        short[][] stats = this.stats;

        // Each stat line shows base plus step times level. For example, stats[4] = {5,2} at level
        // 3 gives "速度 +11   升级 +2".
        for (byte i = 0; stats != null && i < stats.length; i = (byte) (i + 1)) {
            short step = stats[i][1];
            int value = stats[i][0] + step * this.level;

            // Rows with a base of 0 are skipped even if their step is non-zero.
            if (stats[i][0] != 0) {
                String line = new StringBuffer().append(statNames[i]).append(" +").append(value).append("   升级 +")
                        .append(step).append("   ").toString();
                if (scrollBar != null) {
                    scrollBar.addLine(
                            new StringBuffer()
                                    .append("<0xffffff-0x000000> ")
                                    .append(line)
                                    .append("</>")
                                    .toString(), "|", 0);
                }
            }
        }
        // Bonus lines come from the static table row for this id, not from the instance's bonuses
        // array.
        short[][] bonusRows = bonusTable[index];

        for (byte i = 0; bonusRows != null && i < bonusRows.length; i = (byte) (i + 1)) {
            byte bonusType = (byte) bonusRows[i][0];
            String bonusName;

            bonusName = "";
            // Type 12 and any unlisted type keep an empty label.
            if (bonusType == 0) {
                bonusName = "掉钱、经验";
            } else if (bonusType == 1) {
                bonusName = "每回合回血";
            } else if (bonusType == 2) {
                bonusName = "每回合回魔";
            } else if (bonusType == 3) {
                bonusName = "吸收攻击伤害";
            } else if (bonusType == 4) {
                bonusName = "抵抗异常状态";
            } else if (bonusType == 5) {
                bonusName = "耗魔";
            } else if (bonusType == 6) {
                bonusName = "夺魄几率";
            } else if (bonusType == 7) {
                bonusName = "随机溅射1人（伤害：";
            } else if (bonusType == 8) {
                bonusName = "怒气积累速度";
            } else if (bonusType == 9) {
                bonusName = "地图中秒杀白色明怪，并有一定机率获得少量的经验和金钱";
            } else if (bonusType == 10) {
                bonusName = "抵抗进度条回归";
            } else if (bonusType == 11) {
                bonusName = "反弹伤害";
            } else if (bonusType == 13) {
                bonusName = "使用恢复药恢复量";
            } else if (bonusType == 14) {
                bonusName = "增加战斗奖励获得几率";
            }
            String bonusText;
            if (bonusRows[i].length >= 2) {
                short bonusValue = bonusRows[i][1];

                // Type 5 is shown with a minus sign, type 7 closes the bracket opened in its
                // label, type 11 shows no sign, and every other type shows "+". For example, type
                // 1 with value 5 gives "每回合回血 +5%".
                if (bonusType == 5) {
                    bonusText = new StringBuffer().append(bonusName).append(" -").append(bonusValue).append("%")
                            .toString();
                } else if (bonusType == 7) {
                    bonusText = new StringBuffer().append(bonusName).append(bonusValue).append("%）").toString();
                } else if (bonusType == 11) {
                    bonusText = new StringBuffer().append(bonusName).append(bonusValue).append("%").toString();
                } else {
                    bonusText = new StringBuffer().append(bonusName).append(" +").append(bonusValue).append("%")
                            .toString();
                }
            } else {
                bonusText = bonusName;
            }
            // Type 12 replaces any text built above. Because its label is empty, the line reads
            // only "几率触发第二次攻击".
            if (bonusType == 12) {
                bonusText = new StringBuffer().append(bonusName).append("几率触发第二次攻击").toString();
            }
            if (scrollBar != null) {
                scrollBar.addLine(
                        new StringBuffer()
                                .append("<0x9cfcff-0x01058d> ")
                                .append(bonusText)
                                .append("</>")
                                .toString(), "|", 0);
            }
        }
    }

    /**
     * For each pearl whose ownerId equals unit.id, this adds the value of its first row of
     * bonusType. A matching row with no value or a value of 0 sets total to -1, discarding the sum
     * so far, and later pearls still add to that -1.
     */
    public static int sumBonus(BattleUnit unit, int bonusType) {
        int total = 0;

        if (GameData.ownedPearls != null) {
            for (byte j = 0; j < GameData.ownedPearls.length; j = (byte) (j + 1)) {
                if (GameData.ownedPearls[j].ownerId == unit.id) {
                    byte index = indexOfId(GameData.ownedPearls[j].pearlId);
                    for (byte k = 0; bonusTable[index] != null && k < bonusTable[index].length; k = (byte) (k + 1)) {
                        if (bonusTable[index][k][0] == bonusType) {
                            if (bonusTable[index][k].length > 1 && bonusTable[index][k][1] != 0) {
                                // The order of pearls matters. For example, with values 10, then a
                                // value-less row, then 5, the total goes 10, then -1, then 4.
                                total += bonusTable[index][k][1];

                                break;
                            }
                            total = -1;

                            break;
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * This shifts later entries left inside the passed array itself, then returns a copy one
     * shorter. For example, [a,b,c] at index 1 leaves the input as [a,c,c] and returns [a,c]. A
     * null or one-element array gives null, whatever the index.
     */
    public static Pearl[] removeAt(Pearl[] pearls, int index) {
        if (pearls != null && pearls.length != 1) {
            Pearl[] result;
            for (int k = index; k < pearls.length - 1; k++)
                pearls[k] = pearls[k + 1];
            result = new Pearl[pearls.length - 1];
            System.arraycopy(pearls, 0, result, 0, pearls.length - 1);
            return result;
        }
        return null;
    }
}
