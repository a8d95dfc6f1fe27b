import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu implements CommandListener {
	private byte frameIndex = 0;
	static byte mode;
	static byte focus;
	byte selectedIndex;
	static byte pageStep;
	private Task[] taskList;
	ListPanel hintPanel;
	private Image buttonFrame;
	private int buttonHalfWidth, headerHeight, rowSpacing, centerX;
	private Image arrowImage;
	private int arrowHalfWidth, arrowHeight;
	private Image dotImage;
	static boolean inputLocked;
	static Image barImage;
	static int[] barBaseX;
	static int[] barMaxValues, barCurrentValues;
	static short[] barHeights;
	static Effect[] effects;
	static boolean[] barFinished;
	static TextBox detailBox;
	private Image taskIcon, taskTabs, expIcon, expTabs, expTitle, expLegend, taskLegend, taskTitle;
	private int taskTabWidth, taskTabHeight, expTabWidth, expTabHeight;
	private static Image bannerTop, bannerFirst, bannerSecond;
	private static Image frameTop, frameBottom;
	private Image titleBar;

	/** 按类别（0 任务，1 阅历）筛选当前标签页的条目并填充列表 */
	public final void loadTasks(int arg) {
		// The panel is dropped first, so each call builds a fresh one. If no entry matches,
		// taskList and hintPanel stay null and the page shows the empty-list text.
		hintPanel = null;
		taskList = null;
		int length = TaskStore.tasks != null ? TaskStore.tasks.length : 0;
		for (short i = 0; i < length; i++) {
			if (TaskStore.tasks[i].status == 1 || TaskStore.tasks[i].status == 2) {
				byte[] categories = {1, 2};
				if (arg == 1)
					categories = new byte[]{3, 4, 5};
				if (Util.contains(categories, TaskStore.tasks[i].category)) {
					boolean currentType = false;
					// Tab pageStep maps to category pageStep+1 for tasks (1..2) and pageStep+3 for
					// experience (3..5). Only entries with status 1 or 2 are listed.
					if (arg == 0 && TaskStore.tasks[i].category == pageStep + 1)
						currentType = true;
					else if (arg == 1 && TaskStore.tasks[i].category == pageStep + 3)
						currentType = true;
					if (currentType) {
						taskList = Task.add(taskList, TaskStore.tasks[i]);
					}
				}
			}
		}
		if (taskList != null) {
			if (hintPanel == null) {
				hintPanel = new ListPanel();
				hintPanel.style = 0;
			} else
				hintPanel.clear();
			ae_sort:
			{
				Task[] marked = null, others = null;
				// Only the experience list is reordered. Marked entries come first and unmarked
				// ones follow, each group keeping its original order.
				if (arg == 1) {
					// 已标记的条目排在前面
					for (short i = 0; i < taskList.length; i++) {
						if (taskList[i].isMarked())
							marked = Task.append(marked, taskList[i]);
						else
							others = Task.append(others, taskList[i]);
					}
					for (byte i = 0; others != null && i < others.length; i++) {
						marked = Task.append(marked, others[i]);
					}
					taskList = marked;
				}
			}
			for (short i = 0; i < taskList.length; i++) {
				Image img = null;
				byte imgWidth = 0, imgHeight = 0;
				int color = 0, fontColor = 0;
				if (arg == 0) {
					img = taskIcon;
					imgWidth = (byte) taskIcon.getWidth();
					// The task icon strip holds three frames stacked vertically.
					imgHeight = (byte) (taskIcon.getHeight() / 3);
					fontColor = 2;
					if (taskList[i].isMarked()) {
						fontColor = 1;
						// Marked entries are drawn in red (0xFF0000).
						color = 16711680;
					}
				} else {
					if (taskList[i].isMarked()) {
						img = expIcon;
						imgWidth = (byte) expIcon.getWidth();
						imgHeight = (byte) expIcon.getHeight();
						fontColor = 0;
						color = 16711680;
					}
				}
				hintPanel.addItem(taskList[i].getTitle(), img, imgWidth, imgHeight, fontColor, taskList[i].id, 0, color);
			}
			if (hintPanel.getItemCount() > 0)
				hintPanel.selected = 0;
		}
	}

	/**
	 * 绘制数值条，当前值逐帧增长到最大值。
	 * @param g
	 * @param hp 数字图片
	 * @param digitWidth 单个数字的宽度
	 * @param height 数字的高度
	 * @param x
	 * @param y
	 * @param index 数值条序号
	 * @param finishOneTime
	 */
	public static void drawValueBar(Graphics g, Image hp, int digitWidth, int height, int x, int y, int index, boolean finishOneTime) {
		if (hp != null && barBaseX != null && barMaxValues != null && barCurrentValues != null && barFinished != null) {
			// The digit area is sized from the final value (base plus max), so the bar beside it
			// stays put while the number counts up.
			int numberWidth = Painter.digitCount(barBaseX[index] + barMaxValues[index]) * digitWidth;
			int growDone = 1;
			if (barCurrentValues[index] < barMaxValues[index]) {
				short frame = Game.instance.frameCount;
				if ((frame & 0x00) == 0) {
					// Up to 1000, the value grows by 10 per step times the rate. Above that it
					// grows by a 40th of the max, so a max of 4000 at rate 1 grows by 100 per step
					// and fills in about 40 steps.
					if (barMaxValues[index] <= 1000)
						barCurrentValues[index] += 10 * Config.rates[2];
					else
						barCurrentValues[index] += (barMaxValues[index] / 40) * Config.rates[2];
					if (barCurrentValues[index] > barMaxValues[index])
						barCurrentValues[index] = barMaxValues[index];
				}
				if (barImage != null && barHeights != null) {
					int offsetX = numberWidth + 5;
					if (index == 8 || index == 9)
						offsetX = 0;
					// Bar height is scaled to at most 15 px. For example, 500 of 1000 gives
					// 500*15/1000 = 7.
					barHeights[index] = (short) (barCurrentValues[index] * 15 / barMaxValues[index]);
					g.drawImage(barImage, x + offsetX, y + height / 2 - barHeights[index], 20);
				}
				growDone = 0;
			}
			Util.drawNumber(g, barBaseX[index] + barCurrentValues[index], x, y, hp, digitWidth, height, 20);
			int effectDone = 1;
			if (effects != null && effects[index] != null && effects[index].playing) {
				effects[index].setPosition(x + numberWidth / 2, y + height / 2);
				effects[index].paint(g);
				// The effect stops once its last frame has been painted. It advances only every
				// 4th frame.
				if (effects[index].getFrame() == effects[index].getFrameCount(effects[index].getAction()) - 1)
					effects[index].playing = false;
				if (Game.instance.frameCount % 4 == 0)
					effects[index].update(false);
				effectDone = 0;
			}
			// A bar counts as finished only once its value has reached the max and its effect has
			// stopped. Nothing here sets the flag back to false; reset() drops the arrays instead.
			if (growDone != 0 && effectDone != 0) {
				barFinished[index] = true;
			}
		}
	}

	/**
	 * Effects and detailBox are left as they are.
	 */
	public static void reset() {
		inputLocked = false;
		barCurrentValues = null;
		barMaxValues = null;
		barBaseX = null;
		barHeights = null;
		barFinished = null;
	}

	private void drawTaskPage(Graphics graphics, int taskType) {
		drawBanner(graphics, 1);
		buttonHalfWidth = buttonFrame.getWidth() / 2;
		headerHeight = buttonFrame.getHeight();
		int panelX = 10;
		int bottomMargin = 35;
		if (Game.instance.screenWidth == 360)
			panelX = 16;
		if (Game.instance.screenWidth == 320)
			bottomMargin = 30;
		int panelWidth = 102;
		int tabCount;
		Image tabImage;
		int tabWidth, tabHeight;
		if (taskType == 1) {
			expTabWidth = this.expTabs.getWidth();
			expTabHeight = this.expTabs.getHeight() / 3;
			tabCount = 3;
			tabImage = this.expTabs;
			tabWidth = expTabWidth;
			tabHeight = expTabHeight;
			// Anchor 24 is TOP|RIGHT, so the title's right edge sits 4 px from the screen edge.
			graphics.drawImage(expTitle, Game.instance.screenWidth - 4, 6, 24);
		} else {
			graphics.drawImage(taskTitle, Game.instance.screenWidth - 4, 6, 24);
			taskTabWidth = taskTabs.getWidth();
			taskTabHeight = taskTabs.getHeight() / 2;
			tabCount = 2;
			tabImage = taskTabs;
			tabWidth = taskTabWidth;
			tabHeight = taskTabHeight;
		}
		for (int i = 0; i < tabCount; i++) {//绘制当前选中的标签
			// Only the selected tab is drawn, using frame pageStep of the strip. The experience
			// strip has 3 frames and the task strip has 2.
			if (i == pageStep) {
				Util.drawFrame(graphics, tabImage, tabWidth, tabHeight, i, (Game.instance.screenWidth - 82) / 2, 6, 17);
			}
		}
		centerX = Game.instance.screenWidth >> 1;
		int startY = 48;
		int listHeight = 130;
		if (Game.instance.screenHeight == 240) {
			startY = 38;
			listHeight = 90;
			panelWidth = 172;
		} else if (Game.instance.screenHeight == 360) {
			panelWidth = 200;
		}
		arrowHalfWidth = arrowImage.getWidth() / 4;
		arrowHeight = arrowImage.getHeight();
		if (focus == 23) {
			Painter.drawPanel(graphics, panelX, 1 + tabHeight / 2 + 5, Game.instance.screenWidth - (Game.instance.screenWidth - panelWidth), 1);
			Painter.setStyle(graphics, (byte) 0);
			int listY = startY + arrowHeight;
			int listWidth = 180;
			int visibleHeight = listHeight;
			int inset = 0;
			if (Game.instance.screenWidth == 320) {
				listY = startY + arrowHeight - 10;
				listWidth = 240;
				visibleHeight = 100;
				inset = 10;
			} else if (Game.instance.screenWidth == 360) {
				listWidth = 250;
				inset = 10;
			}
			int listX = Game.instance.screenWidth - listWidth >> 1;
			if (hintPanel != null) {
				short itemHeight = Util.fontHeight;
				if (taskIcon != null && itemHeight < taskIcon.getHeight() / 3)
					itemHeight = (byte) (taskIcon.getHeight() / 3);
				else if (expIcon != null && itemHeight < expIcon.getHeight())
					itemHeight = (byte) expIcon.getHeight();
				hintPanel.setItemSize(listWidth - 10, itemHeight);
				hintPanel.setBounds(listX, listY, listWidth + 10, visibleHeight);
				hintPanel.paint(graphics);
				if (taskType == 1)
					tabImage = expLegend;
				else
					tabImage = taskLegend;
				graphics.drawImage(dotImage, inset + 2, startY + (arrowHeight << 1) + listHeight + 5 - inset, 20);
				graphics.drawImage(tabImage, inset + 2, startY + (arrowHeight << 1) + listHeight + 5 - inset, 20);
			} else {
				Util.drawString(graphics, "当前无任务", centerX - arrowHalfWidth / 2, listY + visibleHeight / 2, 16777215, 0, 33);
			}
			// By this point tabImage holds the legend image when the list exists, and the tab
			// strip otherwise, so the detail box sits below whichever was drawn.
			int boxY = startY + (arrowHeight << 1) + listHeight + 5 + tabImage.getHeight() - inset;
			int boxHeight = Game.instance.screenHeight - boxY - bottomMargin;
			int boxX = Game.instance.screenWidth - 240 >> 1;
			// The detail box is built once, for the selection at that moment. It is rebuilt only
			// after detailBox is set back to null.
			if (detailBox == null && taskList != null) {
				detailBox = new TextBox();
				detailBox.setPosition(boxX + 4, boxY);
				detailBox.setSize(232, boxHeight);
				taskList[hintPanel.selected].fillDetail(detailBox);
				// The view height shrinks to short content so the box is no taller than its text.
				if (detailBox.getContentHeight() < detailBox.viewHeight)
					detailBox.viewHeight = detailBox.getContentHeight();
			}
			if (detailBox != null && taskList != null)
				detailBox.paint(graphics, 0);
		} else {
			// Any focus other than 23 shows only the selected entry's detail. This needs taskList
			// and hintPanel to be non-null.
			int barWidth = 200;
			if (Game.instance.screenWidth >= 320)
				barWidth = 240;
			int barX = Game.instance.screenWidth - barWidth >> 1;
			int barY = 45 + Util.fontHeight;
			drawHeaderBar(graphics, barX, barY, barWidth);
			Painter.drawText(graphics, taskList[hintPanel.selected].getTitle(), barX + 12, barY - Util.fontHeight + 13, barWidth - 20, Util.fontHeight, 1, 1, 0, 16777215, 0);
			int boxHeight = Game.instance.screenHeight - (barY + titleBar.getHeight() + 10) - bottomMargin;
			if (detailBox == null) {
				detailBox = new TextBox();
				detailBox.setPosition(barX, barY + titleBar.getHeight() + 10);
				detailBox.setSize(barWidth, boxHeight);
				taskList[hintPanel.selected].fillDetail(detailBox);
				if (detailBox.getContentHeight() < detailBox.viewHeight)
					detailBox.viewHeight = detailBox.getContentHeight();
			}
			if (detailBox != null)
				detailBox.paint(graphics, 0);
			Painter.setStyle(graphics, (byte) 1);
		}
		String tip = "";
		if (taskType == 0) {
			tip = tip + "<0xffffff-0x000000>左右或4、6键选择任务类别，上下或2、8键选择主、支线任务，";
			tip = tip + "</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看相关信息</>";
		} else {
			tip = tip + "<0xffffff-0x000000>左右或4、6键选择阅历类别，上下或2、8键选择阅历，";
			tip = tip + "</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看相关信息</>";
		}
		// Active guide text replaces the key hint.
		if (Game.instance.scene.guide.active)
			tip = Game.instance.scene.guide.text;
		drawTipBox(graphics, tip, 0, 0, 0, 0, false);
	}

	public static void drawBanner(Graphics graphics, int bothStyle) {
		// All three images load together on the first call, keyed on bannerTop alone.
		if (bannerTop == null) {
			bannerFirst = ImageLoader.load("/sys/ui15.jpg", 0);
			bannerTop = ImageLoader.load("/sys/ui16.jpg", 0);
			bannerSecond = ImageLoader.load("/sys/ui17.jpg", 0);
		}
		graphics.drawImage(bannerTop, 0, 0, 20);
		// Style 0 puts ui15 under the top image, style 1 puts ui17 there, and any other value
		// draws the top image alone.
		if (bothStyle == 0) {
			graphics.drawImage(bannerFirst, 0, bannerTop.getHeight(), 20);
		} else if (bothStyle == 1) {
			graphics.drawImage(bannerSecond, 0, bannerTop.getHeight(), 20);
		}
	}

	public static void drawFrame(Graphics graphics) {
		// These reuse the banner's file paths but keep their own fields, so the images are loaded
		// a second time.
		if (frameTop == null || frameBottom == null) {
			frameTop = ImageLoader.load("/sys/ui16.jpg", 0);
			frameBottom = ImageLoader.load("/sys/ui15.jpg", 0);
		}
		graphics.drawImage(frameTop, 0, 0, 20);
		graphics.drawImage(frameBottom, 0, frameTop.getHeight(), 20);
	}

}
