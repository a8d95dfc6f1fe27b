/*
 * Loads the equipment table from /data/equip.txt into parallel static arrays indexed by table row,
 * and models one owned item as an instance with its item id, attributes, gem sockets, level and
 * set flag. indexOf loads the table on first use and maps an item id to the row index that every
 * other static lookup reads with. The id constructor copies the row's attribute bonuses into the
 * instance and rolls its socket count. setGem later fills sockets from ItemTable, and the
 * getBonusOfType methods add the base value and gem values for one stat. describe renders row and
 * instance data as markup lines, and save and load write and read instance state in a fixed binary
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Equipment
{
    /**
     * Icon file paths from the iconPath section, in file order; getIcon and getIconSize read them
     * with a 1-based index.
     */
    private static String[] iconPaths;
    /**
     * One two-byte pair per icon, taken from the second and third values of the same iconPath
     * entry, so it stays parallel to iconPaths.
     */
    private static byte[][] iconSizes;
    /**
     * Item id per table row; indexOf searches it, and the position found is the row index used
     * with every other per-row array here.
     */
    static short[] ids;
    public static String[] names;
    public static byte[] categories;
    static String[] categoryNames = {"武器", "帽子", "衣服", "鞋子", "项链", "戒指"};
    /**
     * Per row, the byte list from column 3. Element 0 equal to 3 makes describe show the level and
     * applyTemplate set level 1. Equal to 2, it puts the row in the set group named by element 1.
     */
    public static byte[][] typeInfo;
    /**
     * Per row, [stat, value] pairs from column 4, or null when column 3 is "-1" or "0"; stat
     * indexes the seven-entry attrValues.
     */
    private static short[][][] attrBonuses;
    private static String[] extraTexts;
    private static short[] prices;
    private static short[] sellPrices;
    /**
     * Per row, [type, value] requirement pairs from column 8, or null when that column is "0";
     * type 1 is a minimum level that canEquip compares with the unit's attribute 0.
     */
    private static int[][][] requirements;
    public static short[][] upgradeCosts;
    public static short[][][] upgradeEffects;
    /**
     * Per row, the two bounds passed to UiRenderer.randomInRange to roll the socket count.
     */
    private static byte[][] gemSlotRange;
    /**
     * One [stat, value] pair per row; describe lists the pairs of every row in the same set group.
     */
    public static short[][] setBonuses;
    public static byte[][] iconInfo;
    public static String[] sourceNames;
    /**
     * When false, canEquip allows the item without checks and describe leaves out the requirement
     * lines; it is saved and loaded with the instance.
     */
    boolean requirementsEnabled = true;
    private static byte[][] applicableClasses;
    public short itemId;
    public int uid;
    /**
     * Shared counter for allocateUid, starting at 1 and used by every constructor.
     */
    private static int nextUid = 1;

    /**
     * Walks the row's requirement pairs and keeps the value of the last type-1 pair, so rows
     * {1,20},{3,500},{1,30} give 30. Returns 0 for an unknown id or a row without requirements.
     */
    public static int getRequiredLevel(final Equipment equipment) {
        int requiredLevel = 0;
        final short indexOf;
        if ((indexOf = indexOf(equipment.itemId)) >= 0 && Equipment.requirements[indexOf] != null) {
            final int[][] array = Equipment.requirements[indexOf];
            for (int i = 0; i < array.length; ++i) {
                final byte type = (byte)(array[i])[0];
                if (type == 1) {
                    requiredLevel = (array[i])[1];
                }
            }
        }
        return requiredLevel;
    }

    /**
     * Returns the counter and then increments it; the int counter is cast to short, so the
     * returned uid wraps once the counter passes 32767.
     */
    public static short allocateUid() {
        return (short)Equipment.nextUid++;
    }

    /**
     * Leaves itemId and level at 0, with no sockets, and does not load the table; load can fill
     * the fields afterwards.
     */
    public Equipment() {
        this.uid = allocateUid();
        this.attrValues = new short[7];
    }

    /**
     * Sets the id and level 1 only, without applyTemplate, so every attribute stays 0 and the item
     * has no sockets.
     */
    public Equipment(final int itemId, final byte b) {
        loadTable();
        this.itemId = (short)itemId;
        this.uid = allocateUid();
        this.attrValues = new short[7];
        this.level = 1;
    }

    /**
     * Loads the table if needed, then applyTemplate fills the attributes, sockets and level from
     * the row for this id.
     */
    public Equipment(final int id) {
        loadTable();
        this.itemId = (short)id;
        this.uid = allocateUid();
        this.attrValues = new short[7];
        this.applyTemplate();
    }

    /**
     * Unknown ids return early, leaving attributes at zero, no gem slots and setComplete unchanged.
     */
    private void applyTemplate() {
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) < 0) {
            return;
        }
        // Only type-3 rows set the level here; other rows keep the field default of 0.
        if (Equipment.typeInfo[indexOf][0] == 3) {
            this.level = 1;
        }
        // Bonuses are added rather than assigned, so two pairs for one stat sum: [0,5] and [0,3]
        // give attrValues[0] = 8.
        if (this.attrValues != null) {
            final short[][] array = Equipment.attrBonuses[indexOf];
            for (byte i = 0; array != null && i < array.length; ++i) {
                final short stat = array[i][0];
                final short value = array[i][1];
                this.attrValues[stat] += value;
            }
        }
        final int slotCount;
        // The slot count is rolled between the two gemSlotRange bounds. A roll of 0 leaves gems and
        // gemIds null, which makes setGem do nothing. Both arrays always get the same length.
        if ((slotCount = UiRenderer.randomInRange(Equipment.gemSlotRange[indexOf][0], Equipment.gemSlotRange[indexOf][1])) > 0) {
            this.gems = new int[slotCount][][];
            this.gemIds = new short[slotCount];
        }
        // Reset each time the template is applied; describe greys the set bonuses while it is
        // false.
        this.setComplete = false;
    }

    /**
     * Parses only while names is null, so later calls return at once; clear() nulls names, which
     * makes the next call parse the file again.
     */
    public static void loadTable() {
        try {
           if (Equipment.names == null) {
                final String text;
                // Each row of the equip section is split on tabs, and columns are then read by
                // position: 0 id, 1 name, 2 category, 3 type info, up to 13 source name, with 14
                // and 15 optional.
                final String[][] parseTable = TextUtil.parseRows(text = TextUtil.readText("/data/equip.txt"), "equip:", "end", null, "\t");
                String[][] key_values = TextUtil.parseKeyValues(text, "iconPath:", "end", "=");
                // Icon entries load only once, because clear() leaves iconPaths set; each entry's
                // key is the path and its next two values form the size pair.
                if (key_values != null && Equipment.iconPaths == null) {
                    for (int i = 0; i < key_values.length; ++i) {
                        Equipment.iconPaths = TextUtil.append(Equipment.iconPaths, key_values[i][0]);
                        final byte[] iconSize = { TextUtil.parseByte(key_values[i][1]), TextUtil.parseByte(key_values[i][2]) };
                        Equipment.iconSizes = TextUtil.append(Equipment.iconSizes, iconSize);
                    }	
                }
				
                TextUtil.scanSection(text, "equippro:", "end", "=");
                
                if (parseTable != null) {
                	// Arrays written by index are sized to the row count up front, while the
                	// others grow by one append per row; both ways keep each row at the same index
                	// as its id.
                	Equipment.attrBonuses = new short[parseTable.length][][];
                    Equipment.requirements = new int[parseTable.length][][];
                    Equipment.upgradeCosts = new short[parseTable.length][];
                    Equipment.upgradeEffects = new short[parseTable.length][][];
                    Equipment.gemSlotRange = new byte[parseTable.length][];
                    Equipment.applicableClasses = new byte[parseTable.length][];
                    Equipment.iconInfo = new byte[parseTable.length][];
                    
                    for (short j = 0; j < parseTable.length; ++j) {
                        Equipment.ids = TextUtil.append(Equipment.ids, TextUtil.parseShort(parseTable[j][0]));
                        Equipment.names = TextUtil.append(Equipment.names, parseTable[j][1]);
                        Equipment.categories = TextUtil.append(Equipment.categories, TextUtil.parseByte(parseTable[j][2]));
                        Equipment.typeInfo = TextUtil.append(Equipment.typeInfo, TextUtil.parseByteList(parseTable[j][3], ","));
                        // A type column of "-1" or "0" leaves the row's bonuses null, and
                        // applyTemplate then adds nothing.
                        if (!parseTable[j][3].equals("-1") && !parseTable[j][3].equals("0")) {
                            Equipment.attrBonuses[j] = TextUtil.parseShortGrid(parseTable[j][4], "|", ",");
                        }
                        Equipment.extraTexts = TextUtil.append(Equipment.extraTexts, parseTable[j][5]);
                        
                        Equipment.prices = TextUtil.append(Equipment.prices, TextUtil.parseShort(parseTable[j][6]));
                        Equipment.sellPrices = TextUtil.append(Equipment.sellPrices, TextUtil.parseShort(parseTable[j][7]));
                        // "0" marks no requirements; every reader treats the null entry left here
                        // as none.
                        if (!parseTable[j][8].equals("0")) {
                            Equipment.requirements[j] = TextUtil.parseIntGrid(parseTable[j][8], "|", ",");
                        }
                        Equipment.upgradeCosts[j] = TextUtil.parseShorts(parseTable[j][9], ",");                     
                        Equipment.upgradeEffects[j] = TextUtil.parseShortGrid(parseTable[j][10], "|", ",");
                        Equipment.gemSlotRange[j] = TextUtil.parseByteList(parseTable[j][11], ",");                   
                        Equipment.setBonuses = TextUtil.append(Equipment.setBonuses, TextUtil.parseShorts(parseTable[j][12], ","));
                        Equipment.sourceNames = TextUtil.append(Equipment.sourceNames, parseTable[j][13]);
                        // Rows with fewer than 15 or 16 columns keep a null class list or null
                        // icon info.
                        if (parseTable[j].length >= 15) {
                            Equipment.applicableClasses[j] = TextUtil.parseByteList(parseTable[j][14], ",");
                        }
                        if (parseTable[j].length >= 16) {
                            Equipment.iconInfo[j] = TextUtil.parseByteList(parseTable[j][15], ",");
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any parse failure is printed and swallowed, so the arrays can be left filled only up
            // to the failing row.
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan returning the first row whose id matches. Returns -1 when the id is 0 or
     * negative, is not in the table, or the table did not load.
     */
    public static short indexOf(final int id) {
        if (Equipment.ids == null) {
            // Loads lazily, so callers need not call loadTable first.
            loadTable();
        }
        short index = -1;
        for (short i = 0; id > 0 && Equipment.ids != null && i < Equipment.ids.length; ++i) {
            if (Equipment.ids[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Adds attrValues[2] and every positive gem entry whose stat is 2. For a unit whose id is 5,
     * each such gem value counts half again, rounded down. Base 10 with one gem of 7 gives 17, or
     * 10 + 7 + 3 = 20 for unit id 5; a null battleUnit gets no extra.
     */
    public final int getBonusOfType2(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[2];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 2 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 3: base 0 with gems of 4 and 5 gives 9, or 9 + 2 + 2 = 13 for unit id 5,
     * since each half is rounded down on its own.
     */
    public final int getBonusOfType3(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[3];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 3 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 0; entries with a value of 0 or less are skipped, so a negative gem value
     * never lowers the total.
     */
    public final int getBonusOfType0(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[0];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 0 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 1: base 4 with one gem of 1 gives 5 for any unit, since half of 1 rounds
     * down to 0.
     */
    public final int getBonusOfType1(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[1];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 1 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 5, reading attrValues[5] as the base; an item without sockets returns the
     * base alone.
     */
    public final int getBonusOfType5(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[5];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 5 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 6, the last index of the seven-entry attrValues.
     */
    public final int getBonusOfType6(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[6];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 6 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Same rule for stat 4: base 2 with gems of 6 and 8 gives 16, or 16 + 3 + 4 = 23 for unit id
     * 5.
     */
    public final int getBonusOfType4(final BattleUnit battleUnit) {
        int total = 0;
        total += this.attrValues[4];
        for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
            for (byte entry = 0; this.gems[slot] != null && entry < this.gems[slot].length; ++entry) {
                if (this.gems[slot][entry][0] == 4 && this.gems[slot][entry][1] > 0) {
                    final int gemValue = this.gems[slot][entry][1];
                    total += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        total += gemValue / 2;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Builds the header with the name, plus the level for type-3 rows. Shop mode 3 then lists the
     * row's template bonuses. Otherwise it lists the instance attributes, set bonuses, gems and
     * extra text. Class and requirement lines follow in both cases. With a scrollBar each part
     * becomes a line on it, and the returned string holds only the header. Without one, every part
     * is appended to the returned string after a full-width comma. The id must be in the table,
     * since the row index is used without a check.
     */
    public final String describe(final ScrollBar scrollBar, final int n) {
        final StringBuffer sb = new StringBuffer();
        final short indexOf = indexOf(this.itemId);
        if (Equipment.typeInfo[indexOf][0] == 3) {
            sb.append("<0xffffff-0x000000>" + Equipment.names[indexOf] + "  " + this.level + " 级" + "</>");
        }
        else {
            sb.append("<0xffffff-0x000000>" + Equipment.names[indexOf] + "</>");
        }
        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.goodsShop != null && GameCanvas.instance.scene.goodsShop.mode == 3) {
            if (scrollBar != null) {
                scrollBar.addLine(sb.toString(), null, 0);
            }
        }
        else if (scrollBar != null) {
            scrollBar.addLine(sb.toString(), null, 0);
        }
        String string = null;
        // in the equipment shop (mode 3) the template bonuses are listed, not the rolled values
        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.goodsShop != null && GameCanvas.instance.scene.goodsShop.mode == 3) {
            short stat = 0;
            short value = 0;
            short[][] array = Equipment.attrBonuses[indexOf];
            for (byte i = 0; array != null && i < array.length; ++i) {
                stat = array[i][0];
                if ((value = array[i][1]) != 0) {
                    if (value > 0) {
                        string = BattleUnit.statNames[stat] + "+" + value;
                    }
                    else {
                        string = BattleUnit.statNames[stat] + "" + value;
                    }
                    if (scrollBar != null) {
                        scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                    }
                    else {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                }
            }
        }
        else {
            // Zero attributes are skipped; negative values already carry their minus sign, so only
            // positive ones get a "+".
            for (byte i = 0; this.attrValues != null && i < this.attrValues.length; ++i) {
                if (this.attrValues[i] != 0) {
                    if (this.attrValues[i] > 0) {
                        string = BattleUnit.statNames[i] + "+" + this.attrValues[i];
                    }
                    else {
                        string = BattleUnit.statNames[i] + "" + this.attrValues[i];
                    }
                    if (scrollBar != null) {
                        scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                    }
                    else {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                }
            }
            // Type-2 rows show a heading, then the bonus pair of every row in their set group,
            // their own included.
            if (Equipment.typeInfo[indexOf][0] == 2) {
                final String text = "套装属性：";
                if (scrollBar != null) {
                    scrollBar.addLine("<0xffffff-0x000000> " + text + "</>", null, 0);
                }
                else {
                    sb.append("<0xffffff-0x000000>，" + text + "</>");
                }
                short stat = 0;
                short value = 0;
                // findSetMembers runs again on every check and access; each returned row index
                // picks one [stat, value] pair from setBonuses.
                for (byte i = 0; findSetMembers(indexOf) != null && i < findSetMembers(indexOf).length; ++i) {
                    stat = Equipment.setBonuses[findSetMembers(indexOf)[i]][0];
                    final String bonusText;
                    if ((value = Equipment.setBonuses[findSetMembers(indexOf)[i]][1]) > 0) {
                        bonusText = BattleUnit.statNames[stat] + "+" + value;
                    }
                    else {
                        bonusText = BattleUnit.statNames[stat] + "" + value;
                    }
                    // set bonuses are greyed out until the set is complete
                    if (this.setComplete) {
                        if (scrollBar != null) {
                            scrollBar.addLine("<0xffffff-0x000000> " + bonusText + "</>", null, 0);
                        }
                        else {
                            sb.append("<0xffffff-0x000000>，" + bonusText + "</>");
                        }
                    }
                    else if (scrollBar != null) {
                        scrollBar.addLine("<0x7a7777-0x000000> " + bonusText + "</>", null, 0);
                    }
                    else {
                        sb.append("<0x7a7777-0x000000>，" + bonusText + "</>");
                    }
                }
            }
        }
        // One line per class code; a code that GameData.findRoleIndex cannot resolve gives the
        // text for all roles instead of a role name.
        final byte[] applicableClasses = this.getApplicableClasses();
        for (byte i = 0; applicableClasses != null && i < applicableClasses.length; ++i) {
            final short roleIndex;
            if ((roleIndex = GameData.findRoleIndex(applicableClasses[i])) >= 0) {
                string = "适用于：" + GameData.roleNames[roleIndex];
            }
            else {
                string = "适用于所有人";
            }
            if (scrollBar != null) {
                // With a scrollBar and a nonzero owner, the owner's name line comes before each
                // class line.
                if (this.owner != 0) {
                    scrollBar.addLine("<0xffffff-0x000000> " + GameData.findPartyMember((short)this.owner).name + "拥有</>", null, 0);
                }
                scrollBar.addLine("<0xffffff-0x000000>" + string + "</>", null, 0);
            }
            else {
                sb.append("<0xffffff-0x000000>，" + string + "</>");
            }
        }
        // Also needs a known row index and a non-null requirement entry, so rows whose column 8
        // was "0" show no section.
        if (this.requirementsEnabled && indexOf >= 0 && Equipment.requirements != null && Equipment.requirements[indexOf] != null) {
            string = "装备需求：";
            if (scrollBar != null) {
                scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
            }
            else {
                sb.append("<0xffffff-0x000000>，" + string + "</>");
            }
            final int[][] requirementRows = Equipment.requirements[indexOf];
            for (int i = 0; i < requirementRows.length; ++i) {
                string = "";
                // Types 1 and 3 get a label followed by the value; any other type leaves an empty
                // string.
                final byte type = (byte)requirementRows[i][0];
                if (type == 1) {
                    string = "人物等级" + requirementRows[i][1];
                }
                else if (type == 3) {
                    string = "声望" + requirementRows[i][1];
                }
                // Type-2 rows, and every row when there is no scrollBar, go to the returned
                // string; the last row is appended as bare text without markup.
                if (scrollBar != null && type != 2) {
                    scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                }
                else {
                    if (i != requirementRows.length - 1) {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                    else {
                        sb.append(string);
                    }
                }
            }
        }
        // Gem lines appear outside shop mode 3 only: each positive entry as stat plus value, and a
        // null socket as a placeholder line.
        if (GameCanvas.instance.scene == null || GameCanvas.instance.scene.goodsShop == null || GameCanvas.instance.scene.goodsShop.mode != 3) {
            for (byte slot = 0; this.gems != null && slot < this.gems.length; ++slot) {
                if (this.gems[slot] != null) {
                    for (byte entry = 0; entry < this.gems[slot].length; ++entry) {
                        if (this.gems[slot][entry] != null && this.gems[slot][entry][1] > 0) {
                            string = BattleUnit.statNames[this.gems[slot][entry][0]] + "+" + this.gems[slot][entry][1];
                        }
                        else {
                            continue;
                        }
                        if (scrollBar != null) {
                            scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                        }
                        else {
                            sb.append("<0xffffff-0x000000>，" + string + "</>");
                        }
                    }
                }
                else {
                    string = "未镶嵌晶石";
                    if (scrollBar != null) {
                        scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                    }
                    else {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                }
            }
            // An extra text of "0" marks none, so nothing is added.
            if (Equipment.extraTexts != null && !Equipment.extraTexts[indexOf].equals("0")) {
                if (scrollBar != null) {
                    scrollBar.addLine("<0xffffff-0x000000> " + Equipment.extraTexts[indexOf] + "</>", null, 0);
                }
                else {
                    sb.append("<0xffffff-0x000000>，" + Equipment.extraTexts[indexOf] + "</>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Category code from column 2, or 0 for an unknown id.
     */
    public final byte getCategory() {
        byte category = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            category = Equipment.categories[indexOf];
        }
        return category;
    }

    /**
     * Checks only type-1 pairs against battleUnit.attributes[0] and stops at the first unmet one:
     * requirement {1,20} with attribute 19 gives false. Disabled requirements, unknown ids and
     * rows without requirements all allow the item.
     */
    public final boolean canEquip(final BattleUnit battleUnit) {
        boolean allowed = true;
        if (this.requirementsEnabled) {
            check: {
                final short indexOf;
                if ((indexOf = indexOf(this.itemId)) >= 0 && Equipment.requirements != null && Equipment.requirements[indexOf] != null) {
                    final int[][] array = Equipment.requirements[indexOf];
                    for (int i = 0; i < array.length; ++i) {
                        final byte type = (byte)array[i][0];
                        if (type == 1 && battleUnit.attributes[0] < array[i][1]) {
                            allowed = false;
                            break check;
                        }
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Buy price from column 6, or 0 for an unknown id.
     */
    public final short getPrice() {
        short price = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            price = Equipment.prices[indexOf];
        }
        return price;
    }

    /**
     * Sell price from column 7, raised by half, rounded down, while ShopScreen.featureUnlockedD is
     * set: 25 becomes 25 + 12 = 37. Unknown ids give 0.
     */
    public final short getSellPrice() {
        short price = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            price = Equipment.sellPrices[indexOf];
            if (ShopScreen.featureUnlockedD) {
                price += (short)(price / 2);
            }
        }
        return price;
    }

    /**
     * The index is 1-based, so 1 loads iconPaths[0]; 0 or less, or no loaded icons, gives null.
     */
    public static Image getIcon(final int i) {
        Image image = null;
        if (Equipment.iconPaths != null && i > 0) {
            image = ImageLoader.load(Equipment.iconPaths[i - 1], 0);
        }
        return image;
    }

    /**
     * Returns a new array, {0,0} for an index of 0 or less or when no icons are loaded, else the
     * values of the pair at j - 1.
     */
    public static byte[] getIconSize(final int j) {
        final byte[] array = { 0, 0 };
        if (Equipment.iconSizes != null && j > 0) {
            array[0] = Equipment.iconSizes[j - 1][0];
            array[1] = Equipment.iconSizes[j - 1][1];
        }
        return array;
    }

    /**
     * Nulls names and ids along with six other tables, so the next indexOf or loadTable call
     * parses the file again; the remaining static arrays keep their contents.
     */
    public static void clear() {
        Equipment.categories = null;
        Equipment.sellPrices = null;
        Equipment.prices = null;
        Equipment.ids = null;
        Equipment.extraTexts = null;
        Equipment.names = null;
        Equipment.attrBonuses = null;
        Equipment.requirements = null;
    }

    /**
     * Layout: itemId short, then each array as a byte count followed by its values (0 for null),
     * then the nested gems, then requirementsEnabled, level and setComplete. load must read the
     * same order.
     */
    public final void save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeShort(this.itemId);
            // Each length goes out as one byte, so load reads any array longer than 127 as a
            // negative count.
            if (this.attrValues != null) {
                dataOutputStream.writeByte(this.attrValues.length);
                for (byte i = 0; i < this.attrValues.length; ++i) {
                    dataOutputStream.writeShort(this.attrValues[i]);
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            if (this.gemIds != null) {
                dataOutputStream.writeByte(this.gemIds.length);
                for (byte i = 0; i < this.gemIds.length; ++i) {
                    dataOutputStream.writeShort(this.gemIds[i]);
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            if (this.gems != null) {
                dataOutputStream.writeByte(this.gems.length);
                for (byte slot = 0; slot < this.gems.length; ++slot) {
                    if (this.gems[slot] != null) {
                        dataOutputStream.writeByte(this.gems[slot].length);
                        for (byte entry = 0; entry < this.gems[slot].length; ++entry) {
                            // A null entry or slot writes a 0 count, which load turns back into
                            // null.
                            if (this.gems[slot][entry] != null) {
                                dataOutputStream.writeByte(this.gems[slot][entry].length);
                                for (byte k = 0; k < this.gems[slot][entry].length; ++k) {
                                    dataOutputStream.writeInt(this.gems[slot][entry][k]);
                                }
                            }
                            else {
                                dataOutputStream.writeByte(0);
                            }
                        }
                    }
                    else {
                        dataOutputStream.writeByte(0);
                    }
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            // The three trailing fields are written after the arrays whether or not any array was
            // null.
            dataOutputStream.writeBoolean(this.requirementsEnabled);
            dataOutputStream.writeShort(this.level);
            dataOutputStream.writeBoolean(this.setComplete);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads what save writes after the itemId, so the stream must already be past that first
     * short. A zero count leaves the field as it was instead of nulling it. On an exception the
     * trace is printed and the instance stays partly read.
     */
    public final void load(final DataInputStream dataInputStream) {
        try {
            byte count = 0;
            if ((count = dataInputStream.readByte()) > 0) {
                this.attrValues = new short[count];
                for (byte i = 0; i < this.attrValues.length; ++i) {
                    this.attrValues[i] = dataInputStream.readShort();
                }
            }
            if ((count = dataInputStream.readByte()) > 0) {
                this.gemIds = new short[count];
                for (byte i = 0; i < this.gemIds.length; ++i) {
                    this.gemIds[i] = dataInputStream.readShort();
                }
            }
            if ((count = dataInputStream.readByte()) > 0) {
                this.gems = new int[count][][];
                for (byte slot = 0; slot < this.gems.length; ++slot) {
                    if ((count = dataInputStream.readByte()) > 0) {
                        this.gems[slot] = new int[count][];
                        for (byte entry = 0; entry < this.gems[slot].length; ++entry) {
                            if ((count = dataInputStream.readByte()) > 0) {
                                this.gems[slot][entry] = new int[count];
                                for (byte k = 0; k < this.gems[slot][entry].length; ++k) {
                                    this.gems[slot][entry][k] = dataInputStream.readInt();
                                }
                            }
                        }
                    }
                }
            }
            this.requirementsEnabled = dataInputStream.readBoolean();
            this.level = dataInputStream.readShort();
            this.setComplete = dataInputStream.readBoolean();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Class codes from column 14, or null for an unknown id, a row without that column, or no
     * table.
     */
    public final byte[] getApplicableClasses() {
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0 && Equipment.applicableClasses != null) {
            return Equipment.applicableClasses[indexOf];
        }
        return null;
    }

    /**
     * slot must be below the rolled socket count; on an item without sockets nothing happens. A
     * positive gemId rebuilds the slot from the gem's effect rows, taking columns 1 and 2 as
     * [stat, value]. It then hands back the previous gem and takes one of the new gem from
     * ItemTable. A gemId of 0 or less empties the slot and hands back its gem.
     */
    public final void setGem(final int slot, final int gemId) {
        if (this.gems != null && this.gemIds != null) {
            if (gemId > 0) {
                // Cleared first so the appends below start from an empty list; if getEffects
                // returns null the slot stays null and describe shows it as empty.
                this.gems[slot] = null;
                final int[][] entries;
                if ((entries = ItemTable.getEffects(gemId)) != null) {
                    for (byte i = 0; i < entries.length; ++i) {
                        final int stat = entries[i][1];
                        final int value = entries[i][2];
                        this.gems[slot] = TextUtil.append(this.gems[slot], new int[] { stat, value });
                    }
                }
                // The old id must be released before gemIds[slot] is overwritten, or the
                // previously socketed gem would be lost; on an empty socket the released id is 0.
                ItemTable.releaseItem(this.gemIds[slot], 1);
                this.gemIds[slot] = (short)gemId;
                ItemTable.remove(gemId, 1);
            }
            else {
                this.gems[slot] = null;
                ItemTable.releaseItem(this.gemIds[slot], 1);
                this.gemIds[slot] = 0;
            }
        }
    }

    /**
     * Returns the row indices of every type-2 row whose set group (typeInfo[1]) equals that of row
     * i, in table order and including i itself when it is type 2; null when none match.
     */
    private static int[] findSetMembers(final int i) {
        int[] members = null;
        for (short row = 0; Equipment.ids != null && row < Equipment.ids.length; ++row) {
            final short indexOf = indexOf(Equipment.ids[row]);
            if (Equipment.typeInfo[indexOf][0] == 2 && Equipment.typeInfo[indexOf][1] == Equipment.typeInfo[i][1]) {
                members = TextUtil.append(members, indexOf);
            }
        }
        return members;
    }

    /**
     * Seven stat values indexed by stat code; applyTemplate adds the row's bonuses into them, and
     * each getBonusOfType method reads one slot.
     */
    short[] attrValues;
    /**
     * Per socket a list of [stat, value] entries, or null when empty; applyTemplate creates it
     * with the same length as gemIds.
     */
    int[][][] gems;
    /**
     * Item id of the gem in each socket, 0 when empty; setGem hands this id back to ItemTable on
     * replacement.
     */
    short[] gemIds;
    /**
     * Party member id passed to GameData.findPartyMember; nonzero adds an owner line in describe.
     */
    byte owner;
    short level;
    boolean setComplete;
    Animation animation;
}
