/*
 * Runs an equipment upgrade screen. open gathers every type-3 piece, worn or in the bag, into one
 * list; paint draws it each frame; handleKey moves between three states. State 1 shows the list, a
 * portrait and a lazily built description, with an options popup held in BattleMenu.helpLines.
 * State 2 shows the selected piece's gems, upgrade cost and per-attribute gains, and state 3 plays
 * a progress dialog. The upgrade is committed inside paint once progress reaches 100, which
 * deducts money, adds each gain and raises the level. While a buy-money sub page is active, paint
 * and handleKey hand everything to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen {

   /**
    * Screen mode: 1 browses the list, 2 shows upgrade details, 3 runs the progress dialog; open
    * sets 1, handleKey sets all three, and a finished upgrade in paint returns to 1.
    */
   private byte state;
   /**
    * open reuses this list and clears it rather than building a new one, then clamps whatever
    * selectedIndex it holds into range.
    */
   private ItemList itemList;
   /**
    * Also marks whether the screen's image set and upgrade animation are loaded; open loads them
    * only while this is null.
    */
   private Image cornerImage;
   private Image titleImage;
   private Image moneyIconImage;
   private Image moneyBarImage;
   private Image listFrameImage;
   private Image menuBackImage;
   private Image portraitFrameImage;
   private Image nameBarImage;
   private Image levelLabelImage;
   private Image gemImage;
   private Image gemSlotImage;
   private Image attrIconImage;
   private Image costLabelImage;
   /**
    * Looping animation drawn inside the state-3 progress dialog.
    */
   private Animation upgradeAnimation;
   /**
    * Description box for the state-1 selection. paint builds it only while it is null, so each
    * handleKey path that nulls it forces a rebuild on the next state-1 frame.
    */
   private ScrollBar infoBox;
   /**
    * Set to 160 by 82 on each state-3 frame, and the dialog is centered from these.
    */
   private int dialogWidth;
   private int dialogHeight;
   /**
    * Upgrade progress in percent. Each state-3 frame adds progressStep until the value is no
    * longer below 100; the next frame commits the upgrade and resets it to 0.
    */
   private int progress;
   private int progressStep;
   /**
    * Pixel width of the progress fill, which is progress scaled onto a 59-pixel track.
    */
   private int progressBarWidth;

   /**
    * Must run before paint, which reads the selected item and these images without null checks.
    * The list is rebuilt on every open so it follows the current party and bag, but the screen
    * images are loaded only on the first open.
    */
   public final void open() {
      if(GameConfig.notCaching) {
         ImageLoader.clearCache();
      }

      Equipment.loadTable();
      UpgradeScreen screen = this;
      Equipment.loadTable();
      if(screen.itemList == null) {
         screen.itemList = new ItemList();
         screen.itemList.displayMode = 0;
      } else {
         screen.itemList.clearItems();
      }

      int index = 0;

      byte type;
      byte slot;
      // collect the type-3 equipment worn by the party members
      for(type = 0; GameData.party != null && index < GameData.party.length; ++index) {
         slot = 0;

         // A party member with no worn array is skipped by the null check, and empty slots inside
         // the array are skipped one by one.
         while(GameData.party[index].wornEquipment != null && slot < GameData.party[index].wornEquipment.length) {
            if(GameData.party[index].wornEquipment[slot] != null) {
               // The item's table row decides the filter, and only pieces whose typeInfo[row][0]
               // equals 3 are listed.
               short tableIndex = Equipment.indexOf(GameData.party[index].wornEquipment[slot].itemId);
               if((type = Equipment.typeInfo[tableIndex][0]) == 3) {
                  // Worn pieces get the wearer's id as owner and are added with tag 0; bag pieces
                  // below use tag 1.
                  GameData.party[index].wornEquipment[slot].owner = (byte)GameData.party[index].id;
                  screen.itemList.addItem(GameData.party[index].wornEquipment[slot], (byte)0);
               }
            }

            ++slot;
         }
      }

      // and the type-3 equipment lying in the bag
      for(index = 0; GameData.equipBag != null && index < GameData.equipBag.length; ++index) {
         // Null bag rows are skipped, but entries inside a row are read without a null check, so
         // each entry of a non-null row must hold an item.
         for(slot = 0; GameData.equipBag[index] != null && slot < GameData.equipBag[index].length; ++slot) {
            short tableIndex = Equipment.indexOf(GameData.equipBag[index][slot].itemId);
            if((type = Equipment.typeInfo[tableIndex][0]) == 3) {
               screen.itemList.addItem(GameData.equipBag[index][slot], (byte)1);
            }
         }
      }

      // Clamp the selection into range: with 4 items, a leftover index of 6 becomes 3 and -1
      // becomes 0.
      if(screen.itemList.getItemCount() > 0) {
         if(screen.itemList.selectedIndex < 0) {
            screen.itemList.selectedIndex = 0;
         } else if(screen.itemList.selectedIndex >= screen.itemList.getItemCount()) {
            screen.itemList.selectedIndex = (short)(screen.itemList.getItemCount() - 1);
         }
      } else {
         // With nothing to upgrade the screen exits at once, turns the guide off and shows a
         // message. The loading below still runs, and state is still set to 1.
         leave();
         GameCanvas.instance.scene.guide.active = false;
         GameCanvas.instance.scene.guide.setMode(0);
         GameCanvas.instance.showMessage("暂无神器", true);
      }

      // The shared scroll images reload if either one is missing, separately from this screen's
      // own image set.
      if(UiRenderer.scrollTrackImage == null || UiRenderer.panelKnobImage == null) {
         UiRenderer.scrollTrackImage = ImageLoader.load("/sys/ui21.png", 0);
         UiRenderer.panelKnobImage = ImageLoader.load("/sys/ui22.png", 0);
      }

      if(screen.cornerImage == null) {
         screen.titleImage = ImageLoader.load("/sys/240ui18.png", 0);
         screen.cornerImage = ImageLoader.load("/sys/ui46.png", 0);
         screen.moneyIconImage = ImageLoader.load("/sys/ui37.png", 0);
         screen.moneyBarImage = ImageLoader.load("/sys/menubn09.png", 0);
         screen.listFrameImage = ImageLoader.load("/sys/ui14.png", 0);
         screen.menuBackImage = ImageLoader.load("/sys/menubnbg.png", 0);
         screen.portraitFrameImage = ImageLoader.load("/sys/ui06.png", 0);
         ImageLoader.load("/sys/ui35.png", 0);
         screen.nameBarImage = ImageLoader.load("/sys/ui34.png", 0);
         screen.levelLabelImage = ImageLoader.load("/sys/ui25.png", 0);
         screen.gemImage = ImageLoader.load("/sys/ui05c.png", 0);
         screen.gemSlotImage = ImageLoader.load("/sys/ui05b.png", 0);
         screen.attrIconImage = ImageLoader.load("/sys/ui03.png", 0);
         screen.costLabelImage = ImageLoader.load("/sys/ui33.png", 0);
         UiRenderer.loadNumberImages(1);
         UiRenderer.loadNumberImages(2);
         UiRenderer.loadNumberImages(4);
         UiRenderer.loadNumberImages(6);
         UiRenderer.loadNumberImages(9);
         screen.upgradeAnimation = new Animation();
         screen.upgradeAnimation.load("/sys/shenji.av", "/sys/pics/", 0);
         screen.upgradeAnimation.loop = true;
      }

      UiRenderer.loadNumberImages(9);
      UiRenderer.loadNumberImages(5);
      // The screen always opens in list mode, whatever state it was left in.
      screen.state = 1;
      if(GameConfig.notCaching) {
         ImageLoader.clearCache();
      }

   }

   /**
    * Draws one frame, and in state 3 also advances the upgrade, so the upgrade moves only as fast
    * as paint is called. Widths 360 and 320 and a height of 240 get their own layout constants.
    */
   public final void paint(Graphics graphics) {
      if(GameCanvas.instance.scene.subPageActive) {
         if(GameCanvas.instance.scene.buyMoneyPage != null) {
            GameCanvas.instance.scene.buyMoneyPage.paint(graphics);
         }

      } else {
         Graphics g = graphics;
         UpgradeScreen screen = this;
         BattleMenu.drawBanner(g, 1);
         int left = 11;
         int portraitY = 89;
         int bottomMargin = 35;
         // The defaults are left 11 and portrait top 89. Width 360 moves the layout right; width
         // 320 also raises the portrait and shrinks the bottom margin to 30.
         if(GameCanvas.instance.screenWidth == 360) {
            left = 25;
         } else if(GameCanvas.instance.screenWidth == 320) {
            left = 25;
            portraitY = 73;
            bottomMargin = 30;
         }

         TextUtil.drawImageFrame(g, screen.cornerImage, screen.cornerImage.getWidth() / 2, screen.cornerImage.getHeight(), 0, GameCanvas.instance.screenWidth - 4, 1, 24);
         g.drawImage(screen.titleImage, GameCanvas.instance.screenWidth - 82 >> 1, 5, 17);
         g.drawImage(screen.menuBackImage, left, 45, 20);
         g.drawImage(screen.moneyIconImage, left + 2, 5 + (screen.moneyBarImage.getHeight() / 2) + 40, 36);
         g.drawImage(screen.moneyBarImage, left + screen.moneyIconImage.getWidth(), 45, 20);
         TextUtil.drawNumber(g, GameData.money, left + screen.moneyIconImage.getWidth() + screen.moneyBarImage.getWidth() + 4, 5 + (screen.moneyBarImage.getHeight() / 2) + 40, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 6);
         short tableIndex = Equipment.indexOf(screen.itemList.getSelectedItemData().itemId);
         if(screen.state == 2 || screen.state == 3) {
            // In the detail states the portrait is recentered: x 46 on 240-high screens, otherwise
            // a centered 60-pixel box, e.g. width 320 gives (320-60)>>1 = 130.
            left = GameCanvas.instance.screenHeight == 240?46:GameCanvas.instance.screenWidth - 60 >> 1;
            portraitY = GameCanvas.instance.screenHeight == 240?70:76;
         }

         g.setColor(16777215);
         // The portrait animation is created on the first frame that finds none, so that frame
         // draws no portrait. Later frames clip it to a 60 by 45 box and advance it every second
         // frame.
         if(screen.itemList.getSelectedItemData().animation == null) {
            screen.itemList.getSelectedItemData().animation = new Animation();
            screen.itemList.getSelectedItemData().animation.load(new StringBuffer().append("/role/").append(Equipment.sourceNames[tableIndex]).toString(), "pics", 0);
         } else {
            int clipOffset = GameCanvas.instance.screenHeight == 240?10:0;
            screen.itemList.getSelectedItemData().animation.setPosition(left + 30, portraitY + 40 + clipOffset);
            g.setClip(left, portraitY - 20 + clipOffset, 60, 45);
            screen.itemList.getSelectedItemData().animation.paint(g);
            // The full-screen clip is restored so later drawing is not cut to the portrait box.
            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            if(GameCanvas.instance.frameCount % 2 == 0) {
               screen.itemList.getSelectedItemData().animation.nextFrame(true);
            }
         }

         // levelLabelImage holds seven stacked frames; frame 0 is centered on the portrait, with
         // the level number drawn to its right.
         TextUtil.drawImageFrame(g, screen.levelLabelImage, screen.levelLabelImage.getWidth(), screen.levelLabelImage.getHeight() / 7, 0, left + 30 - 2, portraitY + 60, 33);
         TextUtil.drawNumber(g, screen.itemList.getSelectedItemData().level, left + 30 + (screen.levelLabelImage.getWidth() / 2) + 3, portraitY + 60, UiRenderer.battleNumberImage2, UiRenderer.battleDigitWidth2, UiRenderer.battleDigitHeight2, 36);
         g.drawImage(screen.portraitFrameImage, left + 30, portraitY + 60 + screen.portraitFrameImage.getHeight() - 5, 33);
         if(screen.state == 1) {
            if(!GameCanvas.instance.dialogShown) {
               UiRenderer.drawButtonBar(g, (byte)0);
            }

            UiRenderer.drawScrollingTextLine(g, Equipment.names[tableIndex], left, portraitY + 60 + 10, screen.portraitFrameImage.getWidth() - 10, TextUtil.lineHeight, 1, 1, 0, 16777215, 0);
            // List placement defaults to a 150 by 112 area. Width 360 widens it to 210 by 142;
            // width 320 makes it 190 by 100 and raises it 15 pixels.
            int listX = screen.portraitFrameImage.getWidth() + 5;
            int listY = 5 + (screen.moneyBarImage.getHeight() / 2) + 40 + screen.listFrameImage.getHeight();
            int listWidth = 150;
            int listHeight = 112;
            if(GameCanvas.instance.screenWidth == 360) {
               listWidth = 210;
               listX += 30;
               listHeight = 142;
            } else if(GameCanvas.instance.screenWidth == 320) {
               listX += 25;
               listY = 5 + (screen.moneyBarImage.getHeight() / 2) + 25 + screen.listFrameImage.getHeight();
               listWidth = 190;
               listHeight = 100;
            }

            if(screen.itemList != null) {
               screen.itemList.setCellSize(listWidth, TextUtil.lineHeight);
               screen.itemList.setBounds(listX, listY, listWidth, listHeight);
               screen.itemList.paint(g);
            }

            int infoWidth = 176;
            // The description box is 176 wide, or 250 on screens at least 320 wide, centered (e.g.
            // (320-250)>>1 = 35) and reaching down to bottomMargin above the screen bottom.
            if(GameCanvas.instance.screenWidth >= 320) {
               infoWidth = 250;
            }

            int infoX = GameCanvas.instance.screenWidth - infoWidth >> 1;
            int infoY = listY + listHeight + screen.listFrameImage.getHeight() + 5;
            int infoHeight = GameCanvas.instance.screenHeight - infoY - bottomMargin;
            Equipment selected;
            // Built only while null, so its position, size and text stay fixed until handleKey
            // discards it. After describe fills it, scrollOffset is capped at maxScroll.
            if(screen.infoBox == null) {
               screen.infoBox = new ScrollBar();
               screen.infoBox.setPosition(infoX, infoY);
               screen.infoBox.setSize(infoWidth, infoHeight);
               selected = screen.itemList.getSelectedItemData();
               selected.describe(screen.infoBox, 0);
               if(screen.infoBox.maxScroll() < screen.infoBox.scrollOffset) {
                  screen.infoBox.scrollOffset = screen.infoBox.maxScroll();
               }
            }

            screen.infoBox.draw(g, 0, 2);
            // A non-null helpLines means the options popup is showing. It is 70 plus twice the
            // padding wide and one line per option plus 60 high, centered on screen.
            if(BattleMenu.helpLines != null) {
               int optionsWidth = 2 * UiRenderer.padding + 70;
               int optionsHeight = BattleMenu.helpLines.length * TextUtil.lineHeight + 60;
               BattleMenu.drawOptions(g, GameCanvas.instance.screenWidth - optionsWidth >> 1, GameCanvas.instance.screenHeight - optionsHeight >> 1, optionsWidth, optionsHeight, 2);
            }

            StringBuffer tipBuffer;
            (tipBuffer = new StringBuffer()).append("<0xffffff-0x000000>上下或2、8键选择神器装备，</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键操作神器装备升级。</>");
            String tip = tipBuffer.toString();
            // An active guide replaces the key hint with its own text.
            if(GameCanvas.instance.scene.guide.active) {
               tip = GameCanvas.instance.scene.guide.text;
            }

            BattleMenu.drawTipBox(g, tip, 0, 0, 0, 0, false);
         } else if(screen.state == 2 || screen.state == 3) {
            int nameY = GameCanvas.instance.screenHeight == 240?77:portraitY + 60 + 25 - 5;
            int gemOffsetX = (screen.gemSlotImage.getWidth() - screen.gemImage.getWidth()) / 2;
            int gemOffsetY = (screen.gemSlotImage.getHeight() - screen.gemImage.getHeight()) / 2;
            Equipment equip;
            short equipIndex = Equipment.indexOf((equip = screen.itemList.getSelectedItemData()).itemId);
            int barWidth = 170;
            if(GameCanvas.instance.screenWidth == 320) {
               barWidth = 180;
            } else if(GameCanvas.instance.screenWidth == 360) {
               barWidth = 190;
            }

            int barX = GameCanvas.instance.screenHeight == 240?136:GameCanvas.instance.screenWidth - barWidth >> 1;
            // nameBarImage is three frames side by side: left cap, middle, right cap. The middle
            // frame is tiled from barX plus one segment under a barWidth clip, then both caps are
            // drawn unclipped. E.g. 10-pixel segments with barWidth 170 give 18 tiles, and the
            // clip trims the last one.
            int segmentWidth = screen.nameBarImage.getWidth() / 3;
            int segmentHeight = screen.nameBarImage.getHeight();
            int segmentCount = barWidth / segmentWidth;
            g.setClip(barX, nameY + 2, barWidth, segmentHeight);

            for(byte segment = 0; segment <= segmentCount; ++segment) {
               TextUtil.drawImageFrame(g, screen.nameBarImage, segmentWidth, segmentHeight, 1, barX + segmentWidth * (segment + 1), nameY + 2, 20);
            }

            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            TextUtil.drawImageFrame(g, screen.nameBarImage, segmentWidth, segmentHeight, 0, barX, nameY + 2, 20);
            TextUtil.drawImageFrame(g, screen.nameBarImage, segmentWidth, segmentHeight, 2, barX + barWidth, nameY + 2, 24);

            // There is one slot per entry of equip.gems, laid out left to right. A slot whose gem
            // array is non-null and non-empty gets the gem image centered in it, drawn at the same
            // spot once per entry.
            for(byte gemSlot = 0; equip.gems != null && gemSlot < equip.gems.length; ++gemSlot) {
               g.drawImage(screen.gemSlotImage, barX + 2 + 10 + (screen.gemSlotImage.getWidth() + 2) * gemSlot, nameY + 2, 20);

               for(byte gem = 0; equip.gems[gemSlot] != null && gem < equip.gems[gemSlot].length; ++gem) {
                  g.drawImage(screen.gemImage, barX + 2 + 10 + (screen.gemSlotImage.getWidth() + 2) * gemSlot + gemOffsetX, nameY + gemOffsetY + 2, 20);
               }
            }

            // The name scrolls in the width left after three gem slots and a 30-pixel margin.
            UiRenderer.drawScrollingTextLine(g, Equipment.names[equipIndex], barX + (barWidth / 2) - 18 - 10, nameY - 5, barWidth - (screen.gemSlotImage.getWidth() + 2) * 3 - 30, TextUtil.lineHeight, 1, 1, 0, 655084, 735683);
            // Cost grows linearly with level as base plus per-level step times current level, e.g.
            // 100 + 50 × 3 = 250 at level 3. handleKey computes the same amount for its money
            // check.
            int cost = Equipment.upgradeCosts[equipIndex][0] + Equipment.upgradeCosts[equipIndex][1] * screen.itemList.getSelectedItemData().level;
            // On 240-high screens the cost sits at x 160; otherwise the label, its digits and a
            // 5-pixel gap are centered together.
            int costX = GameCanvas.instance.screenHeight == 240?160:GameCanvas.instance.screenWidth - screen.costLabelImage.getWidth() - UiRenderer.digitWidth6 * TextUtil.digitCount(cost) - 5 >> 1;
            g.drawImage(screen.costLabelImage, costX, nameY + segmentHeight + 25 - 5, 20);
            TextUtil.drawNumber(g, cost, costX + screen.costLabelImage.getWidth() + 5, nameY + segmentHeight + 25 + screen.costLabelImage.getHeight() - 5, UiRenderer.numberImage6, UiRenderer.digitWidth6, UiRenderer.digitHeight6, 36);
            int leftColumn = 17;
            int attrY = nameY + segmentHeight + 25 + screen.costLabelImage.getHeight() + 8;
            int rightColumn = (GameCanvas.instance.screenWidth >> 1) + 5;
            int rowGap = 7;
            int iconWidth = screen.attrIconImage.getWidth();
            // attrIconImage holds seven stacked icon frames, picked below by attribute id.
            int iconHeight = screen.attrIconImage.getHeight() / 7;
            int centerOffset = 0;
            if(GameCanvas.instance.screenHeight == 360) {
               leftColumn = 47;
               rowGap = 14;
               rightColumn = (GameCanvas.instance.screenWidth >> 1) + 15;
            } else if(GameCanvas.instance.screenHeight == 240) {
               leftColumn = 43;
               rowGap = 6;
            }

            // fewer attribute rows are spread out vertically
            if(Equipment.upgradeEffects[equipIndex] == null || Equipment.upgradeEffects[equipIndex].length < 7) {
               // The offset depends on the row count: 5 or 6 rows use iconHeight/4, 3 or 4 rows
               // use (2*iconHeight+rowGap)/3, and 1 or 2 rows use (3*iconHeight+2*rowGap)/2. E.g.
               // iconHeight 14 and rowGap 7 with 2 rows give 28; no rows, or 7 and up, give 0.
               if(Equipment.upgradeEffects[equipIndex] != null && Equipment.upgradeEffects[equipIndex].length >= 5) {
                  centerOffset = iconHeight / 4;
               } else if(Equipment.upgradeEffects[equipIndex] != null && Equipment.upgradeEffects[equipIndex].length >= 3) {
                  centerOffset = (iconHeight * 2 + rowGap) / 3;
               } else if(Equipment.upgradeEffects[equipIndex] != null && Equipment.upgradeEffects[equipIndex].length > 0) {
                  centerOffset = (iconHeight * 3 + rowGap * 2) / 2;
               }
            }

            // The offset is added both to the first row and to every row step, so rows also spread
            // apart as they move down.
            int rowY = attrY + centerOffset;
            int rowStep = rowGap + centerOffset;
            // Seven x,y pairs in two columns, three full rows and then a single left entry on a
            // fourth row. An entry with more than seven effects would index past this array.
            int[] positions = new int[]{leftColumn, rowY, rightColumn, rowY, leftColumn, rowY + rowStep + iconHeight, rightColumn, rowY + rowStep + iconHeight, leftColumn, rowY + (rowStep + iconHeight << 1), rightColumn, rowY + (rowStep + iconHeight << 1), leftColumn, rowY + (rowStep + iconHeight) * 3};

            for(byte row = 0; Equipment.upgradeEffects != null && Equipment.upgradeEffects[equipIndex] != null && Equipment.upgradeEffects != null && row < Equipment.upgradeEffects[equipIndex].length; ++row) {
               short attr;
               // Each effect row holds an attribute id, a base gain and a per-level gain.
               short iconFrame = attr = Equipment.upgradeEffects[equipIndex][row][0];
               // attributes 4 and 6 use each other's icon frame
               if(attr == 4) {
                  iconFrame = 6;
               } else if(attr == 6) {
                  iconFrame = 4;
               }

               TextUtil.drawImageFrame(g, screen.attrIconImage, iconWidth, iconHeight, iconFrame, positions[row * 2], positions[row * 2 + 1], 20);
               // This shows the current value, then frame 10 of numberImage4, then the gain the
               // upgrade applies: base plus per-level times the level. digitCount of the value
               // times digitWidth1 serves as the width of the current value.
               TextUtil.drawNumber(g, equip.attrValues[attr], positions[row * 2] + iconWidth + 10, positions[row * 2 + 1] + iconHeight, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 36);
               TextUtil.drawImageFrame(g, UiRenderer.numberImage4, UiRenderer.digitWidth4, UiRenderer.digitHeight4, 10, positions[row * 2] + iconWidth + 10 + (UiRenderer.digitCount(equip.attrValues[attr]) * UiRenderer.digitWidth1) + 3, positions[row * 2 + 1] + iconHeight, 36);
               TextUtil.drawNumber(g, Equipment.upgradeEffects[equipIndex][row][1] + Equipment.upgradeEffects[equipIndex][row][2] * equip.level, positions[row * 2] + iconWidth + 10 + (UiRenderer.digitCount(equip.attrValues[attr]) * UiRenderer.digitWidth1) + 6 + UiRenderer.digitWidth4, positions[row * 2 + 1] + iconHeight, UiRenderer.numberImage4, UiRenderer.digitWidth4, UiRenderer.digitHeight4, 36);
            }

            if(screen.state == 3) {
               screen.dialogWidth = 160;
               screen.dialogHeight = 82;
               int dialogX = GameCanvas.instance.screenWidth - screen.dialogWidth >> 1;
               int dialogY = GameCanvas.instance.screenHeight - screen.dialogHeight >> 1;
               BattleMenu.drawPanel(g, dialogX, dialogY, screen.dialogWidth, screen.dialogHeight, 3);
               if(screen.upgradeAnimation != null) {
                  screen.upgradeAnimation.setPosition(dialogX + (screen.dialogWidth / 2), dialogY + screen.dialogHeight - 20);
                  screen.upgradeAnimation.paint(g);
                  if(GameCanvas.instance.frameCount % 2 == 0) {
                     screen.upgradeAnimation.nextFrame(true);
                  }
               }

               int progressX = dialogX + 58;
               int progressY = dialogY + 58;
               screen.progressStep = 4;
               // Progress climbs 4 points per frame, so 25 frames reach 100 and the next frame
               // commits. E.g. progress 52 fills 52*59/100 = 30 pixels.
               if(screen.progress < 100) {
                  screen.progress += screen.progressStep;
                  screen.progressBarWidth = screen.progress * 59 / 100;
               } else {
                  // progress complete: pay and apply the upgrade
                  GameData.money -= cost;
                  int effectRow = 0;

                  // Gains use the level before it rises, matching the values drawn in the rows
                  // above; the level then goes up by one.
                  while(Equipment.upgradeEffects != null && Equipment.upgradeEffects[equipIndex] != null && Equipment.upgradeEffects != null && effectRow < Equipment.upgradeEffects[equipIndex].length) {
                     short attr = Equipment.upgradeEffects[equipIndex][effectRow][0];
                     int gain = Equipment.upgradeEffects[equipIndex][effectRow][1] + Equipment.upgradeEffects[equipIndex][effectRow][2] * screen.itemList.getSelectedItemData().level;
                     equip.attrValues[attr] += gain;
                     ++effectRow;
                  }

                  ++equip.level;
                  GameCanvas.instance.showDialog("<0xffffff-0x000000>升级成功</>", (byte)0, 0);
                  // Back to the list, with progress reset so the next upgrade starts from 0.
                  screen.state = 1;
                  screen.progress = 0;
               }

               TextUtil.drawText(g, new StringBuffer().append(screen.progress).append("%").toString(), dialogX + 94, dialogY + 50, 16777215, 0, 33);
               g.setColor(16666190);
               g.fillRect(progressX, progressY, screen.progressBarWidth, 4);
            } else {
               // State 2 draws the button bar in mode 4 instead of the dialog.
               UiRenderer.drawButtonBar(g, (byte)4);
            }

            StringBuffer tipBuffer;
            (tipBuffer = new StringBuffer()).append("<img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键升级神器装备</>");
            String tip = tipBuffer.toString();
            if(GameCanvas.instance.scene.guide.active) {
               tip = GameCanvas.instance.scene.guide.text;
            }

            BattleMenu.drawTipBox(g, tip, 0, 0, 0, 0, false);
            return;
         }

      }
   }

   /**
    * UP and DOWN move through lists, and FIRE acts like select. Any exception is printed and
    * swallowed, so a failed key press leaves the screen running.
    */
   public final void handleKey(int keyCode) {
      try {
         // Routing order: a buy-money sub page takes every key, then the options popup, then the
         // current state.
         if(GameCanvas.instance.scene.subPageActive) {
            if(GameCanvas.instance.scene.buyMoneyPage == null) {
               return;
            }

            GameCanvas.instance.scene.buyMoneyPage.handleKey(keyCode);
         } else {
            int key = keyCode;
            UpgradeScreen screen = this;
            UiRenderer.resetScrollState();
            // Options popup: FIRE confirms the highlighted option, UP and DOWN cycle pageIndex2
            // through helpLines, and back closes it.
            if(BattleMenu.helpLines != null) {
               if(key != KeyCodes.fire && key != Canvas.FIRE) {
                  if(key != Canvas.UP && key != Canvas.DOWN) {
                     if(key == KeyCodes.back) {
                        BattleMenu.resetOptions();
                     }
                  } else {
                     BattleMenu.pageIndex2 = KeyHandler.cycleIndex(key, 3, BattleMenu.helpLines.length, BattleMenu.pageIndex2);
                  }
               } else {
                  // Only the upgrade option in state 1 acts. Money must exceed the cost: cost 250
                  // with exactly 250 money shows the purchase prompt and stays in state 1, while
                  // 251 moves to state 2.
                  if(screen.state == 1 && BattleMenu.helpLines[BattleMenu.pageIndex2].equals("升级")) {
                     short tableIndex = Equipment.indexOf(screen.itemList.getSelectedItemData().itemId);
                     int cost;
                     if((cost = (Equipment.upgradeCosts[tableIndex][0] + Equipment.upgradeCosts[tableIndex][1] * screen.itemList.getSelectedItemData().level)) >= GameData.money) {
                        String message = new StringBuffer()
                              .append("<0xffffff-0x000000>条件不足，需要银两 ：")
                              .append(cost)
                              .append("，|是否便捷购买银两？</>")
                              .toString();
                        GameCanvas.instance.showDialog(message, (byte)1, 2);
                        screen.state = 1;
                     } else {
                        screen.state = 2;
                     }

                     // Dropping infoBox makes paint rebuild the description the next time state 1
                     // is drawn.
                     screen.infoBox = null;
                     BattleMenu.activeScreen = null;
                  }

                  // The popup closes after FIRE, whichever option was highlighted.
                  BattleMenu.resetOptions();
               }
            } else if(screen.state == 1) {
               if(key != KeyCodes.fire && key != Canvas.FIRE) {
                  if(key == KeyCodes.back) {
                     // Back exits the screen, turns the guide off and discards the description
                     // box.
                     leave();
                     GameCanvas.instance.scene.guide.active = false;
                     GameCanvas.instance.scene.guide.setMode(0);
                     BattleMenu.activeScreen = null;
                     screen.infoBox = null;
                  } else {
                     // Keys other than UP, DOWN, FIRE and back are ignored in list mode.
                     if(key != Canvas.UP && key != Canvas.DOWN) {
                        return;
                     }

                     // Moving the selection discards the description box so it is rebuilt for the
                     // new item.
                     screen.itemList.handleKey(key, true);
                     screen.infoBox = null;
                  }
               } else {
                  // FIRE opens the popup with a single upgrade option, and the popup branch above
                  // handles keys until it closes.
                  BattleMenu.helpLines = new String[]{"升级"};
                  screen.infoBox = null;
                  BattleMenu.activeScreen = null;
               }
            } else {
               // All keys are ignored in state 3, so the progress dialog cannot be cancelled; it
               // ends only when paint completes the upgrade.
               if(screen.state != 2) {
                  return;
               }

               // In state 2, FIRE starts the state-3 progress dialog and back returns to the list.
               if(key != KeyCodes.fire && key != Canvas.FIRE) {
                  if(key == KeyCodes.back) {
                     screen.state = 1;
                     BattleMenu.activeScreen = null;
                     screen.infoBox = null;
                  }
               } else {
                  screen.state = 3;
                  BattleMenu.activeScreen = null;
                  screen.infoBox = null;
               }
            }
         }
      } catch (Exception error) {
         error.printStackTrace();
      }

   }

   /**
    * Returns to the scene by clearing its pending action, resetting and clearing its state, and
    * dropping cached images when caching is off. It always returns true, and both calls here
    * ignore the result.
    */
   private static boolean leave() {
      GameCanvas.instance.scene.pendingAction = null;
      GameCanvas.instance.scene.reset();
      GameCanvas.instance.scene.clearState();
      if(GameConfig.notCaching) {
         ImageLoader.clearCache();
      }

      return true;
   }
}
