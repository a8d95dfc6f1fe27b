/*
 * Runs an in-game shop whose catalogue, prices, bonus silver and lottery prizes come from a text
 * config, and whose purchases change static flags and counters kept in a record of their own.
 * loadConfig parses the config and refreshShopItems lists the rows of the current category.
 * onKeyPressed and paint follow state 0 for the list, 1 for a description, 2 for a result and 3
 * for the payment dialog. A chosen product passes through openPurchase, then either
 * showPurchasePrompt and onPurchaseResult or a direct confirm, and ends in completePurchase, which
 * applies the effect, autosaves and calls saveState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold the bought effects shared by every ShopScreen instance and written by
 * saveState; instance fields only describe the current visit: config tables, selection, panels and
 * the price of the pending purchase.
 */
public final class ShopScreen implements Callback
{
    /** 商店显示状态 (0:列表, 1:说明, 2:购买成功结果, 3:支付) */
    byte state;
    /** 退出或购买后交给游戏的状态，6 表示在商店内购买 */
    byte buyMode;
    /** 额外显示的文字说明内容，不为空时代替说明栏文字 */
    String extraText;
    /** 购买后加入已拥有列表的物品ID */
    static short pendingItemId;
    /** 商店菜单数据 */
    private String[][] menuItems;
    /** 说明栏文字内容 */
    private String[] notes;
    /** 购买数量 */
    private short[] buyCounts;
    /** 商品购买价格数据 (0:货币类型 1:计费 2:银两; 1:价格) */
    private int[][] buyPrices;
    /** 购买获赠钱数 */
    private short[] giveMoney;
    /** 当前类别的商品数据 */
    private String[][] shopItems;
    /** 选中的物品 */
    private short selectedIndex;
    /** 选中的商品类别ID */
    private short currentCategory;
    /** 选中商品在菜单数据中的下标 */
    private short itemIndex;
    /** 主区域左边距 */
    private short marginX;
    /** 主区域上边距 */
    private short marginY;
    /** 主区域宽度 */
    private short contentWidth;
    /** 主区域高度 */
    private short contentHeight;
    /** 说明文字框 */
    private ScrollBar notePanel;
    /** 购买成功后的提示文字框 */
    private ScrollBar resultPanel;
    /** 累计支付金额 */
    static int totalSpent;
    /** 战斗经验倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)*/
    static short[] battleExp = {0, 0, 1};
    /** 战斗掉落倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)*/
    static short[] dropStats = {0, 0, 1};
    /** 是否开启A功能 */
    static boolean featureUnlockedA;
    static byte lineHeight = 40;
    /** 是否开启B功能 */
    static boolean featureUnlockedB;
    /**
     * Stored in the shop record right after featureUnlockedB, so its place in saveState and
     * loadState must stay matched.
     */
    static short savedShort;
    /**出现极品装备的概率加成倍数*/
    static short extraRateLevel;
    /** 是否开启C功能 */
    static boolean featureUnlockedC;
    /** 是否开启D功能 */
    static boolean featureUnlockedD;
    /**
     * IDs collected from pendingItemId whenever item type 22 is bought; completePurchase adds an
     * id only if it is absent, and saveState writes the count followed by each id.
     */
    static short[] ownedItems;
    /** 是否开启E功能 */
    static boolean featureUnlockedE;
    /**
     * Persisted as a single byte after featureUnlockedE; it starts at 1 until loadState replaces
     * it with the stored value.
     */
    static byte saveFlag = 1;

    /**
     * Raised by 3 for each purchase of item type 21 and persisted as a short.
     */
    static short bonusCounter;
    /**
     * Set by buying item type 20; while true the list colours that product as owned and
     * openPurchase refuses to sell it again.
     */
    static boolean featureUnlockedF;
    /**
     * Set by buying item type 24 and persisted with the other purchase flags.
     */
    static boolean flagG;
    /**
     * Number of 聂风珠 charms held; completePurchase increments it for item type 17, and any value
     * above 0 marks the product as owned and blocks another purchase.
     */
    static byte rareCharmCount;
    /**
     * The seven bonus values listed in the 聂风珠 description text that onKeyPressed and openPurchase
     * build, each printed next to BattleUnit.statNames at the same index.
     */
    static final short[] bonusStats = {200, 100, 30, 50, 20, 20, 20};
    /** 当前购买物品类型 */
    byte itemType ;
    /** 各种物品常量表
     *  第一列:物品类型ID
     *  第二列:计费代码
     **/
    static final byte[][] itemTable =
    {
        {0, 2, 2, 1}, {1, 3, 3, 0}, {2, 4, 4, 0}, {3, 13, 13, 4}, {4, 14, 10, 4}, {5, 21, 17, 4}, {6, 22, 17, 4},
        {7, 23, 17, 4}, {8, 6, 6, 3}, {9, 24, 17, 4}, {10, 38, 3, 1}, {11, 25, 17, 4}, {12, 26, 17, 1}, {13, 39, 17, 4},
        {14, 27, 17, 4}, {15, 3, 3, 1}, {16, 25, 17, 4}, {17, 36, 17, 4}, {18, 11, 11, 4}, {19, 15, 15, 1},
        {20, 9, 9, 4}, {21, 28, 17, 1},
        {22, 1, 1, 2}, {23, 1, 1, 2}, {24, 17, 17, 4},
        {25, 10, 17, 4},
        {26, 18, 17, 4},
        {27, 16, 17, 1}, {28, 17, 17, 4}
    };
    /**
     * Kinds recorded in slotKinds for each lottery draw: noneSlot marks a silver prize, itemSlot
     * an item and equipSlot a piece of equipment.
     */
    private byte noneSlot = 0;
    private byte itemSlot = 1;
    private byte equipSlot = 2;
    /**各个奖励的类型*/
    private byte[] slotKinds;
    /**奖励在列表中的序号*/
    private byte[] slotIndexes;
    /**抽奖奖励银两的数据*/
    private short[] ernieMoneyList;
    /**抽奖奖励物品的数据*/
    private short[] ernieItemList;
    /**抽奖奖励装备的数据*/
    private short[] ernieEquipList;
    /**
     * Currency of the pending purchase, taken from column 0 of buyPrices: 1 sends the price to the
     * payment dialog and 2 takes it from GameData.money. Both paint, for the highlighted product,
     * and openPurchase, in buyMode 6, set it.
     */
    byte costType;
    /** 购买价格 */
    int costAmount;
    /** 购买获赠钱数 */
    int giveAmount;
    /** 顶部标题 */
    String title;
    /**飞行动画*/
    private Animation flyPanel;
    /** Resource held for an out-of-shop purchase, released when that purchase fails. */
    Object resource;
    /**
     * Counts how many more times the current flying action replays from frame 0 before paint moves
     * to the next action; starting from 3, each action plays three times.
     */
    private byte flyCountdown = 3;
    /**
     * Screen y of the animation anchor, marginY plus flyOffset, set when openPurchase loads the
     * 聂风珠 animation.
     */
    private short flyY;
    /**飞行动画纵向偏移*/
    private short flyOffset;
    /** 标题绘画纵向偏移 */
    private byte titleY = 11;
    /** 商品列表 */
    private ItemList itemList;

    /**
     * Layout depends on screen size: marginX is 20, or 10 on screens 176 pixels wide or narrower;
     * marginY leaves room for the title with titleY above and below it; and a bottom bar is kept
     * free. For a 240x320 screen and fontHeight 16 this gives marginY 38, contentWidth 200 and
     * contentHeight 320 - 38 - 35 = 247.
     */
    public ShopScreen()
    {
        // 左侧边框宽度
        this.marginX = 20;
        if(GameCanvas.instance.screenWidth <= 176)
        {
            this.marginX = 10;
        }
        // Only an exact screen height of 240 uses the thinner 30-pixel bottom bar; every other
        // height reserves 35.
        int bottomHeight = GameCanvas.instance.screenHeight == 240 ? 30 : 35;
        this.marginY = (short)(titleY + TextUtil.fontHeight + titleY);
        this.contentWidth = (short)(GameCanvas.instance.screenWidth - (this.marginX << 1));
        this.contentHeight = (short)(GameCanvas.instance.screenHeight - this.marginY - bottomHeight);
    }
    // ========== 配置加载 ==========

    public final void loadConfig(String config)
    {
        // With caching turned off, cached images are dropped before the config is read and again
        // after the list is built.
        if(GameConfig.notCaching){
            ImageLoader.clearCache(0);
        }
        // All sections come from this one text. The notes, buyCount, buyPrice and giveMoney
        // sections run in parallel with menuItems: the purchase methods read each of them at
        // itemIndex, the row's position in menuItems. In menuItems, column 0 is the row id, 1 its
        // category, 2 the displayed name, 3 the item type and 4 a value passed to openStore.
        String str = TextUtil.readText(config);
        //商品菜单
        this.menuItems = TextUtil.parseKeyValues(str, "menu:", "end", "=");
        //說明框文字内容
        this.notes = TextUtil.parseSection(str, "note:", "end", "=");
        //購買數量列表
        this.buyCounts = TextUtil.parseShortList(str, "buyCount:", "end", "=");
        //購買需要的費用列表
        this.buyPrices = TextUtil.parseIntTable(str, "buyPrice:", "end", "=");
        //獲贈數量設定列表
        this.giveMoney = TextUtil.parseShortList(str, "giveMoney:", "end", "=");
        ItemTable.init();
        //读取抽奖可获得的银两
        this.ernieMoneyList = TextUtil.parseShortArray(str, "ErnieMoneyList");
        //读取抽奖可获得的物品ID
        this.ernieItemList = TextUtil.parseShortArray(str, "ErnieGetItemList");
        //读取抽奖可获得的装备ID
        this.ernieEquipList = TextUtil.parseShortArray(str, "ErnieGetEquipList");
        // currentCategory is 0 on a new screen, so the first list shows the rows whose column 1 is
        // 0.
        refreshShopItems();
        if(GameConfig.notCaching) {
            ImageLoader.clearCache(0);
        }
    }
    // ========== 数据结构构建 ==========

    private void refreshShopItems()
    {
        Vector matched = new Vector(1, 1);
        for(int i = 0; this.menuItems != null && i < this.menuItems.length; ++i)
        {
            if(TextUtil.parseShort(this.menuItems[i][1]) == this.currentCategory)
            {
                matched.addElement(this.menuItems[i]);
            }
        }
        if(matched.size() > 0)
        {
            this.shopItems = new String[matched.size()][];
            matched.copyInto(this.shopItems);
        }
        rebuildItemList();
    }

    /**
     * Fills itemList with one entry per shopItems row, using the row name and its position as the
     * entry id, and colours products the player already owns or has maxed out. It runs after every
     * category change and when the player leaves the result screen, so the colours follow
     * purchases.
     */
    private void rebuildItemList()
    {
        if (itemList == null) {
            itemList = new ItemList();
        } else {
            itemList.clearItems();
        }
        itemList.displayMode = 0;
        if (shopItems != null) {
            for (short i = 0; i < shopItems.length; i++) {
                // 默认颜色
                int textColor = 0x373737;
                // Rows with fewer than four columns have no item type and stay in the default
                // colour.
                if (shopItems[i].length >= 4) {
                    byte itemType = TextUtil.parseByte(shopItems[i][3]);
                    boolean owned = false;
                    // These checks mirror the refusals in openPurchase: the exp and drop rates
                    // count as owned at 3, the rare-gear bonus and 聂风珠 once their counters are
                    // above 0, and the feature products once their flags are set. Column 0 of
                    // itemTable equals the row number, so itemTable[n][0] is n.
                    if (itemType == itemTable[3][0]) {
                        owned = battleExp[2] >= 3;
                    } else if (itemType == itemTable[4][0]) {
                        owned = dropStats[2] >= 3;
                    } else if (itemType == itemTable[5][0]) {
                        owned = featureUnlockedA;
                    } else if (itemType == itemTable[6][0]) {
                        owned = featureUnlockedB;
                    } else if (itemType == itemTable[9][0]) {
                        owned = extraRateLevel > 0;
                    } else if (itemType == itemTable[11][0]) {
                        owned = featureUnlockedC;
                    } else if (itemType == itemTable[14][0]) {
                        owned = featureUnlockedD;
                    } else if (itemType == itemTable[17][0]) {
                        owned = rareCharmCount > 0;
                    } else if (itemType == itemTable[18][0]) {
                        owned = featureUnlockedE;
                    } else if (itemType == itemTable[20][0]) {
                        owned = featureUnlockedF;
                    }
                    // 已拥有或已达上限的商品另用颜色标出
                    if (owned) {
                        textColor = 0xFF00FF;
                    }
                }
                // 名称 + 颜色
                itemList.addItem(shopItems[i][2], null, 0, 0, 0, i, 1, textColor);
            }
        }
        // 初始选中
        if (itemList.getItemCount() > 0) {
            // The selection ends up as selectedIndex clamped into the new list: with 3 entries and
            // selectedIndex 5 both become 2, and with selectedIndex 1 both stay 1. An empty list
            // leaves selectedIndex untouched.
            itemList.selectedIndex = 0;
            if (selectedIndex >= itemList.getItemCount()) {
                selectedIndex = (short) (itemList.getItemCount() - 1);
            } else {
                itemList.selectedIndex = selectedIndex;
            }
            itemList.selectedIndex = selectedIndex;
        }
    }


// ========== 工具方法 ==========

    private boolean containsItemId(int id)
    {
        for(short i = 0; this.menuItems != null && i < this.menuItems.length; ++i)
        {
            if(TextUtil.parseShort(this.menuItems[i][1]) == id)
            {
                return true;
            }
        }
        return false;
    }

    // ========== 按键处理 ==========

    protected final void onKeyPressed(int keyCode)
    {
        if(GameCanvas.instance.scene.subPageActive)
        {
            if(GameCanvas.instance.scene.buyMoneyPage != null)
            {
                GameCanvas.instance.scene.buyMoneyPage.handleKey(keyCode);
            }
            return;
        }
        // Scroll state is reset on every key that the shop handles itself.
        UiRenderer.resetScrollState();
        if(this.state == 0)
        {
            // Keys 8 and KeyCodes.fire confirm the highlighted row.
            if(keyCode == 8 || keyCode == KeyCodes.fire)
            {
                // itemType stays 0 when the row has no type column.
                this.itemType = 0;
                if(shopItems != null && shopItems[selectedIndex] != null &&
                        shopItems[selectedIndex].length >= 4)
                {
                    this.itemType = TextUtil.parseByte(shopItems[selectedIndex][3]);
                }
                // 道具与装备类商品转到随身店
                if(itemType == itemTable[1][0] || itemType == itemTable[2][0] || itemType == itemTable[15][0])
                {
                    // Type 1 opens the store titled 买道具 and types 2 and 15 open 买装备; column 4 of
                    // the row is passed along, with 6 as the last argument, the same value as
                    // buyMode for in-shop purchases.
                    GameCanvas.instance.scene.openStore(itemType == itemTable[1][0] ? "买道具" : "买装备", TextUtil.parseByte(this.shopItems[selectedIndex][4]),
                               "随身店", (byte)6);
                    return;
                }
                // A row with no children is a product and is bought with buyMode 6, so the result
                // stays inside the shop. A row with children becomes the new category, and the
                // selection restarts at its first entry.
                short categoryId = TextUtil.parseShort(this.shopItems[selectedIndex][0]);
                if(!this.containsItemId(categoryId))
                {
                    buyMode = 6;
                    itemType = TextUtil.parseByte(shopItems[selectedIndex][3]);
                    this.openPurchase(itemType);
                    return;
                }
                this.currentCategory = categoryId;
                this.selectedIndex = 0;
                this.refreshShopItems();
            }
            else if(keyCode == KeyCodes.back)
            {
                // Back climbs one level. Column 1 of the highlighted row is its own category; a
                // value of 0 or below means the top level, so the shop closes and the scene
                // returns to mode 1.
                short parentId;
                if((parentId = TextUtil.parseShort(this.shopItems[this.selectedIndex][1])) <= 0)
                {
                    BattleMenu.activeScreen = null;
                    GameCanvas.instance.scene.paymentDialog = null;
                    GameCanvas.instance.scene.shopScreen = null;
                    GameCanvas.instance.scene.mode = 1;
                    if(GameConfig.notCaching)
                    {
                        BattleMenu.releaseImages();
                        ImageLoader.clearCache(0);
                    }
                    return;
                }
                // Otherwise the parent is the row whose id equals that category, and the parent's
                // own column 1 becomes the category shown, listing the parent with its siblings.
                // The loop does not stop at the first match, so each matching row triggers a
                // refresh and the last one wins; rebuildItemList keeps selectedIndex and clamps
                // it.
                for(int i = 0; this.menuItems != null && i < this.menuItems.length; ++i)
                {
                    if(TextUtil.parseShort(this.menuItems[i][0]) == parentId)
                    {
                        this.currentCategory = TextUtil.parseShort(this.menuItems[i][1]);
                        this.refreshShopItems();
                    }
                }
            }
            else if(keyCode == 1 || keyCode == 6)
            {
                // Keys 1 and 6 move the list, and selectedIndex copies its new position so that
                // paint and the next confirm use it.
                itemList.handleKey(keyCode, true);
                selectedIndex = itemList.selectedIndex;
                return;
            }
        }
        else if(this.state == 1)
        {
            if(keyCode == KeyCodes.back)
            {
                BattleMenu.activeScreen = null;
                // Leaving the description counts as a declined payment. The text "返回" stops
                // onPurchaseResult from showing the failure tip.
                onPurchaseResult(1, "返回");
                return;
            }
            else if(keyCode == 8 || keyCode == KeyCodes.fire)
            {
                // Confirm first scrolls the description: while the note panel is not at its end,
                // the key advances it with code 6, and only a confirm at the end buys.
                if(this.notePanel != null)
                {
                    if(!this.notePanel.isAtEnd())
                    {
                        this.notePanel.handleKey(6);
                        return;
                    }
                    // 银两购买
                    if(this.costType == 2)
                    {
                        // Silver purchases check the balance before completePurchase deducts it.
                        // With too little silver, a dialog offers to buy silver instead and
                        // nothing is spent.
                        if(GameData.money < this.costAmount)
                        {
                            GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                            return;
                        }
                        this.completePurchase();
                        return;
                    }
                    if(this.itemType == itemTable[17][0])
                    {
                        // bonusStats is paired with BattleUnit.statNames by index, so statNames needs at
                        // least bonusStats.length (7) entries. Zero bonuses are skipped.
                        StringBuffer text = new StringBuffer();
                        text.append("龙族秘宝“聂风珠”，召唤可自由翱翔（穿越碰撞，同时不遇敌）");
                        if (bonusStats != null) {
                            text.append("，并附赠超值属性（");
                            for (byte i = 0; i < bonusStats.length; i++) {
                                if (bonusStats[i] > 0) {
                                    text.append(BattleUnit.statNames[i]).append("+").append(bonusStats[i]).append("，");
                                }
                            }
                        }
                        text.append("按9键或点击9标识开启、关闭）");
                        // screenType 0 tells showPurchasePrompt that this callback is a
                        // ShopScreen.
                        showPurchasePrompt(itemType, text.toString(), 0, this, this.costAmount);
                        return;
                    }
                }
            }
            else if(this.notePanel != null)
            {
                // Any other key pressed while the description is shown scrolls it.
                this.notePanel.handleKey(keyCode);
                return;
            }
        }
        else if(state == 2)
        {
            if(keyCode == KeyCodes.back)
            {
                // Leaving the result screen rebuilds the list so that newly owned products take
                // the owned colour, and drops resultPanel so the next in-shop purchase starts with
                // a fresh one.
                rebuildItemList();
                this.state = 0;
                this.resultPanel = null;
                BattleMenu.activeScreen = null;
                return;
            }
            if(this.resultPanel != null)
            {
                this.resultPanel.handleKey(keyCode);
                return;
            }
        }
        else if(state == 3 && GameCanvas.instance.scene.paymentDialog != null)
        {
            // Once paymentDialog has been cleared, keys in state 3 are ignored.
            GameCanvas.instance.scene.paymentDialog.handleKey(keyCode);
        }
    }

    // ========== 绘制 ==========

    public final void paint(Graphics g)
    {
        StringBuffer status = new StringBuffer();
        if(GameCanvas.instance.scene.subPageActive)
        {
            if(GameCanvas.instance.scene.buyMoneyPage != null)
            {
                GameCanvas.instance.scene.buyMoneyPage.paint(g);
            }
            return;
        }
        BattleMenu.drawFrame(g);
        if(this.state == 0)
        {
            // The button bar is hidden while a dialog is up.
            if (!GameCanvas.instance.dialogShown) {
                UiRenderer.drawButtonBar(g, (byte) 0);
            }
            TextUtil.drawText(g, title, (GameCanvas.instance.screenWidth - BattleMenu.titleWidth) >> 1, titleY, 0, BattleMenu.titleColor, Graphics.HCENTER | Graphics.TOP);
            if (itemList != null) {
                // Cell height is one text line plus 2 pixels, and the list fills the content area
                // computed in the constructor.
                itemList.setCellSize(contentWidth, TextUtil.fontHeight + 2);
                itemList.setBounds(marginX, this.marginY, contentWidth, contentHeight);
                itemList.paint(g);
            }

            // itemIndex is refreshed on every paint as the position in menuItems of the row whose
            // id matches the highlighted shop row. openPurchase and completePurchase index notes,
            // buyCounts, buyPrices and giveMoney with it, so a row must have been painted before
            // it is bought.
            for(short i = 0; this.menuItems != null && i < this.menuItems.length; ++i)
            {
                if(TextUtil.parseShort(this.menuItems[i][0]) == TextUtil.parseShort(this.shopItems[this.selectedIndex][0]))
                {
                    this.itemIndex = i;
                    break;
                }
            }
            //购买需要的费用列表
            if (this.buyPrices != null && this.itemIndex < this.buyPrices.length &&
                    !this.containsItemId(TextUtil.parseShort(this.shopItems[this.selectedIndex][0])) && this.buyPrices[this
                            .itemIndex] != null)
            {
                this.costType = (byte)this.buyPrices[this.itemIndex][0];
                this.costAmount = this.buyPrices[this.itemIndex][1];
                if(this.costType == 2)
                {
                    new StringBuffer().append("需花费银两").append(this.costAmount).append("，").toString();
                }
            }

            status.append("<0xb9c6d6>当前有银两：").append(GameData.money).append("</>");
        }
        else if(this.state == 1)
        {
            if (!GameCanvas.instance.dialogShown) {
                UiRenderer.drawButtonBar(g, (byte) 0);
            }
            TextUtil.drawText(g, "说明提示", (GameCanvas.instance.screenWidth - BattleMenu.titleWidth) >> 1, titleY, 0, BattleMenu.titleColor, Graphics.HCENTER | Graphics.TOP);
            int top = this.marginY;
            // The flying animation exists only for 聂风珠; when it is shown, the description is
            // pushed down by flyOffset so that it sits below the animation.
            if(itemType == itemTable[17][0] && flyPanel != null)
            {
                flyPanel.paint(g);
                // One frame advances per paint. At the last frame, the countdown either rewinds
                // the same action to frame 0 or, on its last pass, moves to the next of actions 0
                // to 3 and restarts the count. After action 3 it wraps back to 0.
                if(flyPanel.getFrame() < flyPanel.getFrameCount() - 1)
                {
                    flyPanel.nextFrame(false);
                }
                else
                {
                    if(flyCountdown <= 1)
                    {
                        if(flyPanel.getAction() < 3)
                        {
                            flyPanel.setAction(flyPanel.getAction() + 1);
                        }
                        else
                        {
                            flyPanel.setAction(0);
                        }
                        flyCountdown = 3;
                    }
                    else
                    {
                        --this.flyCountdown;
                        flyPanel.setFrame(0);
                    }
                }
                top += flyOffset;
                if (GameConfig.debug) {
                    flyPanel.drawBoxes(g);
                }
            }
            // openPurchase creates notePanel just before it sets state 1.
            notePanel.setPosition(this.marginX, top);
            this.notePanel.paint(g);
            status.append("<0xb9c6d6>当前有银两：").append(GameData.money).append("</>");
        }
        else if(state == 2)
        {
            UiRenderer.drawButtonBar(g, (byte) 1);
            g.setColor(255);
            TextUtil.drawText(g, "购买成功", (GameCanvas.instance.screenWidth - BattleMenu.titleWidth) >> 1, titleY, 0, BattleMenu.titleColor, Graphics.HCENTER | Graphics.TOP);
            // completePurchase fills resultPanel before it sets state 2.
            this.resultPanel.paint(g);
        }
        else if(state == 3 && GameCanvas.instance.scene.paymentDialog != null)
        {
            GameCanvas.instance.scene.paymentDialog.paint(g);
        }
        String text;
        if(GameCanvas.instance.scene.guide.active)
        {
            text = GameCanvas.instance.scene.guide.text;
        }
        else
        {
            text = status.toString();
        }
        BattleMenu.drawTipBox(g, text, 0, 0, 0, 0, false);
    }

    // ========== 购买完成 ==========

    private static void showMessage(String text)
    {
        GameCanvas.instance.showDialog(text, (byte) 0, 0);
    }

    /**
     * Applies the effect of itemType, which is matched against column 0 of itemTable, then adds
     * the bonus silver, saves, and either closes the shop or shows the result inside it. It is
     * reached from a successful payment, from a silver confirm, or directly when billing is free,
     * so no payment dialog may exist when it runs.
     */
    private void completePurchase()
    {
        // 银两购买时扣除银两
        if(costType == 2)
        {
            // For a silver purchase made from the description, onKeyPressed checks the balance
            // before calling this, so money does not drop below zero on that path.
            GameData.money -= costAmount;
        }
        StringBuffer message = new StringBuffer();
        message.append("购买成功！");
        if(itemType == itemTable[22][0])
        {
            // Item type 22 records pendingItemId once, without duplicates, and resets the scene
            // script to state 0; no closing dialog is shown for this type.
            if (!TextUtil.contains(ownedItems, pendingItemId)) {
                ownedItems = TextUtil.append(ownedItems, pendingItemId);
            }
            GameCanvas.instance.scene.script.setState(0);
        }
        else if(itemType == itemTable[24][0])
        {
            flagG = true;
        }
        else if(itemType == itemTable[21][0])
        {
            bonusCounter = (short)(bonusCounter + 3);
        }
        else if(itemType == itemTable[20][0])
        {
            featureUnlockedF = true;
        }
        else if(itemType == itemTable[28][0])
        {
            // Item type 28 raises baseStatMax and baseStatMin to baseStatCap and baseStatFloor,
            // then resets and refreshes the status panel.
            GameData.baseStatMax = GameData.baseStatCap;
            GameData.baseStatMin = GameData.baseStatFloor;
            GameCanvas.instance.scene.statusPanel.resetPoints();
            GameCanvas.instance.scene.statusPanel.refresh();
        }
        else if(itemType == itemTable[0][0])
        {
            // Item type 0 acts only during a battle: it refills life, attribute 3, and magic,
            // attribute 5, of each hero whose stats are ready, then sets battleState to 1. Outside
            // a battle, only the common steps below apply.
            if(GameCanvas.instance.scene.battle != null)
            {
                // 恢复已入队成员的血量及法力值
                for(byte i = 0; i < GameCanvas.instance.scene.battle.heroUnits.length; ++i)
                {
                    if(GameCanvas.instance.scene.battle.heroUnits[i].statsReady)
                    {
                        GameCanvas.instance.scene.battle.heroUnits[i].attributes[3] = GameCanvas.instance.scene.battle.heroUnits[i].calcLife(GameCanvas.instance.scene.battle.heroUnits[i]);
                        GameCanvas.instance.scene.battle.heroUnits[i].attributes[5] = GameCanvas.instance.scene.battle.heroUnits[i].calcMagic(GameCanvas.instance.scene.battle.heroUnits[i]);
                    }
                }
                BattleScene.battleState = 1;
            }
        }
        else if(itemType == itemTable[27][0])
        {
            // Item type 27 defeats every monster of the current fight; it dereferences
            // scene.battle, so a battle must be running when this type is bought.
            GameCanvas.instance.scene.battle.defeatAllMonsters();
        }
        else if(itemType == itemTable[18][0])
        {
            featureUnlockedE = true;
        }
        else if(itemType != itemTable[25][0] && itemType != itemTable[26][0])
        {
            // Types 25 and 26 skip every effect in this block and get only the bonus silver, the
            // saving and the closing steps.
            if(this.itemType == this.itemTable[3][0])
            {
                // Each exp purchase is counted in battleExp[1], and the rate steps from 1 to 2 to
                // 3 and then stays at 3.
                ++this.battleExp[1];
                if(this.battleExp[2] < 3)
                {
                    ++this.battleExp[2];
                }
                message.append("恭喜！您获得").append(this.battleExp[2]).append("倍战斗经验");
            }
            else if(this.itemType == this.itemTable[4][0])
            {
                ++this.dropStats[1];
                // Unlike the experience rate, the drop rate jumps straight to 3 on the first
                // purchase. ItemList greys the product 夺魄强化、战斗掉率三倍 from 3 on.
                if(this.dropStats[2] < 3)
                {
                    this.dropStats[2] = 3;
                }
                message.append("恭喜！您获得").append(this.dropStats[2]).append("倍战斗掉率");
            }
            else if(this.itemType == this.itemTable[5][0])
            {
                //功能开通
                this.featureUnlockedA = true;
                message.append("（现已开通此功能）");
            }
            else if(this.itemType == this.itemTable[6][0])
            {
                this.featureUnlockedB = true;
                message.append("（现已开通此功能）");
            }
            else if(this.itemType == this.itemTable[9][0])
            {
                // Each level adds 50 percent, so level 1 reads as 50%. openPurchase refuses the
                // product once the level is above 0.
                ++this.extraRateLevel;
                message.append("（已将出现极品装备概率提升了").append(this.extraRateLevel * 50).append("%）");
            }
            else if(this.itemType == this.itemTable[12][0])
            {
                // 随机抽取奖励：约70%物品，23%银两，7%装备
                StringBuffer sb = new StringBuffer("");
                // One prize is drawn per unit of buyCounts for this row, so a count of 5 gives
                // five draws; openPurchase has already checked that the bag has room for that many
                // pieces of equipment.
                byte size = (byte) buyCounts[itemIndex];
                slotKinds = new byte[size];
                slotIndexes = new byte[size];
                sb.append("恭喜您获得");
                for(short i = 0; i < size; ++i)
                {
                    // 随机获取,从1到100
                    int randNum = 100 - Math.abs(GameCanvas.random.nextInt() % 100);
                    // 如果随机数值小于70，那么就视为应该获得物品
                    if(randNum < 70)
                    {
                        this.slotKinds[i] = this.itemSlot;

                        // The same formula picks a 1-based prize index: with 5 items and a
                        // remainder of -2 the index is 3, and element 2 of the list is used. Each
                        // prize list needs at least one entry, or the remainder throws
                        // ArithmeticException.
                        this.slotIndexes[i] = (byte)(this.ernieItemList.length - Math.abs(GameCanvas.random.nextInt() % this.ernieItemList.length));
                        // An item id that ItemTable does not know is left out of the text and not
                        // granted, although the draw still counts.
                        short num = ItemTable.indexOf(this.ernieItemList[this.slotIndexes[i] - 1]);

                        //物品存在时执行获赠
                        if(num >= 0)
                        {
                            sb.append("道具：").append(ItemTable.names[num]).append("1个,");
                            ItemTable.add(this.ernieItemList[this.slotIndexes[i] - 1], 1);
                        }
                    }
                    else if(randNum < 93)
                    {
                        // 如果不小于70，但小于93，则判定获得银两
                        this.slotKinds[i] = this.noneSlot;
                        this.slotIndexes[i] = (byte)(this.ernieMoneyList.length - Math.abs(GameCanvas.random.nextInt() % this.ernieMoneyList.length));
                        sb.append("银两：").append(this.ernieMoneyList[this.slotIndexes[i] - 1]).append(",");
                        GameData.addMoney(this.ernieMoneyList[this.slotIndexes[i] - 1]);
                    }
                    else if(randNum < 100)
                    {
                        // 否则，获得装备
                        this.slotKinds[i] = this.equipSlot;
                        this.slotIndexes[i] = (byte)(this.ernieEquipList.length - Math.abs(GameCanvas.random.nextInt() % this.ernieEquipList.length));
                        // Equipment ids that Equipment.indexOf cannot find are handled the same
                        // way: no text and no grant.
                        short num = Equipment.indexOf(this.ernieEquipList[this.slotIndexes[i] - 1]);

                        //此装备确实实际存在
                        if(num >= 0)
                        {
                            sb.append("装备：").append(Equipment.names[num]).append("1件,");
                            GameData.addEquip(this.ernieEquipList[this.slotIndexes[i] - 1], -1);
                        }
                    }
                }
                message.append(sb.toString());
            }
            else if(this.itemType == this.itemTable[14][0])
            {
                this.featureUnlockedD = true;
                message.append("（现已开通此功能）");
            }
            else if(this.itemType == this.itemTable[17][0])
            {
                //聂风珠
                ++this.rareCharmCount;
                if (GameConfig.touchScreen) {
                    message.append("已获得“聂风珠”，点击9标志开启/关闭");
                } else {
                    message.append("已获得“聂风珠”，按9键开启/关闭");
                }
            }
            else if(this.itemType == this.itemTable[19][0])
            {
                //提升队员等级
                if (this.resultPanel == null)
                {
                    // The panel is created here so that Task.applyStatGain can add each member's
                    // gains before the shared result text is appended.
                    this.resultPanel = new ScrollBar();
                    this.resultPanel.setPosition(this.marginX, this.marginY);
                    this.resultPanel.setSize(this.contentWidth, this.contentHeight);
                }
                // Every ready party member gains buyCounts[itemIndex] levels, attribute 2 is set
                // to the experience required for the new level, and the rage skill level becomes
                // the level, capped at 50, divided by 10. Level 37 gives rage level 3, and level
                // 64 gives 5.
                for (byte i = 0; GameData.party != null && i < GameData.party.length; ++i)
                {
                    if (GameData.party[i].statsReady)
                    {
                        GameData.party[i].attributes[0] += this.buyCounts[this.itemIndex];
                        GameData.party[i].attributes[2] = BattleScene.getRequiredExp(GameData.party[i].attributes[0]);
                        this.resultPanel.addLine("<0xffffff-0x000000>" + ((BattleUnit)GameData.party[i]).name + "</>", null, 255);
                        Task.applyStatGain(GameData.party[i], (byte)this.buyCounts[this.itemIndex], this.resultPanel, 0);
                        int level;
                        if (GameData.party[i].attributes[0] > 50)
                        {
                            level = 50;
                        }
                        else
                        {
                            level = GameData.party[i].attributes[0];
                        }
                        GameData.party[i].rageSkill.level = (byte)(level / 10);
                    }
                }
                GameData.syncParty(GameData.party);
            }
            else if(this.itemType == this.itemTable[20][0])
            {
                this.featureUnlockedF = true;
            }
            else if(this.itemType == this.itemTable[8][0])
            {
                // 银两增加
                GameData.money += this.buyCounts[this.itemIndex];
                message.append("已获得银两 ").append(this.buyCounts[this.itemIndex]);
            }
            else if(this.itemType == this.itemTable[11][0])
            {
                this.featureUnlockedC = true;
                for(byte i = 0; GameData.party != null && i < GameData.party.length; ++i)
                {
                    for(byte j = 0; GameData.party[i] != null && GameData.party[i].skillSet != null && j < GameData.party[i].skillSet.length; ++j)
                    {
                        // Only skills already at their max level get +1. Since C cannot be bought
                        // twice, this runs once. Buying C also unlocks A and B.
                        if(GameData.party[i].skillSet[j] != null && GameData.party[i].skillSet[j].isMaxLevel()
                                && GameData.party[i].skillSet[j].level == GameData.party[i].skillSet[j].maxLevel)
                        {
                            ++GameData.party[i].skillSet[j].level;
                        }
                    }
                }
                GameData.syncParty(GameData.party);
                this.featureUnlockedA = true;
                this.featureUnlockedB = true;
                message.append("（现已开通此功能）");
            }
        }
        // openPurchase sets giveAmount from giveMoney in buyMode 6; in other modes it keeps
        // whatever value the caller gave it.
        if(this.giveAmount > 0)
        {
            // 银两增加
            GameData.addMoney(this.giveAmount);
        }
        if(this.buyMode != 2)
        {
            // "|" is the line separator used by the result panel (resultPanel.addLine). buyMode 2 skips both
            // this autosave and the closing dialog.
            message.append("|已保存到第1个记录，谢谢支持！");
            // 购买后自动保存到第一个记录
            GameData.writeSaveSlot(0);
        }
        //存储购买记录
        saveState();
        // In buyMode 6 the shop stays open and the message goes into resultPanel, split at each
        // "|". In any other mode the shop is removed from the scene and the message is reported in
        // a dialog.
        if(this.buyMode != 6)
        {
            GameCanvas.instance.scene.shopScreen = null;
            if(this.itemType != this.itemTable[22][0] && this.buyMode != 2)
            {
                GameCanvas.instance.showDialog(message.toString(), (byte) 0, 0);
            }
        }
        else
        {
            if(this.resultPanel == null)
            {
                this.resultPanel = new ScrollBar();
                this.resultPanel.setPosition(this.marginX, this.marginY);
                this.resultPanel.setSize(this.contentWidth, this.contentHeight);
            }
            this.resultPanel.addLine("<0xffffff-0x000000>" + message.toString() + "</>", "|", 255);
            this.resultPanel.layout();
            this.state = 2;
        }
        // The scene mode is set to buyMode in every case, so an in-shop purchase leaves the scene
        // in mode 6.
        GameCanvas.instance.scene.mode = this.buyMode;
    }
    //
// ========== 数据保存/读取 ==========
//
    public static void saveState()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // 累计支付金额
            dos.writeInt(totalSpent);
            // 战斗经验倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)
            for(byte i = 0; i < battleExp.length; ++i)
            {
                dos.writeShort(battleExp[i]);
            }
            // 战斗掉落倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)
            for(byte i = 0; i < dropStats.length; ++i)
            {
                dos.writeShort(dropStats[i]);
            }
            // 是否开启A功能
            dos.writeBoolean(featureUnlockedA);
            // 是否开启B功能
            dos.writeBoolean(featureUnlockedB);
            dos.writeShort(savedShort);
            // 极品装备概率加成
            dos.writeShort(extraRateLevel);
            // 是否开启C功能
            dos.writeBoolean(featureUnlockedC);
            // 是否开启D功能
            dos.writeBoolean(featureUnlockedD);
            // Arrays are stored as a short count followed by that many shorts, and a null array is
            // written with a count of 0.
            int ownedItemsLen = ownedItems != null ? ownedItems.length : 0;
            dos.writeShort(ownedItemsLen);
            if(ownedItemsLen > 0)  for(byte i = 0; i < ownedItemsLen; ++i) dos.writeShort(ownedItems[i]);
            // 已有聂风珠数量
            dos.writeByte(rareCharmCount);
            // 是否开启E功能
            dos.writeBoolean(featureUnlockedE);
            dos.writeByte(saveFlag);
            int claimedLen = GiftScreen.claimedRewards != null ? GiftScreen.claimedRewards.length : 0;
            dos.writeShort(claimedLen);
            if(claimedLen > 0)  for(byte i = 0; i < claimedLen; ++i) dos.writeShort(GiftScreen.claimedRewards[i]);
            dos.writeShort(bonusCounter);
            dos.writeBoolean(featureUnlockedF);
            dos.writeBoolean(flagG);

            // 存储购买相关信息
            byte[] data = baos.toByteArray();
            GameData.writeRecord(GameData.smsStoreName, data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores the fields in the order saveState wrote them, and changes nothing when no record
     * exists. A record that ends early throws EOFException, which is caught, so the fields read
     * before the end take stored values and the later ones keep what they had.
     */
    public static void loadState()
    {
        byte[] data = GameData.readRecord(GameData.smsStoreName);
        if(data == null)
        {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            // 累计支付金额
            totalSpent = dis.readInt();
            // 战斗经验倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)
            for(byte i = 0; i < battleExp.length; ++i)
            {
                // battleExp and dropStats are read with their in-memory length of 3, which matches
                // what saveState writes.
                battleExp[i] = dis.readShort();
            }
            // 战斗掉落倍率购买情况(0:开关 ; 1:购买次数 ; 2:倍率)
            for(byte i = 0; i < dropStats.length; ++i)
            {
                dropStats[i] = dis.readShort();
            }
            // 是否开启A功能
            featureUnlockedA = dis.readBoolean();
            // 是否开启B功能
            featureUnlockedB = dis.readBoolean();
            savedShort = dis.readShort();
            // 极品装备概率加成
            extraRateLevel = dis.readShort();
            // 是否开启C功能
            featureUnlockedC = dis.readBoolean();
            // 是否开启D功能
            featureUnlockedD = dis.readBoolean();
            short ownedItemsLen = dis.readShort();
            // A stored length of 0 leaves ownedItems at its current value instead of emptying it.
            // GiftScreen.claimedRewards below is read the same way.
            if(ownedItemsLen > 0) { ownedItems = new short[ownedItemsLen]; for(byte i = 0; i < ownedItemsLen; ++i) ownedItems[i] = dis.readShort(); }
            // 已有聂风珠数量
            rareCharmCount = dis.readByte();
            // 是否开启E功能
            featureUnlockedE = dis.readBoolean();
            saveFlag = dis.readByte();
            short claimedLen = dis.readShort();
            if(claimedLen > 0) { GiftScreen.claimedRewards = new short[claimedLen]; for(byte i = 0; i < claimedLen; ++i) GiftScreen.claimedRewards[i] = dis.readShort(); }
            bonusCounter = dis.readShort();
            featureUnlockedF = dis.readBoolean();
            flagG = dis.readBoolean();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // ========== 购买弹窗 ==========

    public static void showPurchasePrompt(byte itemKind, String description, int screenType, Callback callback, int price)
    {
        if (callback == null) {
            return;
        }
        //免计费时直接发放
        if (Billing.freeMode) {
            // In free mode the grant happens at once and onPurchaseResult is skipped, so totalSpent is
            // not increased. screenType picks the cast: 0 means a ShopScreen, anything else a
            // BuyMoneyPage. A mismatched callback throws ClassCastException.
            if (screenType == 0) {
                //对应为店铺回调
                ((ShopScreen) callback).completePurchase();
                return;
            } else {
                //对应为充值回调
                ((BuyMoneyPage) callback).grantReward();
                return;
            }
        }
        String payCode;
        // The billing code from column 1 is padded to two digits: 3 becomes "03" and 13 stays
        // "13".
        if(itemTable[itemKind][1] < 10)
        {
            payCode = "0" + itemTable[itemKind][1];
        }
        else
        {
            payCode = "" + itemTable[itemKind][1];
        }
        if (GameConfig.touchScreen) {
            // On touch screens, the renderer's background and frame images are released before the
            // payment dialog is created.
            UiRenderer.backImage = null;
            UiRenderer.frameImage = null;
        }
        GameCanvas.instance.scene.paymentDialog = new PaymentDialog(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        // 部分机型使用直接确认模式
        if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6")
                || GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
            GameCanvas.instance.scene.paymentDialog.setDirectMode(true);
        }
        // The dialog receives price times 100 while the text shows price itself: a price of 2
        // passes 200 and reads 需支付2元.
        GameCanvas.instance.scene.paymentDialog.startPurchase(price * 100, payCode, description + "\n需支付" + price + "元", callback);
        // State 3 sends both keys and painting to paymentDialog until onPurchaseResult clears it.
        if (screenType == 0) {
            //对应为店铺回调
            ((ShopScreen) callback).state = 3;
        } else {
            //对应为充值回调
            ((BuyMoneyPage) callback).state = 3;
        }
    }

// ========== Callback 接口 ==========

    public final void onPurchaseResult(int result, String maskText)
    {
        if(result == 0)
        {
            // 支付成功，累计支付金额
            totalSpent += costAmount;
            completePurchase();
        }
        else
        {
            if(buyMode != 6)
            {
                if(GameConfig.notCaching)
                    BattleMenu.releaseImages();
                if(GameCanvas.instance.scene.shopScreen.resource != null)
                {
                    GameCanvas.instance.scene.shopScreen.resource = null;
                    if(GameConfig.notCaching)
                        ImageLoader.clearCache(0);
                }
                GameCanvas.instance.scene.shopScreen = null;
            }
            else
                state = 0;
            GameCanvas.instance.scene.mode = buyMode;
            // Item type 22 resets the script state on failure, just as completePurchase does on
            // success.
            if(itemType == itemTable[22][0])
                GameCanvas.instance.scene.script.setState(0);
            //非主动返回时提示购买失败
            if(!maskText.equals("返回"))
                GameCanvas.instance.showMessage("购买失败", true);
        }
        GameCanvas.instance.scene.paymentDialog = null;
    }


    // ========== 打开购买流程 ==========

    public final void openPurchase(byte itemKind)
    {
        StringBuffer message = new StringBuffer();
        // A non-empty extraText replaces the row's note entirely.
        if (this.extraText != null && !this.extraText.equals("")) {
            //如果不为空，则以此为准
            message.append(this.extraText);
        } else if (this.notes != null && this.itemIndex < this.notes.length && !"".equals(this
                .notes[this.itemIndex])) {
            message.append(this.notes[this.itemIndex]);
        }
        // giveMoney is read only for in-shop purchases.
        if (this.buyMode == 6 && this.giveMoney != null) {
            //獲贈金錢數量設定
            this.giveAmount = this.giveMoney[this.itemIndex];
        }
        if (this.giveAmount > 0)
        {
            message.append("（附送").append(this.giveAmount).append("银两）");
        }
        //个别条件拦截
        if(itemKind == this.itemTable[3][0])
        {
            if(this.battleExp[2] > 1)
            {
                message.append("\n当前拥有").append(this.battleExp[2]).append("倍战斗经验");
            }
            if(this.battleExp[2] >= 3)
            {
                showMessage("您当前有最高的" + this.battleExp[2] + "倍战斗经验，不用再买了！");
                return;
            }
            // The offer is always the next step up: from 1 it offers 2, from 2 it offers 3, and at
            // 3 the purchase is refused above.
            message.append("\n本次购买将获得").append(this.battleExp[2] + 1).append("倍战斗经验");
        }
        else if(itemKind == this.itemTable[4][0])
        {
            if(this.dropStats[2] > 1)
            {
                message.append("\n当前拥有").append(this.dropStats[2]).append("倍战斗掉率");
            }
            if(this.dropStats[2] >= 3)
            {
                showMessage("您当前有最高的" + this.dropStats[2] + "倍战斗掉率，不用再买了！");
                return;
            }
            // The drop offer is always 3, matching completePurchase, which sets the rate straight
            // to 3.
            message.append("\n本次购买将获得").append(3).append("倍战斗掉率");
        }
        else if(itemKind == this.itemTable[5][0])
        {
            if(this.featureUnlockedA)
            {
                showMessage("您已开通此功能，不用再买了！");
                return;
            }
        }
        else if(itemKind == this.itemTable[6][0])
        {
            if(this.featureUnlockedB)
            {
                showMessage("您已开通此功能，不用再买了！");
                return;
            }
        }
        else
        {
            if(itemKind == this.itemTable[8][0])
            {
                //储值
                if(GameCanvas.instance.scene.buyMoneyPage == null)
                {
                    // Buying silver, type 8, hands over to the buy-money page and returns without
                    // touching state or prices.
                    GameCanvas.instance.scene.buyMoneyPage = new BuyMoneyPage();
                }
                GameCanvas.instance.scene.buyMoneyPage.loadRules();
                return;
            }
            if(itemKind == this.itemTable[9][0])
            {
                if(this.extraRateLevel > 0)
                {
                    showMessage("您当前出现极品装备概率提升了" + this.extraRateLevel * 50 + "%，不能再买了！");
                    return;
                }
                // Because any level above 0 is refused, the offer shown is always 50%.
                message.append("（本次购买可将出现极品装备概率提升").append(this.extraRateLevel * 50 + 50).append("%）");
            }
            else if(itemKind == this.itemTable[11][0])
            {
                if(this.featureUnlockedC)
                {
                    showMessage("您已开通此功能。");
                    return;
                }
            }
            else if(itemKind == this.itemTable[14][0])
            {
                if(this.featureUnlockedD)
                {
                    showMessage("您已开通此功能。");
                    return;
                }
            }
            else if(itemKind == this.itemTable[17][0])
            {
                if(this.rareCharmCount > 0)
                {
                    //拥有一颗聂风珠不能再买了
                    showMessage("您已拥有“聂风珠”。");
                    return;
                }
                // The bonus list is added to the description only for in-shop purchases.
                if(this.buyMode == 6)
                {
                    //显示聂风珠附赠属性说明
                    if (bonusStats != null) {
                        message.append("（");
                        for (byte i = 0; i < bonusStats.length; i++) {
                            if (bonusStats[i] > 0) {
                                message.append(BattleUnit.statNames[i]).append("+").append(bonusStats[i]).append("，");
                            }
                        }
                    }
                    message.append("按9键或点击9标识开启、关闭）");
                }
                //屏幕较高时显示飞行动画
                if (GameCanvas.instance.screenHeight > 220) {
                    flyPanel = new Animation();
                    flyPanel.load("/av/rolefly01.av", "/av/pics", 0);
                    //飞行动画纵向偏移
                    flyOffset = 100;
                    flyPanel.setAction(0);
                    flyY = (short) (marginY + flyOffset);
                    flyPanel.setPosition(GameCanvas.instance.screenWidth >> 1, flyY);
                }
            }
            else if(itemKind == this.itemTable[18][0])
            {
                if(this.featureUnlockedE)
                {
                    showMessage("您已开通此功能。");
                    return;
                }
            }
            else if(itemKind == this.itemTable[20][0])
            {
                if(this.featureUnlockedF)
                {
                    showMessage("您已开通此功能。");
                    return;
                }
            }
            else if(itemKind == this.itemTable[12][0])
            {
                // 包裹装备格子空间检测
                if(GameData.countEquipSlots() + this.buyCounts[this.itemIndex] > GameData.baseStatMax)
                {
                    StringBuffer tip = new StringBuffer();
                    tip.append("包裹中装备格子");
                    if(GameData.baseStatMax - GameData.countEquipSlots() > 0)
                    {
                        tip.append("剩").append(GameData.baseStatMax - GameData.countEquipSlots()).append("格");
                    }
                    else
                    {
                        tip.append("已满");
                    }
                    tip.append("，请清理出").append(this.buyCounts[this.itemIndex]).append("格子再来吧");
                    showMessage(tip.toString());
                    return;
                }
            }
            else if(itemKind == this.itemTable[19][0] && Config.levelLocked)
            {
                GameCanvas.instance.showMessage("暂时不能购买等级", true);
                return;
            }
        }
        // 商店内购买时更新货币数据
        if(this.buyMode == 6 && this.buyPrices != null)
        {
            this.costType = (byte)this.buyPrices[this.itemIndex][0];
            this.costAmount = this.buyPrices[this.itemIndex][1];
        }
        int height = this.contentHeight;
        if(this.costType == 1)
        {
            //聂风珠先显示说明框，其余直接进入支付
            if(itemKind != itemTable[17][0])
            {
                showPurchasePrompt(itemKind, message.toString(), 0, this, costAmount);
                return;
            }
            if(itemKind == itemTable[17][0] && flyPanel != null)
            {
                // For 聂风珠 with its animation, the panel is shortened by flyOffset, 100 pixels, so
                // that the text fits below the animation.
                height -= flyOffset;
            }
        }
        // 创建说明文字框
        this.notePanel = new ScrollBar();
        this.notePanel.setPosition(this.marginX, this.marginY);
        this.notePanel.setSize(this.contentWidth, height);
        // The message is split into panel lines at each "\n".
        this.notePanel.addLine("<0xffffff-0x000000>" + message.toString() + "</>", "\n", 255);
        if(costType == 2)
        {
            // Silver purchases get an extra line with the cost; the balance is checked only when
            // the player confirms.
            notePanel.addLine("<0xffffff-0x000000>需花费银两：" + costAmount + "</>", null, 0);
        }
        notePanel.layout();

        // State 1 sends the following keys to the description branch of onKeyPressed.
        this.state = 1;
    }

}
