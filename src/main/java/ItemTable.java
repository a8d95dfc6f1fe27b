import java.io.DataInputStream;

/**
 * The item table (statics) and one stack of the item bag (an instance; the bag itself is
 * GameData.bagItems).
 *
 * The table is read from /data/item.txt, section "item:" ... "end", one item per line, cells
 * separated by TAB (as in equip.txt and sk.txt). Every row needs all 11 cells:
 *   0 id           short > 0
 *   1 name
 *   2 type         byte: 1 usable, 5 gem (socketed into equipment), 4 and 7 special (not sold)
 *   3 use on       byte: 1 heroes, 2 monsters, 0 not usable in battle (getItemKind)
 *   4 scope        byte: 1 single target, 2 all targets (getItemSubKind)
 *   5 consumed     byte: 1 = one is taken from the bag on use (flags)
 *   6 price        buy price in silver
 *   7 sell price   short; 0 or less = cannot be sold
 *   8 icon         "sheet,frame": 1-based line of equip.txt's iconPath: list, 1-based frame; 0 = none
 *   9 effects      "code,a,b|code,a,b" (GameData.useItem: 1 heal HP a+max*b%, 2 the same for MP,
 *                  3 revive at a%, 4 learn skill a, 5 add b to stat a; gems: stat a, value b);
 *                  0 = none. A usable item (use on 1, scope 1) needs at least one row.
 *  10 description
 * Example row: 1	金创药	1	1	1	1	50	25	1,1	1,100,0	恢复100点生命
 * As with the other tables, no cell inside the section may contain the text "end".
 */
public final class ItemTable {
    static short[] ids;
    static String[] names;
    static String[] descriptions;
    static byte[] types;
    static byte[] useKinds;
    static byte[] useScopes;
    static byte[] flags;
    static int[] prices;
    static short[] sellPrices;
    static short[][] iconInfo;
    static int[][][] effects;

    short itemId;
    int count;
    int usedCount;

    public ItemTable(int id) {
        this.itemId = (short) id;
    }

    /**
     * Loads the table once; later calls do nothing until clear().
     */
    public static void init() {
        if (ids != null) {
            return;
        }
        String[][] rows = TextUtil.parseRows(TextUtil.readText("/data/item.txt"), "item:", "end", null, "\t");
        if (rows == null) {
            return;
        }
        int n = rows.length;
        short[] rowIds = new short[n];
        names = new String[n];
        descriptions = new String[n];
        types = new byte[n];
        useKinds = new byte[n];
        useScopes = new byte[n];
        flags = new byte[n];
        prices = new int[n];
        sellPrices = new short[n];
        iconInfo = new short[n][];
        effects = new int[n][][];
        for (int i = 0; i < n; ++i) {
            String[] row = rows[i];
            rowIds[i] = TextUtil.parseShort(row[0]);
            names[i] = row[1];
            types[i] = TextUtil.parseByte(row[2]);
            useKinds[i] = TextUtil.parseByte(row[3]);
            useScopes[i] = TextUtil.parseByte(row[4]);
            flags[i] = TextUtil.parseByte(row[5]);
            prices[i] = Integer.parseInt(row[6].trim());
            sellPrices[i] = TextUtil.parseShort(row[7]);
            if (!row[8].trim().equals("0")) {
                iconInfo[i] = TextUtil.parseShorts(row[8], ",");
            }
            if (!row[9].trim().equals("0")) {
                effects[i] = TextUtil.parseIntGrid(row[9], "|", ",");
            }
            descriptions[i] = row[10];
        }
        ids = rowIds;
    }

    /**
     * Drops the table; the next lookup loads it again. The bag is left alone.
     */
    public static void clear() {
        ids = null;
        names = null;
        descriptions = null;
        types = null;
        useKinds = null;
        useScopes = null;
        flags = null;
        prices = null;
        sellPrices = null;
        iconInfo = null;
        effects = null;
    }

    /**
     * Table row of the item, or -1 for an unknown id.
     */
    public static short indexOf(int id) {
        init();
        for (short i = 0; ids != null && i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static int getItemKind(int id) {
        short idx = indexOf(id);
        return idx < 0 ? 0 : useKinds[idx];
    }

    public static int getItemSubKind(int id) {
        short idx = indexOf(id);
        return idx < 0 ? 0 : useScopes[idx];
    }

    /**
     * Effect rows {code, a, b} of the item, or null when it has none.
     */
    public static int[][] getEffects(int id) {
        short idx = indexOf(id);
        return idx < 0 ? null : effects[idx];
    }

    public static int price(int id) {
        short idx = indexOf(id);
        return idx < 0 ? 0 : prices[idx];
    }

    /**
     * Number of this item in the bag.
     */
    public static short countOf(int id) {
        int total = 0;
        for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; ++i) {
            if (GameData.bagItems[i].itemId == id) {
                total += GameData.bagItems[i].count;
            }
        }
        return (short) total;
    }

    /**
     * Bag slots in use: one per stack.
     */
    public static int usedSlots() {
        return GameData.bagItems == null ? 0 : GameData.bagItems.length;
    }

    /**
     * Puts n of the item into the bag, on its stack or on a new one.
     */
    public static void add(int id, int n) {
        if (id <= 0 || n <= 0) {
            return;
        }
        for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; ++i) {
            if (GameData.bagItems[i].itemId == id) {
                GameData.bagItems[i].count += n;
                return;
            }
        }
        ItemTable stack = new ItemTable(id);
        stack.count = n;
        GameData.bagItems = append(GameData.bagItems, stack);
    }

    /**
     * Takes n of the item from the bag; a stack that runs out leaves the bag.
     */
    public static void remove(int id, int n) {
        for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; ++i) {
            if (GameData.bagItems[i].itemId == id) {
                GameData.bagItems[i].count -= n;
                if (GameData.bagItems[i].count <= 0) {
                    removeItem(id);
                }
                return;
            }
        }
    }

    /**
     * Drops the whole stack of the item from the bag.
     */
    public static void removeItem(int id) {
        if (GameData.bagItems == null) {
            return;
        }
        int kept = 0;
        for (int i = 0; i < GameData.bagItems.length; ++i) {
            if (GameData.bagItems[i].itemId != id) {
                ++kept;
            }
        }
        ItemTable[] bag = new ItemTable[kept];
        kept = 0;
        for (int i = 0; i < GameData.bagItems.length; ++i) {
            if (GameData.bagItems[i].itemId != id) {
                bag[kept++] = GameData.bagItems[i];
            }
        }
        GameData.bagItems = bag;
    }

    /**
     * A gem taken out of a socket goes back to the bag; id 0 (an empty socket) is ignored.
     */
    public static void releaseItem(int id, int n) {
        if (id > 0) {
            add(id, n);
        }
    }

    /**
     * Uses up n of an item whose consumed flag is set.
     */
    public static void consume(int id, int n) {
        remove(id, n);
    }

    /**
     * Puts a reward stack into the bag.
     */
    public static void addStack(ItemTable stack) {
        if (stack != null) {
            add(stack.itemId, stack.count);
        }
    }

    public static ItemTable[] append(ItemTable[] items, ItemTable item) {
        int n = items == null ? 0 : items.length;
        ItemTable[] result = new ItemTable[n + 1];
        if (n > 0) {
            System.arraycopy(items, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    /**
     * Sell price of one item of this stack; 0 for an unknown id.
     */
    public final short sellPrice() {
        short idx = indexOf(this.itemId);
        return idx < 0 ? 0 : sellPrices[idx];
    }

    public final short getAmount() {
        return (short) this.count;
    }

    /**
     * Reads the count; the caller has already read the id (GameData.readGameState).
     */
    public final void load(DataInputStream stream) {
        try {
            this.count = stream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
