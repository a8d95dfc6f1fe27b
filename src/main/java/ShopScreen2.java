/*
 * Runs a shop screen that buys from a shop table or sells from the player's stock, chosen by mode:
 * 1 buys items, 2 sells bag items, 3 buys equipment and 4 sells stored equipment. loadImages
 * fetches the art and calls buildItemList, which fills an ItemList from the static tables read
 * from /data/shop.txt or from GameData. paint and onKeyPress share the tab field: tab 0 browses
 * the list, and tab 5 shows a quantity dialog whose confirm runs the trade through canAfford and
 * completePurchase or through the sell branch. A selection change or a trade sets textBox to null,
 * so the next paint rebuilds the description. Pressing back in tab 0 drops the tables and restores
 * the scene mode saved in returnMode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen2
{
	/**
	 * Needs mode and itemKey set first, because it ends by building the list from them. The two
	 * scroll images live in UiRenderer, so they are shared and reloaded only when either one is
	 * missing.
	 */
	public void loadImages()
	{
		if (UiRenderer.scrollTrackImage == null || UiRenderer.panelKnobImage == null)
		{
			UiRenderer.scrollTrackImage = ImageLoader.load("/sys/ui21.png",			0);
			UiRenderer.panelKnobImage = ImageLoader.load("/sys/ui22.png",			0);
		}
		
		UiRenderer.loadNumberImages(9);
		
		// moneyIcon stands for the whole image set below, so the set loads once per instance.
		if(moneyIcon == null)
		{		
			coinIcon = ImageLoader.load("/sys/ui06.png",			0);//银锭
			frameImage = ImageLoader.load("/sys/ui14.png",			0);
			topBar = ImageLoader.load("/sys/ui16.jpg",			0);
			bottomBar = ImageLoader.load("/sys/ui17.jpg",			0);
			moneyIcon = ImageLoader.load("/sys/ui37.png",			0);
			moneyBar = ImageLoader.load("/sys/menubn09.png",			0);
			moneyBack = ImageLoader.load("/sys/menubnbg.png",			0);
			silverIcon = ImageLoader.load("/sys/menubn07.png",			0);
			titleImage = ImageLoader.load("/sys/menutt08.png",			0);
			quantityBox = ImageLoader.load("/sys/menubn08.png",			0);
			ImageLoader.load("/sys/menubt01.png",			0);
			arrowIcon = ImageLoader.load("/sys/menuar01.png",			0);
			priceBox = ImageLoader.load("/sys/menubn10.png",			0);
			ImageLoader.load("/sys/menubt02.png",			0);
			headerImage = ImageLoader.load("/sys/ui39.png",			0);
			UiRenderer.loadNumberImages(1);
		}
		
		// With returnMode 0, the background pair is loaded again if topBar is still null after the
		// block above.
		if(returnMode == 0 && topBar == null)
		{
			topBar = ImageLoader.load("/sys/ui16.jpg", 0);
			bottomBar = ImageLoader.load("/sys/ui17.jpg", 0);
		}
		buildItemList();
		BattleMenu.activeScreen = null;
	}
	
	
	/**
	 * Linear search for the row of the active table whose first column starts with key, returning
	 * that row or -1. Mode 1 searches shopData and mode 3 searches equipData. Any other mode, a
	 * key of zero or less, or a table not yet loaded gives -1. When keys repeat, the first
	 * matching row wins.
	 */
	private short findIndex(int key)
	{
		int row = 0;
		short result = -1;
		if(mode == 1)
		{
			for (row = 0; key > 0 && shopData != null && row < shopData.length; ++row)
			{			
				if(shopData[row][0][0] == key)
				{
					result = (short) row;				
					break;
				}	
			}
			return result;
		}
		else if(mode == 3)
		{
			for (row = 0; key > 0 && equipData != null && row < equipData.length; ++row)
			{
				if(equipData[row][0][0] == key)
				{
					result = (short) row;
					break;
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Reads both sections of /data/shop.txt: rows between "item:" and "end" go to shopData, and
	 * rows between "equip:" and "end" go to equipData, with tab-separated columns. Column 0 of a
	 * row holds the comma-separated key values that findIndex matches on their first number, and
	 * column 1 holds the ids for sale. The file is read again whenever either table is null, and a
	 * section that parses to null leaves its table unchanged.
	 */
	private static void loadShopData()
	{
		if (shopData == null || equipData == null)
		{
			String text = TextUtil.readText("/data/shop.txt");
			String[][] shopTable = TextUtil.parseRows(text, "item:", "end", null, "\t");
			int row;
			if (shopTable != null)
			{
				shopData = new short[shopTable.length][2][];
				for (row = 0; row < shopTable.length; ++row)
				{
					shopData[row] = new short[2][];
					shopData[row][0] = TextUtil.parseShorts(shopTable[row][0], ",");
					shopData[row][1] = TextUtil.parseShorts(shopTable[row][1], ",");
				}
			}
			String[][] equipTable = TextUtil.parseRows(text, "equip:", "end", null, "\t");
			
			if (equipTable != null)
			{
				equipData = new short[equipTable.length][2][];
				for (row = 0; row < equipTable.length; ++row)
				{
					equipData[row] = new short[2][];
					equipData[row][0] = TextUtil.parseShorts(equipTable[row][0], ",");
					equipData[row][1] = TextUtil.parseShorts(equipTable[row][1], ",");
				}
			}
		}
	}
	
	
	
	/**
	 * Refills the list in place, reusing the ItemList so its selection survives, then clamps
	 * selectedIndex into range. For example, 5 entries with selectedIndex 7 gives 4, and -1 gives
	 * 0. An empty list leaves selectedIndex untouched. Any exception is printed, and the list
	 * keeps whatever was added before it.
	 */
	private void buildItemList()
	{
		try
		{	
			short shopIndex = -1;
			short[] subArray = null;
			
			if(itemList == null)
			{
				itemList = new ItemList();
			}
			else
			{
				itemList.clearItems();
			}
			
			// Display mode 1 is used only for selling bag items; the other three modes use 0.
			if(mode == 1 || mode == 3 || mode == 4)
			{
				itemList.displayMode = 0;
			}
			else if( mode == 2)
			{
				itemList.displayMode = 1;
			}
			
			//装备仓库
			if(mode == 4)
			{		
				// Lists every piece in every row of the equipment bag, skipping null rows.
				for(int j = 0; GameData.equipBag != null && j < GameData.equipBag.length; ++j)
				{
					for(int k = 0; GameData.equipBag[j] != null && k < GameData.equipBag[j].length; ++k)
					{
						itemList.addItem(GameData.equipBag[j][k], (byte)1);
					}
				}
			}
			//装备商店
			else if(mode == 3)
			{					
				// The equipment table is loaded before Equipment objects are built from the shop
				// ids.
				Equipment.loadTable();
				ShopScreen2.loadShopData();
				
				// If no shop row matches itemKey, or the row has no id array, the list stays
				// empty.
				if ((shopIndex = findIndex(itemKey)) >= 0  && (subArray = ShopScreen2.equipData[shopIndex][1]) != null)
				{
					for (short index = 0; index < subArray.length; ++index)
					{
						Equipment equipment = new Equipment(subArray[index]);
						itemList.addItem(equipment, (byte)1);
					}
					
				}
			}
			//道具商店
			else if(mode == 1)
			{
				ItemTable.init();
				ShopScreen2.loadShopData();
				if ((shopIndex = findIndex(itemKey)) >= 0  && (subArray = ShopScreen2.shopData[shopIndex][1]) != null)
				{
					for (short index = 0; index < subArray.length; ++index)
					{
						ItemTable item = new ItemTable(subArray[index]);
						itemList.addItem(item);
					}
				}
			}
			else if(mode == 2)
			{
				for(int k = 0; GameData.bagItems != null && k < GameData.bagItems.length; ++k)
				{
					// A bag item is skipped when its id is not in ItemTable, when its type is 4,
					// or when it would sell for zero or less, so only sellable stock is listed.
					if((shopIndex = ItemTable.indexOf(GameData.bagItems[k].itemId)) < 0 || ItemTable.types[shopIndex] == 4)
					{
						continue;
					}				
					short price = (short) GameData.bagItems[k].sellPrice();
					if(price <= 0)
					{
						continue;
					}
					itemList.addItem(GameData.bagItems[k]);					
				}	
			}
	
			if(itemList.getItemCount() <= 0)
			{
				return;
			}
			else if(itemList.selectedIndex < 0)
			{			
				itemList.selectedIndex = 0;		
			}
			else if(itemList.selectedIndex >= itemList.getItemCount())
			{
				itemList.selectedIndex = (short)(itemList.getItemCount() -1);
			}
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Draws the shop unless a sub page is active; in that case only the silver purchase page is
	 * drawn. Layout sizes depend on screen width: 225 by 122 with a list height of 140 by default,
	 * 280 by 100 at 320 wide, and 280 by 150 at 360 wide. An exception is printed and ends the
	 * frame early.
	 */
	public final void paint(Graphics graphics)
	{
		if(!GameCanvas.instance.scene.subPageActive)
		{
			try 
			{
				graphics.drawImage(topBar, 0, 0, 20);
				graphics.drawImage(bottomBar, 0, topBar.getHeight(), 20);
				graphics.drawImage(titleImage, (GameCanvas.instance.screenWidth - 4), 6, 24);
				
				// headerImage holds three frames stacked vertically. Frame 0 is shown for item
				// modes 1 and 2, and frame 1 for the equipment modes.
				int headerFrame =( mode != 1 && mode != 2 ) ? 1 : 0 ;
				TextUtil.drawImageFrame(graphics, headerImage, headerImage.getWidth(), (headerImage.getHeight() / 3), headerFrame, ((GameCanvas.instance.screenWidth - 82) >> 1), 1, 17);
				
				int panelTop = (1 + headerImage.getHeight() / 3 + frameImage.getHeight());
				int panelWidth = 225;
				int panelHeight = 122;
				int listHeight = 140;
				int marginBottom = 35;
				
				if(GameCanvas.instance.screenWidth == 320)
				{
					panelWidth = 280;
					panelHeight = 100;
					listHeight = 118;
					marginBottom = 30;
				}
				else if(GameCanvas.instance.screenWidth == 360)
				{
					panelWidth = 280;
					panelHeight = 150;
					listHeight = 168;
				}
				
				// Centers the list panel; for example, a 240-wide screen gives (240 - 225) >> 1 =
				// 7.
				int panelLeft = (GameCanvas.instance.screenWidth - panelWidth) >> 1;
				if(itemList != null)
				{
					itemList.setCellSize(panelWidth, TextUtil.lineHeight + 2);
					itemList.setBounds(panelLeft, panelTop, panelWidth, panelHeight);
					itemList.paint(graphics);
				}
				if (tab == 0) 
				{
					UiRenderer.drawButtonBar(graphics, (byte)0);
				}				
				
				short ownedCount = 0;			
				
				// With nothing to list, only the empty notice is drawn and the frame ends, so the
				// counters, description and quantity dialog are skipped.
				if(itemList.getItemCount() <= 0)
				{						
					TextUtil.drawText(graphics,"暂无物品出售",GameCanvas.instance.screenWidth >> 1,(GameCanvas.instance.screenHeight/2 - 20),0x00ffffff,0,17); 
					return;
				}
				else
				{
					// ownedCount is how many of the selected item or piece the player already
					// holds. Items are counted in ItemTable and equipment in the equipment bag.
					if(mode == 1 || mode == 2)
					{		
						ownedCount = ItemTable.countOf(itemList.getSelectedItemStack().itemId);
					}		
					else if(mode == 3 || mode == 4) // 装备
					{
						ownedCount = (short) GameData.countInEquipBag(itemList.getSelectedItemData().itemId);					
					}
				}
				
				int panelX = panelLeft + 5;
				int panelY = 0;
				
				// A 240-high screen places the money row right below the list; taller screens also
				// leave room for the silver icon.
				if(GameCanvas.instance.screenHeight == 240)
				{
					panelY = panelTop + listHeight + 4;
				}
				else
				{
					panelY = panelTop + listHeight + 8 + silverIcon.getHeight() + 5;
				}
			
				graphics.drawImage(coinIcon, panelX, panelY, 36);//银锭
				graphics.drawImage(silverIcon, panelX + 12, panelY - 4, 36);//银两
				TextUtil.drawNumber(graphics, ownedCount, panelX + coinIcon.getWidth() - 28, panelY - 4, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 36);
				
				// Mirrors the left group about c = screenWidth/2 - frameImage width/8. The new x
				// is 2c minus the old x minus the coin width, so the money group sits on the right
				// side.
				panelX = (((GameCanvas.instance.screenWidth >> 1) - (frameImage.getWidth() / 8))<<1) - panelX - coinIcon.getWidth();
				
				graphics.drawImage(moneyBack, (panelX - 5), (panelY + 4 + 2), 36);
				graphics.drawImage(moneyIcon, panelX, panelY, 36);
				graphics.drawImage(moneyBar, panelX + moneyIcon.getWidth() - 1, (panelY + 4), 36);
				TextUtil.drawNumber(graphics, GameData.money, panelX + moneyIcon.getWidth() + moneyBar.getWidth() + 5, panelY, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 36);
				
				//装备描述
				panelX = (GameCanvas.instance.screenWidth - 195) >> 1;
				panelY += 5;
				int availableHeight = (GameCanvas.instance.screenHeight - panelY - marginBottom);
				int panelTopRow = panelY;
				// The description box is built only when textBox is null. Selection changes and
				// trades set it to null, so the text follows the current selection without being
				// rebuilt every frame. Items use their ItemTable description, and equipment
				// describes itself.
				if(textBox == null)
				{
					textBox = new ScrollBar();
					textBox.setPosition(panelX, panelTopRow);
					textBox.setSize(195, availableHeight);
					if(mode == 1)
					{
						short itemIndex = -1;
						if ((itemIndex = ItemTable.indexOf(itemList.getSelectedItemStack().itemId)) >= 0)
						{
							textBox.addLine(new StringBuffer().append("<0xffffff-0x000000>").append(ItemTable.descriptions[itemIndex]).append("</>").toString(), null, 0);
						}
					}
					else if(mode == 2)
					{
						short itemIndex = -1;
						if ((itemIndex = ItemTable.indexOf(itemList.getSelectedItemStack().itemId)) >= 0)
						{
							textBox.addLine(new StringBuffer().append("<0xffffff-0x000000>").append(ItemTable.descriptions[itemIndex]).append("</>").toString(), null, 0);
						}						
					}
					else if(mode == 3)
					{
						itemList.getSelectedItemData().describe(textBox, 0);
					}
					else if(mode == 4)
					{
						itemList.getSelectedItemData().describe(textBox, 0);
					}
					
					textBox.layout();
				}		
				
				textBox.draw(graphics, 0, 2);
				//文字提示信息
				StringBuffer sb = new StringBuffer();
				
				if (tab == 0)
				{
					sb.append("<0xffffff-0x000000>上下左右或2、4、6、8键选物品</>");
				}				
				else if (tab == 5)
				{
					sb.append("<0xffffff-0x000000>左右或4、6键选数量</>");
				}
										
				// Touch screens get a tap hint. The listed models map confirm and back to the
				// opposite soft keys from all other models.
				if (GameConfig.touchScreen)
				{
					sb.append("<0xffffff-0x000000>点击“确定”确认</>");
				}
				else if ( GameConfig.model.equals("E2") || GameConfig.model.equals("E398") 
						|| GameConfig.model.equals("L7") || GameConfig.model.equals("L6")|| GameConfig.model.equals("K1")
						|| GameConfig.model.equals("V8") || GameConfig.model.equals("V600"))
				{
					sb.append("<0xffffff-0x000000>，按右软键确认，左软键返回</>");
				}
				else
				{
					sb.append("<0xffffff-0x000000>，按左软键确认，右软键返回</>");
				}

				String softKeyText = sb.toString();
				
				// While the guide is active, its text replaces the key hint.
				if(GameCanvas.instance.scene.guide.active)
				{
					softKeyText = GameCanvas.instance.scene.guide.text;
				}
				BattleMenu.drawTipBox(graphics, softKeyText, 0, 0, 0,
						 0, false);		
				
				
				// Quantity dialog: draws the selected name, the chosen quantity between two
				// arrows, and the total price. The total uses the buy price in modes 1 and 3 and
				// the sell price in modes 2 and 4; for example, a unit price of 30 with quantity 3
				// shows 90.
				if (tab == 5)
				{
					int boxWidth = 165;
					int boxHeight = 135;
					
					if(GameCanvas.instance.screenWidth == 320)
					{
						boxWidth = 180;
					}
					else if(GameCanvas.instance.screenWidth == 360)
					{
						boxWidth = 180;
						boxHeight = 160;
					}
					int boxX = ((GameCanvas.instance.screenWidth - boxWidth) >> 1);
					int boxY = ((GameCanvas.instance.screenHeight - boxHeight) >> 1);
					
					BattleMenu.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight, 3);
					int itemIndex = 0;
					int totalPrice = 0;
					String itemName = "";
					if(mode == 4)
					{					
						itemIndex = Equipment.indexOf(itemList.getSelectedItemData().itemId);
						itemName = Equipment.names[itemIndex];
						totalPrice = itemList.getSelectedItemData().getSellPrice() * quantity;
					}
					else if(mode == 3)
					{
						itemIndex = Equipment.indexOf(itemList.getSelectedItemData().itemId);
						itemName = Equipment.names[itemIndex];
						totalPrice = itemList.getSelectedItemData().getPrice() * quantity;//购买时价格
					}
					else if (mode == 1)
					{
						itemIndex = ItemTable.indexOf(itemList.getSelectedItemStack().itemId);
						itemName = ItemTable.names[itemIndex];
						totalPrice = ItemTable.price(itemList.getSelectedItemStack().itemId) * quantity;
					}
					else if(mode == 2)
					{
						itemIndex = ItemTable.indexOf(itemList.getSelectedItemStack().itemId);
						itemName = ItemTable.names[itemIndex];
						totalPrice = itemList.getSelectedItemStack().sellPrice() * quantity;					
					}
					
					panelWidth = quantityBox.getWidth() + arrowIcon.getWidth() + 12;
					panelX = (GameCanvas.instance.screenWidth - panelWidth) / 2 - 5;
					panelY = boxY + 40 + TextUtil.lineHeight;
					
					TextUtil.drawText(graphics, itemName, boxX + boxWidth / 2, boxY + 20, 0xffff00, 0xff0000,17);
					
					if (mode == 1 || mode == 3)
					{
						graphics.drawImage(quantityBox, panelX, panelY, 20);
						// arrowIcon holds two frames side by side, left then right. arrowOffset is
						// subtracted from the left arrow and added to the right one, so both
						// arrows move outward or inward together.
						TextUtil.drawImageFrame(graphics, arrowIcon, arrowIcon.getWidth()>>1, arrowIcon.getHeight(), 0, (panelX + quantityBox.getWidth() + 4 - GameCanvas.instance.arrowOffset), panelY + (quantityBox.getHeight() >> 1), 6);
						TextUtil.drawNumber(graphics, quantity, panelX + quantityBox.getWidth() + (arrowIcon.getWidth()>>1) + 8, panelY + (quantityBox.getHeight() >> 1), UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 6);
						TextUtil.drawImageFrame(graphics, arrowIcon, arrowIcon.getWidth()>>1, arrowIcon.getHeight(), 1, (panelX + quantityBox.getWidth() + (arrowIcon.getWidth()>>1) + TextUtil.font.stringWidth(new StringBuffer().append(quantity).append("").toString()) + 2 + 8 + GameCanvas.instance.arrowOffset), panelY + (quantityBox.getHeight() >> 1), 6);
					}
					else
					{
						// When selling, the number is centered on the screen. The arrows sit on
						// either side at a distance of its digit count times digitWidth1, plus 8.
						TextUtil.drawImageFrame(graphics, arrowIcon, arrowIcon.getWidth()>>1, arrowIcon.getHeight(), 0, (((GameCanvas.instance.screenWidth >> 1) - TextUtil.digitCount(quantity) * UiRenderer.digitWidth1) - 8 - GameCanvas.instance.arrowOffset), panelY + (quantityBox.getHeight() >> 1), 10);
						TextUtil.drawNumber(graphics, quantity, GameCanvas.instance.screenWidth>>1, panelY + (quantityBox.getHeight() >> 1), UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 3);
						TextUtil.drawImageFrame(graphics, arrowIcon, arrowIcon.getWidth()>>1, arrowIcon.getHeight(), 1, (((GameCanvas.instance.screenWidth >> 1) +  TextUtil.digitCount(quantity) * UiRenderer.digitWidth1) + 8 + GameCanvas.instance.arrowOffset), panelY + (quantityBox.getHeight() >> 1), 6);
					}
					
					
					panelWidth = priceBox.getWidth() + moneyIcon.getWidth() + 20;
					panelX = (GameCanvas.instance.screenWidth - panelWidth) / 2 - 5;
					panelY = panelY + 20 + quantityBox.getHeight() + moneyIcon.getHeight();
					
					graphics.drawImage(moneyIcon, panelX, panelY - 2, 36);
					graphics.drawImage(priceBox, panelX + moneyIcon.getWidth() - 1, panelY, 36);
					TextUtil.drawNumber(graphics, totalPrice, panelX + moneyIcon.getWidth() + priceBox.getWidth() +13, panelY - priceBox.getHeight()/2, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 6);
					
					        
			        UiRenderer.drawButtons(graphics, (byte)0, (byte)-1, boxX, boxY + boxHeight, boxWidth);
				}

				
			}						
			catch (Exception e)
			{
				e.printStackTrace();
			}			
		}				
		else if(GameCanvas.instance.scene.buyMoneyPage!=null)
		{
			GameCanvas.instance.scene.buyMoneyPage.paint(graphics);
		}
	}
	
	/**
	 * Routes keys to the silver purchase page while it is active. Otherwise, tab 0 handles list
	 * navigation, opening the quantity dialog and leaving the shop, and tab 5 handles quantity
	 * changes, cancel and the trade itself. An exception is printed, and the state stays as far as
	 * it got.
	 */
	public final void onKeyPress(int keyCode)
	{
		try 
		{
			if(GameCanvas.instance.scene.subPageActive)
			{
				if(GameCanvas.instance.scene.buyMoneyPage != null)
				{
					GameCanvas.instance.scene.buyMoneyPage.handleKey(keyCode);
				}
				return;
			}	
			UiRenderer.resetScrollState();
			if(tab == 0)
			{
				// Canvas.FIRE confirms like KeyCodes.fire. Confirming an empty list is ignored.
				if(keyCode == KeyCodes.fire || keyCode == Canvas.FIRE)
				{					
					if(itemList.getItemCount() <= 0)
					{
						return;
					}
					else
					{
						BattleMenu.activeScreen = null;
						tab = 5;
					}
				}
				else if(keyCode == KeyCodes.back)
				{						
					// Leaving the shop drops the cached tables and returns the game to the state
					// saved in returnMode.
					needsReload = false;
					GameCanvas.instance.scene.goodsShop = null;
					shopData = null;
					equipData = null;
					// Only returnMode 0 restores and refreshes the saved scene and resets the
					// guide before the scene mode is switched.
					if(returnMode == 0)
					{
						GameCanvas.instance.scene.restoreScene();
						GameCanvas.instance.scene.refresh();
						GameCanvas.instance.scene.guide.setMode(0);
					}	
					GameCanvas.instance.scene.mode = returnMode;
					// When notCaching is set, the menu images, image cache and cached text are
					// released as well.
					if(GameConfig.notCaching)
					{							
							BattleMenu.releaseImages();
							ImageLoader.clearCache(0);
							TextUtil.cachedText = null;
							TextUtil.cachedPath = null;	
					}
				}
				else
				{				
					itemList.handleKey(keyCode, true);
					// Navigation may change the selection, so the description is rebuilt on the
					// next paint.
					textBox = null;
				}				
			}	
			else if (tab == 5)
			{								
				if(keyCode == KeyCodes.back)
				{
					// Cancel returns to the list and resets quantity, so the next dialog starts
					// from 1.
					tab = 0;
					quantity = 1;
					BattleMenu.activeScreen = null;
				}
				else if(keyCode == KeyCodes.fire || keyCode == Canvas.FIRE)
				{
					// The label lets a refused sale break out of the if and still return to the
					// list. A failed buy check instead returns early and keeps the dialog open.
					trade:
					if(mode == 1 || mode == 3)//购买逻辑
					{									
						if (!canAfford(quantity))
						{
							GameCanvas.instance.showDialog("<0xffffff-0x000000>银两不够，是否便捷购买银两？</>", (byte)1, 2);
							return;
						}
						else if (mode == 1)
						
						{
							// Items are refused once the used slot count reaches
							// GameData.baseStatMin; the quantity being bought is not part of this
							// check.
							if (ItemTable.usedSlots() >= GameData.baseStatMin)
							{
								GameCanvas.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);							
								return;
							}							
						}
						else if(mode == 3)
						{
							// Equipment needs one free slot per piece. For example, with
							// baseStatMax 20, 18 slots used and quantity 3, 21 > 20 refuses the
							// buy, and the message says 2 slots are left.
							if (GameData.countEquipSlots() + quantity > GameData.baseStatMax)
							{
								StringBuffer buffer = new StringBuffer();
								buffer.append("包裹中装备格子");
								if((GameData.baseStatMax - GameData.countEquipSlots()) > 0)
								{
									buffer.append("剩").append(GameData.baseStatMax - GameData.countEquipSlots()).append("格");
								}
								else
								{
									buffer.append("已满");
								}
								
								buffer.append("，无法购买").append(quantity).append("件装备，请及时清理");
								GameCanvas.instance.showDialog(buffer.toString(), (byte)0, 0);
								return;
							}	
						}
						
						completePurchase();					
					}					
					else if(mode == 2 || mode == 4)
					{	
						int money = 0;
						
						if(mode == 4)
						{	
							money = itemList.getSelectedItemData().getSellPrice() * quantity;
							short equipIndex = Equipment.indexOf(itemList.getSelectedItemData().itemId);
							// Equipment whose typeInfo entry [0] is 3 is refused with a message,
							// and no money changes.
							if (Equipment.typeInfo[equipIndex][0] == 3)
							{
								GameCanvas.instance.showMessage("神器不能被卖出", true);
								break trade;
							}							
							if(equipIndex >= 0)
							{
								// equipBag rows are indexed by category minus one, so category 1 is row 0.
								GameData.equipBag[Equipment.categories[equipIndex] - 1] = GameData.removeEquip(GameData.equipBag[Equipment.categories[equipIndex] - 1], itemList.getSelectedItemData());
							}						
						}
						else if(mode == 2)
						{
							money = itemList.getSelectedItemStack().sellPrice() * quantity;
							ItemTable.remove(itemList.getSelectedItemStack().itemId, quantity);
						}							
						
						// The sale is paid, quantity is reset, and the list is rebuilt so the sold
						// stock disappears.
						GameData.addMoney(money);		
	
						quantity = 1;
						GameCanvas.instance.showMessage("已卖出", true);					
						buildItemList();
					}
					
					// Reached after a purchase, a sale or a refused artifact sale; each returns to
					// the list with a fresh description.
					tab =0;
					textBox = null;	
					BattleMenu.activeScreen = null;
				}
				else if(keyCode == Canvas.LEFT)
				{
					// LEFT lowers the quantity, with a floor of 1.
					if(quantity <= 1)
					{
						return;
					}
					
					quantity--;
				}
				else if(keyCode == Canvas.RIGHT)
				{
					// RIGHT raises the quantity. When buying it goes up only if the larger total
					// is still affordable.
					if (mode == 1 || mode == 3)
					{					
						// For example, with a price of 30, 100 silver and quantity 3: 30 × 4 = 120
						// > 100, so the dialog shows and quantity stays 3.
						if (!canAfford(quantity + 1))
						{
							GameCanvas.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
							return;
						}
						quantity++;
					}
					else if(mode == 4)
					{	
						// When selling stored equipment, the quantity stays at 1, because it
						// starts at 1 and any positive value stops here.
						if(quantity > 0)
						{
							return;
						}
						
						quantity++;
					}
					else if(mode == 2)
					{
						// Selling bag items caps the quantity at the stack size.
						if(quantity < itemList.getSelectedItemStack().count)
						{
							quantity++;							
						}														
					}				
				}
			}
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Compares quantity times the unit buy price with GameData.money; a total equal to the money
	 * is affordable. Modes other than 1 and 3 give a total of 0 and so always pass.
	 */
	private boolean canAfford(int quantity)
	{
		int totalValue = 0;
		if(mode == 3)
		{						
			totalValue = itemList.getSelectedItemData().getPrice() * quantity;
		}
		else if(mode == 1)
		{		
			totalValue = ItemTable.price(itemList.getSelectedItemStack().itemId) * quantity;
		}					
		
		if (totalValue > GameData.money)
		{				
			return false;
		}					
		
		return true;
	}
	
	/**
	 * Adds the goods, then subtracts the total from money without checking affordability again, so
	 * callers must run canAfford first. Equipment is added one piece per unit, while items are
	 * added in one call with the quantity.
	 */
	private void completePurchase()
	{
		int totalValue = 0;
		if (mode == 1)
		{					
			totalValue = ItemTable.price(itemList.getSelectedItemStack().itemId) * quantity;
			ItemTable.add(itemList.getSelectedItemStack().itemId, quantity);
		}	
		else if(mode == 3)
		{
			totalValue = itemList.getSelectedItemData().getPrice() * quantity;	
			for (int j = 0; j < quantity; ++j)
			{
				GameData.addEquip(itemList.getSelectedItemData().itemId,0);
			}
		}

		GameData.money -= totalValue;
		quantity = 1;
		textBox = null;
		GameCanvas.instance.showMessage("购买成功", true);		
	}

	/**
	 * Units in the current trade. It starts at 1, LEFT never lowers it below 1, and it is reset to
	 * 1 after each trade or cancel.
	 */
	private short quantity;
	/**
	 * Scene mode restored when the player leaves; 0 also restores and refreshes the saved scene.
	 */
	byte returnMode;
	/**
	 * Key matched against the first number of a shop table row to pick the shop's stock.
	 */
	byte itemKey;
	/**
	 * 1 buys items, 2 sells bag items, 3 buys equipment, 4 sells stored equipment.
	 */
	byte mode;
	/**
	 * 0 while browsing the list, 5 while the quantity dialog is open.
	 */
	private byte tab;
	private ItemList itemList;
	/**
	 * Description of the current selection; null means the next paint rebuilds it.
	 */
	private ScrollBar textBox;
	private Image topBar;
	private Image bottomBar;
	private Image titleImage;
	private Image frameImage;
	private Image coinIcon;
	private Image silverIcon;
	private Image moneyIcon;
	private Image moneyBar;
	private Image moneyBack;
	private Image quantityBox;
	private Image arrowIcon;
	private Image priceBox;
	private Image headerImage;
	static boolean needsReload;
	
	/**
	 * Static, so shared by every shop instance. Set to null when the player leaves, which makes
	 * loadShopData read the file again.
	 */
	private static short[][][] shopData;
	private static short[][][] equipData;
	
	public ShopScreen2()
	{
	
		quantity = 1;
	   
	}
	
	
}
