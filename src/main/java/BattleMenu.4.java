import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class BattleMenu implements CommandListener {
   static byte mode;
   boolean active;
   static byte focus;
   private Image backgroundImage;
   ItemList[] itemLists;
   byte selectedIndex;
   Equipment menu;
   byte pageIndex;
   ItemList primaryList;
   ItemList secondaryList;
   ItemList extraList;
   String[] tabNames = new String[]{"道具", "装备", "特殊"};
   byte[] tabStates;
   static byte pageStep;
   String[] optionLabels;
   ScrollBar infoPopup;
   static BattleUnit[] units;
   boolean detailShown;
   ItemTable[] buttons;
   int listCursor;
   private int frameCounter = 0;
   private int cursorX;
   private int cursorY;
   private CursorSprite cursor;
   private Image listFrame;
   private Image barImage2;
   private Image panelImage;
   private int headerHeight;
   private int barWidth2;
   private int barFrameHeight;
   private int panelOffset;
   private Image leftArrow;
   private Image rightArrow;
   private Image socketEmpty;
   private Image downArrow;
   private Image confirmButton;
   private Image headerBg;
   private Image statIcon;
   private Image rowBar;
   private Image arrowImage;
   private Image cornerTR;
   private Image arrowRight;
   private Image closeIcon;
   private Image iconBg;
   private Image bottomBar;
   private Image lockedIcon;
   private Image lockedSlotIcon;
   private int bodyX;
   private int bodyY;
   private int bodyW;
   private int bodyH;
   private int arrowFrameWidth;
   private int arrowFrameHeight;
   private int barWidth;
   private int barH;
   private Image barImage;
   static Image bannerImage;
   static Image titleImage;
   int rowGap;
   static String[] helpLines;
   static int[] slotPositions;
   static ScrollBar activeMain;
   private TextField inputField;
   private Image headerBar;
   private short[][][] frameData;
   private Image emptySlotBg;
   private Image filledSlotBg;

   private void drawEquipPanel(Graphics g, BattleUnit unit) {
      try {
         drawBanner(g, 1);
         StringBuffer help = new StringBuffer();
         int bodyHeight = 55;
         // The bottom inset for the info panels is 30 on 240 high screens and 35 otherwise.
         int skillBascInfoPanelInsets = GameCanvas.canvas.screenHeight == 240 ? 30 : 35;
         bodyX = emptySlotBg.getWidth() / 6;
         bodyY = emptySlotBg.getHeight();
         // The frame size comes from filledSlotBg and is used for both slot sheets. Each sheet
         // holds six frames in a row, so each frame is a sixth of the width.
         bodyX = filledSlotBg.getWidth() / 6;
         bodyY = filledSlotBg.getHeight();
         barWidth2 = barImage2.getWidth();
         // barImage2 holds seven frames stacked vertically. Callers pass frame + 1, which keeps
         // slot frames 0 to 5 within the seven.
         barFrameHeight = barImage2.getHeight() / 7;
         // Focus 3 is the six-slot overview. It draws banner 0 over the banner 1 drawn on entry.
         if (focus == 3) {
            drawBanner(g, 0);
            int centerY = GameCanvas.canvas.screenHeight >> 1;
            int centerX = GameCanvas.canvas.screenWidth >> 1;
            // x and y of each equipment slot, in pairs
            int[] slotPos = new int[]{25, 116, 94, 46, 94, 224, 26, 201, 170, 116, 167, 201};
            if (GameCanvas.canvas.screenWidth == 360) {
               // On 360 wide screens the right column is placed relative to the screen width minus
               // a slot frame width, so it mirrors the left column.
               slotPos = new int[]{65, 102, 159, 50, 159, 256, 68, 222, GameCanvas.canvas.screenWidth - bodyX - 65, 105, GameCanvas.canvas.screenWidth - bodyX - 68, 222};
            } else if (GameCanvas.canvas.screenWidth == 320) {
               // Column spacing is one seventh of the width: 320 / 7 = 45. The slot x values are
               // therefore 50, 140 and 230.
               int column = GameCanvas.canvas.screenWidth / 7;
               slotPos = new int[]{50, 55, 50 + (column << 1), 55, 50 + (column << 1), 137, 50, 137, 50 + (column << 2), 55, 50 + (column << 2), 137};
            }

            // The 320 wide layout has no room for the portrait or the slot frames, so both are
            // skipped.
            if (GameCanvas.canvas.screenWidth != 320) {
               g.drawImage(unit.normalImage, centerX, centerY, 3);
            }

            g.drawImage(closeIcon, GameCanvas.canvas.screenWidth - 4, 6, 24);
            drawHeroHeader(g, unit, 1);
            int gemOffsetX = (socketEmpty.getWidth() - downArrow.getWidth()) / 2;
            int gemOffsetY = (socketEmpty.getHeight() - downArrow.getHeight()) / 2;

            // The slot index reads the pair slotPos[2 * slot] and slotPos[2 * slot + 1]. slotPos
            // holds six pairs, so unit.skills must not have more than six entries.
            for (byte slot = 0; unit.skills != null && slot < unit.skills.length; ++slot) {
               if (GameCanvas.canvas.screenWidth != 320) {
                  g.drawImage(listFrame, slotPos[slot << 1], slotPos[(slot << 1) + 1], 20);
               }

               g.drawImage(leftArrow, slotPos[slot << 1] + bodyX / 2, slotPos[(slot << 1) + 1] + bodyY - 9 - 5, 17);
               int frame = 0;
               if (slot != 1 && slot != 3 && slot != 5) {
                  // In slots 0 and 4, an item whose typeInfo type is 3 replaces the slot sprite.
                  // Slot 0 draws the unit's shadowImage and slot 4 draws lockedIcon, both 4 pixels
                  // higher than the sprite.
                  if (slot != 0 && slot != 4 || unit.skills[slot] == null || Equipment.typeInfo[Equipment.indexOf(unit.skills[slot].itemId)][0] != 3) {
                     if (unit.skills[slot] != null) {
                        TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, slot, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                     } else {
                        TextUtil.drawSprite(g, emptySlotBg, bodyX, bodyY, slot, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                     }
                  } else if (slot == 0) {
                     g.drawImage(unit.shadowImage, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  } else {
                     g.drawImage(lockedIcon, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  }
               } else {
                  // slots 1, 3 and 5 use the sprite frames 5, 1 and 3
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  // Slot 5 (frame 3) gets the same type 3 treatment with lockedSlotIcon.
                  if (frame == 3 && unit.skills[slot] != null && Equipment.typeInfo[Equipment.indexOf(unit.skills[slot].itemId)][0] == 3) {
                     g.drawImage(lockedSlotIcon, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 14, 20);
                  } else if (unit.skills[slot] != null) {
                     TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, frame, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                  } else {
                     TextUtil.drawSprite(g, emptySlotBg, bodyX, bodyY, frame, slotPos[slot << 1] + 2, slotPos[(slot << 1) + 1] - 10, 20);
                  }
               }

               // The socket row and the name are drawn only for an item with a positive itemId.
               if (unit.skills[slot] != null && unit.skills[slot].itemId > 0) {
                  for (byte gem = 0; unit.skills[slot].gems != null && gem < unit.skills[slot].gems.length; ++gem) {
                     // Sockets start 8 pixels left of the slot centre with a 1 pixel gap between
                     // them. gemOffsetX and gemOffsetY centre downArrow inside a socket to mark a
                     // filled gem.
                     g.drawImage(socketEmpty, slotPos[slot << 1] + bodyX / 2 - 8 + (socketEmpty.getWidth() + 1) * gem, slotPos[(slot << 1) + 1] + bodyY - 4 - 5, 20);
                     if (unit.skills[slot].gems[gem] != null) {
                        g.drawImage(downArrow, slotPos[slot << 1] + bodyX / 2 - 8 + (socketEmpty.getWidth() + 1) * gem + gemOffsetX, slotPos[(slot << 1) + 1] + bodyY - 4 + gemOffsetY - 5, 20);
                     }
                  }

                  short index = Equipment.indexOf(unit.skills[slot].itemId);
                  int color = 16777215;
                  if (Equipment.typeInfo[index][0] == 3) {
                     color = 16711935;
                  } else if (Equipment.typeInfo[index][0] == 2) {
                     color = 3394560;
                  }

                  // On screens other than 360 wide, a name 86 pixels or wider is fitted into an 86
                  // pixel box starting 43 pixels left of the slot centre. The selected slot
                  // scrolls its name, and the others are clipped. The clip is reset to the full
                  // screen afterwards so later drawing is not cut off.
                  if (TextUtil.font.stringWidth(Equipment.names[index]) >= 86 && GameCanvas.canvas.screenWidth != 360) {
                     if (slot == selectedIndex) {
                        UiRenderer.drawScrollingText(g, Equipment.names[index], slotPos[slot << 1] + bodyX / 2 - 43, slotPos[(slot << 1) + 1] + bodyY + leftArrow.getHeight() - 9 - 5, 86, TextUtil.lineHeight, 1, 1, 0, color, 0);
                     } else {
                        g.setClip(slotPos[slot << 1] + bodyX / 2 - 43, slotPos[(slot << 1) + 1] + bodyY + leftArrow.getHeight() - 9 - 5, 86, TextUtil.lineHeight);
                        TextUtil.drawText(g, Equipment.names[index], slotPos[slot << 1] + bodyX / 2 - 43, slotPos[(slot << 1) + 1] + bodyY + leftArrow.getHeight() - 9 - 5, color, 0, 20);
                        g.setClip(0, 0, GameCanvas.canvas.screenWidth, GameCanvas.canvas.screenHeight);
                     }
                  } else {
                     TextUtil.drawText(g, Equipment.names[index], slotPos[slot << 1] + bodyX / 2, slotPos[(slot << 1) + 1] + bodyY + leftArrow.getHeight() - 9 - 5, color, 0, 17);
                  }
               }

               // The selection frame is 75 by 75 and starts 12 pixels up and left of the slot.
               if (slot == selectedIndex) {
                  drawCornerFrameStyled(g, slotPos[slot << 1] - 12, slotPos[(slot << 1) + 1] - 12, 75, 75, 1);
               }
            }

            help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30018\u30014\u30016\u952e\u9009\u62e9\u88c5\u5907\u90e8\u4f4d\uff0c</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
            help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\u3002</>");
         } else if (focus != 4 && focus != 10) {
            if (focus == 26 || focus == 27) {
               drawHeroHeader(g, unit, 0);

               for (int slot = 0; slot < 6; ++slot) {
                  int frame = slot;
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  // Only the selected slot is shown, as an icon at the top right with its bar
                  // frame underneath.
                  if (slot == selectedIndex) {
                     TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, frame, GameCanvas.canvas.screenWidth - 11, 1, 24);
                     TextUtil.drawSprite(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.canvas.screenWidth - 4, 15, 24);
                  }
               }

               if (menu != null) {
                  barWidth = cornerTR.getWidth();
                  barH = cornerTR.getHeight() / 3;
                  int gemOffsetX = (rightArrow.getWidth() - downArrow.getWidth()) / 2;
                  int gemOffsetY = (rightArrow.getHeight() - downArrow.getHeight()) / 2;
                  int panelWidth = 180;
                  if (GameCanvas.canvas.screenWidth >= 320) {
                     panelWidth = 210;
                  }

                  // Subtraction binds tighter than the shift, so this centres the panel. For
                  // example, on a 240 wide screen (240 - 180) >> 1 = 30.
                  int panelX = GameCanvas.canvas.screenWidth - panelWidth >> 1;
                  drawHeaderBar(g, panelX, 44 + TextUtil.lineHeight - 20, panelWidth);
                  int rowFrameWidth = rowBar.getWidth() / 3;
                  int rowHeight = rowBar.getHeight();
                  int rowX = GameCanvas.canvas.screenWidth - panelWidth >> 1;
                  // Middle tiles are drawn one frame width in and clipped to the row, so any
                  // overflow is cut. The end caps use frames 0 and 2, and the right cap is
                  // anchored at its right edge.
                  int tiles = panelWidth / rowFrameWidth;

                  for (int row = 0; menu.gems != null && row < menu.gems.length; ++row) {
                     g.drawImage(rightArrow, panelX + 16 + rightArrow.getWidth() * row, 44 + TextUtil.lineHeight - 20, 20);
                     g.setClip(rowX, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, panelWidth, rowHeight);

                     for (byte tile = 0; tile < tiles; ++tile) {
                        TextUtil.drawSprite(g, rowBar, rowFrameWidth, rowHeight, 1, rowX + rowFrameWidth * (tile + 1), 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 20);
                     }

                     g.setClip(0, 0, GameCanvas.canvas.screenWidth, GameCanvas.canvas.screenHeight);
                     TextUtil.drawSprite(g, rowBar, rowFrameWidth, rowHeight, 0, rowX, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 20);
                     TextUtil.drawSprite(g, rowBar, rowFrameWidth, rowHeight, 2, rowX + panelWidth, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4, 24);
                     // cornerTR holds three stacked frames and the row picks the frame. Rows
                     // beyond the third have no frame of their own.
                     TextUtil.drawSprite(g, cornerTR, barWidth, barH, row, rowX + 48, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4 + 12, 20);
                  }

                  for (int row = 0; row < menu.gems.length; ++row) {
                     if (menu.gems[row] != null) {
                        g.drawImage(downArrow, panelX + 16 + rightArrow.getWidth() * row + gemOffsetX, gemOffsetY + 44 + TextUtil.lineHeight - 20, 20);
                     }
                  }

                  short index;
                  if ((index = Equipment.indexOf(menu.itemId)) >= 0 && menu.gems != null) {
                     int nameWidth = GameCanvas.canvas.screenWidth == 240 ? 115 : 140;
                     int color = 16777215;
                     if (Equipment.typeInfo[index][0] == 3) {
                        color = 16711935;
                     } else if (Equipment.typeInfo[index][0] == 2) {
                        color = 3394560;
                     }

                     UiRenderer.drawScrollingText(g, Equipment.names[index], panelX + 16 + rightArrow.getWidth() * 3 + gemOffsetX, 37, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
                  }

                  if (focus == 26) {
                     // The info area always starts below three socket rows, whatever the socket
                     // count.
                     int infoY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * 3 + 4 + 15;
                     g.drawImage(arrowRight, 5, infoY, 36);

                     for (int row = 0; row < menu.gems.length; ++row) {
                        if (row == pageIndex) {
                           drawCornerFrameStyled(g, (GameCanvas.canvas.screenWidth - panelWidth) / 2 - 5, 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * row + 4 + 7, panelWidth + 10, 30, 2);
                        }
                     }

                     int infoWidth = GameCanvas.canvas.screenWidth - 30;
                     int infoTop = infoY;
                     int infoHeight = GameCanvas.canvas.screenHeight - infoTop - 35;
                     // activeMain is filled with text only when it is created. Later frames reuse
                     // the same content, so the description refreshes only after activeMain is set
                     // back to null.
                     if (activeMain == null) {
                        (activeMain = new ScrollBar()).setPosition(15, infoTop);
                        activeMain.setSize(infoWidth, infoHeight);
                        Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
                        if (itemLists[selectedIndex].getItemCount() > 0 && equipment.gems.length > 0) {
                           if (equipment == null && unit.skills[selectedIndex] != null) {
                              equipment = unit.skills[selectedIndex];
                           }

                           equipment.describe(activeMain, 0);
                        }
                     }

                     // If the area holds at least two text lines, draw mode 0 is used; a shorter
                     // area uses mode 1.
                     if (infoHeight >= TextUtil.lineHeight << 1) {
                        activeMain.draw(g, 0, 2);
                     } else {
                        activeMain.draw(g, 1, 2);
                     }

                     help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u9576\u5d4c\u5b54\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u5378\u4e0b\u9576\u5d4c\u5b9d\u77f3\u6216\u8fdb\u5165\u9576\u5d4c\u754c\u9762</>");
                  }

                  if (menu.gemIds != null) {
                     int iconTop = 44 + headerBar.getHeight() + 4;
                     int textBottom = 44 + headerBar.getHeight() + rowBar.getHeight();

                     for (int row = 0; row < menu.gems.length; ++row) {
                        if (menu.gems[row] != null) {
                           short gemIndex = ItemTable.indexOfItem(menu.gemIds[row]);
                           // gemIds is indexed in parallel with gems, one id per socket.
                           String gemName = ItemTable.names[gemIndex];
                           short iconId;
                           TextUtil.drawSprite(g, Equipment.getIcon(iconId = (short) ItemTable.iconInfo[gemIndex][0]), Equipment.getIconOffsets(iconId)[0], Equipment.getIconOffsets(iconId)[1], (byte) (ItemTable.iconInfo[gemIndex][1] - 1), (GameCanvas.canvas.screenWidth - rowBar.getWidth()) / 2 - (GameCanvas.canvas.screenWidth == 240 ? 7 : 22), iconTop + (4 + rowBar.getHeight()) * row + 5, 20);
                           TextUtil.drawText(g, gemName, GameCanvas.canvas.screenWidth / 2 - 10, textBottom + (4 + rowBar.getHeight()) * row + 4, 5702303, 16777215, 36);
                        }
                     }
                  }

                  if (focus == 27) {
                     int boxWidth = 210;
                     int visibleSlots = 4;
                     if (GameCanvas.canvas.screenWidth >= 320) {
                        boxWidth = 250;
                        visibleSlots = 5;
                     }

                     int boxX = GameCanvas.canvas.screenWidth - boxWidth >> 1;
                     int boxY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight()) * 3 + 4;
                     if (GameCanvas.canvas.screenHeight == 240) {
                        boxY = 44 + headerBar.getHeight() + (4 + rowBar.getHeight() << 1) - 13;
                     }

                     drawPanel(g, boxX, boxY, boxWidth, 46, 3);
                     // arrowFrameWidth and arrowFrameHeight are assigned only in the focus 4
                     // branch, so this focus 27 drawing relies on the list view having been
                     // painted at least once before. Until then both are still zero.
                     TextUtil.drawSprite(g, arrowImage, arrowFrameWidth, arrowFrameHeight, 2, boxX + 15 - GameCanvas.canvas.safeInset, boxY + (46 - arrowFrameHeight) / 2, 20);

                     for (byte cell = 0; cell < visibleSlots; ++cell) {
                        g.setColor(985632);
                        // This cell x must match cellX below. Both start at boxX + arrowFrameWidth
                        // + 20 and step by 38 per cell.
                        g.fillRect(boxX + arrowFrameWidth + 15 * (cell + 1) + cell * 23 + 5, boxY + 11, 23, 23);
                        g.setColor(7697519);
                        g.drawRect(boxX + arrowFrameWidth + 15 * (cell + 1) + cell * 23 + 5, boxY + 11, 23, 23);
                     }

                     TextUtil.drawSprite(g, arrowImage, arrowFrameWidth, arrowFrameHeight, 3, boxX + boxWidth - 15 + GameCanvas.canvas.safeInset, boxY + (46 - arrowFrameHeight) / 2, 24);
                     // cursorX and cursorY are reused here as the visible cell count and the total
                     // gem count. The visible count is the smaller of visibleSlots and
                     // buttons.length, so a short gem list never draws empty cells.
                     cursorX = visibleSlots;
                     cursorY = buttons.length;
                     if (cursorY < cursorX) {
                        cursorX = cursorY;
                     }

                     // keep the selected gem inside the visible window
                     if (listCursor < frameCounter) {
                        frameCounter = listCursor;
                     }

                     // This scrolls forward when the cursor passes the last visible cell. For
                     // example, with 4 visible cells and listCursor 6, frameCounter becomes 6 - 4
                     // + 1 = 3 and cells 3 to 6 are shown.
                     if (listCursor > frameCounter + cursorX - 1) {
                        frameCounter = listCursor - cursorX + 1;
                     }

                     int firstCellX = boxX + arrowFrameWidth + 15 + 5;

                     // Here frameCounter is the index of the first visible gem, not a frame count.
                     // Each cell is 38 pixels further right: a 23 pixel box plus a 15 pixel gap.
                     for (int gemIndex = frameCounter; gemIndex < cursorY && gemIndex < frameCounter + cursorX; ++gemIndex) {
                        short itemIndex = ItemTable.indexOfItem(buttons[gemIndex].itemId);
                        short iconId;
                        Image icon = Equipment.getIcon(iconId = (short) ItemTable.iconInfo[itemIndex][0]);
                        byte iconWidth = Equipment.getIconOffsets(iconId)[0];
                        byte iconHeight = Equipment.getIconOffsets(iconId)[1];
                        byte iconFrame = (byte) (ItemTable.iconInfo[itemIndex][1] - 1);
                        int quantity = buttons[gemIndex].quantity;
                        int cellX = firstCellX + (gemIndex - frameCounter) * 38;
                        if (gemIndex == listCursor && cursor != null) {
                           cursor.setPosition(cellX + 11, boxY + 23 - 1);
                           cursor.draw(g);
                           // The cursor is made visible again on even canvas frames.
                           if (GameCanvas.canvas.frameCounter % 2 == 0) {
                              cursor.setVisible(true);
                           }
                        }

                        TextUtil.drawSprite(g, icon, iconWidth, iconHeight, iconFrame, cellX + (23 - iconWidth) / 2, boxY + 11 + (23 - iconHeight) / 2, 20);
                        TextUtil.drawNumber(g, quantity, cellX + 23, boxY + 34 - 1, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 40);
                     }

                     // This reads buttons[listCursor] with no bounds check, so listCursor must
                     // already lie within buttons.
                     short selectedGem = ItemTable.indexOfItem(buttons[listCursor].itemId);
                     String gemName = ItemTable.names[selectedGem];
                     TextUtil.drawText(g, gemName + " :", 20, boxY + 46 + 15 - 10, 16777215, 0, 20);
                     int infoTop = boxY + 46 + 15 + TextUtil.lineHeight - 9;
                     int infoHeight = GameCanvas.canvas.screenHeight - infoTop - skillBascInfoPanelInsets;
                     if (activeMain == null) {
                        int infoWidth = GameCanvas.canvas.screenWidth - 40;
                        (activeMain = new ScrollBar()).setPosition(20, infoTop);
                        activeMain.setSize(infoWidth, infoHeight);
                        if (selectedGem >= 0) {
                           activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[selectedGem] + "</>", null, 0);
                        }
                     }

                     if (infoHeight >= TextUtil.lineHeight << 1) {
                        activeMain.draw(g, 0, 2);
                     } else {
                        activeMain.draw(g, 1, 2);
                     }

                     help.append("<0xffffff-0x000000>\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u5b9d\u77f3\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u8fdb\u884c\u9576\u5d4c</>");
                  }
               }
            } else if (focus == 5) {
               drawHeroHeader(g, unit, 0);

               for (int slot = 0; slot < 6; ++slot) {
                  int frame = slot;
                  if (slot == 1) {
                     frame = 5;
                  } else if (slot == 3) {
                     frame = 1;
                  } else if (slot == 5) {
                     frame = 3;
                  }

                  if (slot == selectedIndex) {
                     TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, frame, GameCanvas.canvas.screenWidth - 11, 1, 24);
                     TextUtil.drawSprite(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.canvas.screenWidth - 4, 15, 24);
                  }
               }

               int infoHeight = GameCanvas.canvas.screenHeight - (skillBascInfoPanelInsets + 75);
               int gemOffsetX = (rightArrow.getWidth() - downArrow.getWidth()) / 2;
               int gemOffsetY = (rightArrow.getHeight() - downArrow.getHeight()) / 2;
               int panelWidth = GameCanvas.canvas.screenWidth >= 320 ? 210 : 160;
               // The panel is shifted 15 pixels right, and the header and info box are drawn at
               // panelX - 15 so they stay centred.
               int panelX = (GameCanvas.canvas.screenWidth - panelWidth >> 1) + 15;
               int nameWidth = GameCanvas.canvas.screenWidth >= 320 ? 130 : 90;
               drawHeaderBar(g, panelX - 15, 51, panelWidth);
               Equipment equipment;
               short index = Equipment.indexOf((equipment = itemLists[selectedIndex].getSelectedItemData()).itemId);
               if (equipment == null && unit.skills[selectedIndex] != null) {
                  equipment = unit.skills[selectedIndex];
               }

               if (index >= 0) {
                  int nameX = panelX - 15 + 11;
                  int nameY = 50 + rightArrow.getHeight() / 2;
                  int color = 16777215;
                  if (Equipment.typeInfo[index][0] == 3) {
                     color = 16711935;
                  } else if (Equipment.typeInfo[index][0] == 2) {
                     color = 3394560;
                  }

                  UiRenderer.drawScrollingText(g, Equipment.names[index], nameX, nameY + 8 - TextUtil.lineHeight, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
               }

               if (equipment.gems != null) {
                  // Sockets are right-aligned and end 9 pixels inside the right edge of the panel.
                  int socketX = panelX - 15 + panelWidth - rightArrow.getWidth() * equipment.gems.length - 9;

                  for (int gem = 0; gem < equipment.gems.length; ++gem) {
                     g.drawImage(rightArrow, socketX + rightArrow.getWidth() * gem, 50, 20);
                     if (equipment.gems[gem] != null) {
                        g.drawImage(downArrow, socketX + rightArrow.getWidth() * gem + gemOffsetX, gemOffsetY + 50, 20);
                     }
                  }
               }

               if (activeMain == null) {
                  (activeMain = new ScrollBar()).setPosition(panelX - 15, 75);
                  activeMain.setSize(panelWidth, infoHeight);
                  if (itemLists[selectedIndex].getItemCount() > 0) {
                     equipment.describe(activeMain, 0);
                  }

                  // This shrinks the visible height to the content so short descriptions do not
                  // leave an empty scroll area.
                  if (activeMain.getContentHeight() < activeMain.visibleHeight) {
                     activeMain.visibleHeight = activeMain.getContentHeight();
                  }
               }

               activeMain.draw(g, 0, 0);
               help.append("<0xffffff-0x000000>\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u64cd\u4f5c\u88c5\u5907</>");
            }
         } else {
            // This centres headerBg inside the left third of the screen.
            int headerX = (GameCanvas.canvas.screenWidth / 3 - headerBg.getWidth()) / 2 + 2;
            bodyW = statIcon.getWidth();
            bodyH = statIcon.getHeight() / 7;
            int buttonOffset = 5;
            // 360 high screens get a lower body start (70 instead of 55) and a larger button
            // offset.
            if (GameCanvas.canvas.screenHeight == 360) {
               buttonOffset = 15;
               bodyHeight = 70;
            }

            // Only slots 0 to 4 are checked here.
            for (int slot = 0; slot < 5; ++slot) {
               if (slot == selectedIndex) {
                  int frame = 0;
                  if (slot != 1 && slot != 3 && slot != 5) {
                     TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, slot, GameCanvas.canvas.screenWidth - 11, 1, 24);
                     TextUtil.drawSprite(g, barImage2, barWidth2, barFrameHeight, slot + 1, GameCanvas.canvas.screenWidth - 4, 15, 24);
                  } else {
                     if (slot == 1) {
                        frame = 5;
                     } else if (slot == 3) {
                        frame = 1;
                     } else if (slot == 5) {
                        frame = 3;
                     }

                     TextUtil.drawSprite(g, filledSlotBg, bodyX, bodyY, frame, GameCanvas.canvas.screenWidth - 11, 1, 24);
                     TextUtil.drawSprite(g, barImage2, barWidth2, barFrameHeight, frame + 1, GameCanvas.canvas.screenWidth - 4, 15, 24);
                  }
               }
            }

            if (focus == 4) {
               drawHeroHeader(g, unit, 0);
               // Below the list of seven rows, each headerBg height plus 9 pixels, sits the bottom
               // bar. The info box begins under it.
               int bottomBarY = bodyHeight + (headerBg.getHeight() + 9) * 7 + 9;
               int infoTop;
               // 240 high screens skip the bottom bar and fix the info top at 155.
               if (GameCanvas.canvas.screenHeight == 240) {
                  infoTop = 155;
               } else {
                  g.drawImage(bottomBar, headerX, bottomBarY, 20);
                  infoTop = bottomBarY + bottomBar.getHeight();
               }

               g.drawImage(barImage, 1, headerHeight + buttonOffset, 20);
               g.drawImage(confirmButton, 18, headerHeight + buttonOffset, 20);
               // On touch screens, the key 0 hit area is set to the bounds of the confirm button
               // drawn just above.
               if (GameConfig.touchScreen) {
                  UiRenderer.key0Rect = new int[]{18, headerHeight + buttonOffset, confirmButton.getWidth(), confirmButton.getHeight()};
               }

               int infoHeight = GameCanvas.canvas.screenHeight - infoTop - skillBascInfoPanelInsets;
               if (activeMain == null) {
                  (activeMain = new ScrollBar()).setPosition(15, infoTop);
                  activeMain.setSize(GameCanvas.canvas.screenWidth - 30, infoHeight);
                  Equipment equipment = itemLists[selectedIndex].getSelectedItemData();
                  if (itemLists[selectedIndex].getItemCount() > 0) {
                     if (equipment == null && unit.skills[selectedIndex] != null) {
                        equipment = unit.skills[selectedIndex];
                     }

                     equipment.describe(activeMain, 0);
                  }

                  if (activeMain.getContentHeight() < activeMain.visibleHeight) {
                     activeMain.visibleHeight = activeMain.getContentHeight();
                  }
               }

               if (infoHeight >= TextUtil.lineHeight << 1) {
                  activeMain.draw(g, 0, 2);
               } else {
                  activeMain.draw(g, 1, 2);
               }

               headerBg.getWidth();
               int listX = GameCanvas.canvas.screenWidth / 3;
               int listY = bodyHeight - 13;
               int listWidth = 153;
               // The list is seven rows of headerBar height with 9 pixel gaps, except on 240 high
               // screens, which get a fixed 93.
               int listHeight = (headerBar.getHeight() + 9) * 7 - 9;
               if (GameCanvas.canvas.screenWidth >= 320) {
                  listWidth = 200;
               }

               if (GameCanvas.canvas.screenHeight == 240) {
                  listHeight = 93;
               }

               ItemList list = itemLists[selectedIndex];
               list.setCellSize(listWidth, TextUtil.lineHeight + 2);
               list.setBounds(listX, listY, listWidth, listHeight);
               list.paint(g);
               // arrowImage is read as four frames side by side. Frames 2 and 3 are the left and
               // right arrows of the focus 27 gem strip, which are drawn with these sizes.
               arrowFrameWidth = arrowImage.getWidth() / 4;
               arrowFrameHeight = arrowImage.getHeight();
            }

            if (focus == 10) {
               drawHeroHeader(g, unit, 1);
               int panelY = bodyHeight - 20;
               int panelWidth = GameCanvas.canvas.screenWidth >= 320 ? 180 : 134;
               // This centres the panel inside the right two thirds of the screen. On a 240 wide
               // screen it gives 80 + ((160 - 134) >> 1) = 93.
               int panelX = GameCanvas.canvas.screenWidth / 3 + ((GameCanvas.canvas.screenWidth << 1) / 3 - panelWidth >> 1);
               drawHeaderBar(g, panelX, panelY + TextUtil.lineHeight, panelWidth);
               if (unit.skills[selectedIndex] != null && unit.skills[selectedIndex].itemId > 0) {
                  int socketCount;
                  if (unit.skills[selectedIndex].gems != null) {
                     socketCount = unit.skills[selectedIndex].gems.length;
                     // Sockets are packed against the right side of the panel with a 1 pixel gap
                     // between them.
                     int socketX = panelX + (panelWidth - (1 + rightArrow.getWidth()) * socketCount - 25);

                     for (byte gem = 0; gem < unit.skills[selectedIndex].gems.length; ++gem) {
                        g.drawImage(rightArrow, socketX + (1 + rightArrow.getWidth()) * gem + 14, panelY + TextUtil.lineHeight - 1, 20);
                        if (unit.skills[selectedIndex].gems[gem] != null) {
                           g.drawImage(downArrow, socketX + (1 + rightArrow.getWidth()) * gem + (rightArrow.getWidth() - downArrow.getWidth()) / 2 + 14, panelY + (rightArrow.getHeight() - downArrow.getHeight()) / 2 + TextUtil.lineHeight - 1, 20);
                        }
                     }
                  } else {
                     socketCount = 0;
                  }

                  if (unit.skills[selectedIndex] != null) {
                     short index = Equipment.indexOf(unit.skills[selectedIndex].itemId);
                     g.drawImage(iconBg, panelX - 5, panelY + TextUtil.lineHeight - 4, 20);
                     int nameX = panelX + 15;
                     int nameY = panelY + 14;
                     // The name box narrows by the width of the socket strip so the name never
                     // runs under the sockets.
                     int nameWidth = panelWidth - (1 + rightArrow.getWidth()) * socketCount - 30;
                     int color = 16777215;
                     if (Equipment.typeInfo[index][0] == 3) {
                        color = 16711935;
                     } else if (Equipment.typeInfo[index][0] == 2) {
                        color = 3394560;
                     }

                     UiRenderer.drawScrollingText(g, Equipment.names[index], nameX, nameY, nameWidth, TextUtil.lineHeight, 1, 1, 0, color, 0);
                  }
               }

               help.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
               help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u7a7f\u4e0a\u88c5\u5907</>");
            } else {
               help.append("<0xffffff-0x000000>\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907</>");
               help.append("<0xffffff-0x000000>\uff0c</><img>/sys/syswenzi29.png</><0xffffff-0x000000>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\uff0c0\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5c06\u88c5\u5907\u6309\u5404\u5c5e\u6027\u6392\u5e8f\u3002</>");
            }

            drawStatBars(g, unit, headerX, bodyHeight);
         }

         // While the input field is being edited, its text replaces the help line.
         String tip = help.toString();
         if (GameCanvas.canvas.currentScreen.inputField.editing) {
            tip = GameCanvas.canvas.currentScreen.inputField.text;
         }

         drawTipBox(g, tip, 0, 0, 0, 0, false);
         // A non-null helpLines opens a centred options box, 60 pixels plus one line height per
         // entry tall.
         if (helpLines != null) {
            int boxWidth = 2 * UiRenderer.textPadding + 70;
            int boxHeight = helpLines.length * TextUtil.lineHeight + 60;
            drawOptions(g, GameCanvas.canvas.screenWidth - boxWidth >> 1, GameCanvas.canvas.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 2);
         }

         // The button bar style follows the focus. Focus 26 uses style 2 only when the socket at
         // pageIndex holds a gem, focus 27 uses 3, focus 5 uses 1, and all other views use 0.
         if (focus == 26) {
            if (menu.gems != null && menu.gems[pageIndex] != null) {
               UiRenderer.drawButtonBar(g, (byte) 2);
            } else {
               UiRenderer.drawButtonBar(g, (byte) 0);
            }
         } else if (focus == 27) {
            UiRenderer.drawButtonBar(g, (byte) 3);
         } else if (focus == 5) {
            UiRenderer.drawButtonBar(g, (byte) 1);
         } else {
            UiRenderer.drawButtonBar(g, (byte) 0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
