/*
 * Lists gift tiers keyed by total shop spending, read from a data text, and lets the player open
 * one tier's details and claim it once ShopScreen.totalSpent reaches the tier's amount. load
 * parses the tiers into the parallel arrays requiredTotals and rewards, and refreshLabels pushes
 * their labels into BattleMenu's shared message panel. Both handleKey and drawGift then use
 * BattleMenu.activePanel.selectedIndex as the tier index. Mode 0 is the tier list and mode 1 is
 * the detail view, whose ScrollBar is built lazily on the next draw and dropped on leaving or
 * claiming.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GiftScreen {
   private byte mode;
   /**
    * Texts from the functionNote section, indexed by a type-5 reward's second field minus one.
    */
   private static String[] functionNotes;
   private ScrollBar detailView;
   /**
    * Holds tier amounts, not indexes, so every claimed check compares amounts.
    */
   static short[] claimedRewards; // 已领取的奖励（按消费金额）
   private short[] requiredTotals; // 需要的总消费金额。
   /**
    * One grid per tier; each row is an entry whose first field is its type: 1 money, 2 item, 4
    * equipment, 5 function.
    */
   private int[][][] rewards; // 奖励列表。
   private String[] rewardLabels;

   public final void load() {
      if (GameConfig.notCaching) {
         ImageLoader.clearCache();
      }

      String text;
      // Each tab-split row of the totalpay section gives the required amount in column 0 and a
      // reward grid in column 1, parsed with "|" and "," as separators.
      String[][] records = TextUtil.parseRows(text = TextUtil.readText("/data/gift.txt"), "totalpay:", "end", null, "	");
      functionNotes = TextUtil.parseSection(text, "functionNote:", "end", "=");
      if (records != null) {
         this.rewards = new int[records.length][][];

         for(byte i = 0; i < records.length; i++) {
            // Appending one amount per row keeps requiredTotals index-aligned with rewards and
            // with the labels built from it.
            this.requiredTotals = TextUtil.append(this.requiredTotals, TextUtil.parseShort(records[i][0]));
            this.rewards[i] = UiRenderer.parseIntGrid(records[i][1], "|", ",");
         }

         this.refreshLabels();
         // Scene mode 7 is set only when the file yields records; otherwise the scene mode is left
         // unchanged.
         GameCanvas.instance.scene.mode = 7;
      }

      if (GameConfig.notCaching) {
         ImageLoader.clearCache();
      }
   }

   private void refreshLabels() {
      if (this.requiredTotals != null) {
         this.rewardLabels = new String[this.requiredTotals.length];

         for(byte i = 0; i < this.requiredTotals.length; i++) {
            String status = "";
            short total = this.requiredTotals[i];
            // Only reached tiers get a status, so with totalSpent 30 a 50 tier shows just "50元奖励".
            if (ShopScreen.totalSpent >= total) {
               if (TextUtil.contains(claimedRewards, total)) {
                  status = "（已领取）";
               } else {
                  status = "（未领取）";
               }
            }

            this.rewardLabels[i] = total + "元奖励" + status;
         }

         // Replaces the shared panel's items, which is why selectedIndex maps straight to a tier
         // index.
         BattleMenu.setMessages(this.rewardLabels, true, true);
      }
   }

   protected final void handleKey(int key) {
      // All keys are ignored while the panel is missing or empty, so the indexing below never sees
      // an empty list.
      if (BattleMenu.activePanel != null && BattleMenu.activePanel.getItemCount() > 0) {
         if (this.mode == 0) {
            // Key 8 or fire switches to details; the ScrollBar itself is created by the next
            // drawGift.
            if (key == 8 || key == KeyCodes.fire) {
               this.mode = 1;
               return;
            }

            if (key == KeyCodes.back) {
               GameCanvas.instance.scene.giftScreen = null;
               // The battle menu's items are restored into the shared panel before the scene
               // returns to mode 1.
               BattleMenu.setMessages(GameCanvas.instance.scene.battleMenu.menuItems, true, true);
               GameCanvas.instance.scene.mode = 1;
               BattleMenu.activePanel.selectedIndex = 3; // back on 礼包奖励
               if (GameConfig.notCaching) {
                  ImageLoader.clearCache();
               }

               return;
            }

            // Keys 1 and 6 are forwarded to the panel to move the selection.
            if (key == 1 || key == 6) {
               BattleMenu.activePanel.handleKey(key, true);
            }
         } else if (this.mode == 1) {
            if (key == KeyCodes.back) {
               this.mode = 0;
               this.detailView = null;
               return;
            }

            // Keys other than 8 and fire only scroll the detail view, once drawGift has built it.
            if (key != 8 && key != KeyCodes.fire) {
               if (this.detailView != null) {
                  this.detailView.handleKey(key);
               }
            } else {
               // Spending is checked before the claimed list, so an unreached tier always gets the
               // spending message.
               short total = this.requiredTotals[BattleMenu.activePanel.selectedIndex];
               if (ShopScreen.totalSpent < total) {
                  GameCanvas.instance.showDialog("抱歉！您的消费未达到该奖励，谢谢支持！", (byte)0, 0);
                  return;
               }

               if (TextUtil.contains(claimedRewards, total)) {
                  GameCanvas.instance.showDialog("抱歉！您已经领取了该奖励哦，谢谢支持！", (byte)0, 0);
               } else {
                  grantRewards(this.rewards[BattleMenu.activePanel.selectedIndex]);
                  // The repeat check keeps an amount from being appended twice; labels are
                  // rebuilt, and the shop state and save slot 0 are written so the claim persists.
                  if (!TextUtil.contains(claimedRewards, total)) {
                     claimedRewards = TextUtil.append(claimedRewards, total);
                     this.refreshLabels();
                     // 保存领取记录
                     ShopScreen.saveState();
                     GameData.writeSaveSlot(0);
                  }

                  GameCanvas.instance.showDialog("该奖励领取成功，谢谢支持！", (byte)0, 0);
                  // Clearing the view makes drawGift rebuild it with the new claimed status.
                  this.detailView = null;
               }
            }
         }
      }
   }

   public final void drawGift(Graphics g) {
      StringBuffer buffer = new StringBuffer();
      if (BattleMenu.activePanel != null && BattleMenu.activePanel.getItemCount() > 0) {
         BattleMenu.drawFrame(g);
         UiRenderer.drawButtonBar(g, (byte)0);
         // Reserves one text line plus 11 px on each side, e.g. fontHeight 16 gives 38, so a
         // 320-high screen leaves a 244-high view.
         int margin = 11 + TextUtil.fontHeight + 11;
         int viewWidth = GameCanvas.instance.screenWidth - 40;
         int viewHeight = GameCanvas.instance.screenHeight - margin * 2;
         if (this.mode == 0) {
            TextUtil.drawText(g, "礼包奖励", GameCanvas.instance.screenWidth - BattleMenu.titleWidth >> 1, 11, 0, BattleMenu.titleColor, 17);
            // The list is 11 characters wide and centred horizontally.
            int listWidth = 11 * TextUtil.charWidth;
            BattleMenu.drawMessages(g, GameCanvas.instance.screenWidth - listWidth >> 1, margin, listWidth, viewHeight, TextUtil.fontHeight + 2);
            buffer.append("<0xb9c6d6>当前消费" + ShopScreen.totalSpent + "元</>");
         } else if (this.mode == 1) {
            TextUtil.drawText(g, this.rewardLabels[BattleMenu.activePanel.selectedIndex], GameCanvas.instance.screenWidth - BattleMenu.titleWidth >> 1, 11, 0, BattleMenu.titleColor, 17);
            if (this.detailView == null) {
               this.detailView = new ScrollBar();
               this.detailView.setPosition(20, margin);
               this.detailView.setSize(viewWidth, viewHeight);
               fillDetails(this);
               this.detailView.layout();
            }

            this.detailView.paint(g);
         }

         String tip = buffer.toString();
         // An active guide's text replaces the spending tip.
         if (GameCanvas.instance.scene.guide.active) {
            tip = GameCanvas.instance.scene.guide.text;
         }

         BattleMenu.drawTipBox(g, tip, 0, 0, 0, 0, false);
      }
   }

   private static void fillDetails(GiftScreen screen) {
      if (BattleMenu.activePanel != null && BattleMenu.activePanel.getItemCount() > 0) {
         String[] lines;
         // The header and reward lines are added only when at least one entry produced text.
         if ((lines = describeRewards(screen.rewards[BattleMenu.activePanel.selectedIndex])) != null) {
            screen.detailView.addLine("<0xffffff-0x000000>为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + screen.requiredTotals[BattleMenu.activePanel.selectedIndex] + "元，奖励：</>", null, 255);
            screen.detailView.addLines(lines, null, 16711680);
         }

         String status = "";
         short total;
         // The status line is always added, left empty when the tier is not yet reached.
         if (ShopScreen.totalSpent >= (total = screen.requiredTotals[BattleMenu.activePanel.selectedIndex])) {
            if (!TextUtil.contains(claimedRewards, total)) {
               status = "<0xffffff-0x000000>请领取！</>";
            } else {
               status = "<0xffffff-0x000000>（已领取）</>";
            }
         }

         screen.detailView.addLine(status, null, 0);
      }
   }

   /**
    * Returns null for null entries or when no entry yields text; item and equipment ids that are
    * not found are skipped, and types other than 1, 2, 4 and 5 add nothing.
    */
   public static String[] describeRewards(int[][] entries) {
      if (entries == null) {
         return null;
      } else {
         String[] result = null;
         Vector list = new Vector();

         for(short i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
               short index;
               if (entries[i][0] == 1) {
                  list.addElement("<0xfff601-0xee4905>银两：" + entries[i][1] + "</>");
               } else if (entries[i][0] == 2) {
                  if ((index = ItemTable.indexOf(entries[i][1])) >= 0) {
                     list.addElement("<0xfff601-0xee4905>" + ItemTable.names[index] + entries[i][2] + "个</>");
                  }
               } else if (entries[i][0] == 4) {
                  if ((index = Equipment.indexOf(entries[i][1])) >= 0) {
                     list.addElement("<0xfff601-0xee4905>" + Equipment.names[index] + entries[i][2] + "件</>");
                  }
               } else if (entries[i][0] == 5 && functionNotes != null) {
                  // The note index is one-based, so field value 1 reads functionNotes[0].
                  list.addElement("<0xfff601-0xee4905>功能：" + functionNotes[entries[i][1] - 1] + "</>");
               }
            }
         }

         if (list.size() > 0) {
            String[] array = new String[list.size()];
            list.copyInto(array);
            result = array;
         }

         return result;
      }
   }

   /**
    * Applies each non-null entry in order; equipment is granted by one addEquip call per piece.
    */
   public static void grantRewards(int[][] entries) {
      if (entries != null) {
         for(short i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
               if (entries[i][0] == 1) {
                  GameData.addMoney(entries[i][1]);
               } else if (entries[i][0] == 2) {
                  ItemTable.add(entries[i][1], entries[i][2]);
               } else if (entries[i][0] == 4) {
                  // One piece per copy shown; an optional fourth field goes to addEquip.
                  for (int j = 0; j < entries[i][2]; j++) {
                     GameData.addEquip(entries[i][1], entries[i].length > 3 ? entries[i][3] : -1);
                  }
               } else if (entries[i][0] == 5) {
                  // Function 1 sets saveFlag to 2 unless it is already 4, while function 2 sets 4,
                  // so this method never lowers a 4.
                  if (entries[i][1] == 1) {
                     if (ShopScreen.saveFlag != 4) {
                        ShopScreen.saveFlag = 2;
                     }
                  } else if (entries[i][1] == 2) {
                     ShopScreen.saveFlag = 4;
                  }
               }
            }
         }
      }
   }
}
