import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Equipment
{
    private static String[] iconPaths;
    private static byte[][] iconOffsets;
    static short[] ids;
    public static String[] names;
    public static byte[] tiers;
    static String[] categoryNames = {"武器", "帽子", "衣服", "鞋子", "项链", "戒指"};
    public static byte[][] typeInfo;
    private static short[][][] attrBonuses;
    private static String[] extraTexts;
    private static short[] prices;
    private static short[] sellPrices;
    private static int[][][] requirements;
    public static short[][] craftMaterials;
    public static short[][][] upgradeEffects;
    private static byte[][] gridSizes;
    public static short[][] setBonuses;
    public static byte[][] extraSlots;
    public static String[] sourceNames;
    boolean requirementsEnabled = true;
    private static byte[][] applicableClasses;
    public short itemId;
    public int uid;
    private static int nextUid = 1;

    /**
     * Returns the value of the last type-1 requirement, or 0 when the item is unknown or has none.
     */
    public static int getRequiredLevel(final Equipment equipment) {
        int n = 0;
        final short indexOf;
        if ((indexOf = indexOf(equipment.itemId)) >= 0 && Equipment.requirements[indexOf] != null) {
            final int[][] array = Equipment.requirements[indexOf];
            for (int n3 = 0; n3 < array.length; ++n3) {
                final byte b = (byte)(array[n3])[0];
                if (b == 1) {
                    n = (array[n3])[1];
                }
            }
        }
        return n;
    }

    /**
     * The int counter is cast to short, so values above 32767 wrap: the 32768th call returns
     * -32768. The counter starts at 1 and is not written by save.
     */
    public static short allocateUid() {
        return (short)Equipment.nextUid++;
    }

    public Equipment() {
        this.uid = allocateUid();
        this.attrValues = new short[7];
    }

    /**
     * Builds an item without its template: attributes stay zero, there are no gem slots, and level
     * is 1.
     */
    public Equipment(final int itemId, final byte b) {
        loadTable();
        this.itemId = (short)itemId;
        this.uid = allocateUid();
        this.attrValues = new short[7];
        this.level = 1;
    }

    public Equipment(final int n) {
        loadTable();
        this.itemId = (short)n;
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
        if (Equipment.typeInfo[indexOf][0] == 3) {
            this.level = 1;
        }
        if (this.attrValues != null) {
            final short[][] array = Equipment.attrBonuses[indexOf];
            for (byte b = 0; array != null && b < array.length; ++b) {
                final short n = array[b][0];
                final short n2 = array[b][1];
                // Uses += so repeated stat rows sum. Each stat index must lie in 0..6 to fit the
                // 7-slot array.
                this.attrValues[n] += n2;
            }
        }
        final int randomInRange;
        // The slot count is rolled between the two gemSlotRange bounds. A roll of 0 leaves gems and
        // gemIds null, which makes setGem do nothing. Both arrays always get the same length.
        if ((randomInRange = UiRenderer.randomInRange(Equipment.gridSizes[indexOf][0], Equipment.gridSizes[indexOf][1])) > 0) {
            this.gems = new int[randomInRange][][];
            this.gemIds = new short[randomInRange];
        }
        this.bound = false;
    }

    /**
     * Parses the table only while names is null, so clear() forces a reload. Every column array is
     * indexed by row, matching ids. The append-built arrays add onto whatever they already hold,
     * and iconPaths is filled only once.
     */
    public static void loadTable() {
        try {
           if (Equipment.names == null) {
                final String s;
                final String[][] parseTable = TextUtil.parseRows(s = TextUtil.readText("/data/equip.txt"), "equip:", "end", null, "\t");
                String[][] key_values = TextUtil.parseKeyValues(s, "iconPath:", "end", "=");
                if (key_values != null && Equipment.iconPaths == null) {
                    for (int i = 0; i < key_values.length; ++i) {
                        Equipment.iconPaths = TextUtil.append(Equipment.iconPaths, key_values[i][0]);
                        final byte[] iconOffsets = { TextUtil.parseByte(key_values[i][1]), TextUtil.parseByte(key_values[i][2]) };
                        Equipment.iconOffsets = TextUtil.append(Equipment.iconOffsets, iconOffsets);
                    }	
                }
				
                TextUtil.scanSection(s, "equippro:", "end", "=");
                
                if (parseTable != null) {
                	Equipment.attrBonuses = new short[parseTable.length][][];
                    Equipment.requirements = new int[parseTable.length][][];
                    Equipment.craftMaterials = new short[parseTable.length][];
                    Equipment.upgradeEffects = new short[parseTable.length][][];
                    Equipment.gridSizes = new byte[parseTable.length][];
                    Equipment.applicableClasses = new byte[parseTable.length][];
                    Equipment.extraSlots = new byte[parseTable.length][];
                    
                    for (short j = 0; j < parseTable.length; ++j) {
                        Equipment.ids = TextUtil.append(Equipment.ids, TextUtil.parseShort(parseTable[j][0]));
                        Equipment.names = TextUtil.append(Equipment.names, parseTable[j][1]);
                        Equipment.tiers = TextUtil.append(Equipment.tiers, TextUtil.parseByte(parseTable[j][2]));
                        Equipment.typeInfo = TextUtil.append(Equipment.typeInfo, TextUtil.parseByteList(parseTable[j][3], ","));
                        // Bonuses are parsed only when the type column is neither "-1" nor "0".
                        // Otherwise the row stays null, which applyTemplate's loop accepts.
                        if (!parseTable[j][3].equals("-1") && !parseTable[j][3].equals("0")) {
                            Equipment.attrBonuses[j] = TextUtil.parseShortGrid(parseTable[j][4], "|", ",");
                        }
                        Equipment.extraTexts = TextUtil.append(Equipment.extraTexts, parseTable[j][5]);
                        
                        Equipment.prices = TextUtil.append(Equipment.prices, TextUtil.parseShort(parseTable[j][6]));
                        Equipment.sellPrices = TextUtil.append(Equipment.sellPrices, TextUtil.parseShort(parseTable[j][7]));
                        // "0" means no requirements. The null row is checked by getRequiredLevel,
                        // canEquip and describe.
                        if (!parseTable[j][8].equals("0")) {
                            Equipment.requirements[j] = TextUtil.parseIntGrid(parseTable[j][8], "|", ",");
                        }
                        Equipment.craftMaterials[j] = TextUtil.parseShorts(parseTable[j][9], ",");                     
                        Equipment.upgradeEffects[j] = TextUtil.parseShortGrid(parseTable[j][10], "|", ",");
                        Equipment.gridSizes[j] = TextUtil.parseByteList(parseTable[j][11], ",");                   
                        Equipment.setBonuses = TextUtil.append(Equipment.setBonuses, TextUtil.parseShorts(parseTable[j][12], ","));
                        Equipment.sourceNames = TextUtil.append(Equipment.sourceNames, parseTable[j][13]);
                        // The class and extra-slot columns are optional. Shorter rows leave those
                        // entries null.
                        if (parseTable[j].length >= 15) {
                            Equipment.applicableClasses[j] = TextUtil.parseByteList(parseTable[j][14], ",");
                        }
                        if (parseTable[j].length >= 16) {
                            Equipment.extraSlots[j] = TextUtil.parseByteList(parseTable[j][15], ",");
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan that loads the table on first use. Ids of 0 or less return -1 without scanning,
     * and for duplicate ids the first row wins.
     */
    public static short indexOf(final int n) {
        if (Equipment.ids == null) {
            loadTable();
        }
        short n2 = -1;
        for (short n3 = 0; n > 0 && Equipment.ids != null && n3 < Equipment.ids.length; ++n3) {
            if (Equipment.ids[n3] == n) {
                n2 = n3;
                break;
            }
        }
        return n2;
    }

    /**
     * Adds the stored stat-2 value to every positive stat-2 gem entry. A unit of kind 5 gets an
     * extra half of each gem, rounded down: a gem worth 7 adds 7 + 3 = 10. Non-null slots must
     * hold non-null entries.
     */
    public final int getBonusOfType2(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[2];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 2 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 3.
     */
    public final int getBonusOfType3(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[3];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 3 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 0.
     */
    public final int getBonusOfType0(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[0];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 0 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 1.
     */
    public final int getBonusOfType1(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[1];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 1 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 5.
     */
    public final int getBonusOfType5(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[5];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 5 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 6.
     */
    public final int getBonusOfType6(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[6];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 6 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same rule as getBonusOfType2, for stat 4.
     */
    public final int getBonusOfType4(final BattleUnit battleUnit) {
        int n = 0;
        n += this.attrValues[4];
        for (byte b = 0; this.gems != null && b < this.gems.length; ++b) {
            for (byte b2 = 0; this.gems[b] != null && b2 < this.gems[b].length; ++b2) {
                if (this.gems[b][b2][0] == 4 && this.gems[b][b2][1] > 0) {
                    final int gemValue = this.gems[b][b2][1];
                    n += gemValue;
                    if (battleUnit != null && battleUnit.id == 5) {
                        n += gemValue / 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * With a scroll bar, each line is added to it and the returned string keeps the header plus
     * any type-2 requirement text. Without one, every part is appended to the returned string.
     * itemId must exist in the table, because a -1 index throws at the first lookup.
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
        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.activeEvent != null && GameCanvas.instance.scene.activeEvent.mode == 3) {
            if (scrollBar != null) {
                scrollBar.addLine(sb.toString(), null, 0);
            }
        }
        else if (scrollBar != null) {
            scrollBar.addLine(sb.toString(), null, 0);
        }
        String string = null;
        // in the equipment shop (mode 3) the template bonuses are listed, not the rolled values
        if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.activeEvent != null && GameCanvas.instance.scene.activeEvent.mode == 3) {
            short n2 = 0;
            short n3 = 0;
            short[][] array = Equipment.attrBonuses[indexOf];
            for (byte b2 = 0; array != null && b2 < array.length; ++b2) {
                n2 = array[b2][0];
                if ((n3 = array[b2][1]) != 0) {
                    if (n3 > 0) {
                        string = BattleUnit.statNames[n2] + "+" + n3;
                    }
                    else {
                        string = BattleUnit.statNames[n2] + "" + n3;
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
            for (byte b3 = 0; this.attrValues != null && b3 < this.attrValues.length; ++b3) {
                if (this.attrValues[b3] != 0) {
                    if (this.attrValues[b3] > 0) {
                        string = BattleUnit.statNames[b3] + "+" + this.attrValues[b3];
                    }
                    else {
                        string = BattleUnit.statNames[b3] + "" + this.attrValues[b3];
                    }
                    if (scrollBar != null) {
                        scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                    }
                    else {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                }
            }
            if (Equipment.typeInfo[indexOf][0] == 2) {
                final String text = "套装属性：";
                if (scrollBar != null) {
                    scrollBar.addLine("<0xffffff-0x000000> " + text + "</>", null, 0);
                }
                else {
                    sb.append("<0xffffff-0x000000>，" + text + "</>");
                }
                short n4 = 0;
                short n5 = 0;
                // Each call rescans the whole table. Every member of the set, including this item,
                // contributes its own setBonuses row.
                for (byte n6 = 0; findSetMembers(indexOf) != null && n6 < findSetMembers(indexOf).length; ++n6) {
                    n4 = Equipment.setBonuses[findSetMembers(indexOf)[n6]][0];
                    final String bonusText;
                    if ((n5 = Equipment.setBonuses[findSetMembers(indexOf)[n6]][1]) > 0) {
                        bonusText = BattleUnit.statNames[n4] + "+" + n5;
                    }
                    else {
                        bonusText = BattleUnit.statNames[n4] + "" + n5;
                    }
                    // set bonuses are greyed out until the set is complete
                    if (this.bound) {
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
        final byte[] applicableClasses = this.getApplicableClasses();
        for (byte b4 = 0; applicableClasses != null && b4 < applicableClasses.length; ++b4) {
            final short n7;
            if ((n7 = GameData.findRoleIndex(applicableClasses[b4])) >= 0) {
                string = "适用于：" + GameData.roleNames[n7];
            }
            else {
                string = "适用于所有人";
            }
            if (scrollBar != null) {
                // The owner line is repeated once for each applicable class entry.
                if (this.owner != 0) {
                    scrollBar.addLine("<0xffffff-0x000000> " + GameData.findPartyMember((short)this.owner).name + "拥有</>", null, 0);
                }
                scrollBar.addLine("<0xffffff-0x000000>" + string + "</>", null, 0);
            }
            else {
                sb.append("<0xffffff-0x000000>，" + string + "</>");
            }
        }
        if (this.requirementsEnabled && indexOf >= 0 && Equipment.requirements != null && Equipment.requirements[indexOf] != null) {
            string = "装备需求：";
            if (scrollBar != null) {
                scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
            }
            else {
                sb.append("<0xffffff-0x000000>，" + string + "</>");
            }
            final int[][] array2 = Equipment.requirements[indexOf];
            for (int i = 0; i < array2.length; ++i) {
                string = "";
                final byte b5 = (byte)array2[i][0];
                if (b5 == 1) {
                    string = "人物等级" + array2[i][1];
                }
                else if (b5 == 3) {
                    string = "声望" + array2[i][1];
                }
                // Only requirement types 1 and 3 get a label. Type 2 produces an empty string and
                // is sent to the buffer, not the scroll bar.
                if (scrollBar != null && b5 != 2) {
                    scrollBar.addLine("<0xffffff-0x000000> " + string + "</>", null, 0);
                }
                else {
                    if (i != array2.length - 1) {
                        sb.append("<0xffffff-0x000000>，" + string + "</>");
                    }
                    else {
                        sb.append(string);
                    }
                }
            }
        }
        if (GameCanvas.instance.scene == null || GameCanvas.instance.scene.activeEvent == null || GameCanvas.instance.scene.activeEvent.mode != 3) {
            for (byte b6 = 0; this.gems != null && b6 < this.gems.length; ++b6) {
                if (this.gems[b6] != null) {
                    for (byte b7 = 0; b7 < this.gems[b6].length; ++b7) {
                        if (this.gems[b6][b7] != null && this.gems[b6][b7][1] > 0) {
                            string = BattleUnit.statNames[this.gems[b6][b7][0]] + "+" + this.gems[b6][b7][1];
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
            // "0" in the extra text column means there is nothing to show.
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

    public final byte getTier() {
        byte b = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            b = Equipment.tiers[indexOf];
        }
        return b;
    }

    /**
     * Only type-1 requirements are checked, against attributes[0], and other types always pass.
     * When requirements are disabled the result is always true. battleUnit must be non-null
     * whenever a type-1 requirement exists.
     */
    public final boolean canEquip(final BattleUnit battleUnit) {
        boolean b2 = true;
        if (this.requirementsEnabled) {
            check: {
                final short indexOf;
                if ((indexOf = indexOf(this.itemId)) >= 0 && Equipment.requirements != null && Equipment.requirements[indexOf] != null) {
                    final int[][] array = Equipment.requirements[indexOf];
                    for (int n = 0; n < array.length; ++n) {
                        final byte b3 = (byte)array[n][0];
                        if (b3 == 1 && battleUnit.attributes[0] < array[n][1]) {
                            b2 = false;
                            break check;
                        }
                    }
                }
            }
        }
        return b2;
    }

    public final short getPrice() {
        short n = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            n = Equipment.prices[indexOf];
        }
        return n;
    }

    /**
     * After the feature flag is set, half the sell price, rounded down, is added: 41 becomes 41 +
     * 20 = 61.
     */
    public final short getSellPrice() {
        short n = 0;
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0) {
            n = Equipment.sellPrices[indexOf];
            if (ShopScreen.featureUnlockedD) {
                n += (short)(n / 2);
            }
        }
        return n;
    }

    /**
     * Icon indexes are 1-based, and 0 or a negative index gives null.
     */
    public static Image getIcon(final int i) {
        Image image = null;
        if (Equipment.iconPaths != null && i > 0) {
            image = ImageLoader.load(Equipment.iconPaths[i - 1], 0);
        }
        return image;
    }

    /**
     * Always returns a new array, and {0, 0} when the table is missing or the index is below 1.
     */
    public static byte[] getIconOffsets(final int j) {
        final byte[] array = { 0, 0 };
        if (Equipment.iconOffsets != null && j > 0) {
            array[0] = Equipment.iconOffsets[j - 1][0];
            array[1] = Equipment.iconOffsets[j - 1][1];
        }
        return array;
    }

    /**
     * Nulling names and ids makes the next loadTable or indexOf reload. The other tables keep
     * their contents.
     */
    public static void clear() {
        Equipment.tiers = null;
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
            if (this.attrValues != null) {
                dataOutputStream.writeByte(this.attrValues.length);
                for (byte b = 0; b < this.attrValues.length; ++b) {
                    dataOutputStream.writeShort(this.attrValues[b]);
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            if (this.gemIds != null) {
                dataOutputStream.writeByte(this.gemIds.length);
                for (byte b2 = 0; b2 < this.gemIds.length; ++b2) {
                    dataOutputStream.writeShort(this.gemIds[b2]);
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            if (this.gems != null) {
                dataOutputStream.writeByte(this.gems.length);
                for (byte b3 = 0; b3 < this.gems.length; ++b3) {
                    if (this.gems[b3] != null) {
                        dataOutputStream.writeByte(this.gems[b3].length);
                        for (byte b4 = 0; b4 < this.gems[b3].length; ++b4) {
                            if (this.gems[b3][b4] != null) {
                                dataOutputStream.writeByte(this.gems[b3][b4].length);
                                for (byte b5 = 0; b5 < this.gems[b3][b4].length; ++b5) {
                                    dataOutputStream.writeInt(this.gems[b3][b4][b5]);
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
            dataOutputStream.writeBoolean(this.requirementsEnabled);
            dataOutputStream.writeShort(this.level);
            dataOutputStream.writeBoolean(this.bound);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the layout written by save, but starts at the attribute count. The itemId short that
     * save writes first must be read by the caller beforehand.
     */
    public final void load(final DataInputStream dataInputStream) {
        try {
            byte b = 0;
            // A count of 0 leaves the field as it was, such as the 7-slot attrValues from the
            // constructor. Counts are signed bytes, so only 1 to 127 produce an array.
            if ((b = dataInputStream.readByte()) > 0) {
                this.attrValues = new short[b];
                for (byte b2 = 0; b2 < this.attrValues.length; ++b2) {
                    this.attrValues[b2] = dataInputStream.readShort();
                }
            }
            if ((b = dataInputStream.readByte()) > 0) {
                this.gemIds = new short[b];
                for (byte b3 = 0; b3 < this.gemIds.length; ++b3) {
                    this.gemIds[b3] = dataInputStream.readShort();
                }
            }
            if ((b = dataInputStream.readByte()) > 0) {
                this.gems = new int[b][][];
                for (byte b4 = 0; b4 < this.gems.length; ++b4) {
                    if ((b = dataInputStream.readByte()) > 0) {
                        this.gems[b4] = new int[b][];
                        for (byte b5 = 0; b5 < this.gems[b4].length; ++b5) {
                            if ((b = dataInputStream.readByte()) > 0) {
                                this.gems[b4][b5] = new int[b];
                                for (byte b6 = 0; b6 < this.gems[b4][b5].length; ++b6) {
                                    this.gems[b4][b5][b6] = dataInputStream.readInt();
                                }
                            }
                        }
                    }
                }
            }
            this.requirementsEnabled = dataInputStream.readBoolean();
            this.level = dataInputStream.readShort();
            this.bound = dataInputStream.readBoolean();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for unknown ids or rows without the class column.
     */
    public final byte[] getApplicableClasses() {
        final short indexOf;
        if ((indexOf = indexOf(this.itemId)) >= 0 && Equipment.applicableClasses != null) {
            return Equipment.applicableClasses[indexOf];
        }
        return null;
    }

    /**
     * A positive id rebuilds the slot from that item's entries as {stat, value} rows, releases the
     * previous gem id (even 0) and acquires the new one. An id of 0 or less empties the slot. The
     * slot index must be below the rolled slot count.
     */
    public final void setGem(final int n, final int n2) {
        if (this.gems != null && this.gemIds != null) {
            if (n2 > 0) {
                this.gems[n] = null;
                final int[][] entries;
                if ((entries = ItemTable.getEffects(n2)) != null) {
                    for (byte b = 0; b < entries.length; ++b) {
                        final int n3 = entries[b][1];
                        final int n4 = entries[b][2];
                        this.gems[n] = TextUtil.append(this.gems[n], new int[] { n3, n4 });
                    }
                }
                ItemTable.releaseItem(this.gemIds[n], 1);
                this.gemIds[n] = (short)n2;
                ItemTable.remove(n2, 1);
            }
            else {
                this.gems[n] = null;
                ItemTable.releaseItem(this.gemIds[n], 1);
                this.gemIds[n] = 0;
            }
        }
    }

    /**
     * Returns the row indexes of every type-2 item whose second type byte matches row i's,
     * including row i itself, or null when none match.
     */
    private static int[] findSetMembers(final int i) {
        int[] array = null;
        for (short n = 0; Equipment.ids != null && n < Equipment.ids.length; ++n) {
            final short indexOf = indexOf(Equipment.ids[n]);
            if (Equipment.typeInfo[indexOf][0] == 2 && Equipment.typeInfo[indexOf][1] == Equipment.typeInfo[i][1]) {
                array = TextUtil.append(array, indexOf);
            }
        }
        return array;
    }

    short[] attrValues;
    int[][][] gems;
    short[] gemIds;
    byte owner;
    short level;
    boolean bound;
    Animation animation;
}
