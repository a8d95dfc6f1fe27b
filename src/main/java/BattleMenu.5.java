import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu implements CommandListener {
    private byte pendingState;
    static byte mode;
    boolean active;
    static byte focus;
    private Image background2;
    private int barWidth;
    private int barHeight;
    ItemList[] itemLists;
    byte selectedIndex;
    byte pageIndex;
    boolean dirty;
    ItemList equipList;
    ItemList bagList;
    ItemList equipList2;
    ItemList bagList2;
    String[] tabNames = {"道具", "装备", "特殊"};
    /**
     * listCursor cycles through 0 to cursorY - 1. Moving past the last row returns to 0.
     */
    public final void nextPage() {
        if (listCursor < cursorY - 1) {
            listCursor++;
            return;
        }
        listCursor = 0;
    }
    byte[] byteBuffer;
    private String[] helpTitles;
    private String[] helpStrings;
    ScrollBar infoPopup;
    static BattleUnit[] heroes;
    static byte itemIndex;
    static Image background;
    SaveScreen dialog;
    /**
     * Moving back from row 0 wraps to the last row, cursorY - 1.
     */
    public final void previousPage() {
        if (listCursor > 0) {
            listCursor--;
            return;
        }
        listCursor = cursorY - 1;
    }
    int listCursor;
    private int cursorY;
    ItemList rightPanel;
    private Image dragonFrame;
    private int headerHeight;
    private int barWidth2;
    private int rowSpacing;
    private int cellWidth2;
    /**
     * Draws the background at x 0 with top-left anchor (20). Its horizontally mirrored copy
     * (transform 2) goes directly to the right.
     */
    public static void drawBackground(Graphics graphics, int y, int h) {
        if (battleBackground == null) {
            battleBackground = ImageLoader.loadImage("/battle/zd10.png", 0);
        }
        graphics.drawImage(battleBackground, 0, h, 20);
        // With cutImg set, the mirrored copy is built once and cached. Otherwise it is mirrored by
        // drawRegion on every call.
        if (GameConfig.cutImg > 0) {
            if (battleBackgroundDim == null) {
                battleBackgroundDim = Image.createImage(battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 2);
            }
            if (battleBackgroundDim != null) {
                graphics.drawImage(battleBackgroundDim, battleBackground.getWidth(), h, 20);
                return;
            }
        } else {
            graphics.drawRegion(battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 2, battleBackground.getWidth(), h, 20);
        }
    }
    private static Image battleBackground;
    private static Image battleBackgroundDim;
    /**
     * Only in mode 1 does the pending tab pick the next mode. Locked or unavailable tabs show a
     * message and return before any images load.
     */
    public final void select() {
        if (mode == 1) {
            if (pendingState == 0) {
                mode = 2;
            } else if (pendingState == 2) {
                mode = 3;
            } else if (pendingState == 1) {
                mode = 4;
            } else if (pendingState == 4) {
                mode = 5;
            } else if (pendingState == 6) {
                mode = 7;
            } else if (pendingState == 9) {
                mode = 8;
            } else if (pendingState == 5) {
                if (!TextUtil.isUnlocked(GameData.extraBytes, 5)) {
                    GameCanvas.instance.showMessage("尚未开启", false);
                    return;
                }
                mode = 6;
            } else if (pendingState == 7) {
                if (!Task.loaded) {
                    GameCanvas.instance.showMessage("片头阶段暂不能进入", true);
                    return;
                }
                mode = 9;
            } else if (pendingState == 3) {
                if (!TextUtil.isUnlocked(GameData.extraBytes, 3)) {
                    GameCanvas.instance.showMessage("尚未开启", false);
                    return;
                }
                if (heroes[0].itemList == null) {
                    GameCanvas.instance.showMessage("暂无连技", true);
                    return;
                }
                mode = 11;
            } else if (pendingState == 8) {
                mode = 12;
            }
        }
        // Reached on every call outside mode 1 too.
        loadMenuImages();
    }
    static byte pageIndex2;
    static String[] helpLines;
    static ItemList activePanel;
    Pearl[] equipSlots;
    static int[] barBaseX;
    static short[] barHeights;
    static Animation[] barEffects;
    byte sortKey;
    /**
     * Cycles pendingState through 0 to 9 with wrap-around, only while mode is 1.
     */
    public final void nextTab() {
        if (mode == 1) {
            if (pendingState < 9) {
                pendingState++;
                return;
            }
            pendingState = 0;
        }
    }
    /**
     * Moving back from 0 wraps to 9.
     */
    public final void previousTab() {
        if (mode == 1) {
            if (pendingState > 0) {
                pendingState--;
                return;
            }
            pendingState = 9;
        }
    }
    public final void unequipItem() {
        if (heroes[itemIndex].skills[selectedIndex] != null) {
            if (heroes[itemIndex].skills[selectedIndex].itemId > 0) {
                short index = Equipment.indexOf(heroes[itemIndex].skills[selectedIndex].itemId);
                // Equipment whose first typeInfo value is 2 loses its bound flag before it goes
                // back into the bag.
                if (Equipment.typeInfo[index][0] == 2) {
                    heroes[itemIndex].skills[selectedIndex].bound = false;
                }
                GameData.equipBag[selectedIndex] = GameData.appendEquip(GameData.equipBag[selectedIndex], heroes[itemIndex].skills[selectedIndex]);
                heroes[itemIndex].skills[selectedIndex] = null;
                // Rebuild the sorted bag and its list before syncing the party, so the list shows
                // the slot as empty.
                sortItems();
                GameData.syncParty(new BattleUnit[]{heroes[itemIndex]});
            }
        }
    }
    public final boolean canEquip() {
        return itemLists[selectedIndex].getSelectedItemData().canEquip(heroes[itemIndex]);
    }
    public final void equipItem() {
        Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
        
        // The dirty flag works once. It clears requirementsEnabled only on the next piece
        // equipped, then resets itself.
        if (dirty) {
            equipment.requirementsEnabled = false;
            dirty = false;
        }
        
        short oldId = 0;
        Equipment oldEquipment = null;
        if (heroes[itemIndex].skills[selectedIndex] != null) {
            oldId = heroes[itemIndex].skills[selectedIndex].itemId;
            oldEquipment = heroes[itemIndex].skills[selectedIndex];
        }
        
        // The slot is overwritten straight away by the chosen equipment, so the Equipment built
        // here is never kept.
        heroes[itemIndex].skills[selectedIndex] = new Equipment();
        heroes[itemIndex].skills[selectedIndex] = equipment;
        // The new piece leaves the bag before the old piece is appended. The piece just put back
        // in the bag is therefore never removed again.
        GameData.equipBag[selectedIndex] = GameData.removeEquip(GameData.equipBag[selectedIndex], equipment);
        
        // The old piece goes back to the bag only when it had a positive itemId. An empty slot or
        // id 0 returns nothing.
        if (oldId > 0) {
            GameData.equipBag[selectedIndex] = GameData.appendEquip(GameData.equipBag[selectedIndex], oldEquipment);
        }
        
        GameData.syncParty(new BattleUnit[]{heroes[itemIndex]});
        sortItems();
    }
    public final void sortItems() {
        byte key = sortKey;
        // 按 sortKey 指定的属性值从大到小对当前类别的背包装备做希尔排序
        if (GameData.equipBag != null && GameData.equipBag[selectedIndex] != null && GameData.equipBag[selectedIndex].length > 0) {
            int length = GameData.equipBag[selectedIndex].length;
            // Shell sort with halving gaps, descending by the bonus chosen by sortKey 0 to 6. For
            // a bag of 10 the gaps are 5, 2, 1. A null slot, or a key outside 0 to 6, counts as 0,
            // so those entries sink toward the end.
            for (int gap = length / 2; gap != 0; gap /= 2) {
                for (int i = gap; i < length; i++) {
                    int value = 0;
                    int otherValue = 0;
                    Equipment current = null;
                    if (GameData.equipBag[selectedIndex][i] != null) {
                        current = GameData.equipBag[selectedIndex][i];
                        if (key == 0) {
                            value = current.getBonusOfType0(null);
                        } else if (key == 1) {
                            value = current.getBonusOfType1(null);
                        } else if (key == 2) {
                            value = current.getBonusOfType2((BattleUnit) null);
                        } else if (key == 3) {
                            value = current.getBonusOfType3(null);
                        } else if (key == 4) {
                            value = current.getBonusOfType4(null);
                        } else if (key == 5) {
                            value = current.getBonusOfType5(null);
                        } else if (key == 6) {
                            value = current.getBonusOfType6(null);
                        }
                    }
                    int j = i - gap;
                    if (GameData.equipBag[selectedIndex][j] != null) {
                        if (key == 0) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType0(null);
                        } else if (key == 1) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType1(null);
                        } else if (key == 2) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType2((BattleUnit) null);
                        } else if (key == 3) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType3(null);
                        } else if (key == 4) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType4(null);
                        } else if (key == 5) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType5(null);
                        } else if (key == 6) {
                            otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType6(null);
                        }
                    }
                    // Shift larger-valued entries down by one gap until the held entry is no
                    // longer greater. The bounds check on j stops the walk at the front of the
                    // array.
                    while (value > otherValue && j >= 0 && j < length) {
                        GameData.equipBag[selectedIndex][j + gap] = GameData.equipBag[selectedIndex][j];
                        if ((j -= gap) < 0 || j >= length) {
                            break;
                        }
                        if (GameData.equipBag[selectedIndex][j] != null) {
                            if (key == 0) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType0(null);
                            } else if (key == 1) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType1(null);
                            } else if (key == 2) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType2((BattleUnit) null);
                            } else if (key == 3) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType3(null);
                            } else if (key == 4) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType4(null);
                            } else if (key == 5) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType5(null);
                            } else if (key == 6) {
                                otherValue = GameData.equipBag[selectedIndex][j].getBonusOfType6(null);
                            }
                        }
                    }
                    GameData.equipBag[selectedIndex][j + gap] = current;
                }
            }
        }
        if (itemLists == null) {
            itemLists = new ItemList[Equipment.categoryNames.length];
        }
        if (itemLists[selectedIndex] == null) {
            itemLists[selectedIndex] = new ItemList();
            itemLists[selectedIndex].displayMode = 0;
        } else {
            itemLists[selectedIndex].clearItems();
        }
        BattleUnit hero;
        // The hero's equipped piece is always listed first, flagged 0. Bag pieces follow, flagged
        // 1.
        if ((hero = heroes[itemIndex]).skills[selectedIndex] != null && hero.skills[selectedIndex].itemId > 0) {
            itemLists[selectedIndex].addItem(hero.skills[selectedIndex], (byte) 0);
        }
        for (short s = 0; GameData.equipBag != null && GameData.equipBag[selectedIndex] != null && s < GameData.equipBag[selectedIndex].length; s++) {
            byte[] applicableClasses = GameData.equipBag[selectedIndex][s].getApplicableClasses();
            // A bag piece is listed when its class list holds 0 (any class) or the hero's
            // roleType. The break keeps it from being added twice, and a null class list hides it.
            for (byte k = 0; applicableClasses != null && k < applicableClasses.length; k++) {
                if (applicableClasses[k] == 0) {
                    itemLists[selectedIndex].addItem(GameData.equipBag[selectedIndex][s], (byte) 1);
                    break;
                }
                if (applicableClasses[k] == hero.roleType) {
                    itemLists[selectedIndex].addItem(GameData.equipBag[selectedIndex][s], (byte) 1);
                    break;
                }
            }
        }
        // Outside mode 5 the previous selection is only clamped into range. In mode 5 the
        // selection moves to the row whose uid matches equipList's selected piece.
        if (mode != 5) {
            if (itemLists[selectedIndex].getItemCount() <= 0) {
                itemLists[selectedIndex].selectedIndex = 0;
                return;
            }
            if (itemLists[selectedIndex].selectedIndex < 0) {
                itemLists[selectedIndex].selectedIndex = 0;
                return;
            }
            if (itemLists[selectedIndex].selectedIndex >= itemLists[selectedIndex].getItemCount()) {
                itemLists[selectedIndex].selectedIndex = (byte) (itemLists[selectedIndex].getItemCount() - 1);
                return;
            }
        } else {
            // If no row matches the uid, the selection is left where it was.
            for (short s = 0; s < itemLists[selectedIndex].getItemCount(); s++) {
                Equipment equipment = equipList.getSelectedItemData();
                if (itemLists[selectedIndex].items[s].equipment != null && itemLists[selectedIndex].items[s].equipment.uid == equipment.uid) {
                    itemLists[selectedIndex].selectedIndex = s;
                    return;
                }
            }
        }
    }
    /**
     * Lists every id in itemCounts that is found neither in the bag nor on any party member's
     * equipment.
     */
    public final void refreshUnowned() {
        if (this.rightPanel == null) {
            this.rightPanel = new ItemList();
            this.rightPanel.displayMode = 0;
        } else {
            this.rightPanel.clearItems();
        }
        for (int i = 0; GameData.itemCounts != null && i < (int)GameData.itemCounts.length; ++i) {
            Equipment equipment = new Equipment(GameData.itemCounts[i]);
            int n = 0;
            // 检查背包装备
            for (int j = 0; GameData.equipBag != null && j < (int)GameData.equipBag.length; ++j) {
                for (int k = 0; GameData.equipBag[j] != null && k < (int)GameData.equipBag[j].length; ++k) {
                    if (equipment.itemId != GameData.equipBag[j][k].itemId) continue;
                    n = 1;
                    break;
                }
            }
            // 检查队伍装备（如果背包中没找到）
            for (int j = 0; n == 0 && GameData.party != null && j < (int)GameData.party.length; ++j) {
                for (int k = 0; GameData.party[j].skills != null && k < (int)GameData.party[j].skills.length; ++k) {
                    if (GameData.party[j].skills[k] == null || equipment.itemId != GameData.party[j].skills[k].itemId) continue;
                    n = 1;
                    break;
                }
            }
            // Found anywhere counts as owned, so the id is skipped.
            if (n != 0) continue;
            this.rightPanel.addItem(equipment, (byte)1);
        }
        // The selection is set to 0 here, so the clamps below cannot change it.
        if (this.rightPanel.getItemCount() > 0) {
            this.rightPanel.selectedIndex = 0;
            if (this.rightPanel.selectedIndex < (short)0) {
                this.rightPanel.selectedIndex = 0;
                return;
            }
            if (this.rightPanel.selectedIndex >= this.rightPanel.getItemCount()) {
                this.rightPanel.selectedIndex = (short)(this.rightPanel.getItemCount() - 1);
            }
        }
    }
    /**
     * Returns true when every id in itemCounts is counted as equipped or sits on a party member. A
     * null or empty itemCounts gives true.
     */
    public static boolean allOwned() {
        for (int i = 0; GameData.itemCounts != null && i < (int)GameData.itemCounts.length; ++i) {
            int n = 0;
            // 检查背包装备
            if (GameData.countEquipped(GameData.itemCounts[i]) > 0) {
                continue;
            }
            // 检查队伍装备（如果背包中没找到）
            for (int j = 0; n == 0 && GameData.party != null && j < (int)GameData.party.length; ++j) {
                for (int k = 0; GameData.party[j].skills != null && k < (int)GameData.party[j].skills.length; ++k) {
                    if (GameData.party[j].skills[k] == null || GameData.itemCounts == null || GameData.itemCounts[i] != GameData.party[j].skills[k].itemId) continue;
                    n = 1;
                    break;
                }
                if (n == 0) continue;
                break;
            }
            // The id appears nowhere, so one missing id is enough to fail.
            if (n == 0) return false;
        }
        return true;
    }
    public final void refreshByType() {
        ItemTable.load();
        if (this.bagList == null) {
            this.bagList = new ItemList();
            this.bagList.displayMode = 1;
        } else {
            this.bagList.clearItems();
        }
        // One pass per type 1 to 7 (viewMode + 1). The list comes out grouped by ascending type,
        // with types 4 and 7 left out. Ids not found in ItemTable are skipped.
        for (byte viewMode = 0; viewMode < 7; ++viewMode) {
            short index;
            for (int i = 0; GameData.bagItems != null && i < (int)GameData.bagItems.length; ++i) {
                if ((index = ItemTable.indexOfItem(GameData.bagItems[i].itemId)) < 0 || ItemTable.types[index] == 4 || ItemTable.types[index] == 7) continue;
                if (viewMode + 1 != ItemTable.types[index]) continue;
                this.bagList.addItem(GameData.bagItems[i]);
            }
        }
        if (this.bagList.getItemCount() > 0) {
            if (this.bagList.selectedIndex < 0) {
                this.bagList.selectedIndex = 0;
                return;
            }
            if (this.bagList.selectedIndex >= this.bagList.getItemCount()) {
                this.bagList.selectedIndex = (short)(this.bagList.getItemCount() - 1);
            }
        }
    }
    private void refreshSpecial() {
        ItemTable.load();
        if (this.equipList2 == null) {
            this.equipList2 = new ItemList();
            this.equipList2.displayMode = 1;
        } else {
            this.equipList2.clearItems();
        }
        for (int i = 0; GameData.bagItems != null && i < (int)GameData.bagItems.length; ++i) {
            short index;
            // Only types 4 and 7 are kept, in bag order. This is the complement of refreshByType.
            if ((index = ItemTable.indexOfItem(GameData.bagItems[i].itemId)) < 0 || ItemTable.types[index] != 4 && ItemTable.types[index] != 7) continue;
            this.equipList2.addItem(GameData.bagItems[i]);
        }
        if (this.equipList2.getItemCount() > 0) {
            if (this.equipList2.selectedIndex < 0) {
                this.equipList2.selectedIndex = 0;
                return;
            }
            if (this.equipList2.selectedIndex >= this.equipList2.getItemCount()) {
                this.equipList2.selectedIndex = (short)(this.equipList2.getItemCount() - 1);
            }
        }
    }
    /**
     * equipSlots becomes the eventList entries whose type equals the current hero's roleType, or
     * null when none match. A null eventList leaves equipSlots untouched.
     */
    public final void refreshSkills() {
        if (GameData.eventList != null) {
            this.equipSlots = null;
            for (byte b = 0; b < GameData.eventList.length; ++b) {
                if (GameData.eventList[b].type != heroes[itemIndex].roleType) continue;
                this.equipSlots = Pearl.append2(this.equipSlots, GameData.eventList[b]);
            }
        }
    }
    public static void rebuildSkills() {
        // 重新排列 eventList：角色专属条目在前，通用条目（type == 0）在后
        // 排列顺序：各角色专属(索引0到n-1) + 通用(索引n) + 队伍中没有的角色的专属条目
        Pearl[] arrpearl = null;
        // A null eventList stays null.
        if (GameData.eventList != null) {
            // N 个角色 + 1 个通用 = N+1 个槽位
            Pearl[][] pearlGroups = new Pearl[BattleMenu.heroes.length + 1][];
            // 第一步：按类型分组 eventList
            for (int i = 0; i < GameData.eventList.length; ++i) {
                if (GameData.eventList[i].type == 0) {
                    // 通用条目（type == 0）放在索引 N（最后一个）
                    pearlGroups[pearlGroups.length - 1] = Pearl.append2(pearlGroups[pearlGroups.length - 1], GameData.eventList[i]);
                    continue;
                }
                // 角色专属条目放在对应角色索引
                for (int j = 0; j < BattleMenu.heroes.length; ++j) {
                    if (GameData.eventList[i].type != BattleMenu.heroes[j].roleType) continue;
                    pearlGroups[j] = Pearl.append2(pearlGroups[j], GameData.eventList[i]);
                }
            }
            // 第二步：按分组顺序重建 eventList
            for (int i = 0; i < pearlGroups.length; ++i) {
                for (int j = 0; pearlGroups[i] != null && j < pearlGroups[i].length; ++j) {
                    arrpearl = Pearl.append2(arrpearl, pearlGroups[i][j]);
                }
            }
            // 第三步：添加队伍中没有的角色的专属条目（放在最后）
            for (byte b3 = 0; b3 < GameData.eventList.length; ++b3) {
                if (GameData.eventList[b3].type == 0) continue;
                // 检查该角色是否在队伍中
                int roleInParty = 0;
                for (byte b4 = 0; b4 < GameData.party.length; ++b4) {
                    if (GameData.eventList[b3].type != GameData.party[b4].roleType) continue;
                    roleInParty = 1;
                    break;
                }
                // 如果角色不在队伍中，添加该条目
                if (roleInParty != 0) continue;
                arrpearl = Pearl.append2(arrpearl, GameData.eventList[b3]);
            }
        }
        GameData.eventList = arrpearl;
    }
    public final void refreshItems() {
        Pearl.ensureTableLoaded();
        if (this.bagList2 == null) {
            this.bagList2 = new ItemList();
            this.bagList2.displayMode = 0;
        } else {
            this.bagList2.clearItems();
        }
        for (int i = 0; GameData.eventList != null && i < (int)GameData.eventList.length; ++i) {
            short index;
            // Entries that are null or whose pearlId is not in the table are left out.
            if (GameData.eventList[i] == null || (index = (short)Pearl.indexOfId(GameData.eventList[i].pearlId)) < 0) continue;
            for (byte j = 0; j < GameData.party.length; ++j) {
                // Keep general entries (type 0) and entries for a role present in the party. The
                // break adds each entry at most once.
                if (GameData.eventList[i].type != 0 && GameData.eventList[i].type != GameData.party[j].roleType) continue;
                this.bagList2.addItem(GameData.eventList[i]);
                break;
            }
        }
        if (this.bagList2.getItemCount() > 0) {
            if (this.bagList2.selectedIndex < 0) {
                this.bagList2.selectedIndex = 0;
                return;
            }
            if (this.bagList2.selectedIndex >= this.bagList2.getItemCount()) {
                this.bagList2.selectedIndex = (short)(this.bagList2.getItemCount() - 1);
            }
        }
    }
    public final void loadHelp() {
        // Help text is read and split only on the first call. Each row is tab-separated: column 0
        // is the title and column 1 the body.
        if (this.helpTitles == null || this.helpStrings == null) {
            String splitString;
            String[][] arrstring = TextUtil.splitTable(splitString = TextUtil.readText("/data/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; arrstring != null && i < arrstring.length; ++i) {
                this.helpTitles = TextUtil.appendString(this.helpTitles, arrstring[i][0]);
                this.helpStrings = TextUtil.appendString(this.helpStrings, arrstring[i][1]);
            }
        }
        // Runs on every call, so the titles panel is rebuilt even when the text is cached.
        setMessages(helpTitles, true, true);
    }
    public static void drawOptions(Graphics graphics, int x, int y, int align, int anchor, int cursorIndex) {
        if (helpLines != null) {

            drawPanel(graphics, x, y, align, anchor, 3);

            // Centres the block using lineHeight per row, but the rows are laid out lineHeight + 4
            // apart. With anchor 100, 3 lines and lineHeight 16, startY is y + 26 and the rows sit
            // at y + 26, y + 46 and y + 66.
            int startY = y + (anchor - helpLines.length * TextUtil.lineHeight) / 2;
            for (byte b = 0; b < helpLines.length; ++b) {
                int centerX = x + align / 2;
                int rowY = startY + (TextUtil.lineHeight + 4) * b;
                // The row at pageIndex2 is drawn in the highlight colours and gets a corner frame
                // as wide as its text plus padding on each side.
                if (b == pageIndex2) {
                    // Anchor 17 is TOP | HCENTER, so centerX is the middle of the text.
                    TextUtil.drawText(graphics, helpLines[b], centerX, rowY, 16774657, 15616261, 17);

                    int cursorWidth = TextUtil.font.stringWidth(helpLines[b]);
                    drawCornerFrameStyled(graphics, centerX - cursorWidth / 2 - TextUtil.padding, rowY,
                            cursorWidth + 2 * TextUtil.padding, TextUtil.lineHeight, 2);

                    continue;
                }
                TextUtil.drawText(graphics, helpLines[b], centerX, rowY, 16514041, 395271, 17);
            }
        }
    }
    /**
     * Clears the option lines, so drawOptions draws nothing until helpLines is set again.
     */
    public static void resetOptions() {
        pageIndex2 = 0;
        helpLines = null;
    }
    /**
     * A null array leaves the current panel as it is. Otherwise a fresh panel replaces it, with
     * each row tagged by its index.
     */
    public static void setMessages(String[] arrstring, boolean bl, boolean bl2) {
        if (arrstring == null) {
            return;
        }
        activePanel = new ItemList();
        activePanel.displayMode = 0;
        activePanel.singleLineText = bl;
        activePanel.centerContent = bl2;
        for (byte b = 0; b < arrstring.length; ++b) {
            activePanel.addItem(arrstring[b], null, 0, 0, 0, b, 0, 2236962);
        }
        if (activePanel.getItemCount() > 0) {
            activePanel.selectedIndex = 0;
        }
    }
    public static void drawMessages(Graphics graphics, int x, int y, int align, int modeIndex, int state) {
        // Cell size and bounds are applied on every paint, so the caller's current layout always
        // wins.
        if (activePanel != null) {
            activePanel.setCellSize(align, state);
            activePanel.setBounds(x, y, align, modeIndex);
            activePanel.paint(graphics);
        }
    }
    public static void drawMessagesFrame(Graphics graphics, int x, int y, int align, int anchor) {
        drawFrame(graphics, x, y, align, anchor, 2, null);
    }
}
