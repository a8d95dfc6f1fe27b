/*
 * Runs the title flow of the game as a small state machine held in the byte state, which handleKey
 * advances on key presses and paint advances every frame before drawing. The states used here are:
 * 1 loading, 2 intro movie, 3 main menu, 4 help text, 5 volume settings, 7 scrolling story, 8
 * start prompt, 9 about text, 10 save slot list, 12 download list and 13 an exit screen. start()
 * must come first, because it creates the loading bar that loadResources() fills in and then
 * discards. The static helpers for falling flowers and the volume bars keep their state in static
 * fields, so every caller shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMenu {
	private Animation movieAnim;
	private Image background;
	byte state;
	private Image leftKeyImg;
	private Image rightKeyImg;
	private Image exitImg;
	/**
	 * Each label's position plus one gives the N of the "TjNUrl" application property that is read
	 * as its link when the list opens.
	 */
	private String[] tjNames = { "下载{ 剑侠奇缘-龙霸天下 }", "下载{ 圣斗士星矢 }",
			"下载{ 傲剑江湖 }", "下载{ 圣斗士紫龙 }", "下载{ 宠物之王 }" };
	private String[] tjUrls;
	/**
	 * Static, so drawVolumeBar can use it too; the image holds four frames side by side, and
	 * frames 2 and 3 are the left and right arrows.
	 */
	static Image arrowImg;
	/**
	 * Non-null only between start() and the end of loadResources(); paint checks for null before
	 * drawing it in state 1.
	 */
	private SaveScreen loadingBar;
	/**
	 * Index into menuItems; it wraps at both ends, and drawSelectedItem also uses it as a frame of
	 * titleImg.
	 */
	private byte menuIndex;
	private String[] menuItems;
	private String helpText;
	private String aboutText;
	private String storyText;
	private String[] storyLines;
	/**
	 * Story scroll position: creditsY moves up from the screen bottom, and the scroll ends once it
	 * reaches creditsEndY.
	 */
	private short creditsX;
	private short creditsY;
	private short creditsEndY;
	/**
	 * Highlighted row in the save slot list; it wraps over GameData.saveSlotNames.
	 */
	private byte saveSlot;
	/**
	 * Multiplied by 3 to give the story's pixels per frame; while state is 7, updateScrollSpeed
	 * resets it on every paint.
	 */
	private byte scrollSpeed;

	private Image titleImg;
	/**
	 * Built lazily by paint in states 4 and 9 and cleared on back, so the next text screen builds
	 * a fresh one with its own text.
	 */
	private ScrollBar textScroller;

	/**
	 * Menu labels are collected in a Vector and then copied to an array; handleKey picks the
	 * action by comparing label text, and paint uses each label's index as its frame in the title
	 * image.
	 */
	public GameMenu() {
		Vector v = new Vector();
		v.addElement("初涉江湖");
		v.addElement("再续情缘");
		v.addElement("游戏帮助");
		// The settings entry appears only when music is allowed, which moves every later label up
		// one index.
		if (GameConfig.allowMusic) {
			v.addElement("游戏设置");
		}
		v.addElement("关于我们");
		v.addElement("归隐山林");
		if (PromoConfig.menuLabel != null && !PromoConfig.menuLabel.equals("")) {
		}

		menuItems = new String[v.size()];
		for (int i = 0; i < menuItems.length;++i) {
			menuItems[i] = v.elementAt(i).toString();
		}
	}

	public void start() {
		loadingBar = new SaveScreen();
		state = 1;
		loadingBar.startWorker();
	}

	/**
	 * Reads about.txt only while either text is missing; after that both strings are cached. A
	 * promo text, when set, replaces the about section.
	 */
	private void loadAboutText() {
		if (helpText == null || aboutText == null) {
			String str = TextUtil.readText("/data/about.txt");
			helpText = TextUtil.sectionOf(str, "help:", "helpEnd");
			if (PromoConfig.aboutText != null) {
				aboutText = PromoConfig.aboutText;
			} else {
				aboutText = TextUtil.sectionOf(str, "aboutUs:", "aboutUsEnd");;
			}
			str = null;
		}
	}

	/**
	 * Holding DOWN or FIRE during the story scroll gives speed 10, which is 30 px a frame;
	 * otherwise it is 2, or 6 px a frame.
	 */
	private void updateScrollSpeed() {
		if (state == 7) {
			if (TextUtil.isKeyDown(GameCanvas.instance.keyStates, Canvas.DOWN)
					|| TextUtil.isKeyDown(GameCanvas.instance.keyStates,
							Canvas.FIRE)) {
				scrollSpeed = 10;
			} else {
				scrollSpeed = 2;
			}
		}
	}

	protected final void handleKey(int key) {
		if (state == 2) {
			if (key == KeyCodes.fire || key == Canvas.FIRE) {
				// MIDP returns null when the suite has no record stores, hence the null check in
				// the loop.
				String[] storeNames = RecordStore.listRecordStores();
				// 檢查是否已經儲存
				boolean hasStored = false;
				for (int i = 0; storeNames != null && i < storeNames.length; ++i) {
					if (storeNames[i].equals(GameData.movieStoreName)) {
						hasStored = true;
						break;
					}
				}

				// The intro can be skipped only once the marker store exists, which paint creates
				// after a full play, or in debug builds.
				if (hasStored || GameConfig.allowDebug) {
					// Jumps to the last frame and switches to action 1 before the animation is
					// dropped.
					if (movieAnim != null) {
						movieAnim.setFrame(movieAnim
								.getFrameCount(movieAnim.getAction()) - 1);
					}
					// 播放完毕
					if (movieAnim != null) {
						movieAnim.setAction(1);
					}
					state = 3;
					movieAnim = null;
				}
			}
		} else if (state == 3) {
			if (key == KeyCodes.fire || key == Canvas.FIRE) {
				// Starts a new game: it goes to the story scroll when story lines loaded,
				// otherwise it starts at once; flowers and Config are reset either way.
				if (menuItems[menuIndex].equals("初涉江湖")) {
					Main.instance.isNewGame = true;
					Main.instance.startTime = System
							.currentTimeMillis();

					if (StartGuard.allowed()) {
						// A worked case: 20 lines with a 16 px font give creditsEndY = -320. On a
						// 320-high screen the text scrolls 640 px, about 107 frames at the normal
						// speed.
						if (storyLines != null) {
							scrollSpeed = 1;
							creditsX = 10;
							creditsY = GameCanvas.instance.screenHeight;
							creditsEndY = (short) -(storyLines.length * TextUtil.font
									.getHeight());
							state = 7;
						} else {
							movieAnim = null;
							background = null;

							// isNewGame was set to true just above, so newGame always runs on this
							// path.
							if (Main.instance.isNewGame) {
								Main.instance.newGame();
							}
						}
						clearFlowers();
						Config.reset();
					} else {
						GameCanvas.dialogId = 6;
					}
				} else if (menuItems[menuIndex].equals("再续情缘")) {
					if (StartGuard.allowed()) {
						state = 10;
						GameData.loadSaveSlots();
					} else {
						GameCanvas.dialogId = 6;
					}
				} else if (menuItems[menuIndex].equals("游戏帮助")) {
					loadAboutText();
					state = 4;
				} else if (menuItems[menuIndex].equals("游戏设置")) {
					state = 5;
				} else if (menuItems[menuIndex].equals("关于我们")) {
					loadAboutText();
					state = 9;
				} else if (menuItems[menuIndex].equals("精品推荐")) {
					// Fills tjUrls in parallel with tjNames; a property that is not defined leaves
					// a null entry, which openUrl then skips before exiting.
					if (tjNames != null) {
						tjUrls = new String[tjNames.length];
						for(byte i=0;i<tjNames.length;++i){
							tjUrls[i] = Main.instance.getAppProperty("Tj"+(i+1)+"Url");
						}
						BattleMenu.setMessages(tjNames, false, false);
						state = 12;
					}
				} else if (menuItems[menuIndex].equals(PromoConfig.menuLabel)) {
					openUrl(PromoConfig.url);
				} else if (menuItems[menuIndex].equals("归隐山林")) {
					// 結束遊戲
					try {
						Main.instance.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						e.printStackTrace();
					}
				}
			} else if (key == Canvas.UP || key == Canvas.LEFT) {
				// Up and Left move to the previous item, wrapping from the first item to the last;
				// Down and Right below wrap the other way.
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = (byte) (menuItems.length - 1);
				}
			} else if (key == Canvas.DOWN || key == Canvas.RIGHT) {
				if (menuIndex < (menuItems.length - 1)) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
			} else if (key == KeyCodes.back) {

			}
		} else if (state == 10) {
			if (key == KeyCodes.back) {
				state = 3;
			} else if (key == Canvas.UP) {
				if (saveSlot > 0) {
					saveSlot--;
				} else {
					saveSlot = (byte) (GameData.saveSlotNames.length - 1);
				}
			} else if (key == Canvas.DOWN) {
				if (saveSlot < (GameData.saveSlotNames.length - 1)) {
					saveSlot++;
				} else {
					saveSlot = 0;
				}
			} else if (key == Canvas.FIRE || key == KeyCodes.fire) {
				// An empty slot only shows a message; a filled slot hands the slot index to Main
				// and continues from it.
				if (GameData.saveSlotInfo[saveSlot] == null) {
					GameCanvas.instance.showMessage("没有存档数据", true);
				} else {
					Main.instance.startTime = System
							.currentTimeMillis();

					movieAnim = null;
					background = null;

					Main.instance.isContinue = true;
					Main.instance.saveSlot = saveSlot;
					Main.instance.continueGame();
					clearFlowers();
					Config.reset();
				}
			}
		} else if (state == 4 || state == 9) {
			// Back returns to the menu; every other key scrolls the text.
			if (key == KeyCodes.back) {
				state = 3;
				textScroller = null;
			} else {
				if (textScroller != null) {
					textScroller.handleKey(key);
				}
			}
		} else if (state == 5) {
			// Leaving settings drops both bar arrays, so the bars grow again from zero on the next
			// visit.
			if (key == KeyCodes.back) {
				state = 3;
				barHeights = null;
				barTargets = null;
			} else {
				adjustVolume(key);
			}
		} else if( state == 8 )
		{
			// State 8 is the start prompt: any key releases the menu images and starts the new
			// game.
			movieAnim = null;
			background = null;
			if (Main.instance.isNewGame) {
				Main.instance.newGame();
			}
		}
		else if( state == 12 )
		{
			// While the panel is null or empty no key has any effect, and that includes back.
			if (BattleMenu.activePanel != null
					&& BattleMenu.activePanel.getItemCount() > 0) {
				if (key == KeyCodes.fire || key == Canvas.FIRE) {
					// The bounds check keeps the panel's selection inside tjUrls before it is used
					// as a URL.
					if( tjUrls != null && BattleMenu.activePanel.selectedIndex < tjUrls.length && BattleMenu.activePanel.selectedIndex >= 0 ){
						openUrl(tjUrls[BattleMenu.activePanel.selectedIndex]);
					}
				} else if (key == KeyCodes.back) {
					state = 3;
					BattleMenu.activePanel = null;
				} else if (key == Canvas.UP || key == Canvas.DOWN) {
					BattleMenu.activePanel.handleKey(key, true);
				}
			}
		}
		else if( state == 13 )
		{
			// On the exit screen FIRE opens the promo link, which also ends the app, and back ends
			// the app directly.
			if (key == KeyCodes.fire || key == Canvas.FIRE) {
				openUrl(PromoConfig.url);
			}
			else if( key == KeyCodes.back )
			{
				try {
					Main.instance.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Advances the logic first, then clears the screen to black and draws whatever the state is
	 * after that update.
	 */
	public final void paint(Graphics g) {
		updateScrollSpeed();

		if (state == 2) {
			if (movieAnim != null) {
				// 再播放到最后一帧时,才检查是否播放完毕
				if (movieAnim.getFrame() < (movieAnim
						.getFrameCount(movieAnim.getAction()) - 1)) {
					// The movie advances one frame every other canvas frame until the last frame
					// of its current action.
					if( GameCanvas.instance.frameCount%2 == 0 ){
						movieAnim.nextFrame(true);
					}
				}
				// 设定该段播放完毕
				else {
					// 播放完毕
					movieAnim.setAction(movieAnim
							.actionCount() - 1);
					// After a full play it moves to the final action and creates an empty record
					// store; the store only marks that the intro was seen, which handleKey checks
					// later.
					movieAnim.setFrame(0);
					
					// 建立纪录,标记片头已播放
					RecordStore store;
					// The store is opened and closed at once, and failures are only printed, so
					// the menu is reached either way.
					try {
						store = RecordStore.openRecordStore(
								GameData.movieStoreName, true);
						store.closeRecordStore();
					} catch (RecordStoreFullException e1) {
						e1.printStackTrace();
					} catch (RecordStoreNotFoundException e1) {
					} catch (RecordStoreException e1) {
						e1.printStackTrace();
					}

					state = 3;
					movieAnim = null;

				}
			}
		} else if (state == 7) {
			// For example, at speed 2 creditsY falls by 6 each frame; at or past creditsEndY the
			// state moves on to the start prompt.
			creditsY -= 3 * scrollSpeed;

			if (creditsY <= creditsEndY) {
				movieAnim = null;
				state = 8;
			}
		}

		GameMenu gm = this;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

		if (gm.state == 1) {
			 if( gm.loadingBar != null ){
				 gm.loadingBar.draw( g );
			 }
		} else if (gm.state == 2) {
			if (gm.background != null)
				g.drawImage(gm.background, GameCanvas.instance.screenWidth>>1,
						GameCanvas.instance.screenHeight>>1, Graphics.HCENTER
								| Graphics.VCENTER);
			if (gm.movieAnim != null) {
				// 屏幕大于 240x320 时,动画两侧用黑色填充
				int sx = GameCanvas.instance.screenWidth - 240;
				int sy = GameCanvas.instance.screenHeight - 320;

				gm.movieAnim.paint(g);

				if (sx > 0) {
					g.setColor(0);
					g.fillRect(0, 0, sx / 2, GameCanvas.instance.screenHeight);
					g.fillRect(240 + sx / 2, 0, sx / 2,
							GameCanvas.instance.screenHeight);
				}
				if (sy > 0) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.instance.screenWidth, sy / 2);
					g.fillRect(0, 320 + sy / 2, GameCanvas.instance.screenWidth,
							sy / 2);
				}
			}
		} else if (gm.state == 3) {
			if (gm.background != null)
				g.drawImage(gm.background, GameCanvas.instance.screenWidth>>1,
						GameCanvas.instance.screenHeight>>1, Graphics.HCENTER
								| Graphics.VCENTER);

			// 标题图每帧一个菜单项,选中项两侧画箭头
			if (gm.titleImg != null) {
				// The title image is a vertical strip of nine equal frames, one for each menu
				// label.
				int itemHeight = gm.titleImg.getHeight() / 9;
				int cx = GameCanvas.instance.screenWidth >> 1;
				// The selected item sits 40 px above the bottom on a 320-high screen and 27 px
				// above it otherwise; a 360x360 screen raises it by another 15, giving 318.
				int cy = GameCanvas.instance.screenHeight
						- (GameCanvas.instance.screenHeight == 320 ? 40 : 27);
				if (GameCanvas.instance.screenWidth == 360 && GameCanvas.instance.screenHeight == 360) {
					cy -= 15;
				}
				// Only the selected item is drawn, with arrows placed outside the frame's edges by
				// arrowOffset plus 20 px.
				for (byte i = 0; i < gm.menuItems.length; ++i) {
					byte frame = i;
					if (gm.menuItems[i].startsWith("更多游戏")) {
						frame = 8;
					}
					if (i == gm.menuIndex) {
						TextUtil.drawImageFrame(g, gm.titleImg, gm.titleImg.getWidth(),
								itemHeight, frame, cx, cy,
								Graphics.HCENTER | Graphics.VCENTER);
						TextUtil.drawImageFrame(g, arrowImg, arrowImg.getWidth() / 4,
								arrowImg.getHeight(), 2,
								cx - gm.titleImg.getWidth() / 2 - GameCanvas.instance.arrowOffset - 20, cy,
								Graphics.HCENTER | Graphics.VCENTER);
						TextUtil.drawImageFrame(g, arrowImg, arrowImg.getWidth() / 4,
								arrowImg.getHeight(), 3,
								cx + gm.titleImg.getWidth() / 2 + GameCanvas.instance.arrowOffset + 20, cy,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}

			Config.drawOuterBorder(g, -5, -5, GameCanvas.instance.screenWidth + 10,
					GameCanvas.instance.screenHeight + 10, 15, 0, 2);
			Config.drawInnerBorder(g, -5, -5, GameCanvas.instance.screenWidth + 10,
					GameCanvas.instance.screenHeight + 10, 10, 0, 2);
		} else if (gm.state == 10) {
			BattleMenu.drawFrame(g);
			gm.drawSelectedItem(g);

			GameData
					.drawSaveSlots(g, saveSlot, 15, 45,
							GameCanvas.instance.screenWidth - 30);

			UiRenderer.drawButtonBar(g, (byte) 0);
		} else if (gm.state == 4 || gm.state == 9) {
			BattleMenu.drawFrame(g);
			gm.drawSelectedItem(g);
			int x = 15;
			int y = 50;
			int w = GameCanvas.instance.screenWidth - 30;
			// The text box leaves 50 px at the top for the title and 35 px at the bottom for the
			// button bar.
			int h = GameCanvas.instance.screenHeight - y - 35;

			if (gm.textScroller == null) {
				gm.textScroller = new ScrollBar();
				gm.textScroller.setPosition(x, y);
				gm.textScroller
						.setSize(w, h);
				if (gm.state == 4) {
					gm.textScroller.addLine(gm.helpText, "|",
							0x3001);
				} else {
					gm.textScroller.addLine(gm.aboutText, "|", 0xFF);
				}
				gm.textScroller.layout();
			}

			gm.textScroller.paint(g);

			UiRenderer.drawButtonBar(g, (byte) 1);
		} else if (gm.state == 5) {
			BattleMenu.drawFrame(g);
			BattleMenu.drawFrame(
					g,
					(GameCanvas.instance.screenWidth - 204 >> 1),
					(GameCanvas.instance.screenHeight - 163 >> 1),
					204, 163, 2,null);

			gm.drawSelectedItem(g);

			drawVolumeBar(g, GameConfig.defaultVolume);

			UiRenderer.drawButtonBar(g, (byte) 1);
		} else if (gm.state == 7) {
			gm.updateScrollSpeed();

			g.setColor(0xffffff);
			// Lines are bottom-anchored, each lineHeight below the one before, starting from
			// creditsY.
			for (int i = 0; gm.storyLines != null && i < gm.storyLines.length; ++i) {
				g.drawString(gm.storyLines[i], gm.creditsX, gm.creditsY
						+ TextUtil.lineHeight * i, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (gm.state == 8) {
			TextUtil.drawText(g, "按任意键开始", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight
					- TextUtil.lineHeight, 0xffe951, 0x212121,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else if( state == 12 ){
			BattleMenu.drawFrame( g );
			UiRenderer.drawEdges(g, (byte) 3,UiRenderer.gapSize,GameCanvas.instance.screenHeight-UiRenderer.gapSize,GameCanvas.instance.screenWidth-UiRenderer.gapSize);

			if( tjNames != null ){
				int w = GameCanvas.instance.screenWidth-20;
				int h = 80;
				// Screens 262 px high or taller get a message box of 150 px instead of 80; the
				// scrolling notice fills the space below it.
				if( GameCanvas.instance.screenHeight >= 262 ){
					h += 70;
				}
				BattleMenu.drawMessages(g, 10, 10, w, h, TextUtil.lineHeight + 2);
				
				UiRenderer.drawScrollingText( g,
						"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"
						,23,h+10,GameCanvas.instance.screenWidth-46,GameCanvas.instance.screenHeight-(h+10)-5,8,1,0x373737);
			}
		}else if ( state == 13 ) {
			// The three key images are loaded on the first paint of state 13 and then kept.
			if (gm.leftKeyImg == null) {
				gm.leftKeyImg = ImageLoader.load("/bin/03.png", 0);
				gm.rightKeyImg = ImageLoader.load("/bin/02.png", 0);
				gm.exitImg = ImageLoader.load("/bin/exit.png", 0); 
			}

			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth,GameCanvas.instance.screenHeight);

			if(gm.exitImg!=null){
				g.drawImage(gm.exitImg, GameCanvas.instance.screenWidth/2,
						GameCanvas.instance.screenHeight/2, Graphics.HCENTER
						| Graphics.VCENTER);
			}
			
			if (gm.leftKeyImg != null) {
				// On the device models listed, the two soft-key images swap sides.
				if( GameConfig.model.equals("E2") || GameConfig.model.equals("E398") || GameConfig.model.equals("L7") || GameConfig.model.equals("L6")|| GameConfig.model.equals("K1")|| GameConfig.model.equals("V8")|| GameConfig.model.equals("V600"))
				{
					g.drawImage(gm.rightKeyImg, 0,
							GameCanvas.instance.screenHeight - gm.leftKeyImg.getHeight(),
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(gm.leftKeyImg, 
							GameCanvas.instance.screenWidth - gm.leftKeyImg.getWidth(),
							GameCanvas.instance.screenHeight - gm.leftKeyImg.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(gm.leftKeyImg, 0,
							GameCanvas.instance.screenHeight - gm.leftKeyImg.getHeight(),
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(gm.rightKeyImg,
							GameCanvas.instance.screenWidth - gm.leftKeyImg.getWidth(),
							GameCanvas.instance.screenHeight - gm.leftKeyImg.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Loads the title assets in order and updates the loading bar's progress at 10, 30, 50 and
	 * 100. It ends in state 2 when a movie loaded and in state 3 otherwise, then drops the bar.
	 */
	public final void loadResources() {
		
		GameMenu gm = this;

		// With caching off, the image cache is cleared before and after loading.
		if (GameConfig.notCaching) {
			ImageLoader.clearCache( );
		}

		GameData.bgmPath = null;
		// 加载存档数据
		ShopScreen.loadState();

		if (GameConfig.useStart && gm.movieAnim == null) {
			gm.movieAnim = new Animation();
			gm.movieAnim.load("/movie/movie.av", "/movie/pics",0);
			gm.movieAnim.setPosition(GameCanvas.instance.screenWidth / 2,
					GameCanvas.instance.screenHeight / 2);
		}

		gm.titleImg = ImageLoader.load("/movie/titlesl01.png",
				0);
		// loadingBar must be non-null here, which start() ensures.
		gm.loadingBar.progress = 10;

		gm.background = ImageLoader.load("/movie/menuback.jpg", 0);
		if (gm.background == null) {
			gm.background = ImageLoader.load("/movie/menuback.png",
					0);
		}

		arrowImg = ImageLoader.load("/sys/ui14.png", 0);

		gm.loadingBar.progress = 30;
		// story.txt gives both the music path and the story section; the story is wrapped to the
		// screen width minus 40 and the raw text is then dropped.
		String str = TextUtil.readText("/data/story.txt");
		GameData.bgmPath = TextUtil.getString(str, "startMusic");
		gm.storyText = TextUtil.sectionOf(str, "startStory:", "startStoryEnd");
		gm.storyLines = TextUtil.wrap(gm.storyText, "\r\n",
				GameCanvas.instance.screenWidth - 40);
		gm.storyText = null;

		gm.loadingBar.progress = 50;
		// Music starts only for a non-empty path, playing at the configured volume.
		if (GameData.bgmPath != null && !GameData.bgmPath.equals("")) {
			Main.instance.playMusic(GameData.bgmPath, -1, GameConfig.defaultVolume);
		}

		gm.loadingBar.progress = 100;

		if (GameConfig.notCaching) {
			ImageLoader.clearCache();
		}
		
		if (movieAnim != null) {
			state = 2;
		} else {
			state = 3;
		}

		gm.loadingBar = null;
	}

	/**
	 * Shows the current item at the top of the sub screens: its title frame when the image exists,
	 * otherwise its label in yellow text.
	 */
	private void drawSelectedItem(Graphics g) {
		if (titleImg != null) {
			TextUtil.drawImageFrame(g, titleImg, titleImg.getWidth(),
					titleImg.getHeight() / 9, menuIndex,
					GameCanvas.instance.getWidth() / 2 - 20, 7,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			TextUtil.drawText(g, menuItems[menuIndex],
					GameCanvas.instance.getWidth() / 2 - 20, 7,
					0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Ten shared flower animations with their own per-flower speeds; clearFlowers resets them so
	 * the next call builds a fresh set.
	 */
	private static Animation[] floatingFlowers;
	private static byte maxSpeedX = 2;
	private static byte maxSpeedY = 3;
	private static byte[] _speedX;
	private static byte[] _speedY;

	/**
	 * The first call after a reset only sets up the flowers and draws nothing. hideWidth and
	 * hideHeight are used as a modulus, so they must be non-zero.
	 */
	public static void drawFlowers(Graphics g, int drawWidth,
			int drawHeight, int hideWidth, int hideHeight) {

		// 初始化飘花动画
		if (floatingFlowers == null) {
			floatingFlowers = new Animation[10];
			_speedX = new byte[10];
			_speedY = new byte[10];

			for (int i = 0; i < floatingFlowers.length; ++i) {
				floatingFlowers[i] = new Animation();
				floatingFlowers[i].load("/movie/piaohua.av", 1);
				byte flowerAction = (byte) Math.abs(GameCanvas.random
								.nextInt() % floatingFlowers[i]
						.actionCount());
				floatingFlowers[i].setAction(flowerAction);
				// The start x is hideWidth minus a value in 0..hideWidth-1; for 240 that gives
				// 1..240. The start y works the same way.
				floatingFlowers[i].posX = (short) (hideWidth
						+ 0 - Math.abs(GameCanvas.random
						.nextInt()
						% hideWidth));
				floatingFlowers[i].posY = (short) (hideHeight
						+ 0 - Math.abs(GameCanvas.random
						.nextInt()
						% hideHeight));

				// Horizontal drift comes from randomInRange with bounds of plus and minus 2;
				// vertical speed uses bounds of 1 and 3.
				_speedX[i] = (byte) UiRenderer
						.randomInRange(-maxSpeedX, maxSpeedX);

				_speedY[i] = (byte) UiRenderer
						.randomInRange(1, maxSpeedY);
			}
		}
		// 显示花
		else {
			for (int i = 0; i < floatingFlowers.length; ++i) {
				floatingFlowers[i].paint(g);

				// Each flower's frame changes every third canvas frame, but it moves by its speed
				// on every call.
				if( GameCanvas.instance.frameCount%3 == 0 ){
					floatingFlowers[i].nextFrame(true);
				}

				floatingFlowers[i].posX += _speedX[i];
				floatingFlowers[i].posY += _speedY[i];

				// A flower that leaves the area by more than 10 px is recycled: it gets a new x, a
				// y between -10 and -1 just above the top, and new speeds.
				if ((floatingFlowers[i].posX < -10)
						|| (floatingFlowers[i].posX > (hideWidth + 10))
						|| (floatingFlowers[i].posY > (hideHeight + 10))) {
					floatingFlowers[i].posX = (short) (hideWidth
							+ 0 - Math.abs(GameCanvas.random
							.nextInt()
							% hideWidth));
					floatingFlowers[i].posY = (short) (0
							+ Math.abs(GameCanvas.random.nextInt() % 10) - 10);

					_speedX[i] = (byte) UiRenderer
							.randomInRange(-maxSpeedX, maxSpeedX);

					_speedY[i] = (byte) UiRenderer
							.randomInRange(1, maxSpeedY);
				}
			}
		}
	}

	public static void clearFlowers() {
		floatingFlowers = null;
		_speedX = null;
		_speedY = null;
	}

	/**
	 * One entry per visible volume bar: the current height and the height it is moving toward,
	 * both in 0..59.
	 */
	static short[] barHeights;
	static short[] barTargets;

	/**
	 * Draws a grid of 15 rows and 20 columns of dark dashes, 7 px apart and centred in 140 px,
	 * then one white bar for every 5 volume points. For example, 35 gives 7 bars and 100 fills all
	 * 20 columns.
	 */
	public static void drawVolumeBar(Graphics g, int volume) {
		UiRenderer.loadNumberImages(1);

		// With music switched off, both the drawn value and the stored default are forced to 0.
		if( !GameConfig.playMusic ){
			GameConfig.defaultVolume = 0;
			volume = 0;
		}
		
		g.setColor(0);
		int x = (GameCanvas.instance.screenWidth - 140) / 2;
		int y = (GameCanvas.instance.screenHeight - 60) / 2 - 10;
		for(int i=0;i<15;++i)
		{
			int hh = i*4;
			for(int j=0;j<20;++j)
			{
				g.fillRect(x+j*7, y + hh, 5, 2);
			}
		}

		// 振波杆
		int count = volume / 5;

		// The arrays keep their length equal to count: a lower volume copies off the tail, or
		// nulls both at 0, and a higher one appends the missing bars.
		if (barHeights != null && barTargets != null) {
			if (count < barHeights.length && count < barTargets.length) {
				// 音量变小时截短数组
				if (count == 0) {
					barHeights = null;
					barTargets = null;
				} else {
					short[] heights = new short[count];
					System.arraycopy(barHeights, 0, heights, 0, count);
					barHeights = heights;
					short[] targets = new short[count];
					System.arraycopy(barTargets, 0, targets, 0, count);
					barTargets = targets;
				}
			} else {
				// An equal count also takes this branch, where barsToAdd comes out as 0.
				int barsToAdd = count;
				// 如果不为空,增量增加
				if (barTargets != null) {
					barsToAdd -= barTargets.length;
				}

				for (int i = 0; i < barsToAdd; ++i) {
					barHeights = TextUtil.append(barHeights, 0);
					barTargets = TextUtil.append(barTargets,
							Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			}
		} else {
			// Each new bar starts at height 0 with a random target below 60.
			for (int i = 0; i < count; ++i) {
				barHeights = TextUtil.append(barHeights, 0);
				barTargets = TextUtil.append(barTargets, Math.abs(GameCanvas.random.nextInt()) % 60);
			}
		}

		for (int i = 0; barHeights != null && barTargets != null
				&& i < barHeights.length && i < barTargets.length; ++i) {
			// Bars rise 4 px a frame and fall 1 px a frame; on reaching its target, each bar picks
			// a new random target.
			if (barHeights[i] < barTargets[i]) {
				barHeights[i] += 4;
				if (barHeights[i] >= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCanvas.random
							.nextInt()) % 60);
				}
			} else {
				barHeights[i] -= 1;
				if (barHeights[i] <= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCanvas.random
							.nextInt()) % 60);
				}
			}

			// Bars grow upward from the grid's bottom line, 58 px below y.
			int hh = (y + 60) - 2;
			hh -= barHeights[i];
			g.setColor(0xffffff);
			g.fillRect(x + i * 7, hh, 5, barHeights[i]);

		}

		String str;

		g.setColor(0);
		int gridRight = x + 140;

		// 音量调节标题,右侧两个箭头之间显示数值
		str = "音量调节";

		int gap = 5;
		y = y + 60 + 10;
		TextUtil.drawText(g, str, x + gap + 2, y,
				0x9bfeff,
				0x000591, Graphics.TOP | Graphics.LEFT);
		// The volume number is centred between the end of the label plus 14 px and the grid's
		// right edge, with the arrows around it.
		int labelEnd = x + TextUtil.font.stringWidth(str) + 14;
		int numberX = labelEnd + (gridRight - labelEnd) / 2;
		if (arrowImg != null) {
			TextUtil.drawImageFrame(g, arrowImg, arrowImg.getWidth() / 4,
					arrowImg.getHeight(), 2,
					labelEnd - GameCanvas.instance.arrowOffset, y,
					Graphics.TOP | Graphics.LEFT);
			TextUtil.drawImageFrame(g, arrowImg, arrowImg.getWidth() / 4,
					arrowImg.getHeight(), 3, gridRight
							+ GameCanvas.instance.arrowOffset, y,
					Graphics.TOP | Graphics.RIGHT);
		}else{
			arrowImg = ImageLoader.load("/sys/ui14.png", 0);
		}

		TextUtil.drawNumber(g, volume, numberX,
				y + (arrowImg.getHeight()-UiRenderer.digitHeight1) / 2,
				UiRenderer.numberImage1, UiRenderer.digitWidth1,
				UiRenderer.digitHeight1, Graphics.TOP
						| Graphics.HCENTER);
	}

	/**
	 * Steps the volume by 5 within 0..100. Reaching 0 stops the music and turns it off; raising it
	 * from off turns it back on and replays the start music at the new level.
	 */
	public static void adjustVolume(int key) {
		if (key == Canvas.LEFT) {
			GameConfig.defaultVolume -= 5;
			if (GameConfig.defaultVolume < 0) {
				GameConfig.defaultVolume = 0;
			}
			
			// The early return skips setVolume, because the player was just stopped.
			if( GameConfig.defaultVolume == 0 ){
				GameConfig.playMusic = false;
				Main.instance.stopMusic();
				return;
			}

			if( Main.musicPlayer != null ){
				// 设置新的音量
				Main.musicPlayer.setVolume( GameConfig.defaultVolume );
			}
		} else if (key == Canvas.RIGHT) {
			GameConfig.defaultVolume += 5;
			if (GameConfig.defaultVolume > 100) {
				GameConfig.defaultVolume = 100;
			}
			
			if( GameConfig.defaultVolume > 0 ){
				// For example, going from 0 to 5 takes this path: playMusic was cleared at 0, so
				// the music restarts instead of only changing volume.
				if( !GameConfig.playMusic ){
					GameConfig.playMusic = true;
					Main.instance.playMusic(GameData.bgmPath, -1, GameConfig.defaultVolume);
				}else{
					if( Main.musicPlayer != null ){
						// 设置新的音量
						Main.musicPlayer.setVolume( GameConfig.defaultVolume );
					}
				}
			}
		}
	}

	/**
	 * Stops the game thread and drops the title menu, then asks the platform to open the URL and
	 * ends the MIDlet in every case; a null URL just ends the app.
	 */
	private static void openUrl(String url) {
		Main.instance.stopThread();
		
		GameCanvas.instance.titleMenu = null;
		try {
			if( url != null ){
				Main.instance.platformRequest(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// destroyApp is tried even if platformRequest threw, since that exception is caught first.
		try {
			Main.instance.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}
}
