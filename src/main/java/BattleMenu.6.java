import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu implements CommandListener {
    private byte subMode;
    static byte mode;
    static byte focus;
    private Image backgroundImage;
    private int cursorY;
    ListPanel[] itemLists;
    byte selectedIndex;
    byte pendingState;
    boolean dirty;
    ListPanel equipList2;
    ListPanel bagList2;
    ListPanel auxList;
    ListPanel pearlList;
    byte[] nameIndex;
    static byte menuKind;
    static byte selectStep;
    static byte pageStep;
    ListPanel hintPanel2;
    static BattleUnit[] heroes;
    static byte lastKind;
    boolean needsRedraw;
    ItemTable[] buttons;
    int listCursor;
    private int scrollOffset;
    byte focusIndex;
    private Image panelImage;
    private Image levelIcon;
    private Image titleImage;
    private int originX;
    private int originY;
    private Image frameImage;
    private static Image sharedImage;
    private Image background1;
    private Image statIcon;
    private Image arrowImage2;
    private Image arrowImage;
    private Image arrowRight;
    private int statIconW;
    private int statIconH;
    private int bodyW;
    private int bodyH;
    private Image dotImage;
    int scrollIndex;
    static String[] statusText;
    private Image labelImage;
    private Image slotBackImage;
    Pearl[] equipSlots;
    private Image iconImage;
    private Image moneyTextImage;
    static int[] layoutValues;
    static TextPanel activeMain;

    /**
     * Three layouts depend on focus. Focus 35 shows the pearl list with a description, 38 shows a
     * full description of the selected pearl, and 18 or 36 show two equipped slots side by side.
     * Widths of 360 and 320 shift positions.
     */
    private void drawDetailPanel(Graphics graphics, BattleUnit unit) {
        drawBanner(graphics, 1);
        graphics.drawImage(this.labelImage, GameCanvas.instance.screenWidth - 4, 6, 24);
        int offset = 0;
        int bottomMargin = 35;
        if (GameCanvas.instance.screenWidth == 360) {
            offset = 5;
        } else if (GameCanvas.instance.screenWidth == 320) {
            bottomMargin = 30;
        }

        // Money is drawn on every view except 38.
        if (focus != 38) {
            graphics.drawImage(this.dotImage, 11, offset + 45, 20);
            // Anchor 36 is BOTTOM|LEFT, so the icon's bottom sits at the money text's vertical
            // midpoint.
            graphics.drawImage(this.iconImage, 13, 5 + this.moneyTextImage.getHeight() / 2 + 40 + offset, 36);
            graphics.drawImage(this.moneyTextImage, 11 + this.iconImage.getWidth(), offset + 45, 20);
            TextUtil.drawNumber(graphics, GameData.money, 11 + this.iconImage.getWidth() + this.moneyTextImage.getWidth() + 4,
                    5 + this.moneyTextImage.getHeight() / 2 + 40 + offset, UiRenderer.numberImage1, UiRenderer.digitWidth1,
                    UiRenderer.digitHeight1, 6);
        }

        if (focus != 18 && focus != 36) {
            if (focus == 35) {
                if (!GameCanvas.instance.touchMode) {
                    UiRenderer.drawButtonBar(graphics, (byte) 0);
                }

                this.drawHeroHeader(graphics, unit, 0);
                int pearlX = 3;
                int pearlY = 130;
                // arrowImage is treated as four frames side by side. bodyH feeds listTop and the
                // text position.
                this.bodyW = this.arrowImage.getWidth() / 4;
                this.bodyH = this.arrowImage.getHeight();
                if (GameCanvas.instance.screenWidth == 360) {
                    pearlX = 20;
                    pearlY = 163;
                } else if (GameCanvas.instance.screenWidth == 320) {
                    pearlX = 18;
                    pearlY = 130;
                }

                graphics.setColor(16777215);
                byte pearlIndex;
                // An id not found in Pearl leaves the index negative, and the icon, level and name
                // are skipped. The frame is still drawn.
                if (GameData.pearlBag != null
                        && (pearlIndex = Pearl.indexOfId(this.pearlList.getSelectedStatus().pearlId)) >= 0) {
                    Object o = null;
                    graphics.drawImage(ImageLoader.loadImage(Pearl.descriptions[pearlIndex], 0),
                            pearlX + this.background1.getWidth() / 2, pearlY + 5, 33);
                    // levelIcon is a vertical strip of seven frames; frame 0 is drawn.
                    TextUtil.drawImageFrame(graphics, this.levelIcon, this.levelIcon.getWidth(), this.levelIcon.getHeight() / 7, 0,
                            pearlX + this.background1.getWidth() / 2 - 2, pearlY + 5, 33);
                    TextUtil.drawNumber(graphics, this.pearlList.getSelectedStatus().level,
                            pearlX + this.background1.getWidth() / 2 + this.levelIcon.getWidth() / 2 + 3, pearlY + 5,
                            UiRenderer.battleNumberImage2, UiRenderer.battleDigitWidth2, UiRenderer.battleDigitHeight2, 36);
                    graphics.drawImage(this.dotImage, pearlX + this.background1.getWidth() / 2,
                            pearlY + this.background1.getHeight() + 17, 17);
                    TextUtil.drawText(graphics, Pearl.names[pearlIndex], pearlX + this.background1.getWidth() / 2,
                            pearlY + this.background1.getHeight() + 15, 16777215, 0, 17);
                }

                // The frame is drawn after the icon so it lies on top of it.
                graphics.drawImage(this.background1, pearlX, pearlY, 20);
                int listY = 50;
                int listX = pearlX + this.background1.getWidth() - 2;
                int listTop = 50 + this.bodyH - 2;
                int listWidth = 150;
                int listHeight = 112;
                if (GameCanvas.instance.screenWidth == 360) {
                    listX += 30;
                    listY = 55;
                    listTop += 5;
                    listWidth = GameCanvas.instance.screenWidth - listX - 20;
                    listHeight = 130;
                } else if (GameCanvas.instance.screenWidth == 320) {
                    listX += 30;
                    listWidth = GameCanvas.instance.screenWidth - listX - 20;
                    listHeight = 90;
                }

                if (this.pearlList != null) {
                    this.pearlList.setCellSize(listWidth, TextUtil.lineHeight + 2);
                    this.pearlList.setBounds(listX, listTop, listWidth, listHeight);
                    this.pearlList.draw(graphics);
                }

                // activeMain is a static cache. It is built only when null, so any code that
                // changes the selected pearl must null it, or the old text stays on screen.
                if (activeMain == null) {
                    // With listY 55, listHeight 130 and bodyH 10, the text starts at 55 + 130 + 20
                    // + 10 = 215.
                    int textY = listY + listHeight + (this.bodyH << 1) + 10;
                    int textWidth = GameCanvas.instance.screenWidth - 40;
                    // Subtraction binds before the shift, so the panel is centred: a 240-wide
                    // screen gives textWidth 200 and textX 20.
                    int textX = GameCanvas.instance.screenWidth - textWidth >> 1;
                    int textHeight = GameCanvas.instance.screenHeight - textY - bottomMargin;
                    activeMain = new TextPanel();
                    activeMain.setPosition(textX, textY);
                    activeMain.setSize(textWidth, textHeight);
                    Pearl pearl;
                    pearl = this.pearlList.getSelectedStatus();
                    pearl.describe(activeMain);
                }

                activeMain.draw(graphics, 0, 2);
                StringBuffer buffer = new StringBuffer();
                buffer.append("<0xffffff-0x000000>上、下或2、8键选择灵珠，</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键操作灵珠</>");
                String tip = buffer.toString();
                // While the input field is active, its text replaces the hint.
                if (GameCanvas.instance.infoPopup.inputField.active) {
                    tip = GameCanvas.instance.infoPopup.inputField.text;
                }

                drawTipBox(graphics, tip, 0, 0, 0, 0, false);
            } else if (focus == 38) {
                this.drawHeroHeader(graphics, unit, 0);
                // On a 240-wide screen boxWidth is 170, boxX is 35 and textWidth is 170. The panel
                // then gets 15 extra pixels of width.
                int boxWidth = GameCanvas.instance.screenWidth >= 320 ? 210 : 170;
                int boxX = (GameCanvas.instance.screenWidth - boxWidth >> 1) + offset;
                int textWidth = GameCanvas.instance.screenWidth - (boxX << 1);
                this.drawHeaderBar(graphics, boxX - offset, 51, boxWidth);
                int textHeight = GameCanvas.instance.screenHeight - 76 - bottomMargin;
                Pearl pearl;
                short pearlIndex = (short) Pearl.indexOfId((pearl = this.pearlList.getSelectedStatus()).pearlId);
                TextUtil.drawText(graphics, Pearl.names[pearlIndex], GameCanvas.instance.screenWidth >> 1,
                        50 - UiRenderer.textHeight / 2 + 3, 655337, 735932, 17);
                if (activeMain == null) {
                    activeMain = new TextPanel();
                    activeMain.setPosition(boxX, 76);
                    activeMain.setSize(textWidth + 15, textHeight);
                    if (this.pearlList.getItemCount() > 0) {
                        pearl.describe(activeMain);
                    }

                    // visibleRows is cut to the item count so a short description reserves no
                    // empty rows.
                    if (activeMain.getItemCount() < activeMain.visibleRows) {
                        activeMain.visibleRows = activeMain.getItemCount();
                    }
                }

                activeMain.draw(graphics, 0, 0);
                UiRenderer.drawButtonBar(graphics, (byte) 1);
                StringBuffer buffer = new StringBuffer();
                buffer.append("<0xffffff-0x000000>按右软件返回，操作灵珠</>");
                String tip = buffer.toString();
                if (GameCanvas.instance.infoPopup.inputField.active) {
                    tip = GameCanvas.instance.infoPopup.inputField.text;
                }

                drawTipBox(graphics, tip, 0, 0, 0, 0, false);
            }
        } else {
            if (!GameCanvas.instance.touchMode) {
                this.drawHeroHeader(graphics, unit, 1);
                UiRenderer.drawButtonBar(graphics, (byte) 0);
            } else {
                this.drawHeroHeader(graphics, unit, 0);
            }

            int slotX = 12;
            int slotY = offset + 145;
            if (GameCanvas.instance.screenWidth == 360) {
                slotX = 44;
            } else if (GameCanvas.instance.screenWidth == 320) {
                slotX = 48;
                slotY = 125;
            }

            graphics.drawImage(this.slotBackImage, slotX + this.background1.getWidth() / 2, slotY + 6, 33);
            graphics.drawImage(this.slotBackImage, GameCanvas.instance.screenWidth - slotX - this.background1.getWidth() / 2,
                    slotY + 6, 33);
            graphics.setColor(16777215);
            int frameX = slotX + 8;
            int frameY = slotY + this.background1.getHeight() - 6 - this.background1.getWidth() + 16;
            int cornerX = frameX - 12;
            int cornerY = frameY - 7;
            int cornerSize = this.background1.getWidth() + 8;
            // Holds two x,y pairs: the left slot and its mirror on the right.
            int[] corners = { cornerX, cornerY,
                    GameCanvas.instance.screenWidth - frameX - this.background1.getWidth() + 4, cornerY };

            for (int i = 0; i < corners.length; ++i) {
                // Only the focused slot gets the highlight frame.
                if (i == this.focusIndex) {
                    drawCornerFrameStyled(graphics, corners[i << 1], corners[(i << 1) + 1], cornerSize, cornerSize - 5, 1);
                }
            }

            int labelX = slotX + this.background1.getWidth() / 2;
            int labelY = slotY + this.background1.getHeight() / 2 + 15 + offset;
            // The right label mirrors the left one. Width 240, slotX 12 and a 60-wide frame give
            // 42 and 198.
            int[] labels = { labelX, labelY, GameCanvas.instance.screenWidth - labelX, labelY };
            if (GameData.pearlBag != null) {
                for (int i = 0; this.equipSlots != null && i < this.equipSlots.length; ++i) {
                    byte pearlIndex = Pearl.indexOfId(this.equipSlots[i].pearlId);
                    Object o = null;
                    graphics.drawImage(ImageLoader.loadImage(Pearl.descriptions[pearlIndex] + "", 0),
                            labels[i << 1], slotY + 6, 33);
                    TextUtil.drawImageFrame(graphics, this.levelIcon, this.levelIcon.getWidth(),
                            this.levelIcon.getHeight() / 7, 0, labels[i << 1] - 2, slotY + 5, 33);
                    TextUtil.drawNumber(graphics, this.equipSlots[i].level,
                            labels[i << 1] + this.levelIcon.getWidth() / 2 + 3, slotY + 5,
                            UiRenderer.battleNumberImage2, UiRenderer.battleDigitWidth2, UiRenderer.battleDigitHeight2, 36);
                    String name = Pearl.names[pearlIndex];
                    if (i == this.focusIndex) {
                        TextUtil.drawText(graphics, name, labels[i << 1], labels[(i << 1) + 1], 16709698, 12598786, 17);
                    } else {
                        TextUtil.drawText(graphics, name, labels[i << 1], labels[(i << 1) + 1], 16777215, 0, 17);
                    }
                }
            }

            graphics.drawImage(this.background1, slotX, slotY, 20);
            // Anchor 24 is TOP|RIGHT, so the right frame sits slotX in from the right edge.
            graphics.drawImage(this.background1, GameCanvas.instance.screenWidth - slotX, slotY, 24);
            // A description is built only when focusIndex is within equipSlots and that slot is
            // filled.
            if (this.equipSlots != null && this.focusIndex < this.equipSlots.length && this.equipSlots[this.focusIndex] != null) {
                // The selection arrow is hidden on 320-wide screens.
                if (GameCanvas.instance.screenWidth != 320) {
                    graphics.drawImage(this.dotImage, slotX - 10 - (offset << 1),
                            labelY + TextUtil.lineHeight + 5 + offset * 3, 20);
                    graphics.drawImage(this.arrowRight, slotX - (offset << 1),
                            labelY + TextUtil.lineHeight + 5 + offset * 3, 20);
                }

                if (activeMain == null) {
                    int textX = slotX + 10;
                    int textY = labelY + TextUtil.lineHeight + 5 + this.dotImage.getHeight() + (offset << 2);
                    int textWidth = GameCanvas.instance.screenWidth - (textX << 1);
                    int textHeight = GameCanvas.instance.screenHeight - textY - offset - 35;
                    if (GameCanvas.instance.screenWidth == 320) {
                        textY = labelY + TextUtil.lineHeight + 5 + offset * 5;
                        textHeight = GameCanvas.instance.screenHeight - textY - offset - 30;
                    }

                    activeMain = new TextPanel();
                    activeMain.setPosition(textX, textY);
                    activeMain.setSize(textWidth, textHeight);
                    Pearl pearl;
                    pearl = this.equipSlots[this.focusIndex];
                    pearl.describe(activeMain);
                }

                activeMain.draw(graphics, 0, 2);
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("<0xffffff-0x000000>左右或4、6键选择灵珠，<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</>键或点击其标识切换人物</>");
            String tip = buffer.toString();
            if (GameCanvas.instance.infoPopup.inputField.active) {
                tip = GameCanvas.instance.infoPopup.inputField.text;
            }

            drawTipBox(graphics, tip, 0, 0, 0, 0, false);
        }

        // The status box is drawn last so it covers the panel. Its height grows by one line height
        // per entry over a base of 60.
        if (statusText != null) {
            int boxWidth = 2 * UiRenderer.helpPadding + 70;
            int boxHeight = statusText.length * TextUtil.lineHeight + 60;
            drawOptions(graphics, GameCanvas.instance.screenWidth - boxWidth >> 1,
                    GameCanvas.instance.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 2);
        }

    }

    /**
     * Rebuilds buttons from bag items whose table type is 5; ids missing from ItemTable are
     * skipped. buttons stays null when nothing matches.
     */
    public final void refreshFilteredItems() {
        this.buttons = null;
        if (GameData.bagItems != null) {
            for (int i = 0; i < GameData.bagItems.length; ++i) {
                short index;
                if ((index = ItemTable.indexOf(GameData.bagItems[i].itemId)) >= 0 && ItemTable.types[index] == 5) {
                    this.buttons = ItemTable.append(this.buttons, GameData.bagItems[i]);
                }
            }
        }

        // The cursor is clamped only for a non-empty list: 3 entries with cursor 5 give 2. An
        // empty list leaves listCursor unchanged.
        if (this.buttons != null && this.buttons.length > 0) {
            if (this.listCursor < 0) {
                this.listCursor = 0;
            } else if (this.buttons != null && this.listCursor >= this.buttons.length) {
                this.listCursor = (short) (this.buttons.length - 1);
            }
        }

    }

    /**
     * Reuses the panel and clears it, then flattens every equipBag group into one list. Null
     * groups are skipped.
     */
    public final void rebuildSlotList() {
        Equipment.loadTable();
        if (this.equipList2 == null) {
            this.equipList2 = new ListPanel();
            this.equipList2.displayMode = 0;
        } else {
            this.equipList2.clearItems();
        }

        for (short group = 0; GameData.equipBag != null && group < GameData.equipBag.length; ++group) {
            for (short i = 0; GameData.equipBag[group] != null && i < GameData.equipBag[group].length; ++i) {
                this.equipList2.addItem(GameData.equipBag[group][i], (byte) 1);
            }
        }

        // Clamps the selection into range, but only when the list has items.
        if (this.equipList2.getItemCount() > 0) {
            if (this.equipList2.selectedIndex < 0) {
                this.equipList2.selectedIndex = 0;
            } else if (this.equipList2.selectedIndex >= this.equipList2.getItemCount()) {
                this.equipList2.selectedIndex = (short) (this.equipList2.getItemCount() - 1);
            }
        }

    }

    /**
     * Returns false when there is no list or no selection. Otherwise it asks the item about the
     * hero at nameIndex[0], so nameIndex must be set.
     */
    public final boolean canEquipSelected() {
        if (this.equipList2 != null) {
            Equipment item;
            if ((item = this.equipList2.getSelectedItemData()) != null) {
                return item.canEquip(heroes[this.nameIndex[0]]);
            }
        }
        return false;
    }

    /**
     * Equips the selected item on the hero at nameIndex[0], in slot getTier() - 1; a tier of 0 or
     * less does nothing. Tier 2, for example, goes to skills[1] and takes from equipBag[1]. The
     * new item is removed from that bag group before the replaced item, if any, is appended back
     * to it.
     */
    public final void equipSelected() {
        if (this.equipList2 != null) {
            Equipment item = this.equipList2.getSelectedItemData();
            byte slot = -1;
            if (item != null) {
                slot = (byte) (item.getTier() - 1);
            }

            if (slot >= 0) {
                // The dirty flag is one-shot. It turns off requirementsEnabled on the item being
                // equipped and is cleared, so later equips keep their requirements.
                if (this.dirty) {
                    item.requirementsEnabled = false;
                    this.dirty = false;
                }

                short previousId = 0;
                Equipment previous = null;
                if (heroes[this.nameIndex[0]].skills[slot] != null) {
                    previousId = heroes[this.nameIndex[0]].skills[slot].itemId;
                    previous = heroes[this.nameIndex[0]].skills[slot];
                }

                heroes[this.nameIndex[0]].skills[slot] = item;
                GameData.equipBag[slot] = GameData.removeEquip(GameData.equipBag[slot], item);
                // The replaced item returns to the bag only when its itemId is positive, so an
                // empty slot adds nothing.
                if (previousId > 0) {
                    GameData.equipBag[slot] = GameData.appendEquip(GameData.equipBag[slot], previous);
                }

                // The hero is synced and the list rebuilt after the bag changes, so the list never
                // shows the item just equipped.
                GameData.syncParty(new BattleUnit[] { heroes[this.nameIndex[0]] });
                this.rebuildSlotList();
            }
        }

    }

    /**
     * Leaves the selection step. Focus 11 goes to 8 when the bag list has items and to 6
     * otherwise; focus 10 goes to 7 or 6 by the same rule. nameIndex must be non-null here.
     */
    public final void advanceState() {
        if (focus == 11) {
            if (this.bagList2 != null && this.bagList2.getItemCount() > 0) {
                focus = 8;
            } else {
                focus = 6;
            }
        } else if (focus == 10) {
            if (this.equipList2 != null && this.equipList2.getItemCount() > 0) {
                focus = 7;
            } else {
                focus = 6;
            }

            // The cached description belongs to the old selection, so it is dropped and rebuilt on
            // the next draw.
            activeMain = null;
        }

        // menuKind must be read from nameIndex before nameIndex is cleared.
        menuKind = this.nameIndex[0];
        this.nameIndex = null;
        selectStep = 0;
    }

    /**
     * Draws the seven stat rows with the current value and the change a candidate item would make.
     * It returns 63 when drawn. Without statIcon it draws nothing and returns 0.
     */
    private short drawStatBars(Graphics graphics, BattleUnit unit, int x, int y) {
        if (statIcon != null) {
            short oldLife = 0;
            short oldMagic = 0;
            short oldAttack = 0;
            short oldDefense = 0;
            short oldDodge = 0;
            short oldCritical = 0;
            short oldSpeed = 0;
            short newLife = 0;
            short newMagic = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newDodge = 0;
            short newCritical = 0;
            short newSpeed = 0;
            short[] diffs = new short[7];
            // Focus 4 compares the slot at selectedIndex with the selection in
            // itemLists[selectedIndex]. Focus 10 compares the equipList2 selection with whatever
            // the hero wears at that item's tier. Any other focus leaves every difference at zero.
            if (BattleMenu.focus == 4) {
                if (unit.skills[this.selectedIndex] != null) {
                    oldLife = (short) (oldLife + unit.skills[this.selectedIndex].getBonusOfType0(unit));
                    oldMagic = (short) (oldMagic + unit.skills[this.selectedIndex].getBonusOfType1(unit));
                    oldAttack = (short) (oldAttack + unit.skills[this.selectedIndex].getBonusOfType2(unit));
                    oldDefense = (short) (oldDefense + unit.skills[this.selectedIndex].getBonusOfType3(unit));
                    oldDodge = (short) (oldDodge + unit.skills[this.selectedIndex].getBonusOfType5(unit));
                    oldCritical = (short) (oldCritical + unit.skills[this.selectedIndex].getBonusOfType6(unit));
                    oldSpeed = (short) (oldSpeed + unit.skills[this.selectedIndex].getBonusOfType4(unit));
                }

                Equipment slot;
                if ((slot = this.itemLists[this.selectedIndex].getSelectedItemData()) != null) {
                    newLife = (short) slot.getBonusOfType0(unit);
                    newMagic = (short) slot.getBonusOfType1(unit);
                    newAttack = (short) slot.getBonusOfType2(unit);
                    newDefense = (short) slot.getBonusOfType3(unit);
                    newDodge = (short) slot.getBonusOfType5(unit);
                    newCritical = (short) slot.getBonusOfType6(unit);
                    newSpeed = (short) slot.getBonusOfType4(unit);
                }
            } else {
                Equipment slot;
                if (BattleMenu.focus == 10 && this.equipList2 != null && (slot = this.equipList2.getSelectedItemData()) != null) {
                    byte tier;
                    // A tier below 1, or an empty slot, leaves the old bonuses at zero, so the
                    // whole new bonus shows as a gain.
                    if ((tier = (byte) (slot.getTier() - 1)) >= 0 && unit.skills[tier] != null) {
                        oldLife = (short) (oldLife + unit.skills[tier].getBonusOfType0(unit));
                        oldMagic = (short) (oldMagic + unit.skills[tier].getBonusOfType1(unit));
                        oldAttack = (short) (oldAttack + unit.skills[tier].getBonusOfType2(unit));
                        oldDefense = (short) (oldDefense + unit.skills[tier].getBonusOfType3(unit));
                        oldDodge = (short) (oldDodge + unit.skills[tier].getBonusOfType5(unit));
                        oldCritical = (short) (oldCritical + unit.skills[tier].getBonusOfType6(unit));
                        oldSpeed = (short) (oldSpeed + unit.skills[tier].getBonusOfType4(unit));
                    }

                    newLife = (short) slot.getBonusOfType0(unit);
                    newMagic = (short) slot.getBonusOfType1(unit);
                    newAttack = (short) slot.getBonusOfType2(unit);
                    newDefense = (short) slot.getBonusOfType3(unit);
                    newDodge = (short) slot.getBonusOfType5(unit);
                    newCritical = (short) slot.getBonusOfType6(unit);
                    newSpeed = (short) slot.getBonusOfType4(unit);
                }
            }

            // Index 4 holds speed, 5 dodge and 6 critical, matching the value rows below. An old
            // attack of 12 and a new attack of 20 give diffs[2] = 8.
            diffs[0] = (short) (newLife - oldLife);
            diffs[1] = (short) (newMagic - oldMagic);
            diffs[2] = (short) (newAttack - oldAttack);
            diffs[3] = (short) (newDefense - oldDefense);
            diffs[5] = (short) (newDodge - oldDodge);
            diffs[6] = (short) (newCritical - oldCritical);
            diffs[4] = (short) (newSpeed - oldSpeed);
            // The row gap is 9 pixels. A 320x240 screen uses 2 pixels and shifts the column 8
            // pixels left so seven rows fit.
            int step = 9;
            int left = x;
            Image numberImage = UiRenderer.numberImage1;
            byte digitWidth = UiRenderer.digitWidth1;
            byte digitHeight = UiRenderer.digitHeight1;
            if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                left -= 8;
                step = 2;
            }

            for (byte index = 0; index < 7; ++index) {
                // frames 4 and 6 of the stat icon sheet are in swapped order
                byte iconIndex = index;
                if (index == 4) {
                    iconIndex = 6;
                } else if (index == 6) {
                    iconIndex = 4;
                }

                if (GameCanvas.instance.screenWidth != 320) {
                    graphics.drawImage(this.background1, left, y + (this.background1.getHeight() + step) * index, 20);
                }

                TextUtil.drawImageFrame(graphics, this.statIcon, this.statIconW, this.statIconH,
                        iconIndex, left + 12, y - 5 + (this.background1.getHeight() + step) * index, 20);
                int value = 0;
                if (index == 0) {
                    value = unit.calcLife(unit);
                } else if (index == 1) {
                    value = unit.calcMagic(unit);
                } else if (index == 2) {
                    value = unit.calcPhysicalAttack(unit);
                } else if (index == 3) {
                    value = unit.calcDefense(unit);
                } else if (index == 5) {
                    value = unit.calcDodge(unit);
                } else if (index == 6) {
                    value = unit.calcCritical(unit);
                } else if (index == 4) {
                    value = unit.calcSpeed(unit);
                }

                TextUtil.drawNumber(graphics, value, left + this.statIconW + 17,
                        y - 5 + (this.background1.getHeight() + step) * index + this.statIconH,
                        numberImage, digitWidth, digitHeight, 36);
                // Number sheets 3 and 5 are loaded before any difference is drawn with them.
                UiRenderer.loadNumberImages(3);
                UiRenderer.loadNumberImages(5);
                if (diffs[index] != 0) {
                    // A gain uses arrow frame 0 with number sheet 3. A loss uses frame 1 with
                    // sheet 5 and the negated value, so a diff of -8 is shown as 8.
                    if (diffs[index] > 0) {
                        if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                            TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                    this.arrowImage2.getHeight(), 0,
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH, 36);
                            TextUtil.drawNumber(graphics, diffs[index],
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH, UiRenderer.numberImage3,
                                    UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
                        } else {
                            TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                    this.arrowImage2.getHeight(), 0,
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight / 2, 36);
                            TextUtil.drawNumber(graphics, diffs[index],
                                    left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2 - 2
                                            - this.arrowImage2.getWidth() / 2,
                                    y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - this.arrowImage2.getHeight()
                                            + 2,
                                    UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 40);
                        }
                    } else if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240) {
                        TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                this.arrowImage2.getHeight(), 1,
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight, 20);
                        TextUtil.drawNumber(graphics, -diffs[index],
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight, UiRenderer.numberImage5,
                                UiRenderer.digitWidth5, UiRenderer.digitHeight5, 20);
                    } else {
                        TextUtil.drawImageFrame(graphics, this.arrowImage2, this.arrowImage2.getWidth() / 2,
                                this.arrowImage2.getHeight(), 1,
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - digitHeight / 2, 36);
                        TextUtil.drawNumber(graphics, -diffs[index],
                                left + this.statIconW + 17 + TextUtil.digitCount(value) * digitWidth + this.arrowImage2.getWidth() / 2 - 2
                                        - this.arrowImage2.getWidth() / 2,
                                y - 5 + (this.background1.getHeight() + step) * index + this.statIconH - this.arrowImage2.getHeight() + 2,
                                UiRenderer.numberImage5, UiRenderer.digitWidth5, UiRenderer.digitHeight5, 40);
                    }
                }
            }

            return 63;
        }

        return 0;
    }

    /**
     * Returns null, not an empty array, when nameIndex is null or empty. Heroes come back in
     * nameIndex order.
     */
    public final BattleUnit[] getSelectedHeroes() {
        Vector selected = new Vector();
        if (this.nameIndex != null) {
            for (int i = 0; i < this.nameIndex.length; ++i) {
                selected.addElement(heroes[this.nameIndex[i]]);
            }
        }

        BattleUnit[] players2 = null;
        if (selected.size() > 0) {
            players2 = new BattleUnit[selected.size()];
            selected.copyInto(players2);
        }

        return players2;
    }
}
