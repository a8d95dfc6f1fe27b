/*
 * Turns each key press on the in-game menu into changes on the static fields of BattleMenu and on
 * the scene's battleMenu object. dispatchKey first runs a chain of guards, then branches on
 * BattleMenu.mode: modes 1, 2, 3, 4, 8 and 13 are handled inline, and modes 5, 6, 7, 9, 11 and 12
 * go to private handlers. Within a mode, BattleMenu.focus picks the sub-view. In modes 4, 5, 6 and
 * 12 a non-null helpLines means an options popup is open, and it takes the key before anything
 * else. Most index steps go through cycleIndex, and several back keys consult clearPendingState,
 * which can tear the whole menu down through resetGame.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyHandler {
    /**
     * Set when the team screen (mode 12) opens status or equipment for a hero. A later back in
     * mode 2, or in mode 4 at focus 3, then returns to mode 12 and clears the flag instead of
     * dropping to mode 1.
     */
    private static boolean returnToTeam = false;
    /**
     * Read only by back on the mode 8 main list. When it is true, back clears it and tears the
     * whole menu down with resetGame instead of returning to mode 1.
     */
    static boolean pendingNavigate;
    /**
     * One of the two flags that clearPendingState tests. That method clears it after tearing the
     * menu down with resetGame.
     */
    static boolean pendingRecover;

    /**
     * Routes one key code by BattleMenu.mode and focus. The guards run in order. With no player,
     * the session goes to mode 0. An open save screen swallows every key. A modal state feeds only
     * buyMoneyPage. A false loaded swallows every key. An active input field admits only its
     * matching key.
     */
    public static void dispatchKey(int code) {
        // Any Exception thrown by any branch is caught below and only printed. State changed
        // before the throw stays changed, and the key counts as handled.
        try {
            if (GameCanvas.instance.scene.battleMenu == null) {
                GameCanvas.instance.scene.mode = 0;
                return;
            }
            // While a SaveScreen exists, no key reaches the menu. This holds even for back, so the
            // save flow in mode 8 cannot be left from here.
            if (GameCanvas.instance.scene.battleMenu.saveScreen != null) {
                return;
            }
            // While subPageActive is set, the key never reaches BattleMenu. If buyMoneyPage is
            // null, the key is simply dropped.
            if (GameCanvas.instance.scene.subPageActive) {
                if (GameCanvas.instance.scene.buyMoneyPage != null) {
                    GameCanvas.instance.scene.buyMoneyPage.handleKey(code);
                }
                return;
            }
            // This check comes after the subPageActive check, so a buy-money page still receives
            // keys while the menu is not yet loaded.
            if (!GameCanvas.instance.scene.battleMenu.loaded) {
                return;
            }
            // When the guide is active, its label names the one key it accepts. A label matching
            // none of the six names leaves matched false, so every key is refused with
            // wrongKeyText. The checks compare code with the MIDP game-action constants UP 1, LEFT
            // 2, RIGHT 5, DOWN 6 and FIRE 8. Other branches also compare it with key codes such as
            // KEY_STAR 42, KEY_POUND 35 and KEY_NUM0 48.
            if (GameCanvas.instance.scene.guide.active) {
                boolean matched = false;
                // The left soft key label accepts either KeyCodes.fire or Canvas.FIRE, the same
                // pair every fire branch below tests. The right soft key label accepts
                // KeyCodes.back.
                if (GameCanvas.instance.scene.guide.label.equals("左软键")) {
                    if (code == KeyCodes.fire || code == Canvas.FIRE) {
                        matched = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label.equals("右软键")) {
                    if (code == KeyCodes.back) {
                        matched = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label.equals("上")) {
                    if (code == Canvas.UP) {
                        matched = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label.equals("下")) {
                    if (code == Canvas.DOWN) {
                        matched = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label.equals("左")) {
                    if (code == Canvas.LEFT) {
                        matched = true;
                    }
                } else if (GameCanvas.instance.scene.guide.label.equals("右")) {
                    if (code == Canvas.RIGHT) {
                        matched = true;
                    }
                }
                // A refused key shows the guide's wrongKeyText message and is consumed without reaching
                // any mode.
                if (!matched) {
                    GameCanvas.instance.showMessage(GameCanvas.instance.scene.guide.wrongKeyText, true);
                    return;
                }
            }
            // Mode 1 moves between tabs with previousTab and nextTab and opens the current tab
            // with select. Back tears everything down through resetGame. After that, the next key
            // finds battleMenu null and sets scene.mode to 0.
            if (BattleMenu.mode == 1) {
                if (code == KeyCodes.back) {
                    resetGame();
                    return;
                }
                if (code == Canvas.UP) {
                    // Key 1 steps to the previous action only when openProgress is exactly 100,
                    // while key 6 always steps forward.
                    if (GameCanvas.instance.scene.battleMenu.openProgress == 100) {
                        GameCanvas.instance.scene.battleMenu.previousTab();
                    }
                } else if (code == Canvas.DOWN) {
                    GameCanvas.instance.scene.battleMenu.nextTab();
                } else if (code == KeyCodes.fire || code == Canvas.FIRE) {
                    GameCanvas.instance.scene.battleMenu.select();
                }
            } else if (BattleMenu.mode == 2) {
                // A pending reset is applied before the key is interpreted, so the key then acts
                // on the freshly reset menu.
                if (BattleMenu.pendingReset) {
                    BattleMenu.reset();
                }
                int key = code;
                // Fire enters focus 25. activeMain is cleared here, so the forward to activeMain
                // at the end of this branch cannot run on the same press. Only later presses reach
                // it.
                if (code == KeyCodes.fire || key == Canvas.FIRE) {
                    BattleMenu.activeMain = null;
                    BattleMenu.activeScreen = null;
                    BattleMenu.focus = 25;
                } else if (key == KeyCodes.back) {
                    // Back works on two levels. From focus 25 it returns to focus 0; from any
                    // other focus it leaves the mode.
                    if (BattleMenu.focus == 25) {
                        BattleMenu.focus = 0;
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else {
                        // The order is short-circuited. When returnToTeam is already set,
                        // clearPendingState is not called, so a pending recover is not consumed on
                        // this press. Either way the mode goes to 12, which is the team screen
                        // that set returnToTeam.
                        if (returnToTeam || clearPendingState()) {
                            returnToTeam = false;
                            BattleMenu.mode = 12;
                        } else {
                            BattleMenu.mode = 1;
                        }
                        // heroIndex resets on every exit from mode 2, whichever mode comes next.
                        BattleMenu.heroIndex = 0;
                    }
                } else if (BattleMenu.focus != 25) {
                    BattleMenu.heroIndex = cycleIndex(key, 2, BattleMenu.heroes.length, BattleMenu.heroIndex);
                    BattleMenu.activeMain = null;
                    BattleMenu.activeScreen = null;
                }
                // In focus 25, every key other than fire and back is passed to activeMain. Back
                // has already set focus 0 above, so it is not forwarded.
                if (BattleMenu.focus == 25 && BattleMenu.activeMain != null) {
                    BattleMenu.activeMain.handleKey(key);
                }
            } else if (BattleMenu.mode == 3) {
                // Mode 3 shows one hero's skills: heroIndex picks the hero and detailIndex picks
                // the entry in its skillSet. Fire tries an upgrade, back leaves, KEY_STAR and
                // KEY_POUND switch hero, and other keys move detailIndex. Scroll state is reset
                // before every key.
                int key = code;
                UiRenderer.resetScrollState();
                if (code == KeyCodes.fire || key == Canvas.FIRE) {
                    if (BattleMenu.heroes[BattleMenu.heroIndex].skillSet[BattleMenu.detailIndex].isMaxLevel()) {
                        GameCanvas.instance.showDialog("<0xffffff-0x000000>已达最高级</>", (byte) 0, 0);
                    } else {
                        StringBuffer message = new StringBuffer();
                        // canUse gates the upgrade. When it fails, a dialog lists the unmet
                        // requirements instead, and activeMain is left untouched.
                        if (BattleMenu.heroes[BattleMenu.heroIndex].skillSet[BattleMenu.detailIndex].canUse(BattleMenu.heroes[BattleMenu.heroIndex])) {
                            BattleMenu.heroes[BattleMenu.heroIndex].skillSet[BattleMenu.detailIndex].upgrade(BattleMenu.heroes[BattleMenu.heroIndex]);
                            BattleMenu.activeMain = null;
                        } else {
                            StringBuffer buffer = new StringBuffer().append("<0xffffff-0x000000>条件不足，需要：|");
                            Skill skill = BattleMenu.heroes[BattleMenu.heroIndex].skillSet[BattleMenu.detailIndex];
                            BattleUnit hero = BattleMenu.heroes[BattleMenu.heroIndex];
                            StringBuffer requirement = new StringBuffer();
                            if (!skill.isMaxLevel()) {
                                short requiredItem;
                                short itemIndex;
                                // The prerequisite item is listed only when ItemTable knows it and
                                // none is owned. An index below 0 skips this check entirely. Each
                                // requirement is appended after a '|' separator.
                                if ((itemIndex = ItemTable.indexOf(requiredItem = skill.getPrerequisite())) >= 0
                                        && ItemTable.countOf(requiredItem) <= 0) {
                                    requirement.append(ItemTable.names[itemIndex] + "（无）");
                                }
                                // attributes[0] is compared as the hero's level. Example: a
                                // required level of 20 with attributes[0] at 15 appends "|人物
                                // 20级（当前15级）". When neither check fails, the dialog shows the
                                // header line alone.
                                if (hero.attributes[0] < skill.getRequiredLevel()) {
                                    requirement.append("|人物 " + skill.getRequiredLevel() + "级（当前" + hero.attributes[0] + "级）");
                                }
                            }
                            message.append(buffer.append(requirement.toString()).append("</>").toString());
                            GameCanvas.instance.showDialog(message.toString(), (byte) 0, 0);
                        }
                    }
                } else if (key == KeyCodes.back) {
                    // Back clears every hero's previewAnim. It also deselects every hero except
                    // index 0 when party[0] is solo or currentSceneId is 1. The same loop appears
                    // on the skill-combo and team exits.
                    for (byte i = 0; BattleMenu.heroes != null && i < BattleMenu.heroes.length; i++) {
                        BattleMenu.heroes[i].previewAnim = null;
                        if (i != 0 && (GameData.party[0].solo || GameData.currentSceneId == 1)) {
                            BattleMenu.heroes[i].selected = false;
                        }
                    }
                    // Back falls to mode 1 only when no pending flag is set. Otherwise
                    // clearPendingState has already reset the menu, and the index resets below
                    // touch the emptied BattleMenu statics.
                    if (!clearPendingState()) {
                        BattleMenu.mode = 1;
                    }
                    BattleMenu.heroIndex = 0;
                    BattleMenu.activeMain = null;
                    BattleMenu.detailIndex = 0;
                } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                    BattleMenu.heroIndex = cycleIndex(key, 2, BattleMenu.heroes.length, BattleMenu.heroIndex);
                    BattleMenu.activeMain = null;
                    BattleMenu.detailIndex = 0;
                    GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                } else {
                    // cycleIndex in mode 1 moves only on LEFT or RIGHT. Other keys such as UP
                    // leave detailIndex as is, but startSkill is still called again.
                    BattleMenu.detailIndex = cycleIndex(key, 1, BattleMenu.heroes[BattleMenu.heroIndex].skillSet.length, BattleMenu.detailIndex);
                    BattleMenu.activeMain = null;
                    GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                }
            } else if (BattleMenu.mode == 5) {
                handleItemKey(code);
            } else if (BattleMenu.mode == 4) {
                // Mode 4 is the equipment view. A non-null helpLines is an options popup and takes
                // the key first. Without it, focus 3 is the slot grid and 4 the item list for the
                // selected slot. Focus 26 lists the holes of socketEquipment, 27 is the gem picker
                // and 5 the info view.
                int key = code;
                UiRenderer.resetScrollState();
                if (BattleMenu.helpLines != null) {
                    // Only focus 4 acts on the chosen option. Fire under any other focus just
                    // closes the popup.
                    if (key == KeyCodes.fire || key == Canvas.FIRE) {
                        if (BattleMenu.focus == 4) {
                            if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("穿上")) {
                                // When canEquip fails and ShopScreen.bonusCounter is positive, a
                                // dialog (arguments 1 and 4) asks whether to spend one
                                // forced-equip chance. Example: bonusCounter 2 puts 2 into the
                                // question. With no chances left, openConfirm offers a purchase
                                // instead. Each outcome closes the popup.
                                if (GameCanvas.instance.scene.battleMenu.canEquip()) {
                                    GameCanvas.instance.scene.battleMenu.equipItem();
                                    BattleMenu.activeMain = null;
                                    BattleMenu.activeScreen = null;
                                } else if (ShopScreen.bonusCounter > 0) {
                                    String text = "能力不够，您目前有" + ShopScreen.bonusCounter + "次强行装备的机会，是否使用1次机会穿上该装备？";
                                    GameCanvas.instance.showDialog(text, (byte) 1, 4);
                                } else {
                                    GameCanvas.instance.scene.openConfirm(ShopScreen.itemTable[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？", 2, 500, (byte) 1, (byte) 1);
                                }
                                BattleMenu.resetOptions();
                            } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("出售")) {
                                // The item to sell is the bag list's selection. When that
                                // selection is null, the equipment worn in slot selectedIndex is
                                // used instead. The same choice supplies the price shown in the
                                // confirmation.
                                Equipment equip;
                                short itemIndex = Equipment.indexOf((equip = GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getSelectedItemData()) != null
                                        ? equip.itemId : BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex].itemId);
                                // A typeInfo value of 3 in column 0 blocks selling with a message.
                                // No dialog opens in that case, and the popup is closed only by
                                // the resetOptions further down.
                                if (Equipment.typeInfo[itemIndex][0] == 3) {
                                    GameCanvas.instance.showMessage("神器不能被卖出", true);
                                } else {
                                    short sellPrice;
                                    if (equip == null) {
                                        sellPrice = BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex].getSellPrice();
                                    } else {
                                        sellPrice = equip.getSellPrice();
                                    }
                                    String confirmMsg = "<0xffffff-0x000000>出售该装备将获得银两" + sellPrice + "，是否出售？</>";
                                    // The sale itself is not done here. It only opens a dialog
                                    // with id 6 carrying the price.
                                    GameCanvas.instance.showDialog(confirmMsg, (byte) 1, 6);
                                    BattleMenu.resetOptions();
                                }
                            } else {
                                // Socketing uses only the bag list's selection, never the worn
                                // item. Without holes, the message is shown and focus stays at 4.
                                if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("镶嵌")) {
                                    GameCanvas.instance.scene.battleMenu.socketEquipment = GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getSelectedItemData();
                                    // Focus 26 is entered only when menu and its gems
                                    // are non-null, which the up/down handling at focus 26 depends
                                    // on.
                                    if (GameCanvas.instance.scene.battleMenu.socketEquipment == null || GameCanvas.instance.scene.battleMenu.socketEquipment.gems == null) {
                                        GameCanvas.instance.showMessage("该装备无镶嵌孔", true);
                                    } else {
                                        BattleMenu.activeMain = null;
                                        GameCanvas.instance.scene.battleMenu.socketIndex = 0;
                                        BattleMenu.focus = 26;
                                        GameCanvas.instance.scene.battleMenu.refreshFilteredItems();
                                    }
                                    BattleMenu.activeMain = null;
                                    BattleMenu.activeScreen = null;
                                    BattleMenu.resetOptions();
                                } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("脱下")) {
                                    // unequipItem acts on the current hero and slot. Focus stays
                                    // at 4, so the list is shown again.
                                    GameCanvas.instance.scene.battleMenu.unequipItem();
                                    BattleMenu.activeMain = null;
                                } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("信息")) {
                                    // The 信息 option opens focus 5, which only back leaves,
                                    // returning to focus 4.
                                    BattleMenu.focus = 5;
                                    BattleMenu.activeMain = null;
                                    BattleMenu.activeScreen = null;
                                }
                                BattleMenu.resetOptions();
                            }
                        } else {
                            BattleMenu.resetOptions();
                        }
                    } else if (key == KeyCodes.back) {
                        BattleMenu.resetOptions();
                    } else if (key == Canvas.UP || key == Canvas.DOWN) {
                        // UP and DOWN wrap pageIndex2 over the options. Example: with four
                        // options, DOWN from 3 gives 0 and UP from 0 gives 3.
                        BattleMenu.pageIndex2 = cycleIndex(key, 3, BattleMenu.helpLines.length, BattleMenu.pageIndex2);
                    }
                } else if (BattleMenu.focus == 3) {
                    if (key == KeyCodes.fire || key == Canvas.FIRE) {
                        // The labelled block lets an empty slot with no fitting bag item stop
                        // early with a message, leaving focus at 3. A slot counts as empty when it
                        // is null or its level is 0 or less. A filled slot goes to focus 4 without
                        // checking the list, since its worn item can be shown.
                        checkSlot:
                        {
                            if (BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex] == null || BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex].level <= 0) {
                                GameCanvas.instance.scene.battleMenu.sortItems();
                                if (GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getItemCount() <= 0) {
                                    GameCanvas.instance.showMessage("包中无适用" + Equipment.categoryNames[GameCanvas.instance.scene.battleMenu.selectedIndex], true);
                                    break checkSlot;
                                }
                            }
                            BattleMenu.activeMain = null;
                            BattleMenu.activeScreen = null;
                            GameCanvas.instance.scene.battleMenu.sortItems();
                            BattleMenu.focus = 4;
                        }
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == KeyCodes.back) {
                        // The exit rule matches mode 2: returnToTeam or a pending reset sends mode
                        // to 12. Otherwise mode becomes 1, with the slot selection reset to 0.
                        if (returnToTeam || clearPendingState()) {
                            returnToTeam = false;
                            BattleMenu.mode = 12;
                        } else {
                            BattleMenu.mode = 1;
                            GameCanvas.instance.scene.battleMenu.selectedIndex = 0;
                        }
                        BattleMenu.heroIndex = 0;
                        BattleMenu.resetOptions();
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
                        // Slot grid navigation; the layout differs on 320-wide screens
                        if (GameCanvas.instance.screenWidth == 320) {
                            // On 320-wide screens, UP and DOWN swap the slot pairs 0 and 3, 1 and
                            // 2, and 4 and 5. RIGHT cycles 0 to 1 to 4 to 0, and 2 to 5 to 3 to 2,
                            // while LEFT runs those cycles backwards. An index outside 0 to 5
                            // stays as it is.
                            BattleMenu player = GameCanvas.instance.scene.battleMenu;
                            byte selectedSlot = GameCanvas.instance.scene.battleMenu.selectedIndex;
                            if (selectedSlot == 0) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 3;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 4;
                                }
                            } else if (selectedSlot == 1) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 2;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 0;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 4;
                                }
                            } else if (selectedSlot == 2) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 3;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 5;
                                }
                            } else if (selectedSlot == 3) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 0;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 5;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 2;
                                }
                            } else if (selectedSlot == 4) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 5;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 0;
                                }
                            } else if (selectedSlot == 5) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 4;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 2;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 3;
                                }
                            }
                            player.selectedIndex = selectedSlot;
                        } else {
                            // On other widths the moves are not symmetric. Example: from slot 0,
                            // UP and RIGHT go to 1, DOWN to 3 and LEFT to 4. From slot 3, UP goes
                            // back to 0, but DOWN and RIGHT go to 2. The result is written back to
                            // selectedIndex.
                            BattleMenu player = GameCanvas.instance.scene.battleMenu;
                            byte selectedSlot = GameCanvas.instance.scene.battleMenu.selectedIndex;
                            if (selectedSlot == 0) {
                                if (key == Canvas.UP || key == Canvas.RIGHT) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.DOWN) {
                                    selectedSlot = 3;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 4;
                                }
                            } else if (selectedSlot == 1) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 2;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 0;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 4;
                                }
                            } else if (selectedSlot == 2) {
                                if (key == Canvas.UP || key == Canvas.DOWN) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.LEFT) {
                                    selectedSlot = 3;
                                } else if (key == Canvas.RIGHT) {
                                    selectedSlot = 5;
                                }
                            } else if (selectedSlot == 3) {
                                if (key == Canvas.LEFT) {
                                    selectedSlot = 5;
                                } else if (key == Canvas.UP) {
                                    selectedSlot = 0;
                                } else if (key == Canvas.DOWN || key == Canvas.RIGHT) {
                                    selectedSlot = 2;
                                }
                            } else if (selectedSlot == 4) {
                                if (key == Canvas.RIGHT) {
                                    selectedSlot = 0;
                                } else if (key == Canvas.LEFT || key == Canvas.UP) {
                                    selectedSlot = 1;
                                } else if (key == Canvas.DOWN) {
                                    selectedSlot = 5;
                                }
                            } else if (selectedSlot == 5) {
                                if (key == Canvas.RIGHT) {
                                    selectedSlot = 3;
                                } else if (key == Canvas.UP) {
                                    selectedSlot = 4;
                                } else if (key == Canvas.DOWN || key == Canvas.LEFT) {
                                    selectedSlot = 2;
                                }
                            }
                            player.selectedIndex = selectedSlot;
                        }
                    } else {
                        // Any other key cycles the hero with KEY_STAR or KEY_POUND. Remaining keys
                        // do nothing beyond clearing activeMain and activeScreen.
                        BattleMenu.heroIndex = cycleIndex(key, 2, BattleMenu.heroes.length, BattleMenu.heroIndex);
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    }
                } else if (BattleMenu.focus == 26) {
                    // Fire on an empty hole opens the gem picker at focus 27, but only when both
                    // bagItems and gemItems exist. Fire on a filled hole calls setGem with 0 and
                    // refreshes the filtered lists, and focus stays at 26.
                    if (key == KeyCodes.fire || key == Canvas.FIRE) {
                        if (GameCanvas.instance.scene.battleMenu.socketEquipment == null || GameCanvas.instance.scene.battleMenu.socketEquipment.gems[GameCanvas.instance.scene.battleMenu.socketIndex] == null) {
                            if (GameData.bagItems != null && GameCanvas.instance.scene.battleMenu.gemItems != null) {
                                BattleMenu.focus = 27;
                            } else {
                                GameCanvas.instance.showMessage("包中无镶嵌宝石", false);
                            }
                        } else {
                            BattleMenu.activeMain = null;
                            GameCanvas.instance.scene.battleMenu.socketEquipment.setGem(GameCanvas.instance.scene.battleMenu.socketIndex, 0);
                            GameCanvas.instance.scene.battleMenu.refreshFilteredItems();
                        }
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == KeyCodes.back) {
                        BattleMenu.focus = 4;
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == Canvas.UP || key == Canvas.DOWN) {
                        // UP and DOWN wrap socketIndex over the holes of socketEquipment.
                        GameCanvas.instance.scene.battleMenu.socketIndex = cycleIndex(key, 3, GameCanvas.instance.scene.battleMenu.socketEquipment.gems.length, GameCanvas.instance.scene.battleMenu.socketIndex);
                    }
                } else if (BattleMenu.focus == 27) {
                    // Focus 27 picks a gem. LEFT and RIGHT call previousGem and nextGem, and back
                    // returns to the hole list. Fire places gemItems[listCursor] into the current
                    // hole only while that hole is still empty.
                    if (key == KeyCodes.back) {
                        BattleMenu.focus = 26;
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == Canvas.LEFT) {
                        GameCanvas.instance.scene.battleMenu.previousGem();
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == Canvas.RIGHT) {
                        GameCanvas.instance.scene.battleMenu.nextGem();
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == KeyCodes.fire || key == Canvas.FIRE) {
                        if (GameCanvas.instance.scene.battleMenu.socketEquipment.gems[GameCanvas.instance.scene.battleMenu.socketIndex] == null) {
                            BattleMenu.activeMain = null;
                            short gemId = GameCanvas.instance.scene.battleMenu.gemItems[GameCanvas.instance.scene.battleMenu.listCursor].itemId;
                            GameCanvas.instance.scene.battleMenu.socketEquipment.setGem(GameCanvas.instance.scene.battleMenu.socketIndex, gemId);
                            GameCanvas.instance.scene.battleMenu.refreshFilteredItems();
                            // When refreshFilteredItems leaves no pearls, the view returns to the
                            // hole list, since focus 27 reads gemItems[listCursor].
                            if (GameCanvas.instance.scene.battleMenu.gemItems == null) {
                                BattleMenu.focus = 26;
                            }
                        } else {
                            GameCanvas.instance.showMessage("该孔已镶嵌", false);
                        }
                    }
                } else if (BattleMenu.focus == 4) {
                    // Fire opens the popup for the selected entry. Type 0 offers 脱下, which is
                    // handled by unequipItem. Type 1 offers 穿上, which is handled by equipItem. An
                    // empty list or any other type leaves helpLines null, so no popup opens.
                    if (key == KeyCodes.fire || key == Canvas.FIRE) {
                        if (GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getItemCount() > 0) {
                            if (GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getSelectedType() == 0) {
                                BattleMenu.helpLines = new String[]{"脱下", "信息", "镶嵌", "出售"};
                            } else if (GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getSelectedType() == 1) {
                                BattleMenu.helpLines = new String[]{"穿上", "信息", "镶嵌", "出售"};
                            }
                        }
                    } else if (key == KeyCodes.back) {
                        // Back from the item list returns to the slot grid and keeps the selected
                        // slot.
                        BattleMenu.focus = 3;
                        BattleMenu.activeMain = null;
                        BattleMenu.activeScreen = null;
                    } else if (key == Canvas.UP || key == Canvas.DOWN) {
                        BattleMenu.activeMain = null;
                        // UP and DOWN move the selection in the item list of the current slot.
                        // activeMain is cleared first.
                        GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].handleKey(key, true);
                    } else if (key == Canvas.KEY_NUM0) {
                        // Key code 6 is passed instead of the pressed key, so this always steps
                        // forward through sort modes 0..6. Example: sortKey 6 becomes 0. sortKey
                        // indexes BattleUnit.statNames, so that table needs at least 7 entries.
                        GameCanvas.instance.scene.battleMenu.sortKey = cycleIndex(Canvas.DOWN, 3, 7, GameCanvas.instance.scene.battleMenu.sortKey);
                        GameCanvas.instance.scene.battleMenu.sortItems();
                        BattleMenu.activeMain = null;
                        GameCanvas.instance.showMessage("按“" + BattleUnit.statNames[GameCanvas.instance.scene.battleMenu.sortKey] + "”排序完成", true);
                    }
                } else if (BattleMenu.focus == 5 && key == KeyCodes.back) {
                    BattleMenu.focus = 4;
                    BattleMenu.activeMain = null;
                    BattleMenu.activeScreen = null;
                }
            } else if (BattleMenu.mode == 7) {
                handleSelectKey(code, 0);
            } else if (BattleMenu.mode == 8) {
                // Mode 8 is the system menu on activePanel. Focus 12 is the main list, 15 and 16
                // choose a slot for saving or loading, 13 is settings, 14 the help topic list and
                // 17 one help page. With activePanel null or empty, every key is ignored, back
                // included.
                int key = code;
                if (BattleMenu.activePanel != null && BattleMenu.activePanel.getItemCount() > 0) {
                    if (BattleMenu.focus == 12) {
                        if (key == KeyCodes.fire || key == Canvas.FIRE) {
                            BattleMenu.activeScreen = null;
                            // Options are matched by their displayed name. 购买银两 reuses an existing
                            // buyMoneyPage and reloads its rules. The two shop entries build a new
                            // ShopScreen from a bundled config file and set scene.mode to 6;
                            // scene.mode is a separate field from BattleMenu.mode.
                            if (BattleMenu.activePanel.getSelectedName().equals("购买银两")) {
                                if (GameCanvas.instance.scene.buyMoneyPage == null) {
                                    GameCanvas.instance.scene.buyMoneyPage = new BuyMoneyPage();
                                }
                                GameCanvas.instance.scene.buyMoneyPage.loadRules();
                            } else {
                                if (BattleMenu.activePanel.getSelectedName().equals("超值服务")) {
                                    GameCanvas.instance.scene.shopScreen = new ShopScreen();
                                    GameCanvas.instance.scene.shopScreen.title = "超值服务";
                                    GameCanvas.instance.scene.shopScreen.loadConfig("/data/smsmenu.txt");
                                    GameCanvas.instance.scene.mode = 6;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("随身商店")) {
                                    GameCanvas.instance.scene.shopScreen = new ShopScreen();
                                    GameCanvas.instance.scene.shopScreen.title = "随身商店";
                                    GameCanvas.instance.scene.shopScreen.loadConfig("/data/buybymoney.txt");
                                    GameCanvas.instance.scene.mode = 6;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("礼包奖励")) {
                                    GameCanvas.instance.scene.giftScreen = new GiftScreen();
                                    GameCanvas.instance.scene.giftScreen.load();
                                } else if (BattleMenu.activePanel.getSelectedName().equals("储存记录")) {
                                    // Both saving and loading start the slot choice at slot 0.
                                    GameCanvas.instance.scene.battleMenu.saveSlot = 0;
                                    BattleMenu.focus = 15;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("读取记录")) {
                                    GameCanvas.instance.scene.battleMenu.saveSlot = 0;
                                    BattleMenu.focus = 16;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("游戏设置")) {
                                    BattleMenu.focus = 13;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("游戏帮助")) {
                                    GameCanvas.instance.scene.battleMenu.loadHelp();
                                    BattleMenu.focus = 14;
                                } else if (BattleMenu.activePanel.getSelectedName().equals("返回标题")) {
                                    // Returning to the title only opens a confirmation dialog with
                                    // id 18. The menu state is not changed here.
                                    GameCanvas.instance.showDialog("确定返回到标题？", (byte) 1, 18);
                                }
                                BattleMenu.activeScreen = null;
                            }
                        } else if (key == Canvas.UP || key == Canvas.DOWN) {
                            BattleMenu.activePanel.handleKey(key, true);
                        } else if (key == KeyCodes.back) {
                            // Back drops activePanel in both cases. With pendingNavigate set,
                            // focus is zeroed and the menu is torn down instead of returning to
                            // mode 1.
                            BattleMenu.activePanel = null;
                            if (pendingNavigate) {
                                pendingNavigate = false;
                                BattleMenu.focus = 0;
                                resetGame();
                            } else {
                                BattleMenu.mode = 1;
                                BattleMenu.activeScreen = null;
                            }
                        }
                    } else if (BattleMenu.focus == 15 || BattleMenu.focus == 16) {
                        if (key == KeyCodes.fire || key == Canvas.FIRE) {
                            // Saving to any slot above 0 needs ShopScreen.featureUnlockedF;
                            // without it, an unlock offer opens. Otherwise a SaveScreen is created
                            // with mode 1 and this slot as recordIndex, and its worker is started.
                            // While it exists, dispatchKey ignores every key.
                            byte saveSlot = GameCanvas.instance.scene.battleMenu.saveSlot;
                            if (BattleMenu.focus == 15) {
                                if (!ShopScreen.featureUnlockedF && saveSlot > 0) {
                                    GameCanvas.instance.scene.openConfirm(ShopScreen.itemTable[20][0], "该存档为附加存档，是否开启全部附加存档？", 500, 0, (byte) 1, (byte) 2);
                                } else if (GameCanvas.instance.scene.battleMenu.saveScreen == null) {
                                    GameCanvas.instance.scene.battleMenu.saveScreen = new SaveScreen();
                                    if (GameCanvas.instance.scene.battleMenu.saveScreen != null) {
                                        GameCanvas.instance.scene.battleMenu.saveScreen.mode = 1;
                                        GameCanvas.instance.scene.battleMenu.saveScreen.recordIndex = saveSlot;
                                        GameCanvas.instance.scene.battleMenu.saveScreen.startWorker();
                                    }
                                }
                            } else if (GameData.saveSlotInfo != null && GameData.saveSlotInfo[saveSlot] != null) {
                                GameData.resetGame();
                                Main.instance.isContinue = true;
                                Main.instance.saveSlot = saveSlot;
                                Main.instance.continueGame();
                            } else {
                                GameCanvas.instance.showMessage("没有存档数据", true);
                            }
                        } else if (key == KeyCodes.back) {
                            if (GameCanvas.instance.scene.battleMenu.saveScreen == null) {
                                BattleMenu.activeScreen = null;
                                BattleMenu.focus = 12;
                            }
                            BattleMenu.activeScreen = null;
                        } else if (key == Canvas.UP) {
                            // Keys 1 and 6 wrap saveSlot over all saveSlotNames. Example: with 4
                            // names, 0 goes back to 3.
                            if (GameCanvas.instance.scene.battleMenu.saveSlot > 0) {
                                GameCanvas.instance.scene.battleMenu.saveSlot--;
                            } else {
                                GameCanvas.instance.scene.battleMenu.saveSlot = (byte) (GameData.saveSlotNames.length - 1);
                            }
                        } else if (key == Canvas.DOWN) {
                            if (GameCanvas.instance.scene.battleMenu.saveSlot < GameData.saveSlotNames.length - 1) {
                                GameCanvas.instance.scene.battleMenu.saveSlot++;
                            } else {
                                GameCanvas.instance.scene.battleMenu.saveSlot = 0;
                            }
                        }
                    } else if (BattleMenu.focus == 14) {
                        // Fire opens the highlighted topic as focus 17, where the page content is
                        // shown.
                        if (key == KeyCodes.fire || key == Canvas.FIRE) {
                            BattleMenu.focus = 17;
                        } else if (key == KeyCodes.back) {
                            // Back restores the help page list with selectedIndex 6 before
                            // returning to the main panel.
                            BattleMenu.setMessages(GameCanvas.instance.scene.battleMenu.menuItems, true, true);
                            BattleMenu.activePanel.selectedIndex = 6;
                            BattleMenu.focus = 12;
                            BattleMenu.activeScreen = null;
                        } else if (key == Canvas.UP || key == Canvas.DOWN) {
                            BattleMenu.activePanel.handleKey(key, true);
                            BattleMenu.activeScreen = null;
                        }
                    } else if (BattleMenu.focus == 17) {
                        // Back drops helpView and returns to the topic list. Every other key is
                        // forwarded to helpView when it exists.
                        if (key == KeyCodes.back) {
                            BattleMenu.focus = 14;
                            GameCanvas.instance.scene.battleMenu.helpView = null;
                        } else {
                            if (GameCanvas.instance.scene.battleMenu.helpView != null) {
                                GameCanvas.instance.scene.battleMenu.helpView.handleKey(key);
                            }
                            BattleMenu.activeScreen = null;
                        }
                        BattleMenu.activeScreen = null;
                    } else if (BattleMenu.focus == 13) {
                        // Back from settings clears both GameMenu bar arrays. Any other key goes
                        // to adjustVolume.
                        if (key == KeyCodes.back) {
                            BattleMenu.focus = 12;
                            GameMenu.barHeights = null;
                            GameMenu.barTargets = null;
                        } else {
                            GameMenu.adjustVolume(key);
                        }
                        BattleMenu.activeScreen = null;
                    }
                }
            } else if (BattleMenu.mode == 6) {
                handleEquipKey(code);
            } else if (BattleMenu.mode == 9) {
                handleSelectKey(code, 1);
            } else if (BattleMenu.mode == 11) {
                handleSkillMenuKey(code);
            } else if (BattleMenu.mode == 12) {
                handleTeamKey(code);
            } else if (BattleMenu.mode == 13) {
                // Mode 13 buys from rightPanel. Fire checks bag space first: countEquipSlots()
                // plus 1 must not exceed baseStatMax. Example: 30 used slots with a limit of 30
                // gives 31, so the bag counts as full. Money is checked against the price next. A
                // shortfall offers buying money (dialog id 2); otherwise a purchase confirmation
                // (id 22) opens.
                int key = code;
                if (code == KeyCodes.fire || key == Canvas.FIRE) {
                    if (GameCanvas.instance.scene.battleMenu.rightPanel.getItemCount() > 0) {
                        if (GameData.countEquipSlots() + 1 > GameData.baseStatMax) {
                            GameCanvas.instance.showDialog("<0xffffff-0x000000>包裹中物品格子已满，无法购买，请及时清理</>", (byte) 0, 0);
                        } else if (GameData.money < GameCanvas.instance.scene.battleMenu.rightPanel.getSelectedItemData().getPrice()) {
                            String confirmMsg = "<0xffffff-0x000000>购买此神器需要 " + GameCanvas.instance.scene.battleMenu.rightPanel.getSelectedItemData().getPrice() + " 银两，当前银两不够，是否便捷购买银两？</>";
                            GameCanvas.instance.showDialog(confirmMsg, (byte) 1, 2);
                        } else {
                            String buyMsg = "<0xffffff-0x000000>购买此神器需要 " + GameCanvas.instance.scene.battleMenu.rightPanel.getSelectedItemData().getPrice() + " 银两，是否购买</>";
                            GameCanvas.instance.showDialog(buyMsg, (byte) 1, 22);
                        }
                    }
                } else if (key == KeyCodes.back) {
                    // Back calls clearPendingState but sets no mode itself. When neither pending
                    // flag is set, the mode stays at 13.
                    clearPendingState();
                    BattleMenu.activeMain = null;
                    BattleMenu.activeScreen = null;
                } else if (key == Canvas.UP || key == Canvas.DOWN) {
                    BattleMenu.activeMain = null;
                    GameCanvas.instance.scene.battleMenu.rightPanel.handleKey(key, true);
                }
            }
            // After an admitted key has been handled, the field closes with setMode(3), but only
            // when the game is not busy. Otherwise it stays active for the next press.
            if (GameCanvas.instance.scene.guide.active && !GameCanvas.instance.dialogShown) {
                GameCanvas.instance.scene.guide.active = false;
                BattleMenu.activeScreen = null;
                GameCanvas.instance.scene.guide.setMode(3);
            }
            return;
        } catch (Exception th) {
            th.printStackTrace();
            return;
        }
    }

    /**
     * Tears the menu down. Previews are dropped before heroes is nulled, the indices and options
     * are reset, and scene.battleMenu is set to null, which makes the next dispatchKey call set
     * scene.mode to 0. Number images, menu images and the image cache are released only when
     * GameConfig.notCaching is set. It always returns true.
     */
    private static boolean resetGame() {
        BattleMenu.focus = 0;
        // This loop must run before heroes is set to null just below, or the previews could not be
        // reached.
        for (byte i = 0; BattleMenu.heroes != null && i < BattleMenu.heroes.length; i++) {
            BattleMenu.heroes[i].previewAnim = null;
        }
        BattleMenu.heroes = null;
        BattleMenu.heroIndex = 0;
        BattleMenu.slotIndex = 0;
        BattleMenu.resetOptions();
        BattleMenu.activePanel = null;
        BattleMenu.activeScreen = null;
        GameCanvas.instance.scene.battleMenu = null;
        GameCanvas.instance.scene.reset();
        GameCanvas.instance.scene.clearState();
        if (GameConfig.notCaching) {
            UiRenderer.releaseNumberImages();
            BattleMenu.releaseImages();
            ImageLoader.clearCache(0);
        }
        return true;
    }

    /**
     * Handles mode 6, pearl equipping. Focus 18 shows the hero's pearl slots, with focusIndex
     * choosing among equipSlots, and focus 35 lists pearls in pearlList. Focus 38 shows pearl info
     * and 36 waits for back. An open popup in helpLines takes the key first. After fire, the
     * chosen action runs and resetOptions closes the popup.
     */
    private static void handleEquipKey(int code) {
        UiRenderer.resetScrollState();
        if (BattleMenu.helpLines != null) {
            if (code != KeyCodes.fire && code != Canvas.FIRE) {
                if (code == Canvas.UP || code == Canvas.DOWN) {
                    BattleMenu.pageIndex2 = cycleIndex(code, 3, BattleMenu.helpLines.length, BattleMenu.pageIndex2);
                    return;
                } else if (code == KeyCodes.back) {
                    BattleMenu.resetOptions();
                    return;
                } else {
                    return;
                }
            } else {
                // From the slot view, the 装备 option moves to the pearl list only when pearlList
                // has entries; otherwise a message is shown.
                if (BattleMenu.focus == 18) {
                    if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("装备")) {
                        if (GameCanvas.instance.scene.battleMenu.pearlList.getItemCount() > 0) {
                            GameCanvas.instance.scene.battleMenu.refreshPearlList();
                            BattleMenu.activeMain = null;
                            BattleMenu.activeScreen = null;
                            BattleMenu.focus = 35;
                        } else {
                            GameCanvas.instance.showMessage("暂无灵珠", false);
                        }
                    } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("升级")) {
                        // The 升级 option prices the upgrade from Pearl.groupIds as g0 * g0 * level
                        // + g1, for the pearl in the focused slot. Example: g0 10, g1 100 and
                        // level 3 give 10*10*3+100 = 400. With money at least equal to the cost, a
                        // preview of each stat comes before the confirmation (dialog id 21).
                        String[] statNames = {"生命", "法力", "攻击", "防御", "速度", "闪避", "爆击"};
                        short pearlIndex = Pearl.indexOfId(GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex].pearlId);
                        short[][] stats = Pearl.statTable[pearlIndex];
                        String conditionText = "";
                        int level = GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex].level;
                        int cost = (Pearl.groupIds[pearlIndex][0] * Pearl.groupIds[pearlIndex][0] * level) + Pearl.groupIds[pearlIndex][1];
                        if (cost <= GameData.money) {
                            for (byte i = 0; stats != null && i < stats.length; i++) {
                                short base = stats[i][1];
                                short growth = stats[i][2];
                                // Each stat grows linearly: value = base + growth * level.
                                // Example: base 50, growth 5 at level 2 shows 60 now and 65 after
                                // the upgrade. Stats whose base is 0 are omitted, and stats[i][0]
                                // must index the seven statNames.
                                int current = base + (growth * level);
                                int next = base + (growth * (level + 1));
                                if (base != 0) {
                                    // Each previewed stat becomes one '|'-terminated row holding
                                    // its name, its current value, an arrow image and its next
                                    // value.
                                    conditionText = conditionText + "<0xffffff-0x000000> " + statNames[stats[i][0]] + "</>" + "   <0x69ff65-0x226720>" + current + "</>" + "   <img1>/sys/ui14.png-17-17-3</>" + "<0x69ff65-0x226720>" + next + "</>|";
                                }
                            }
                            String msgUpgrade = conditionText + "<0xf2fb03-0xf90b3d>升级将消耗金钱 ： " + cost + "|，" + "<0xf2fb03-0xf90b3d>是否确定升级？</>";
                            GameCanvas.instance.showDialog(msgUpgrade, (byte) 1, 21);
                        } else {
                            // conditionText is filled only in the affordable branch, so the
                            // refusal shows only the required money.
                            String insufficientMsg = conditionText + "<0xffffff-0x000000>条件不足，需要金钱 ：" + cost + "</>";
                            GameCanvas.instance.showDialog(insufficientMsg, (byte) 0, 0);
                        }
                    }
                } else if (BattleMenu.focus == 35) {
                    if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("装备")) {
                        // Equipping gives the selected pearl this hero's id as ownerId; 卸下 uses 0
                        // for no owner. With one slot and focusIndex 0, or with exactly two slots,
                        // the pearl in the focused slot is first set to owner 0. With null
                        // equipSlots, or one slot at another index, only the assignment runs. Any
                        // other length changes no owner, yet the lists are still regrouped and
                        // focus returns to 18.
                        if (GameCanvas.instance.scene.battleMenu.equipSlots != null && GameCanvas.instance.scene.battleMenu.equipSlots.length == 1) {
                            if (GameCanvas.instance.scene.battleMenu.focusIndex == 0) {
                                GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex].ownerId = 0;
                                GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId = (byte) BattleMenu.heroes[BattleMenu.heroIndex].id;
                            } else {
                                GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId = (byte) BattleMenu.heroes[BattleMenu.heroIndex].id;
                            }
                        } else if (GameCanvas.instance.scene.battleMenu.equipSlots == null || GameCanvas.instance.scene.battleMenu.equipSlots.length != 2) {
                            if (GameCanvas.instance.scene.battleMenu.equipSlots == null) {
                                GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId = (byte) BattleMenu.heroes[BattleMenu.heroIndex].id;
                            }
                        } else {
                            GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex].ownerId = 0;
                            GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId = (byte) BattleMenu.heroes[BattleMenu.heroIndex].id;
                        }
                        BattleMenu.activeScreen = null;
                        BattleMenu.activeMain = null;
                        BattleMenu.regroupPearls();
                        GameCanvas.instance.scene.battleMenu.refreshPearlList();
                        GameCanvas.instance.scene.battleMenu.refreshHeroPearls();
                        BattleMenu.focus = 18;
                    } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("升级")) {
                        String[] statNames = {"生命", "法力", "攻击", "防御", "速度", "闪避", "爆击"};
                        // The pricing is the same as in the slot view, but it applies to the pearl
                        // selected in pearlList and its level.
                        short pearlIndex = Pearl.indexOfId(GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().pearlId);
                        short[][] stats = Pearl.statTable[pearlIndex];
                        String conditionText = "";
                        int level = GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().level;
                        int cost = (Pearl.groupIds[pearlIndex][0] * Pearl.groupIds[pearlIndex][0] * level) + Pearl.groupIds[pearlIndex][1];
                        if (cost <= GameData.money) {
                            for (byte i = 0; stats != null && i < stats.length; i++) {
                                short base = stats[i][1];
                                short growth = stats[i][2];
                                int current = base + (growth * level);
                                int next = base + (growth * (level + 1));
                                if (base != 0) {
                                    conditionText = conditionText + "<0xffffff-0x000000> " + statNames[stats[i][0]] + "</>" + "   <0x69ff65-0x226720>" + current + "</>" + "   <img1>/sys/ui14.png-17-17-3</>" + "<0x69ff65-0x226720>" + next + "</>|";
                                }
                            }
                            String msgUpgrade = conditionText + "<0xf2fb03-0xf90b3d>升级将消耗金钱 ： " + cost + "|，" + "是否确定升级？</>";
                            GameCanvas.instance.showDialog(msgUpgrade, (byte) 1, 21);
                        } else {
                            String insufficientMsg = conditionText + "<0xffffff-0x000000>条件不足，需要金钱 ：" + cost + "</>";
                            GameCanvas.instance.showDialog(insufficientMsg, (byte) 0, 0);
                        }
                    } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("卸下")) {
                        // Removing sets the owner to 0, then regroups and refreshes exactly as
                        // equipping does, and returns to the slot view.
                        GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId = 0;
                        BattleMenu.activeScreen = null;
                        BattleMenu.activeMain = null;
                        BattleMenu.regroupPearls();
                        GameCanvas.instance.scene.battleMenu.refreshPearlList();
                        GameCanvas.instance.scene.battleMenu.refreshHeroPearls();
                        BattleMenu.focus = 18;
                    } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("信息")) {
                        BattleMenu.activeScreen = null;
                        BattleMenu.activeMain = null;
                        BattleMenu.focus = 38;
                    }
                }
                BattleMenu.resetOptions();
                return;
            }
        } else if (BattleMenu.focus == 18) {
            // Fire builds the popup. A focusIndex naming a filled slot offers 装备 and 升级. A null
            // equipSlots, or a focusIndex past its end, offers only 装备. A null slot inside the
            // array opens no popup.
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                if (GameCanvas.instance.scene.battleMenu.equipSlots != null) {
                    if (GameCanvas.instance.scene.battleMenu.focusIndex < GameCanvas.instance.scene.battleMenu.equipSlots.length) {
                        if (GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex] != null) {
                            BattleMenu.helpLines = new String[]{"装备", "升级"};
                        }
                    } else {
                        BattleMenu.helpLines = new String[]{"装备"};
                    }
                } else {
                    BattleMenu.helpLines = new String[]{"装备"};
                }
            } else if (code == KeyCodes.back) {
                // Back leaves the mode like the other hero views. focusIndex and heroIndex go back
                // to 0.
                if (!clearPendingState()) {
                    BattleMenu.mode = 1;
                }
                GameCanvas.instance.scene.battleMenu.focusIndex = 0;
                BattleMenu.heroIndex = 0;
                BattleMenu.resetOptions();
                BattleMenu.activeMain = null;
                BattleMenu.activeScreen = null;
            } else if (code == Canvas.KEY_STAR || code == Canvas.KEY_POUND) {
                // KEY_STAR and KEY_POUND switch hero. The refresh below then loads that hero's
                // pearls.
                BattleMenu.heroIndex = cycleIndex(code, 2, BattleMenu.heroes.length, BattleMenu.heroIndex);
                BattleMenu.activeMain = null;
            } else if (code == Canvas.LEFT || code == Canvas.RIGHT) {
                // Keys 2 and 5 toggle focusIndex between the two slots, 0 and 1.
                GameCanvas.instance.scene.battleMenu.focusIndex = cycleIndex(code, 1, 2, GameCanvas.instance.scene.battleMenu.focusIndex);
                BattleMenu.activeMain = null;
            }
            // Both lists are refreshed after every focus-18 key, including fire and back.
            GameCanvas.instance.scene.battleMenu.refreshPearlList();
            GameCanvas.instance.scene.battleMenu.refreshHeroPearls();
            return;
        } else if (BattleMenu.focus == 35) {
            if (code == KeyCodes.back) {
                BattleMenu.activeMain = null;
                BattleMenu.activeScreen = null;
                BattleMenu.focus = 18;
                return;
            } else if (code == KeyCodes.fire || code == Canvas.FIRE) {
                // A pearl already attached to this hero's id offers removal. Any other pearl
                // offers equipping.
                if (GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl().ownerId == (byte) BattleMenu.heroes[BattleMenu.heroIndex].id) {
                    BattleMenu.helpLines = new String[]{"卸下", "信息", "升级"};
                    return;
                } else {
                    BattleMenu.helpLines = new String[]{"装备", "信息", "升级"};
                    return;
                }
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                BattleMenu.activeMain = null;
                // UP and DOWN move the selection in the pearl list.
                GameCanvas.instance.scene.battleMenu.pearlList.handleKey(code, true);
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 36) {
            if (code == KeyCodes.back) {
                BattleMenu.focus = 18;
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 38 && code == KeyCodes.back) {
            BattleMenu.focus = 35;
            BattleMenu.activeMain = null;
            BattleMenu.activeScreen = null;
        }
    }

    /**
     * Handles mode 5, the bag. Focus 6 picks a tab by categoryIndex: 0 is items in bagList, 1 is
     * equipment in equipList and 2 is specials in specialList. Fire then enters focus 8, 7 or 9
     * for that list. Using an item or equipping one moves to target selection at focus 11 or 10.
     * An open popup takes the key first.
     */
    private static void handleItemKey(int code) {
        UiRenderer.resetScrollState();
        if (BattleMenu.helpLines != null) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                if (BattleMenu.focus == 7) {
                    Equipment sellItem;
                    // Popup actions need a selected equipment entry. Without one, fire only closes
                    // the popup.
                    if (GameCanvas.instance.scene.battleMenu.equipList != null && (sellItem = GameCanvas.instance.scene.battleMenu.equipList.getSelectedItemData()) != null) {
                        if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("装备")) {
                            GameCanvas.instance.scene.battleMenu.targetIndexes = new byte[]{BattleMenu.lastTargetIndex};
                            BattleMenu.slotIndex = 0;
                            // selectedIndex is derived from the item category, so category 1 opens slot 0.
                            // The single target is BattleMenu.lastTargetIndex.
                            GameCanvas.instance.scene.battleMenu.selectedIndex = (byte) (sellItem.getCategory() - 1);
                            BattleMenu.activeMain = null;
                            BattleMenu.activeScreen = null;
                            BattleMenu.focus = 10;
                        } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("出售")) {
                            // An artifact returns before resetOptions, so the popup stays open
                            // after the message.
                            short equipIndex = Equipment.indexOf(sellItem.itemId);
                            if (Equipment.typeInfo[equipIndex][0] == 3) {
                                GameCanvas.instance.showMessage("神器不能被卖出", true);
                                return;
                            }
                            short sellPrice = sellItem.getSellPrice();
                            StringBuffer message = new StringBuffer().append("出售该装备将获得银两").append(sellPrice).append("，是否出售？");
                            GameCanvas.instance.showDialog(new StringBuffer().append("<0xffffff-0x000000>").append(message.toString()).append("</>").toString(), (byte) 1, 3);
                        }
                    }
                } else if (BattleMenu.focus == 8) {
                    if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("使用")) {
                        short idx = ItemTable.indexOf(GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId);
                        if (idx >= 0) {
                            byte itemType = ItemTable.types[idx];
                            // For type 1 items, getItemSubKind 1 targets only BattleMenu.lastTargetIndex,
                            // while anything else targets every hero by index 0..n-1. Type 2
                            // targets lastTargetIndex alone. Other types keep the previous targetIndexes.
                            if (itemType == 1) {
                                if (ItemTable.getItemSubKind(GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId) == 1) {
                                    GameCanvas.instance.scene.battleMenu.targetIndexes = new byte[]{BattleMenu.lastTargetIndex};
                                } else {
                                    GameCanvas.instance.scene.battleMenu.targetIndexes = new byte[BattleMenu.heroes.length];
                                    for (int i = 0; i < GameCanvas.instance.scene.battleMenu.targetIndexes.length; i++) {
                                        GameCanvas.instance.scene.battleMenu.targetIndexes[i] = (byte) i;
                                    }
                                }
                            } else if (itemType == 2) {
                                GameCanvas.instance.scene.battleMenu.targetIndexes = new byte[]{BattleMenu.lastTargetIndex};
                            }
                            BattleMenu.slotIndex = 0;
                            BattleMenu.activeScreen = null;
                            BattleMenu.activeMain = null;
                            BattleMenu.focus = 11;
                        }
                    } else {
                        short sellItemId;
                        short itemIndex;
                        int salePrice;
                        // An item is offered for sale only when its table index is valid and its
                        // sellPrice() is positive. The whole owned stack is priced: 15 per item
                        // with 4 owned offers 60. Both kinds of sale use dialog id 3.
                        if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("出售")
                                && (itemIndex = ItemTable.indexOf(sellItemId = GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId)) >= 0
                                && (salePrice = GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().sellPrice()) > 0) {
                            short ownedCount = ItemTable.countOf(sellItemId);
                            StringBuffer message = new StringBuffer().append("出售该道具获取银两").append(salePrice * ownedCount).append("，是否出售？");
                            GameCanvas.instance.showDialog(new StringBuffer().append("<0xffffff-0x000000>").append(message.toString()).append("</>").toString(), (byte) 1, 3);
                        }
                    }
                }
                BattleMenu.resetOptions();
                return;
            } else if (code == KeyCodes.back) {
                BattleMenu.resetOptions();
                return;
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                BattleMenu.pageIndex2 = cycleIndex(code, 3, BattleMenu.helpLines.length, BattleMenu.pageIndex2);
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 6) {
            // Fire on a tab enters its list with highlightSelection set, or shows a message when
            // that list is empty. A categoryIndex above 2 does nothing.
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                BattleMenu.activeMain = null;
                BattleMenu.activeScreen = null;
                if (GameCanvas.instance.scene.battleMenu.categoryIndex == 0) {
                    if (GameCanvas.instance.scene.battleMenu.bagList.getItemCount() <= 0) {
                        GameCanvas.instance.showMessage("包中无道具", true);
                        return;
                    } else {
                        GameCanvas.instance.scene.battleMenu.bagList.highlightSelection = true;
                        BattleMenu.focus = 8;
                        return;
                    }
                } else if (GameCanvas.instance.scene.battleMenu.categoryIndex != 1) {
                    if (GameCanvas.instance.scene.battleMenu.categoryIndex != 2) {
                        return;
                    } else if (GameCanvas.instance.scene.battleMenu.specialList.getItemCount() <= 0) {
                        GameCanvas.instance.showMessage("包中无道具", true);
                        return;
                    } else {
                        GameCanvas.instance.scene.battleMenu.specialList.highlightSelection = true;
                        BattleMenu.focus = 9;
                        return;
                    }
                } else if (GameCanvas.instance.scene.battleMenu.equipList.getItemCount() <= 0) {
                    GameCanvas.instance.showMessage("包中无装备", true);
                    return;
                } else {
                    GameCanvas.instance.scene.battleMenu.equipList.highlightSelection = true;
                    BattleMenu.focus = 7;
                    return;
                }
            } else if (code == KeyCodes.back) {
                // Back from the tabs drops bagList and equipList and resets categoryIndex, but
                // only on the plain return to mode 1.
                if (!clearPendingState()) {
                    BattleMenu.mode = 1;
                    GameCanvas.instance.scene.battleMenu.bagList = null;
                    GameCanvas.instance.scene.battleMenu.equipList = null;
                    GameCanvas.instance.scene.battleMenu.categoryIndex = 0;
                }
                BattleMenu.activeMain = null;
                BattleMenu.resetOptions();
                return;
            } else {
                // Keys 2 and 5 cycle categoryIndex over tabNames.length.
                GameCanvas.instance.scene.battleMenu.categoryIndex = cycleIndex(code, 1, GameCanvas.instance.scene.battleMenu.tabNames.length, GameCanvas.instance.scene.battleMenu.categoryIndex);
                return;
            }
        } else if (BattleMenu.focus == 7) {
            // Fire opens the 装备/出售 popup only when an entry is selected, and always starts the
            // popup at its first option.
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                if (GameCanvas.instance.scene.battleMenu.equipList != null && GameCanvas.instance.scene.battleMenu.equipList.getItemCount() > 0 && GameCanvas.instance.scene.battleMenu.equipList.getSelectedItemData() != null) {
                    BattleMenu.helpLines = new String[]{"装备", "出售"};
                    BattleMenu.pageIndex2 = 0;
                    return;
                }
                return;
            } else if (code == KeyCodes.back) {
                // These back branches do not return, so the code after the chain also clears
                // activeMain and activeScreen.
                BattleMenu.resetOptions();
                GameCanvas.instance.scene.battleMenu.equipList.highlightSelection = false;
                BattleMenu.focus = 6;
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                GameCanvas.instance.scene.battleMenu.equipList.handleKey(code, true);
                BattleMenu.activeMain = null;
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 8) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                if (GameCanvas.instance.scene.battleMenu.bagList != null && GameCanvas.instance.scene.battleMenu.bagList.getItemCount() > 0) {
                    short itemIndex = ItemTable.indexOf(GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId);
                    if (itemIndex >= 0) {
                        // Type 1 items can be used or sold. Types 2, 3 and 5 can only be sold. Any
                        // other type opens no popup, though pageIndex2 is still reset.
                        byte itemType = ItemTable.types[itemIndex];
                        if (itemType == 1) {
                            BattleMenu.helpLines = new String[]{"使用", "出售"};
                        } else if (itemType == 2 || itemType == 3 || itemType == 5) {
                            BattleMenu.helpLines = new String[]{"出售"};
                        }
                    }
                }
                BattleMenu.pageIndex2 = 0;
                return;
            } else if (code == KeyCodes.back) {
                BattleMenu.resetOptions();
                GameCanvas.instance.scene.battleMenu.bagList.highlightSelection = false;
                BattleMenu.focus = 6;
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                GameCanvas.instance.scene.battleMenu.bagList.handleKey(code, true);
                BattleMenu.activeMain = null;
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 9) {
            // Fire in focus 9 opens no popup; it only resets pageIndex2.
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                BattleMenu.pageIndex2 = 0;
                return;
            } else if (code == KeyCodes.back) {
                BattleMenu.resetOptions();
                GameCanvas.instance.scene.battleMenu.specialList.highlightSelection = false;
                BattleMenu.focus = 6;
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                GameCanvas.instance.scene.battleMenu.specialList.handleKey(code, true);
                BattleMenu.activeMain = null;
                return;
            } else {
                return;
            }
        } else if (BattleMenu.focus == 11 || BattleMenu.focus == 10) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                // getUseItemError returns null when use is allowed. An empty string refuses
                // silently, and any other text is shown in a dialog. After use, refreshByType and
                // advanceState are called.
                if (BattleMenu.focus == 11) {
                    BattleUnit[] team = GameCanvas.instance.scene.battleMenu.getSelectedHeroes();
                    if (team != null) {
                        short useId = GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId;
                        String errorMsg = GameData.getUseItemError(team, useId);
                        if (errorMsg != null) {
                            if (!errorMsg.equals("")) {
                                GameCanvas.instance.showDialog(errorMsg, (byte) 0, 0);
                            }
                            return;
                        }
                        GameData.useItem(team, useId);
                        GameCanvas.instance.scene.battleMenu.refreshByType();
                        GameCanvas.instance.scene.battleMenu.advanceState();
                    }
                    return;
                } else if (BattleMenu.focus == 10) {
                    Equipment toEquip;
                    if (GameCanvas.instance.scene.battleMenu.equipList != null && (toEquip = GameCanvas.instance.scene.battleMenu.equipList.getSelectedItemData()) != null) {
                        // The restriction check compares each applicable class with the target
                        // hero's id. When none matches, the message names the role of the last
                        // class tried. When applicable is null or empty, cls stays 0 and the
                        // lookup is made for 0.
                        boolean applicableFound = false;
                        byte cls = 0;
                        byte[] applicable = toEquip.getApplicableClasses();
                        for (byte i2 = 0; applicable != null && i2 < applicable.length; i2++) {
                            cls = applicable[i2];
                            if (applicable[i2] == BattleMenu.heroes[GameCanvas.instance.scene.battleMenu.targetIndexes[0]].id) {
                                applicableFound = true;
                                break;
                            }
                        }
                        short roleIndex;
                        if (!applicableFound && (roleIndex = GameData.findRoleIndex(cls)) >= 0) {
                            GameCanvas.instance.showDialog(new StringBuffer().append("<0xffffff-0x000000>该装备只适用于：").append(GameData.roleNames[roleIndex]).append("</>").toString(), (byte) 0, 0);
                            return;
                        }
                    }
                    // Once the class check passes, canEquipSelected decides. A failure shows the
                    // level returned by Equipment.getRequiredLevel.
                    if (GameCanvas.instance.scene.battleMenu.canEquipSelected()) {
                        GameCanvas.instance.scene.battleMenu.equipSelected();
                        GameCanvas.instance.scene.battleMenu.advanceState();
                        return;
                    } else {
                        Equipment toEquip2 = GameCanvas.instance.scene.battleMenu.equipList.getSelectedItemData();
                        String sLevel = "抱歉，穿戴等级条件不够，需要等级" + Equipment.getRequiredLevel(toEquip2) + "级";
                        GameCanvas.instance.showDialog(sLevel, (byte) 0, 0);
                        return;
                    }
                } else {
                    return;
                }
            } else if (code == KeyCodes.back) {
                // Back leaves target selection through advanceState, in both focus 10 and focus
                // 11.
                GameCanvas.instance.scene.battleMenu.advanceState();
                return;
            } else {
                // With no targets, or with several (the all-heroes use), the direction keys move
                // slotIndex. With a single target they move that target's hero index instead.
                // Only keys 42/35 have an effect here.
                if (GameCanvas.instance.scene.battleMenu.targetIndexes == null || GameCanvas.instance.scene.battleMenu.targetIndexes.length != 1) {
                    BattleMenu.slotIndex = cycleIndex(code, 2, BattleMenu.heroes.length, BattleMenu.slotIndex);
                } else {
                    GameCanvas.instance.scene.battleMenu.targetIndexes[0] = cycleIndex(code, 2, BattleMenu.heroes.length, GameCanvas.instance.scene.battleMenu.targetIndexes[0]);
                }
            }
        } else {
            return;
        }
        // Only paths without a return reach this point: back in focus 7, 8 and 9, and the
        // direction keys in focus 10 and 11.
        BattleMenu.activeMain = null;
        BattleMenu.activeScreen = null;
    }

    /**
     * Serves modes 7 and 9, which differ only in the mode argument. That argument sets how many
     * pages pageStep wraps over, 2 for mode 7 and 3 for mode 9, and it is passed to loadTasks.
     * Focus 23 is the task list. Any other focus is a detail view, where back returns to 23 and UP
     * and DOWN go to activeMain.
     */
    private static void handleSelectKey(int code, int mode) {
        if (BattleMenu.focus == 23) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                if (GameCanvas.instance.scene.battleMenu.taskPanel != null) {
                    BattleMenu.focus = 24;
                    BattleMenu.activeMain = null;
                    return;
                } else {
                    GameCanvas.instance.showMessage("无任务", true);
                    return;
                }
            } else if (code == KeyCodes.back) {
                if (!clearPendingState()) {
                    BattleMenu.mode = 1;
                }
                BattleMenu.activeMain = null;
                return;
            } else if (code == Canvas.UP || code == Canvas.DOWN) {
                if (GameCanvas.instance.scene.battleMenu.taskPanel != null) {
                    GameCanvas.instance.scene.battleMenu.taskPanel.handleKey(code, true);
                }
                BattleMenu.activeMain = null;
                return;
            } else {
                // LEFT and RIGHT step pageStep with wraparound. Any other key leaves pageStep
                // unchanged, yet the tasks are reloaded for every key that reaches here.
                if (mode == 1) {
                    BattleMenu.pageStep = cycleIndex(code, 1, 3, BattleMenu.pageStep);
                    GameCanvas.instance.scene.battleMenu.loadTasks(1);
                } else {
                    BattleMenu.pageStep = cycleIndex(code, 1, 2, BattleMenu.pageStep);
                    GameCanvas.instance.scene.battleMenu.loadTasks(0);
                }
                BattleMenu.activeMain = null;
                return;
            }
        } else if (code == KeyCodes.back) {
            BattleMenu.focus = 23;
            BattleMenu.activeMain = null;
        } else if (code == Canvas.UP || code == Canvas.DOWN) {
            BattleMenu.activeMain.handleKey(code);
        }
    }

    /**
     * Handles mode 11, combo setup. Focus 20 edits the steps of the selected combo, and focus 21
     * picks a skill for step moveIndex.
     */
    private static void handleSkillMenuKey(int code) {
        UiRenderer.resetScrollState();
        if (BattleMenu.focus == 20) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                // Skills are reloaded before the count check, so the picker opens only for a hero
                // with learned skills.
                GameCanvas.instance.scene.battleMenu.loadSkills();
                if (GameCanvas.instance.scene.battleMenu.skillPanel.getItemCount() > 0) {
                    BattleMenu.focus = 21;
                    BattleMenu.activeMain = null;
                    GameCanvas.instance.scene.battleMenu.pickingSkill = true;
                } else {
                    GameCanvas.instance.showDialog("<0xffffff-0x000000>未习得技能</>", (byte) 0, 0);
                }
            } else if (code == KeyCodes.back) {
                // Leaving, switching hero and switching combo are all refused while the current
                // combo's isPartlySet() is true.
                if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isPartlySet()) {
                    GameCanvas.instance.showDialog("<0xffffff-0x000000>请将该连技招式设置完</>", (byte) 0, 0);
                } else {
                    // Back also resets actionIndex and moveIndex, so the next visit starts on the
                    // first combo's first step.
                    for (byte i = 0; BattleMenu.heroes != null && i < BattleMenu.heroes.length; i++) {
                        BattleMenu.heroes[i].previewAnim = null;
                        if (i != 0 && (GameData.party[0].solo || GameData.currentSceneId == 1)) {
                            BattleMenu.heroes[i].selected = false;
                        }
                    }
                    if (!clearPendingState()) {
                        BattleMenu.mode = 1;
                    }
                    BattleMenu.heroIndex = 0;
                    BattleMenu.activeMain = null;
                    BattleMenu.actionIndex = 0;
                    BattleMenu.moveIndex = 0;
                }
            } else if (code == Canvas.KEY_STAR || code == Canvas.KEY_POUND) {
                if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isPartlySet()) {
                    GameCanvas.instance.showDialog("<0xffffff-0x000000>请将该连技招式设置完</>", (byte) 0, 0);
                } else {
                    // Switching hero or combo resets moveIndex to 0 and calls startSkill again for
                    // the current hero.
                    BattleMenu.heroIndex = cycleIndex(code, 2, BattleMenu.heroes.length, BattleMenu.heroIndex);
                    BattleMenu.activeMain = null;
                    BattleMenu.actionIndex = 0;
                    BattleMenu.moveIndex = 0;
                    GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                }
            } else if (code == Canvas.LEFT || code == Canvas.RIGHT) {
                if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isPartlySet()) {
                    GameCanvas.instance.showDialog("<0xffffff-0x000000>请将该连技招式设置完</>", (byte) 0, 0);
                } else {
                    BattleMenu.actionIndex = cycleIndex(code, 1, BattleMenu.heroes[BattleMenu.heroIndex].combos.length, BattleMenu.actionIndex);
                    BattleMenu.activeMain = null;
                    BattleMenu.moveIndex = 0;
                    GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                }
            } else if (code != Canvas.KEY_NUM0) {
                // Keys not handled above move moveIndex over the combo's length, but cycleIndex in
                // mode 3 changes it only for UP and DOWN. KEY_NUM0 opens name input once the combo
                // isComplete().
                BattleMenu.moveIndex = cycleIndex(code, 3, BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].length, BattleMenu.moveIndex);
            } else if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isComplete()) {
                GameCanvas.instance.scene.battleMenu.showNameInput();
            }
        } else if (BattleMenu.focus == 21) {
            if (code == KeyCodes.fire || code == Canvas.FIRE) {
                // skillIds is allocated lazily with one entry per combo step, so a new combo starts
                // with every step at 0.
                if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds == null) {
                    BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds = new byte[BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].length];
                }
                boolean newSkillLearn;
                // prevId is read after the lazy allocation, so a fresh combo gives 0.
                byte prevId = 0;
                byte newId = (byte) GameCanvas.instance.scene.battleMenu.skillPanel.getSelectedId();
                if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds != null) {
                    prevId = BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[BattleMenu.moveIndex];
                }
                // Every branch stores newId at moveIndex. An unlocked combo that becomes complete
                // is locked, passed to startSkill and offered renaming (dialog id 19); that case
                // also skips the scan for the next step. A locked combo is updated in place and
                // passed to startSkill again only if it is complete.
                if (!BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].locked) {
                    BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[BattleMenu.moveIndex] = newId;
                    newSkillLearn = true;
                    if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isComplete()) {
                        newSkillLearn = false;
                        BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].locked = true;
                        GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                        GameCanvas.instance.showDialog("<0xffffff-0x000000>连技招式设置完成，是否现在就修改连技名称？（之后也可按0键或点击0标识区域修改）</>", (byte) 1, 19);
                    }
                } else if (prevId > 0 && prevId != newId) {
                    BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[BattleMenu.moveIndex] = newId;
                    newSkillLearn = true;
                    if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isComplete()) {
                        GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                    }
                } else {
                    BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[BattleMenu.moveIndex] = newId;
                    newSkillLearn = true;
                    if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isComplete()) {
                        GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
                    }
                }
                // An entry of 0 in skillIds marks a step that has not been set yet. moveIndex jumps
                // to the first such step, so the next pick fills the earliest gap rather than the
                // following index.
                if (newSkillLearn && BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds != null) {
                    // Example: skillIds [7, 0, 0] after a pick sets moveIndex to 1 and shows
                    // 设置下一招. With no 0 left, moveIndex stays where it was and no message appears.
                    for (byte i2 = 0; i2 < BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds.length; i2++) {
                        if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[i2] == 0) {
                            BattleMenu.moveIndex = i2;
                            GameCanvas.instance.showMessage("设置下一招", true);
                            break;
                        }
                    }
                }
                // Fire always returns to focus 20 with pickingSkill cleared, whichever branch ran.
                GameCanvas.instance.scene.battleMenu.pickingSkill = false;
                BattleMenu.focus = 20;
                BattleMenu.activeMain = null;
                return;
            } else if (code == KeyCodes.back) {
                BattleMenu.focus = 20;
                GameCanvas.instance.scene.battleMenu.pickingSkill = false;
                BattleMenu.activeMain = null;
                return;
            } else {
                // All other keys go to skillPanel to move its selection.
                GameCanvas.instance.scene.battleMenu.skillPanel.handleKey(code, true);
                BattleMenu.activeMain = null;
                return;
            }
        } else {
            return;
        }
    }

    // Steps the index back or forward with wraparound; mode 1 uses left/right, 2 uses 42/35, 3 uses up/down
    public static byte cycleIndex(int keyCode, int mode, int size, byte current) {
        // The first test fails exactly for LEFT in mode 1, KEY_STAR in mode 2 or UP in mode 3, and
        // the code then steps back. The second test steps forward for RIGHT, KEY_POUND or DOWN in
        // the same modes. Any other key, or a mode outside 1 to 3, returns current unchanged.
        if ((keyCode != Canvas.LEFT || mode != 1) && ((keyCode != Canvas.KEY_STAR || mode != 2) && (keyCode != Canvas.UP || mode != 3))) {
            if ((keyCode == Canvas.RIGHT && mode == 1) || ((keyCode == Canvas.KEY_POUND && mode == 2) || (keyCode == Canvas.DOWN && mode == 3))) {
                current = (byte) (current + 1);
                // Example: size 4 with current 3 stepping forward gives 4, which is past size - 1,
                // so 0 is returned.
                if (current > size - 1) {
                    return 0;
                } else {
                    return current;
                }
            }
            return current;
        }
        current = (byte) (current - 1);
        // Example: current 0 stepping back gives -1, so size - 1 is returned, which is 3 for size
        // 4.
        if (current < 0) {
            return (byte) (size - 1);
        }
        return current;
    }

    /**
     * Does nothing and returns false unless pendingRecover or guide.pending is set. Otherwise
     * it resets the whole game through resetGame, clears both flags and closes the field with
     * setMode(0). Callers use true to skip their own return to mode 1.
     */
    private static boolean clearPendingState() {
        if (!pendingRecover && !GameCanvas.instance.scene.guide.pending) {
            return false;
        }
        // resetGame runs first. guide lives on the scene, not on battleMenu, so it is still
        // reachable after the menu is nulled.
        resetGame();
        pendingRecover = false;
        if (GameCanvas.instance.scene.guide.pending) {
            GameCanvas.instance.scene.guide.pending = false;
            GameCanvas.instance.scene.guide.setMode(0);
        }
        return true;
    }

    /**
     * Handles mode 12, the team. heroCursor is the index of the highlighted hero, and helpLines is
     * the options popup.
     */
    private static void handleTeamKey(int code) {
        UiRenderer.resetScrollState();
        if (BattleMenu.helpLines != null) {
            if (code != KeyCodes.fire && code != Canvas.FIRE) {
                if (code == Canvas.UP || code == Canvas.DOWN) {
                    BattleMenu.pageIndex2 = cycleIndex(code, 3, BattleMenu.helpLines.length, BattleMenu.pageIndex2);
                    return;
                } else if (code == KeyCodes.back) {
                    BattleMenu.resetOptions();
                    return;
                } else {
                    return;
                }
            } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("出战")) {
                // At most three heroes can be sent out, and at least one must stay. visibleHeroIds
                // with 3 or more entries refuses 出战, and with 1 or fewer it refuses 休息; a null
                // array allows both. Only the changed hero is passed to syncParty, and
                // refreshSelection runs in either case.
                if (GameCanvas.instance.scene.battleMenu.visibleHeroIds != null && GameCanvas.instance.scene.battleMenu.visibleHeroIds.length >= 3) {
                    GameCanvas.instance.showMessage("最多三个战斗角色", false);
                } else {
                    BattleMenu.heroes[BattleMenu.heroCursor].visible = true;
                    GameData.syncParty(new BattleUnit[]{BattleMenu.heroes[BattleMenu.heroCursor]});
                }
                GameCanvas.instance.scene.battleMenu.refreshSelection();
            } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("休息")) {
                if (GameCanvas.instance.scene.battleMenu.visibleHeroIds != null && GameCanvas.instance.scene.battleMenu.visibleHeroIds.length <= 1) {
                    GameCanvas.instance.showMessage("必须有一个战斗角色", false);
                } else {
                    BattleMenu.heroes[BattleMenu.heroCursor].visible = false;
                    GameData.syncParty(new BattleUnit[]{BattleMenu.heroes[BattleMenu.heroCursor]});
                }
                GameCanvas.instance.scene.battleMenu.refreshSelection();
            } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("查看状态")) {
                // Opening status or equipment from here sets returnToTeam, so back in those views
                // returns to this screen with the same hero selected.
                returnToTeam = true;
                // heroIndex takes heroCursor, so the opened view shows the hero highlighted here.
                // Mode 2 or 4 is entered with loadMenuImages called.
                BattleMenu.mode = 2;
                GameCanvas.instance.scene.battleMenu.loadMenuImages();
                BattleMenu.heroIndex = BattleMenu.heroCursor;
            } else if (BattleMenu.helpLines[BattleMenu.pageIndex2].equals("查看装备")) {
                returnToTeam = true;
                BattleMenu.mode = 4;
                GameCanvas.instance.scene.battleMenu.loadMenuImages();
                BattleMenu.heroIndex = BattleMenu.heroCursor;
            }
            // Each chosen option closes the popup, including a refused 出战 or 休息.
            BattleMenu.resetOptions();
            return;
        } else if (code == KeyCodes.fire || code == Canvas.FIRE) {
            // Fire offers 休息 for a hero that is already visible and 出战 otherwise, followed by the
            // two view options. A null heroes array or a null hero opens nothing.
            if (BattleMenu.heroes == null || BattleMenu.heroes[BattleMenu.heroCursor] == null) {
                return;
            }
            if (BattleMenu.heroes[BattleMenu.heroCursor].visible) {
                BattleMenu.helpLines = new String[]{"休息", "查看状态", "查看装备"};
            } else {
                BattleMenu.helpLines = new String[]{"出战", "查看状态", "查看装备"};
            }
        } else if (code == KeyCodes.back) {
            for (byte i2 = 0; BattleMenu.heroes != null && i2 < BattleMenu.heroes.length; i2++) {
                BattleMenu.heroes[i2].previewAnim = null;
                if (i2 != 0 && (GameData.party[0].solo || GameData.currentSceneId == 1)) {
                    BattleMenu.heroes[i2].selected = false;
                }
            }
            // heroCursor resets only on a plain return to mode 1. After a pending reset, the game
            // state has already been cleared.
            if (!clearPendingState()) {
                BattleMenu.heroCursor = 0;
                BattleMenu.mode = 1;
            }
        } else if (code == Canvas.LEFT) {
            // LEFT and RIGHT walk the heroes in a line, wrapping at both ends.
            if (BattleMenu.heroCursor > 0) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor - 1);
            } else {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroes.length - 1);
            }
        } else if (code == Canvas.RIGHT) {
            if (BattleMenu.heroCursor < BattleMenu.heroes.length - 1) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor + 1);
            } else {
                BattleMenu.heroCursor = 0;
            }
        } else if (code == Canvas.UP) {
            // UP moves one row of columns when it can, otherwise one step back, and wraps from 0
            // to the last hero. Example: with columns 3 and 7 heroes, 4 goes to 1, 1 goes to 0,
            // and 0 goes to 6.
            if (BattleMenu.heroCursor >= BattleMenu.columns) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor - BattleMenu.columns);
            } else if (BattleMenu.heroCursor > 0) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor - 1);
            } else {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroes.length - 1);
            }
        } else if (code == Canvas.DOWN) {
            // DOWN moves one row when a full row exists below, otherwise one step forward, and
            // wraps from the last hero to 0. Example: with columns 3 and 7 heroes, 2 goes to 5. 4
            // goes to 5, since 4 is not below 7 - 3. 6 goes to 0.
            if (BattleMenu.heroCursor < BattleMenu.heroes.length - BattleMenu.columns) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor + BattleMenu.columns);
            } else if (BattleMenu.heroCursor + 1 <= BattleMenu.heroes.length - 1) {
                BattleMenu.heroCursor = (byte) (BattleMenu.heroCursor + 1);
            } else {
                BattleMenu.heroCursor = 0;
            }
        }
    }
}
