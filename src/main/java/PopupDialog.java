/*
 * Modal message box with two painted modes: mode 0 shows text and a "确定键继续" hint, and mode 1 shows
 * text above a two-button bar. show stores the text and mode. paint sizes and centres the panel,
 * builds the scrolling text view on its first call after show, and draws the footer. onKey scrolls
 * that view with UP and DOWN. On confirm it runs the side effect picked by the action field and
 * then calls hide, except in the branches that open a follow-up dialog and return. hide resets the
 * dialog's fields and the shared pending-dialog fields, and switches the talk script to screen 3
 * when that script is marked dirty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PopupDialog {
  /**
   * Set by show and cleared by hide. While it is false, paint and onKey return at once.
   */
  private boolean visible;
  private byte mode;
  private String message;
  private ScrollBar textView;
  /**
   * Chooses what confirm does in mode 1; value 1 also acts in mode 0 and on back, and 23 on back.
   * show leaves it unchanged, so it is set separately, and hide resets it to 0.
   */
  byte action;

  /**
   * Clearing textView makes paint rebuild the view for the new text. Modes other than 0 and 1
   * are stored but never painted.
   */
  public final void show(String what, int mode) {
    this.textView = null;
    this.mode = (byte) mode;
    this.message = what;
    this.visible = true;
  }

  public final void paint(Graphics g) {
    if (!this.visible) {
      return;
    }

    if (this.mode != 1 && this.mode != 0) {
      return;
    }

    // The text area holds three lines plus 10 px of padding, so a lineHeight of 16 gives 58.
    int textBodyHeight = 3 * TextUtil.lineHeight + 10;

    // The panel leaves 30 px on the left and 15 px on the right, so a 240 px wide screen gives a
    // width of 195.
    int dialogWidth = GameCanvas.instance.screenWidth - 30 - 15;
    // The default height adds a 10 px margin. The footer branches below replace it when their bar
    // height is above 5.
    int dialogHeight = textBodyHeight + 10;
    if (this.mode == 0) {
      int okBarHeight = TextUtil.lineHeight + 5;
      // This holds whenever lineHeight is positive. The height then adds a 5 px gap, one hint line
      // and 5 px, so lineHeight 16 gives 58 + 5 + 16 + 5 = 84.
      if (okBarHeight > 5) {
        dialogHeight = textBodyHeight + 5 + TextUtil.lineHeight + 5;
      }
    } else if (this.mode == 1) {
      // The button image is loaded on first use and kept in the shared UiRenderer field. If it
      // fails to load, mode 1 keeps the default height.
      if (UiRenderer.edgeImage == null) {
        UiRenderer.edgeImage = ImageLoader.load("/sys/ui08.png", 0);
      }
      if (UiRenderer.edgeImage != null) {
        // A sixth of the image height is used as the button bar height in the panel size.
        int buttonBarHeight = UiRenderer.edgeImage.getHeight() / 6 + 5;
        if (buttonBarHeight > 5) {
          dialogHeight = textBodyHeight + 5 + UiRenderer.edgeImage.getHeight() / 6 + 5;
        }
      }
    }
    int dialogX = 30;
    // The panel is centred vertically and placed at a fixed x of 30.
    int dialogY = (GameCanvas.instance.screenHeight - dialogHeight) / 2;

    // 绘制面板
    BattleMenu.drawPanel(g, dialogX, dialogY, dialogWidth, dialogHeight, 3);

    int messageMarginY = 8;
    // Text starts 13 px below the panel top: the 5 px inner margin plus the 8 px message margin.
    int contentTop = dialogY + 5 + messageMarginY;
    int scrollWidth = dialogWidth - 10;
    // The text view is narrower than the inner width by the scroll bar width.
    int panelWidth = scrollWidth - UiRenderer.scrollBarWidth;
    // Built once per show, because show and hide both reset textView to null.
    if (this.textView == null) {
      ScrollBar pop = new ScrollBar();
      pop.setPosition(dialogX + 5, contentTop);
      pop.setSize(panelWidth, textBodyHeight);
      pop.addLine(this.message, "|", 14869998);
      // A message shorter than three lines shrinks the view to its content height. layout is
      // called only after the height is final.
      if (pop.getContentHeight() < pop.viewHeight) {
        pop.viewHeight = pop.getContentHeight();
      }
      pop.layout();
      this.textView = pop;
    }

    // 消息内容
    if (this.textView != null) {
      this.textView.paint(g, 2);
    }

    // 底部按钮
    if (this.mode == 0) {
      // 确定键继续
      if (GameConfig.touchScreen) {
        // On touch screens the whole dialog rectangle is recorded as the OK key area.
        UiRenderer.okKeyRect = new int[] { dialogX, dialogY, dialogWidth, dialogHeight };
      }
      // The hint is centred over the text view and drawn with anchor 33, which is HCENTER | BOTTOM
      // in MIDP Graphics, so it rests on the inner bottom edge.
      TextUtil.drawText(g, "确定键继续", dialogX + 5 + panelWidth / 2, dialogY + dialogHeight - 5, 16769628,
          15626775, 33);
      return;
    }

    if (this.mode == 1) {
      // 判断左确认右取消，还是右确认左取消
      if (BattleMenu.mode == 13) {
        UiRenderer.drawButtons(g, (byte) 0, (byte) -1, dialogX, dialogY + dialogHeight, dialogWidth);
      } else {
        UiRenderer.drawButtons(g, (byte) 0, (byte) 1, dialogX, dialogY + dialogHeight, dialogWidth);
      }
    }
  }

  private void scrollDown() {
    // Before the first paint there is no view yet, so DOWN and confirm do nothing at that point.
    if (this.textView == null) {
      return;
    }
    // The view scrolls one line down, as for the DOWN key.
    this.textView.handleKey(Canvas.DOWN);
  }

  /**
   * Keys other than UP, DOWN, the two fire codes and back are ignored. A confirm in mode 1 always
   * ends in hide unless its branch returns first.
   */
  public final void onKey(int keyCode) {
    if (!this.visible) {
      return;
    }

    // UP and DOWN only move the text view and never close the dialog.
    if (keyCode == Canvas.UP) {
      if (this.textView != null) {
        this.textView.handleKey(Canvas.UP);
      }
      return;
    }
    if (keyCode == Canvas.DOWN) {
      scrollDown();
      return;
    }
    // In mode 0, confirm closes the dialog only when the view reports it is at its end. Otherwise
    // the key goes to the view as DOWN.
    if (keyCode == KeyCodes.fire || keyCode == Canvas.FIRE) {
      if (this.mode == 0) {
        // A view not built yet counts as not at its end, so that confirm only tries to scroll.
        boolean atEnd = this.textView != null && this.textView.isAtEnd();
        if (atEnd) {
          if (this.action == 1) {
            GameCanvas.instance.scene.talkScript.setScreen(0);
          }
          hide();
          return;
        }
        scrollDown();
        return;
      }

      // In modes other than 0 and 1, confirm is swallowed and the dialog stays open.
      if (this.mode != 1) {
        return;
      }
      if (this.action == 1) {
        GameCanvas.instance.scene.talkScript.setScreen(0);
      } else if (this.action == 2) {
        if (GameCanvas.instance.scene.buyMoneyPage == null) {
          GameCanvas.instance.scene.buyMoneyPage = new BuyMoneyPage();
        }
        // 显示购买页面
        GameCanvas.instance.scene.buyMoneyPage.loadRules();
      } else if (this.action == 3) {
        short itemId = 0;
        // 出售装备
        if (BattleMenu.focus == 7) {
          if (GameCanvas.instance.scene.battleMenu != null) {
            if (GameCanvas.instance.scene.battleMenu.equipList != null) {
              Equipment selectedEquip = GameCanvas.instance.scene.battleMenu.equipList.getSelectedItemData();
              byte bagIndex = -1;
              if (selectedEquip != null) {
                // The bag index is the category minus 1. A null selection, or a category of 0 or
                // less, gives a negative index, and the sale is skipped without a message.
                bagIndex = (byte) (selectedEquip.getCategory() - 1);
              }
              // 记录售卖价
              if (bagIndex >= 0) {
                // itemId holds the sell price here, and the same value is shown in the message.
                itemId = selectedEquip.getSellPrice();
                GameData.addMoney(itemId);
                GameData.equipBag[bagIndex] = GameData.removeEquip(GameData.equipBag[bagIndex], selectedEquip);
                // 售卖后刷新列表
                GameCanvas.instance.scene.battleMenu.rebuildSlotList();
                // 刷新后，如果列表为空
                if (GameCanvas.instance.scene.battleMenu.equipList == null || GameCanvas.instance.scene.battleMenu.equipList.getItemCount() <= 0) {
                  BattleMenu.focus = 6;
                }
                BattleMenu.activeMain = null;
                GameCanvas.instance.showMessage("获得银两" + itemId, true);
              }
            }
          }
        } else if (BattleMenu.focus == 8) {
          short itemIndex;
          short count;
          // The payout is the stack amount times the unit sell price, so 3 items at 20 give 60. If
          // ItemTable has no entry for the item, no money is added, but the item is still removed
          // and the message shows 0.
          itemId = GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().itemId;
          int totalPrice = 0;
          itemIndex = ItemTable.indexOf(itemId);
          if (itemIndex >= 0) {
            count = GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().getAmount();
            if (count > 0) {
              totalPrice = count * GameCanvas.instance.scene.battleMenu.bagList.getSelectedItemStack().sellPrice();
              GameData.addMoney(totalPrice);
            }
          }
          // 更新当前物品列表
          ItemTable.removeItem(itemId);
          GameCanvas.instance.scene.battleMenu.refreshByType();
          // 刷新后，如果列表为空
          if (GameCanvas.instance.scene.battleMenu.bagList == null || GameCanvas.instance.scene.battleMenu.bagList.getItemCount() <= 0) {
            BattleMenu.focus = 6;
          }
          BattleMenu.activeMain = null;
          GameCanvas.instance.showMessage("获得银两" + totalPrice, true);
        }
      } else if (this.action == 4) {
        // The menu is marked dirty before the focused branch changes the equipment.
        GameCanvas.instance.scene.battleMenu.dirty = true;

        if (BattleMenu.focus == 10) {
          // 回退能力
          GameCanvas.instance.scene.battleMenu.equipSelected();
          // 清除强化次数
          GameCanvas.instance.scene.battleMenu.advanceState();
        } else if (BattleMenu.focus == 4) {
          // 清除宝石属性
          GameCanvas.instance.scene.battleMenu.equipItem();
        }
        // 消耗一次免费次数并保存
        if (ShopScreen.bonusCounter > 0) {
          ShopScreen.bonusCounter--;
          ShopScreen.saveState();
        }
        BattleMenu.activeScreen = null;

        // Returns before hide, because hide would reset the dialog this call just opened.
        GameCanvas.instance.showDialog("该装备已清除能力限制，是否保存(默认第1个记录档)？", (byte) 1, 5);
        return;
      } else if (this.action == 5) {
        // 保存到第1条记录
        GameData.writeSaveSlot(0);
        // Returns for the same reason, so the confirmation dialog stays on screen.
        GameCanvas.instance.showDialog("存储完成，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
        return;
      } else if (this.action == 6) {
        // 出售装备
        short itemId = 0;
        // With any other focus no sale happens, but the message still shows the starting value 0.
        if (BattleMenu.focus == 4) {
          // 判断包裹类型
          Equipment selectedEquip = GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex]
            .getSelectedItemData();
          int slotType = GameCanvas.instance.scene.battleMenu.itemLists[GameCanvas.instance.scene.battleMenu.selectedIndex].getSelectedType();
          // 已装备
          if (slotType != 1) {
            // 记录售卖价
            itemId = BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex]
              .getSellPrice();

            BattleMenu.heroes[BattleMenu.heroIndex].wornEquipment[GameCanvas.instance.scene.battleMenu.selectedIndex] = null;
            // 售卖后刷新装备列表
            GameCanvas.instance.scene.battleMenu.sortItems();
            // 出售后，同步一次队伍属性
            GameData.syncParty(new BattleUnit[] { BattleMenu.heroes[BattleMenu.heroIndex] });
          } else {
            itemId = selectedEquip.getSellPrice();
            GameData.equipBag[GameCanvas.instance.scene.battleMenu.selectedIndex] = GameData
              .removeEquip(GameData.equipBag[GameCanvas.instance.scene.battleMenu.selectedIndex], selectedEquip);
            // 刷新背包装备列表
            GameCanvas.instance.scene.battleMenu.sortItems();
          }

          // The money is added after either path, once the list has been re-sorted.
          GameData.addMoney(itemId);
          BattleMenu.activeMain = null;
          BattleMenu.activeScreen = null;
        }
        GameCanvas.instance.showMessage("获得银两" + itemId, true);
      } else if (this.action == 12 || this.action == 7 || this.action == 14 || this.action == 10) {

      } else if (this.action == 19) {
        // 领取奖励
        GameCanvas.instance.scene.battleMenu.showNameInput();
      } else if (this.action == 20) {
        // npc处洗点节点弹框选中
        BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].skillIds[BattleMenu.moveIndex] = (byte) 
          GameCanvas.instance.scene.battleMenu.skillPanel.selectedIndex;
        // 洗点后刷新状态
        if (BattleMenu.heroes[BattleMenu.heroIndex].combos[BattleMenu.actionIndex].isComplete()) {
          GameCanvas.instance.scene.battleMenu.startSkill(BattleMenu.heroes[BattleMenu.heroIndex]);
        }
      } else if (this.action == 16) {
        GameCanvas.instance.titleMenu.state = 13;
      } else if (this.action == 18) {
        // 返回主菜单
        GameData.resetGame();
        // When moreSleep is set, a GC request and a 200 ms pause run before the music stops. An
        // interrupt only cuts the pause short.
        if (GameConfig.moreSleep) {
          try {
            System.gc();
            Thread.sleep(200L);
          } catch (InterruptedException e) {
          }
        }
        Main.instance.stopMusic();
        Main.instance.showMenu();
      } else if (this.action == 21) {
        // 升级
        Pearl selectedPearl = null;
        if (BattleMenu.focus == 18) {
          // 当前装备神器
          selectedPearl = GameCanvas.instance.scene.battleMenu.equipSlots[GameCanvas.instance.scene.battleMenu.focusIndex];
        } else {
          // 背包神器升级
          selectedPearl = GameCanvas.instance.scene.battleMenu.pearlList.getSelectedPearl();
        }
        // A pearl id not found in Pearl's table skips the upgrade, and the dialog just closes.
        short pearlIndex = Pearl.indexOfId(selectedPearl.pearlId);
        if (pearlIndex >= 0) {
          // 当前等级
          int level = selectedPearl.level;

          // 升级所需银两
          int price = Pearl.groupIds[pearlIndex][0] * Pearl.groupIds[pearlIndex][0] * level
            + Pearl.groupIds[pearlIndex][1];
          if (price <= GameData.money) {
            selectedPearl.level += 1;
            GameCanvas.instance.showDialog("升级成功", (byte) 0, 0);

            // The money is deducted after the dialog opens, using the price worked out before the
            // level was raised.
            GameData.money -= price;
            String text = "提升到 ：" + selectedPearl.level + "级";
            GameCanvas.instance.showMessage(text, true);
            BattleMenu.activeMain = null;
            // As after action 4: hide() would drop the "升级成功" dialog just opened.
            return;
          }
        }
        // Reached when the id is unknown or the money is short. In both cases the dialog closes
        // without a message.
        BattleMenu.activeMain = null;

      } else if (this.action == 22) {
        // 神器购买, 扣钱
        GameData.money -= GameCanvas.instance.scene.battleMenu.rightPanel.getSelectedItemData().getPrice();
        // 装备背包添加神器
        GameData.addEquipItem(GameCanvas.instance.scene.battleMenu.rightPanel.getSelectedItemData());
        // 购买后，刷新列表
        GameCanvas.instance.scene.battleMenu.refreshUnowned();

        if (GameCanvas.instance.scene.battleMenu.rightPanel.getItemCount() <= 0) {
          GameCanvas.instance.showMessage("购买成功，神器已售完", true);
        } else {
          GameCanvas.instance.showMessage("购买成功", true);
        }

      } else if (this.action == 23) {
        // 跳传送法阵
        if (GameData.challengeChain != null) {
          if (GameCanvas.instance.scene.dialogBox != null) {
            GameCanvas.instance.scene.dialogBox.reset();
          }
          GameData.challengeStarted = true;
          GameCanvas.instance.scene.needsReload = true;
          GameCanvas.instance.scene.enterScene(GameData.challengeChain[0]);
        }
      }
      hide();
    } else if (keyCode == KeyCodes.back) {
      // On back, only actions 1 and 23 do anything beyond hiding: both switch the talk script to
      // screen 0, and 23 also cancels the teleporter.
      if (this.action == 1) {
        GameCanvas.instance.scene.talkScript.setScreen(0);
      } else if (this.action != 19 && this.action == 23) {
        GameCanvas.instance.scene.talkScript.setScreen(0);
        Teleporter.cancel();
      }
      hide();
    }
  }

  private void hide() {
    // The shared flags on GameCanvas are cleared together with the dialog's own fields, so a later
    // show starts from action 0 and a fresh view.
    GameCanvas.instance.dialogShown = false;
    this.visible = false;
    this.textView = null;
    this.action = 0;
    GameCanvas.instance.pendingDialog = null;

    // The talk script refresh runs only when a scene and its talk script exist and the script is
    // marked dirty. The flag is cleared first, so the refresh runs once.
    if (GameCanvas.instance.scene == null || GameCanvas.instance.scene.talkScript == null
      || !GameCanvas.instance.scene.talkScript.dirty) {
      return;
    }
    // 刷新数据
    GameCanvas.instance.scene.talkScript.dirty = false;
    BattleMenu.activeScreen = null;
    GameCanvas.instance.scene.talkScript.setScreen(3);
  }
}
