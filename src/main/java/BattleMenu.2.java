import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Draws the in-game menu pages. The page is chosen by the static mode, and within modes 5 and 8 by
 * focus. Most page state is static, so every instance shares it.
 */
public final class BattleMenu implements CommandListener
{
	/**
	 * Highlighted row of the mode 1 menu, 0 to 9.
	 */
	private byte pendingState;

	/**
	 * First visible row of the mode 1 menu.
	 */
	private byte frameIndex = 0;

	/**
	 * Number of mode 1 rows that fit on screen, at most 10.
	 */
	private byte selectedTab;

	static byte mode;

	boolean active;

	static byte focus;

	private Image background2;

	private int barWidth;

	private int barHeight;

	ItemList[] lists;

	byte cursor;

	Equipment currentEquipment;

	byte subCursor;

	ItemList equipList;

	ItemList bagList;

	ItemList equipList2;

	ItemList extraList;

	String[] categoryNames = { "\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a" };

	byte categoryIndex;

	byte[] heroSlots;

	static byte slotIndex;

	static byte slotOffset;

	private MenuEntry[] entries;

	String[] labels;

	byte saveSlot;

	private String[] helpTitles;

	private String[] helpTexts;

	ScrollBar helpView;

	static BattleUnit[] heroes;

	static byte itemIndex;

	static Image sharedImage;

	boolean secondaryActive;

	MenuPanel panel;

	ItemList rightPanel;

	private Image buttonFrame;

	private Image panelImage;

	private Image frameImage;

	private int layoutX;

	private int headerHalfWidth;

	private int headerHeight;

	private int layoutY;

	private int layoutW;

	private Image headerBg;

	private Image arrowImage;

	private int arrowHalfWidth;

	private int arrowHeight;

	private Image headerImage;

	static byte detailIndex;

	private Image menuBnA;

	private Image menuBnB;

	private Image dotImage;

	private Image skillTitleImage;

	static Image highlightImage;

	static Image bannerImage;

	private static Image bottomBarImage;

	private Image[] btnPressImages;

	private Image[] btnIdleImages;

	/**
	 * Reset to 20 on every mode 1 paint.
	 */
	private int stepSize = 20;

	/**
	 * Open-animation progress of the mode 1 menu, in percent.
	 */
	int rowGap;

	private Image optionsTitleImage;

	static int titleWidth = 50;

	static int titleColor = 16777215;

	static String[] helpLines;

	static ItemList menuList;

	private Image arrowStrip;

	private Image labelImage;

	private Image rightArrowImage;

	private Image iconImage;

	private Image equipTitleImage;

	private int arrowStripW;

	private int arrowStripH;

	static ScrollBar activeMain;

	private TextField textField;

	private Image headerBar;

	private byte idleStage;

	private short frameTick;

	private byte effectIndex;

	private short effectTick;

	private boolean animating;

	private long startTime;

	private Image helpBackImage;

	private Image titleBackImage;

	private Image ui06Alt;

	private Image slotFrameImage;

	/**
	 * Any exception thrown while drawing ends the frame silently, leaving whatever was already
	 * drawn.
	 */
	public final void paint(Graphics g)
	{
		try
		{

			// While the info popup is visible it replaces the whole menu, and only its overlay is
			// drawn.
			if (GameCanvas.instance.infoPopup.visible)
			{
				if (GameCanvas.instance.infoPopup.overlay != null)
					GameCanvas.instance.infoPopup.overlay.draw(g);
				return;
			}

			if (active == false)
				return;
			if (mode == 1)
			{
				int bottomY = GameCanvas.instance.screenHeight - 1; // 底

				// 菜单背景逐帧拉长，直到 rowGap 达到 100
				stepSize = 20;
				// rowGap is the open animation in percent. It grows by 20 per paint and stops once
				// it reaches 100, so starting from 0 the menu is fully open on the fifth paint.
				if (rowGap < 100)
					rowGap += stepSize;
				// This is the stretched background height. Example: a 320-high screen at rowGap 40
				// gives 250 * 40 / 100 + 15 = 115, and at 100 it gives 265.
				int imageRowGap = (GameCanvas.instance.screenHeight - 70) * rowGap / 100 + 15;

				int bgHeight = bottomY - imageRowGap - highlightImage.getHeight() / 2;

				// 防止图片不够拉长
				int logo_h = bannerImage.getHeight() / 2;
				g.setClip(1, bgHeight, bannerImage.getWidth(), imageRowGap);

				for (byte i = 0; i < imageRowGap / logo_h; i++)
				{
					TextUtil.drawImageFrame(g, bannerImage, bannerImage.getWidth(), logo_h, 1, 1, bgHeight + (i + 1) * logo_h, Graphics.TOP | Graphics.LEFT);
				}
				// The clip is restored before anything else is drawn.
				g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

				// The whole banner is drawn last at bgHeight, so it covers the first tile.
				g.drawImage(bannerImage, 1, bgHeight, Graphics.TOP | Graphics.LEFT);

				if (highlightImage != null)
					g.drawImage(highlightImage, 1, GameCanvas.instance.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

				// 画菜单底部的软键
				TextUtil.drawImageFrame(g, bottomBarImage, bottomBarImage.getWidth(), bottomBarImage.getHeight() / 6, 1, GameCanvas.instance.screenWidth - 1, GameCanvas.instance.screenHeight - 1,
				    Graphics.RIGHT | Graphics.BOTTOM);

				// Touch rectangles are {x, y, width, height}. They are rebuilt on every paint so
				// they follow the current screen and image sizes.
				if (GameConfig.touchScreen)
				{
					// 记录“确定”和“返回”的触摸区域
					UiRenderer.okKeyRect = new int[]
					{ 1, GameCanvas.instance.screenHeight - 1 - highlightImage.getHeight(), highlightImage.getWidth(), highlightImage.getHeight() };
					UiRenderer.backKeyRect = new int[]
					{ GameCanvas.instance.screenWidth - 1 - bottomBarImage.getWidth(), GameCanvas.instance.screenHeight - 1 - bottomBarImage.getHeight() / 6, bottomBarImage.getWidth(), bottomBarImage.getHeight() / 6 };
				}

				int headerRowGap = 1 + bannerImage.getWidth() / 2;
				int headerGapY = 0;
				// On 240-high screens the lower header moves 5 px further down.
				if (GameCanvas.instance.screenHeight == 240)
					headerGapY = 5;
				// headerImage is a strip of four frames side by side. Frames 0 and 1 are the top
				// and bottom caps, and bounceOffset moves them in opposite directions.
				TextUtil.drawImageFrame(g, headerImage, headerImage.getWidth() / 4, headerImage.getHeight(), 0, headerRowGap, bgHeight + 15 - GameCanvas.instance.bounceOffset, Graphics.TOP
				    | Graphics.HCENTER);
				TextUtil.drawImageFrame(g, headerImage, headerImage.getWidth() / 4, headerImage.getHeight(), 1, headerRowGap, bgHeight + imageRowGap - 20 + GameCanvas.instance.bounceOffset + headerGapY,
				    Graphics.BOTTOM | Graphics.HCENTER);

				int stepHeight = this.btnPressImages[0].getHeight();
				int contentTop = bgHeight + 15 + 3 + headerImage.getHeight();
				int contentHeight = bgHeight + imageRowGap - 20 - contentTop;
				// This is the number of rows that fit, each taking the button height plus 3 px,
				// capped at the 10 entries. Example: contentHeight 200 and stepHeight 22 give 200
				// / 25 = 8 rows, and the gap becomes (200 - 6 - 8 * 22) / 9 = 2 px.
				selectedTab = (byte) (contentHeight / (stepHeight + 3));

				if (selectedTab > 10)
					selectedTab = 10;
				// 计算控制间隙
				int itemGap = (contentHeight - 6 - selectedTab * stepHeight) / (selectedTab + 1);

				// 让当前选中项保持在可见范围内
				if (pendingState < frameIndex)
				{
					frameIndex = pendingState;
				}
				if (pendingState > frameIndex + selectedTab - 1)
				{
					// This keeps pendingState inside the visible window. Example: 8 visible rows
					// with pendingState 9 move the window to start at 2, showing rows 2 to 9.
					frameIndex = (byte) (pendingState - selectedTab + 1);
				}

				int y = contentTop;
				for (byte i = frameIndex; i < 10 && i < frameIndex + selectedTab; ++i)
				{

					int itemY = y + (i - frameIndex) * (stepHeight + itemGap);
					// Row 1 is drawn 2 px lower than the regular spacing.
					if (i == 1)
						itemY = y + (i - frameIndex) * (stepHeight + itemGap) + 2;
					// The pointer image is per entry and is centred vertically on its row.
					if (pendingState == i)
					{
						// 选中指针
						g.drawImage(btnIdleImages[i], 1 + bannerImage.getWidth(), itemY + btnPressImages[i].getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					}

					g.drawImage(btnPressImages[i], headerRowGap, itemY, Graphics.TOP | Graphics.HCENTER);// 选项文字
				}
			} else if (mode == 2)
			{
				drawHeroDetails(g, heroes[itemIndex]);
			} else if (mode == 3)
			{
				BattleUnit hero = heroes[itemIndex];

				drawBackground(g, 1);

				if (GameCanvas.instance.compactMode == false)
				{
					this.drawHeroHeader(g, hero, 1);
					UiRenderer.drawButtonBar(g, (byte) 4);
				} else
				{
					this.drawHeroHeader(g, hero, 0);
				}

				g.drawImage(skillTitleImage, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);

				int headerHGap = 52;

				int splitGap = headerBar.getHeight();

				int headerWidth = 200;
				int headerWGap = 0;

				int headerXGap = 0;
				int headerYGap = 0;
				if (GameCanvas.instance.screenWidth == 360)
				{
					headerWidth = 260;
					headerHGap = 56;
					headerWGap = 6;
				}

				// 标题（技能名）
				int headerRowGap = (GameCanvas.instance.screenWidth - headerWidth) >> 1;

				// 320-wide screens use a narrow left-aligned title with fixed offsets and skip the
				// header bar.
				if (GameCanvas.instance.screenWidth == 320)
				{
					headerRowGap = 4;
					headerWidth = 70;
					headerXGap = 70;
					headerYGap = 7;
				}
				if (GameCanvas.instance.screenWidth != 320)
					drawHeaderBar(g, headerRowGap, headerHGap, headerWidth);

				// 已学会的技能用高亮颜色
				int topRowGap = 16777215;
				int bottomRowGap = 0;
				if (hero.equipment[detailIndex].level > 0)
				{
					topRowGap = 16775936;
					bottomRowGap = 14417920;
				}
				TextUtil.drawText(g, Skill.getName(hero.equipment[detailIndex].skillId), headerRowGap + 7 * 2, headerHGap + splitGap - 1, topRowGap, bottomRowGap, Graphics.LEFT
				    | Graphics.BOTTOM);

				barWidth = background2.getWidth();
				// background2 holds eight frames stacked vertically; frame 6 is the power label.
				barHeight = background2.getHeight() / 8;

				TextUtil.drawText(g, hero.equipment[detailIndex].level + " \u7ea7", headerRowGap + TextUtil.font.stringWidth(Skill.getName(hero.equipment[detailIndex].skillId)) + 4 + 7 * 2, headerHGap
				    + headerBar.getHeight() - 1, topRowGap, bottomRowGap, Graphics.LEFT | Graphics.BOTTOM);
				if (hero.equipment[detailIndex].scope == 1)
				{
					TextUtil.drawText(g, "\u5355\u4f53", headerRowGap + TextUtil.font.stringWidth(Skill.getName(hero.equipment[detailIndex].skillId)) + TextUtil.font.stringWidth(hero.equipment[detailIndex].level
					    + " \u7ea7") + 6 + 7 * 2, headerHGap + headerBar.getHeight() - 1, topRowGap, bottomRowGap, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (hero.equipment[detailIndex].scope == 2)
				{
					TextUtil.drawText(g, "\u5168\u4f53", headerRowGap + TextUtil.font.stringWidth(Skill.getName(hero.equipment[detailIndex].skillId)) + TextUtil.font.stringWidth(hero.equipment[detailIndex].level
					    + " \u7ea7") + 6 + 7 * 2, headerHGap + headerBar.getHeight() - 1, topRowGap, bottomRowGap, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (Skill.getEffect(hero.equipment[detailIndex].skillId)[0] != 3) // 被动技能不显示威力
				{
					TextUtil.drawImageFrame(g, background2, barWidth, barHeight, 6, headerRowGap + headerWidth - 57, headerHGap + splitGap + 3, Graphics.TOP | Graphics.LEFT);
					TextUtil.drawNumber(g, Skill.calcPower(hero, (short) hero.equipment[detailIndex].skillId, hero.equipment[detailIndex].level, (byte) 1), headerRowGap + barWidth + headerWidth
					    - 53, headerHGap + splitGap + barHeight + 3, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, Graphics.BOTTOM | Graphics.LEFT);
				}

				// 当前技能序号 / 技能总数
				TextUtil.drawNumber(g, detailIndex + 1, headerRowGap + 17 + headerXGap, headerHGap + headerBar.getHeight() + 3 + headerYGap, UiRenderer.numberImage2, UiRenderer.digitWidth2,
				    UiRenderer.digitHeight2, Graphics.TOP | Graphics.LEFT);
				// Frame 10 of the digit strip separates the index from the total. Its x follows
				// the digit count: index 10 has two digits, so it sits at headerRowGap + 2 *
				// digitWidth2 + 19.
				TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, headerRowGap + TextUtil.digitCount(detailIndex + 1) * UiRenderer.digitWidth2 + 19
				    + headerXGap, headerHGap + splitGap + 3 + headerYGap, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawNumber(g, hero.equipment.length, headerRowGap + TextUtil.digitCount(detailIndex + 1) * UiRenderer.digitWidth2 + UiRenderer.digitWidth2 + 21 + headerXGap, headerHGap + splitGap + 3
				    + headerYGap, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.TOP | Graphics.LEFT);

				// 预览效果
				int plWidth = GameCanvas.instance.screenWidth / 2;
				int plHeight = 80;
				int extraHeight = headerHGap + splitGap + UiRenderer.digitWidth2 + headerWGap;
				// This is computed before the 320 override, so it is -3 or -2. Both halve to -1 in
				// Java, which puts the preview at plWidth - 16.
				int barWidth2 = GameCanvas.instance.screenWidth - plWidth * 2 - 3;
				int xGap = 0;
				if (GameCanvas.instance.screenWidth == 320)
				{
					plWidth = 240;
					extraHeight = 34;
					plHeight = 70;
					xGap = 160;
				}
				if (Skill.getEffect(hero.equipment[detailIndex].skillId)[0] == 3)
				{
					TextUtil.drawText(g, "\u88ab\u52a8\u6280\u80fd\u65e0\u6548\u679c", plWidth, extraHeight + plHeight / 2 - arrowHeight / 2, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
				} else
				{
					// The shift binds looser than the plus, so the width is the screen minus twice
					// (headerRowGap + 17). The clip is reset right after the preview.
					g.setClip(headerRowGap + 17, extraHeight, GameCanvas.instance.screenWidth - (headerRowGap + 17 << 1), plHeight);

					playSkill(g, hero, plWidth, extraHeight + plHeight, plWidth + barWidth2 / 2 - 15);

					g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				}

				arrowHalfWidth = arrowImage.getWidth() / 4;
				arrowHeight = arrowImage.getHeight();

				// 预览区两侧的箭头
				TextUtil.drawImageFrame(g, arrowImage, arrowHalfWidth, arrowHeight, 2, headerRowGap + xGap - GameCanvas.instance.bounceOffset, extraHeight + plHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				TextUtil.drawImageFrame(g, arrowImage, arrowHalfWidth, arrowHeight, 3, GameCanvas.instance.screenWidth - headerRowGap + GameCanvas.instance.bounceOffset, extraHeight + plHeight / 2, Graphics.VCENTER
				    | Graphics.RIGHT);

				// 技能说明
				int dhWidth = headerRowGap - 5;
				int dhheight = extraHeight + plHeight + 3 + (headerWGap << 1);
				int dhWidth2 = GameCanvas.instance.screenWidth - headerRowGap - menuBnB.getWidth() - dhWidth;

				if (GameCanvas.instance.screenWidth != 320)
				{
					g.drawImage(dotImage, dhWidth, dhheight, Graphics.LEFT | Graphics.TOP);
					g.drawImage(menuBnB, dhWidth, dhheight, Graphics.LEFT | Graphics.TOP);
					dhWidth += menuBnB.getWidth() + 4;
				} else
				{
					dhWidth = 19;
					dhheight = 88;
					dhWidth2 = 159;
				}

				// activeMain is static and is built only while it is null, so the skill, item and
				// shop pages share it. Whatever changes the hero, skill, list selection or page
				// must set it back to null, or the old text keeps showing.
				if (activeMain == null)
				{
					activeMain = new ScrollBar();
					activeMain.setPosition(dhWidth, dhheight - 2);
					activeMain.setSize(dhWidth2, TextUtil.lineHeight);

					Skill.drawDetails(activeMain, hero, (short) hero.equipment[detailIndex].skillId);
					// When the measured text is shorter than the requested box, the view height
					// shrinks to the text height.
					if (activeMain.getContentHeight() < activeMain.contentHeight)
						activeMain.contentHeight = activeMain.getContentHeight();

				}
				if (activeMain != null)
				{
					activeMain.draw(g, 1);
				}

				// 下一等级所需条件
				int frameX = headerRowGap - 5;
				int frameY = extraHeight + plHeight + dotImage.getHeight() + headerWGap * 3 + 3;
				int labelHorizontalGap = 14;
				int skillLevelNodesSouth = GameCanvas.instance.screenHeight - frameY - 35;
				int cellHeight = 10;
				if (GameCanvas.instance.screenWidth == 320)
				{
					frameY = extraHeight + plHeight + headerWGap * 3 + 3;
					frameX = 25;
					labelHorizontalGap = 10;
					skillLevelNodesSouth += 22;
					cellHeight = 8;
				} else if (GameCanvas.instance.screenWidth == 360)
				{
					skillLevelNodesSouth -= 10;
					cellHeight = 12;
				}

				int dhdew = GameCanvas.instance.screenWidth - frameX * 2;
				drawFrame(g, frameX, frameY, dhdew, skillLevelNodesSouth, 2, null);

				String[] value_strings =
				{ "\u4eba\u7269\u7b49\u7ea7", "\u6240\u9700\u9053\u5177" };

				// Example: dhdew 200 and fontSize 12 give frameX + (100 - 48) / 2 = frameX + 26.
				int value_x = frameX + (dhdew / 2 - (TextUtil.fontSize << 2) >> 1);
				int labelTop = frameY + menuBnA.getHeight() + labelHorizontalGap + 1;

				short itemID = hero.equipment[detailIndex].getPrerequisite();
				String itemName = "";
				// With no matching table entry the item name stays empty.
				if (ItemTable.findIndex(itemID) >= 0)
					itemName = ItemTable.names[ItemTable.findIndex(itemID)];
				// The value box is at least 82 px wide and widens to fit the item name.
				int value_w = 82;
				if (82 < TextUtil.font.stringWidth(itemName))
				{
					value_w = TextUtil.font.stringWidth(itemName);
				}
				short value_h = TextUtil.lineHeight;
				int boxX = frameX + dhdew / 2 - 13;
				int value_y = labelTop + cellHeight;

				short cost = hero.equipment[detailIndex].getCost();
				if (!heroes[itemIndex].equipment[detailIndex].isMaxLevel())
				{
					g.drawImage(menuBnA, frameX + 43, frameY + labelHorizontalGap, Graphics.LEFT | Graphics.TOP);
					if (cost > 0)
					{
						// 所需人物等级
						TextUtil.drawText(g, value_strings[0], value_x, value_y, 16777215, 0, Graphics.LEFT | Graphics.TOP);
						g.setColor(1053201);
						g.fillRoundRect(boxX, value_y, value_w, value_h, 1, 1);
						g.setColor(12567489);
						g.drawString(hero.equipment[detailIndex].getCost() + "", boxX + value_w / 2, value_y + 1, Graphics.HCENTER | Graphics.TOP);
						// The item row moves down only when the level row was drawn.
						value_y += value_h + cellHeight;
					}
					if (itemID > 0)
					{
						// 所需道具
						TextUtil.drawText(g, value_strings[1], value_x, value_y, 16777215, 0, Graphics.LEFT | Graphics.TOP);
						g.setColor(1053201);
						g.fillRoundRect(boxX, value_y, value_w, value_h, 1, 1);
						g.setColor(12567489);
						g.drawString(itemName, boxX + value_w / 2, value_y + 1, Graphics.HCENTER | Graphics.TOP);
					}
				} else
				{
					TextUtil.drawText(g, "\u5df2\u8fbe\u6700\u9ad8\u7ea7", GameCanvas.instance.screenWidth >> 1, frameY + skillLevelNodesSouth / 2 + TextUtil.lineHeight / 2, 16777215, 0, Graphics.HCENTER
					    | Graphics.BOTTOM);
				}
				StringBuffer b = new StringBuffer();
				b.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269\uff0c\u5de6\u53f3\u62164\u30016\u952e\u7ffb\u9875\u67e5\u770b\u5176\u5b83\u6280\u80fd</>");
				String strb = b.toString();

				// Once the input field is done, its text replaces the key hint.
				if (GameCanvas.instance.infoPopup.inputField.done)
				{
					strb = GameCanvas.instance.infoPopup.inputField.text;
				}

				drawTipBox(g, strb, 0, 0, 0, 0, false);
			} else if (mode == 5)
			{
				// Focus 6 to 9 are item page states; 10 and 11 hand off to the equipment and hero
				// detail pages.
				if (focus != 6 && focus != 7 && focus != 8 && focus != 9)
				{
					if (focus == 10 || focus == 11)
					{
						if (focus == 11)
						{
							drawHeroDetails(g, heroes[heroSlots[slotIndex]]);
						} else if (focus == 10)
						{
							drawEquipPanel(g, heroes[heroSlots[slotIndex]]);
						} else if (focus == 35)
						{
							drawHeroStatus(g, heroes[heroSlots[slotIndex]]);
						}
					}
				} else
				{
					// 物品 / 装备界面
					try
					{
						drawBackground(g, 1);
						g.drawImage(equipTitleImage, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);
						UiRenderer.drawButtonBar(g, (byte) 0);
						headerHalfWidth = buttonFrame.getWidth() / 2;
						headerHeight = buttonFrame.getHeight();

						int tleSlotLeft = 6;
						int headerLeft = 112;
						if (GameCanvas.instance.screenWidth == 360)
						{
							tleSlotLeft = 20;
							headerLeft = 200;
						} else if (GameCanvas.instance.screenWidth == 320)
						{
							tleSlotLeft = 20;
							headerLeft = 172;
						}
						arrowStripW = arrowStrip.getWidth();
						arrowStripH = arrowStrip.getHeight() / 3;

						if (focus == 6)
							UiRenderer.drawSideBorders(g, tleSlotLeft, 1 + arrowStripH / 2, headerLeft, 1);
						g.drawImage(dotImage, tleSlotLeft - 2, 1 + headerHeight + 15 + 8, Graphics.TOP | Graphics.LEFT);
						g.drawImage(labelImage, tleSlotLeft, 1 + headerHeight + 15 - 3 + 8, Graphics.TOP | Graphics.LEFT);
						g.drawImage(iconImage, tleSlotLeft + labelImage.getWidth(), 1 + headerHeight + 15 + 1 + 8, Graphics.TOP | Graphics.LEFT);
						// 显示金币
						TextUtil.drawNumber(g, GameData.money, tleSlotLeft + labelImage.getWidth() + iconImage.getWidth() + 5 + 1, 1 + headerHeight + 15 + 1 + iconImage.getHeight() / 2 + 8,
						    UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, Graphics.VCENTER | Graphics.LEFT);

						// 当前分类的物品列表
						ItemList gfjcLayout_nb1 = null;
						// && binds tighter than ||. Focus 6 picks the list by categoryIndex, while
						// focus 8, 7 and 9 always use bagList, equipList and equipList2.
						// arrowStrip holds three tabs stacked vertically. If nothing matches, no
						// list is painted.
						if (focus == 6 && categoryIndex == 0 || focus == 8)
						{
							TextUtil.drawImageFrame(g, arrowStrip, arrowStripW, arrowStripH, 0, tleSlotLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							gfjcLayout_nb1 = bagList;
						} else if (focus == 6 && categoryIndex == 1 || focus == 7)
						{
							TextUtil.drawImageFrame(g, arrowStrip, arrowStripW, arrowStripH, 1, tleSlotLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							gfjcLayout_nb1 = equipList;
						} else if (focus == 6 && categoryIndex == 2 || focus == 9)
						{
							TextUtil.drawImageFrame(g, arrowStrip, arrowStripW, arrowStripH, 2, tleSlotLeft + headerHalfWidth + headerLeft / 2 - 6, 1, Graphics.TOP | Graphics.HCENTER);
							gfjcLayout_nb1 = equipList2;
						}

						arrowHalfWidth = arrowImage.getWidth() / 4;
						arrowHeight = arrowImage.getHeight();
						int levelWidth = 225;
						int halfDiff = 122;
						if (GameCanvas.instance.screenWidth == 360)
						{
							levelWidth = 300;
							halfDiff = 160;
						} else if (GameCanvas.instance.screenWidth == 320)
							halfDiff = 86;
						int detailTop = 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight - 5;
						int detailLeft = (GameCanvas.instance.screenWidth - levelWidth) >> 1;
						// Content below the list is placed 16 px beyond the list's own height of
						// halfDiff.
						int listHeight = halfDiff + 16;
						if (gfjcLayout_nb1 != null)
						{
							// The list is resized and repositioned on every paint.
							gfjcLayout_nb1.setCellSize(levelWidth, TextUtil.lineHeight + 2);
							gfjcLayout_nb1.setBounds(detailLeft, detailTop, levelWidth, halfDiff);
							gfjcLayout_nb1.paint(g);
						}
						if (focus == 8 || focus == 7)
						{
							// 已用数量 / 上限
							g.drawImage(headerBg, GameCanvas.instance.screenWidth - 12, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight, Graphics.RIGHT | Graphics.TOP);
							g.drawImage(rightArrowImage, GameCanvas.instance.screenWidth - headerBg.getWidth() - 3, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight - 6, Graphics.LEFT
							    | Graphics.TOP);
							int countX = (rightArrowImage.getWidth() + 12) / 2 + GameCanvas.instance.screenWidth + rightArrowImage.getWidth() - headerBg.getWidth() - 3;
							TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, countX, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight
							    + listHeight + rightArrowImage.getHeight() - 6, Graphics.LEFT | Graphics.BOTTOM);
							TextUtil.drawNumber(g, GameData.baseStatFloor, countX + 1 + UiRenderer.digitWidth2, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight
							    + rightArrowImage.getHeight() - 6, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.LEFT | Graphics.BOTTOM);
							if (focus == 7)
							{
								TextUtil.drawNumber(g, GameData.countEquipSlots(), countX - 1, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight + rightArrowImage.getHeight() - 6,
								    UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.RIGHT | Graphics.BOTTOM);
							} else
							{
								TextUtil.drawNumber(g, ItemTable.getIconImage(), countX - 1, 1 + headerHeight + 15 + labelImage.getHeight() + arrowHeight + listHeight + rightArrowImage.getHeight() - 6,
								    UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, Graphics.RIGHT | Graphics.BOTTOM);
							}
						}

						if (BattleMenu.helpLines != null)
						{
							// The box is centred on screen, and the minus binds tighter than the
							// shift. Example: three help lines at lineHeight 16 give 3 * 16 + 50 =
							// 98 px.
							int optionsWidth = 2 * UiRenderer.baseWidth + 70;
							int optionsHeight = BattleMenu.helpLines.length * TextUtil.lineHeight + 50;
							drawOptions(g, GameCanvas.instance.screenWidth - optionsWidth >> 1, GameCanvas.instance.screenHeight - optionsHeight >> 1, optionsWidth, optionsHeight, 2);
						}

						// 物品说明
						int describeBound_ = 1 + headerHeight + 15 + labelImage.getHeight() + listHeight + arrowHeight + 15;
						int drawArrowRectTop_ = (GameCanvas.instance.screenWidth - levelWidth) >> 1;
						int drawArrowRectHeight_ = GameCanvas.instance.screenHeight - describeBound_ - 35;
						if (GameCanvas.instance.screenWidth == 320)
						{
							drawArrowRectHeight_ = GameCanvas.instance.screenHeight - describeBound_ - 30;
						}
						// This view is built once and then cached. For focus 8 and 9 a line is
						// added only if the list is non-empty and the item id is found in
						// ItemTable; otherwise the view stays empty. Focus 6 adds nothing.
						if (activeMain == null)
						{
							activeMain = new ScrollBar();
							activeMain.setPosition(drawArrowRectTop_, describeBound_);
							activeMain.setSize(levelWidth, drawArrowRectHeight_);
							if (focus == 8)
							{
								if (bagList != null && bagList.getItemCount() > 0)
								{
									short item_id = ItemTable.findIndex(bagList.getSelectedItem().itemId);
									if (item_id >= 0)
									{
										activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[item_id] + "</>", null, 0);
									}
								}
							} else if (focus == 9)
							{
								if (equipList2 != null && equipList2.getItemCount() > 0)
								{
									short item_id = ItemTable.findIndex(equipList2.getSelectedItem().itemId);
									if (item_id >= 0)
									{
										activeMain.addLine("<0xffffff-0x000000>" + ItemTable.descriptions[item_id] + "</>", null, 0);
									}
								}
							} else
							{
								if (focus == 7 && equipList != null && equipList.getItemCount() > 0)
								{
									Equipment skill = equipList.getSelectedItemData();
									if (skill != null)
										skill.describe(activeMain, 0);
								}
							}
						}
						// Boxes at least two lines high are drawn with style 0, shorter ones with
						// style 1.
						if (drawArrowRectHeight_ >= TextUtil.lineHeight << 1)
						{
							activeMain.draw(g, 0, 2);
						} else
						{
							activeMain.draw(g, 1, 2);
						}
						StringBuffer b = new StringBuffer();
						if (focus == 6)
						{
							b.append("<0xffffff-0x000000>\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b</>");
							if (GameConfig.touchScreen)
							{
								b.append("<0xffffff-0x000000>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
							} else
							{
								// A fixed set of handset models gets the alternate soft-key hint
								// text.
								if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8")
								    || GameConfig.model.equals("V600"))
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
								} else
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
								}
							}
						} else
						{
							b.append("<0xffffff-0x000000>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1</>");
							if (GameConfig.touchScreen)
							{
								b.append("<0xffffff-0x000000>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
							} else
							{
								if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V8")
								    || GameConfig.model.equals("V600"))
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
								} else
								{
									b.append("<0xffffff-0x000000>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
								}
							}
						}

						String strb = b.toString();

						if (GameCanvas.instance.infoPopup.inputField.done)
						{
							strb = GameCanvas.instance.infoPopup.inputField.text;
						}

						drawTipBox(g, strb, 0, 0, 0, 0, false);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else if (mode == 4)
			{
				drawEquipPanel(g, heroes[itemIndex]);
			} else if (mode == 7)
			{
				drawTaskPage(g, 0);
			} else if (mode == 8)
			{
				// 系统菜单：设置、帮助、存档
				int slotMargin = 13;
				// Margin around the save slots: 13 px by default, 40 on 360x360 and 30 on 320x240.
				if (GameCanvas.instance.screenWidth == 360 && GameCanvas.instance.screenHeight == 360)
				{
					slotMargin = 40;
				} else if (GameCanvas.instance.screenWidth == 320 && GameCanvas.instance.screenHeight == 240)
				{
					slotMargin = 30;
				}
				// With an empty menuList nothing of this page is drawn, not even the background.
				if (menuList != null && menuList.getItemCount() > 0)
				{
					int pageTop = 50;
					int pageWidth = 6 * TextUtil.fontSize;
					int lineGap = 4;
					if (GameCanvas.instance.screenHeight == 360)
					{
						lineGap = 6;
					} else if (GameCanvas.instance.screenHeight == 240)
					{
						pageTop = 35;
						lineGap = 2;
					}
					int pageBottom = GameCanvas.instance.screenHeight == 240 ? 30 : 35;
					int pageLeft = (GameCanvas.instance.screenWidth - pageWidth) / 2;
					// Example: a 240-high screen gives 240 - 35 - 30 = 175 px.
					int pageHeight = GameCanvas.instance.screenHeight - pageTop - pageBottom;
					drawBackground(g, 0);
					if (focus == 12)
					{
						g.drawImage(optionsTitleImage, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);
						UiRenderer.drawButtonBar(g, (byte) 0);
						drawTextPage(g, pageLeft, pageTop, pageWidth, pageHeight, TextUtil.lineHeight + lineGap);
					} else if (focus != 15 && focus != 16)
					{
						if (focus == 14)
						{
							UiRenderer.drawButtonBar(g, (byte) 0);
							TextUtil.drawText(g, "\u6e38\u620f\u5e2e\u52a9", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							drawTextPage(g, pageLeft, pageTop, pageWidth, pageHeight, TextUtil.lineHeight + 2);
						} else if (focus == 17)
						{
							UiRenderer.drawButtonBar(g, (byte) 1);
							TextUtil.drawText(g, helpTitles[menuList.selectedIndex], GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							// This view is built only once. It must be reset to null before
							// another help entry is shown, or the earlier text stays.
							if (helpView == null)
							{
								helpView = new ScrollBar();
								helpView.setPosition(10, pageTop);
								helpView.setSize(GameCanvas.instance.screenWidth - 25, pageHeight);
								helpView.addLine("<0xffffff-0x000000>        " + helpTexts[menuList.selectedIndex], "</>|", 3618615);
								helpView.layout();
							}
							helpView.draw(g);
						} else if (focus == 13)
						{
							UiRenderer.drawButtonBar(g, (byte) 1);
							// The 204 x 163 settings frame is centred, and the minus binds tighter
							// than the shift.
							int settingsX = GameCanvas.instance.screenWidth - 204 >> 1;
							int settingsY = GameCanvas.instance.screenHeight - 163 >> 1;
							TextUtil.drawText(g, "\u6e38\u620f\u8bbe\u7f6e", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP | Graphics.HCENTER);
							drawFrame(g, settingsX, settingsY, 204, 163, 2, null);
							SettingsMenu.draw(g, GameConfig.settings);
						}
					} else
					{
						UiRenderer.drawButtonBar(g, (byte) 0);
						TextUtil.drawText(g, focus == 16 ? "\u8bfb\u53d6\u8bb0\u5f55" : "\u50a8\u5b58\u8bb0\u5f55", GameCanvas.instance.screenWidth - titleWidth >> 1, 6, 0, titleColor, Graphics.TOP
						    | Graphics.HCENTER);
						GameData.drawSlots(g, saveSlot, slotMargin, pageTop, GameCanvas.instance.screenWidth - slotMargin * 2);
					}
				}
			} else if (mode == 6)
			{
				drawHeroStatus(g, heroes[itemIndex]);
			} else if (mode == 9)
			{
				drawTaskPage(g, 1);
			} else if (mode == 11)
			{
				drawHeroExtra(g, heroes[itemIndex]);
			} else if (mode == 12)
			{
				drawExtraPage(g);
			} else if (mode == 13)
			{
				// 神器商店
				drawBackground(g, 1);

				int x1 = 11;
				int y1 = 35;

				int rrdc_y = 89;
				if (GameCanvas.instance.screenWidth == 360)
				{
					x1 = 25;
				} else if (GameCanvas.instance.screenWidth == 320)
				{
					x1 = 25;
					rrdc_y = 73;
					y1 = 30;
				}

				g.drawImage(helpBackImage, GameCanvas.instance.screenWidth - 4, 6, Graphics.RIGHT | Graphics.TOP);

				g.drawImage(titleBackImage, GameCanvas.instance.screenWidth - 82 >> 1, 5, Graphics.TOP | Graphics.HCENTER);

				g.drawImage(dotImage, x1, 45, Graphics.LEFT | Graphics.TOP);

				g.drawImage(labelImage, x1 + 2, 5 + iconImage.getHeight() / 2 + 40, Graphics.LEFT | Graphics.BOTTOM);

				g.drawImage(iconImage, x1 + labelImage.getWidth(), 45, Graphics.LEFT | Graphics.TOP);

				TextUtil.drawNumber(g, GameData.money, x1 + labelImage.getWidth() + iconImage.getWidth() + 4, 5 + iconImage.getHeight() / 2 + 40, UiRenderer.numberImage1, UiRenderer.digitWidth1,
				    UiRenderer.digitHeight1, Graphics.LEFT | Graphics.VCENTER);

				int tcgh_x = ui06Alt.getWidth() + 5;
				int tcgh_y = 5 + iconImage.getHeight() / 2 + 40 + slotFrameImage.getHeight();

				int tcgh_w = 150;
				int tcgh_h = TextUtil.lineHeight + 2;
				if (GameCanvas.instance.screenWidth == 360)
				{
					tcgh_w = 210;
					tcgh_x += 30;
				} else if (GameCanvas.instance.screenWidth == 320)
				{
					tcgh_x += 25;
					tcgh_y = 5 + iconImage.getHeight() / 2 + 25 + slotFrameImage.getHeight();
					tcgh_w = 190;
				}
				// Button bar style 0 is used when the shop has items (and not at all in compact
				// mode), style 1 when it is empty.
				if (rightPanel.getItemCount() > 0)
				{
					if (!GameCanvas.instance.compactMode)
						UiRenderer.drawButtonBar(g, (byte) 0);
				} else
				{
					UiRenderer.drawButtonBar(g, (byte) 1);
				}

				if (rightPanel != null)
				{
					rightPanel.setCellSize(tcgh_w, TextUtil.lineHeight + 2);
					rightPanel.setBounds(tcgh_x, tcgh_y, tcgh_w, tcgh_h);
					rightPanel.paint(g);
				}
				// The figure animation is loaded on the first paint of a selected item and drawn
				// from the next paint on.
				short sourceIndex = Equipment.findIndex(rightPanel.getSelectedItemData().itemId);
				if (rightPanel.getSelectedItemData().avatarAnim == null)
				{
					rightPanel.getSelectedItemData().avatarAnim = new Animation();
					rightPanel.getSelectedItemData().avatarAnim.load("/role/" + Equipment.sourceNames[sourceIndex], "pics", 0);
				} else
				{
					// 显示人物
					int adjustment = GameCanvas.instance.screenHeight == 240 ? 16 : 0;
					// On 240-high screens the figure moves 16 px down, and the clip keeps it
					// inside a 60 x 45 box.
					rightPanel.getSelectedItemData().avatarAnim.setPosition(x1 + 35, rrdc_y + 35 + adjustment);

					g.setClip(x1, rrdc_y - 25 + adjustment, 60, 45);
					rightPanel.getSelectedItemData().avatarAnim.draw(g);
					g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					if (GameCanvas.instance.frameCounter % 2 == 0)
						rightPanel.getSelectedItemData().avatarAnim.setPaused(true);
				}

				g.setColor(16777215);

				// 装备说明
				int asfa_x = GameCanvas.instance.screenWidth - 176 >> 1;
				int asfa_y = tcgh_y + tcgh_h + slotFrameImage.getHeight() + 5;
				int shopframe_h = GameCanvas.instance.screenHeight - asfa_y - y1;
				// The shop description is cached the same way and is rebuilt only after activeMain
				// is cleared.
				if (activeMain == null)
				{
					activeMain = new ScrollBar();
					activeMain.setPosition(asfa_x, asfa_y);
					activeMain.setSize(176, shopframe_h);
					Equipment selectedItem;
					(selectedItem = rightPanel.getSelectedItemData()).describe(activeMain, 0);
					if (activeMain.getContentHeight() < activeMain.contentHeight)
					{
						activeMain.contentHeight = activeMain.getContentHeight();
					}
				}
				activeMain.draw(g, 0, 2);
				StringBuffer b = new StringBuffer();
				b.append("<0xffffff-0x000000>\u786e\u8ba4\u952e\u62165\u952e\u8d2d\u4e70\u795e\u5668\u88c5\u5907</>");
				String strb = b.toString();

				if (GameCanvas.instance.infoPopup.inputField.done)
				{
					strb = GameCanvas.instance.infoPopup.inputField.text;
				}

				drawTipBox(g, strb, 0, 0, 0, 0, false);
			}
			short curTime = GameCanvas.instance.frameCounter;
			if (0 != 0)
			{
				return;
			}
			// While animating, frameTick counts paints, and effectTick counts only once idleStage
			// is above 0.
			if (animating)
			{
				frameTick++;
				if (idleStage > 0)
					effectTick++;
				return;
			}
			// 超过 1.5 秒后重新开始动画计数
			if (System.currentTimeMillis() - startTime > 1500L)
			{
				// The counters restart at -1 so that the next paint's increment brings them to 0.
				animating = true;
				startTime = 0L;
				effectIndex = 0;
				idleStage = 0;
				effectTick = -1;
				frameTick = -1;
			}
		} catch (Exception e)
		{

		}
	}

}
