import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Draws the battle menu's combo screens and handles the commands of the combo-name form.
 */
public final class BattleMenu
  implements CommandListener
{
  static byte menuMode;
  boolean visible;
  static byte state;
  ItemList[] itemLists;
  byte tabIndex;
  Equipment equipment;
  byte itemIndex;
  ItemList bagList;
  ItemList equipList;
  byte[] slotFlags;
  static byte pageIndex;
  String[] labels;
  ScrollBar scrollBar;
  static BattleUnit[] heroes;
  static byte heroIndex;
  static Image backgroundImage;
  boolean reverseEnhanceMode;
  private int tick = 0;
  private Image panelImage;
  private int rowSpacing;
  private int gridX;
  private int centerX;
  private int iconY;
  private int panelWidth;
  private int panelHeight;
  private static Image backdrop;
  private static Image barImage4;
  private static Image borderImage;
  private Image leftArrow;
  private Image arrowImage;
  private Image dotImage;
  static Image cornerImage;
  int animFrame;
  static Image barImage;
  static short[] barHeights;
  static Animation[] barEffects;
  static ScrollBar activeMain;
  static byte comboIndex;
  static byte moveIndex;
  private TextField inputField;
  private Form nameForm;
  private Alert alertBox;
  private Image headerImage3;
  private Image headerBar;
  private Image rowIcon;
  private Image primaryIcon;
  private Image secondaryIcon;
  private Image lockImage;
  ItemList helpPanel;
  private static Image frameTiles;
  private static Image frameArrows;
  private static Image frameExtra;
  
  private void drawSkillDetail(Graphics g0, BattleUnit player)
  {
    drawBanner(g0, 1);
    if (BattleMenu.state == 20)
    {
      drawHeroHeader(g0, player, 1);
      if (!GameCanvas.instance.dialogShown) {
        UiRenderer.drawMenuBar(g0, (byte)0);
      }
    }
    else
    {
      drawHeroHeader(g0, player, 0);
    }
    g0.drawImage(this.headerImage3, GameCanvas.instance.screenWidth - 4, 6, 24);
    int headerY = 57;
    int headerWidth = 200;
    int extraGap = 0;
    int nameOffset = 15;
    if (GameCanvas.instance.screenWidth == 360)
    {
      headerY = 67;
      headerWidth = 260;
      extraGap = 6;
      nameOffset = 13;
    }
    // Subtraction binds before the shift: a 240-wide screen gives (240 - 200) >> 1 = 20, and a
    // 360-wide one gives (360 - 260) >> 1 = 50.
    int headerX = GameCanvas.instance.screenWidth - headerWidth >> 1;
    if (GameCanvas.instance.screenWidth != 320)
    {
      drawHeaderBar(g0, headerX, headerY, headerWidth);
      TextUtil.drawOutlinedString(g0, player.combos[comboIndex].name, headerX + 18, headerY - 1 + nameOffset, 16776960, 16711680, 36);
      TextUtil.drawNumber(g0, comboIndex + 1, headerX + 27, headerY + 16, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 24);
      // separator glyph between the combo index and the combo count
      TextUtil.drawImageFrame(g0, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 10, headerX + 29, headerY + 16, 20);
      TextUtil.drawNumber(g0, player.combos.length, headerX + UiRenderer.digitWidth1 + 31, headerY + 16, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 20);
      if ((!this.reverseEnhanceMode) && (!GameCanvas.instance.dialogShown) && (player.combos[comboIndex].isSet()))
      {
        g0.drawImage(this.lockImage, headerX + this.headerBar.getWidth() - 1, headerY - 4 + nameOffset, 40);
        if (GameConfig.touchScreen) {
          // The lock image is anchored bottom-right, so the touch rectangle starts one image width
          // left of and one image height above the anchor point.
          UiRenderer.key0Rect = new int[] { headerX + this.headerBar.getWidth() - 1 - this.lockImage.getWidth(), headerY - 4 + nameOffset - this.lockImage.getHeight(), this.lockImage.getWidth(), this.lockImage.getHeight() };
        }
      }
    }
    else
    {
      headerX = 20;
      headerY = 55;
      extraGap = 13;
      TextUtil.drawOutlinedString(g0, player.combos[comboIndex].name, 20, 63, 16776960, 16711680, 36);
      // This y is the lock image's top from the 320-wide branch plus its height, so the combo
      // counter lines up with the lock image's bottom edge.
      TextUtil.drawNumber(g0, comboIndex + 1, 245, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 40);
      TextUtil.drawImageFrame(g0, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 10, 248, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, 36);
      TextUtil.drawNumber(g0, player.combos.length, 248 + UiRenderer.digitWidth1 + 3, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + this.lockImage.getHeight() + 5, UiRenderer.numberImage1, UiRenderer.digitWidth1, UiRenderer.digitHeight1, 36);
      if ((!this.reverseEnhanceMode) && (!GameCanvas.instance.dialogShown) && (player.combos[comboIndex].isSet()))
      {
        g0.drawImage(this.dotImage, 18, 72, 20);
        g0.drawImage(this.primaryIcon, 18, 68, 20);
        TextUtil.drawNumber(g0, player.combos[comboIndex].getPrimaryValue(player), 20 + this.primaryIcon.getWidth() + 5, 55 + this.primaryIcon.getHeight() - this.primaryIcon.getHeight() / 2 + 13, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
        g0.drawImage(this.dotImage, 20, 55 + this.primaryIcon.getHeight() + 26, 20);
        g0.drawImage(this.secondaryIcon, 20, 55 + this.primaryIcon.getHeight() + 26, 20);
        TextUtil.drawNumber(g0, player.combos[comboIndex].getSecondaryValue(player), 20 + this.secondaryIcon.getWidth() + 11, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 2 + 26, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
        g0.drawImage(this.lockImage, GameCanvas.instance.screenWidth / 2, 55 + this.primaryIcon.getHeight() + this.secondaryIcon.getHeight() / 2 + 39 + 5, 17);
      }
    }
    int textCenterX = GameCanvas.instance.screenWidth >> 1;
    int viewHeight = 85;
    int rowY = headerY + UiRenderer.digitHeight1 + 42 + extraGap + 10;
    // Addition binds before the shift, so the view is inset by headerX + 27 on both sides: a width
    // of 240 with headerX 20 leaves 240 - 94 = 146.
    int viewWidth = GameCanvas.instance.screenWidth - (headerX + 27 << 1);
    if (GameCanvas.instance.screenWidth == 320)
    {
      textCenterX = 240;
      viewHeight = 80;
      if (player.combos.length > 1)
      {
        TextUtil.drawImageFrame(g0, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 2, 170 - GameCanvas.instance.arrowOffset, 90, 20);
        TextUtil.drawImageFrame(g0, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 3, GameCanvas.instance.screenWidth - 10 + GameCanvas.instance.arrowOffset, 90, 24);
      }
      rowY = 90;
    }
    else if (player.combos.length > 1)
    {
      TextUtil.drawImageFrame(g0, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 2, headerX + 27 - GameCanvas.instance.arrowOffset, rowY, 10);
      TextUtil.drawImageFrame(g0, this.arrowImage, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 3, GameCanvas.instance.screenWidth - headerX - 27 + GameCanvas.instance.arrowOffset, rowY, 6);
    }
    if (!player.combos[comboIndex].isSet())
    {
      TextUtil.drawOutlinedString(g0, "尚未设置", textCenterX, rowY, 16777215, 0, 17);
    }
    else
    {
      // Clips the details to the view box. The full-screen clip must be restored afterwards, or
      // later drawing would be cut off.
      g0.setClip(headerX + 27, rowY - viewHeight / 2, viewWidth, viewHeight);
      drawHeroDetails(g0, player, textCenterX, rowY + viewHeight / 2 - 10, headerX + 35);
      g0.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }
    // The 320-wide layout draws these two values at the top left instead, in the branch above.
    if ((GameCanvas.instance.screenWidth != 320) && (!this.reverseEnhanceMode) && (!GameCanvas.instance.dialogShown) && (player.combos[comboIndex].isSet()))
    {
      g0.drawImage(this.dotImage, GameCanvas.instance.screenWidth / 2 - 119, rowY + viewHeight / 2 + 2 + extraGap, 20);
      g0.drawImage(this.primaryIcon, GameCanvas.instance.screenWidth / 2 - 116, rowY + viewHeight / 2 + 2 + extraGap, 20);
      TextUtil.drawNumber(g0, player.combos[comboIndex].getPrimaryValue(player), GameCanvas.instance.screenWidth / 2 - 113 + this.primaryIcon.getWidth(), rowY + viewHeight / 2 + 2 + this.primaryIcon.getHeight() - this.primaryIcon.getHeight() / 2 + extraGap, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
      g0.drawImage(this.dotImage, GameCanvas.instance.screenWidth / 2, rowY + viewHeight / 2 + 2 + extraGap, 20);
      g0.drawImage(this.secondaryIcon, GameCanvas.instance.screenWidth / 2 + 4, rowY + viewHeight / 2 + 2 + extraGap, 20);
      TextUtil.drawNumber(g0, player.combos[comboIndex].getSecondaryValue(player), GameCanvas.instance.screenWidth / 2 + this.secondaryIcon.getWidth() + 11, rowY + viewHeight / 2 + this.secondaryIcon.getHeight() / 2 + 2 + extraGap, UiRenderer.numberImage7, UiRenderer.digitWidth7, UiRenderer.digitHeight7, 6);
    }
    this.iconY = rowY + viewHeight / 2 + this.dotImage.getHeight() + 4 + (extraGap << 1);
    this.panelWidth = 210;
    this.panelHeight = 96;
    int rowGap = 2;
    if (GameCanvas.instance.screenHeight == 360)
    {
      this.panelWidth = 280;
      this.panelHeight = 106;
      rowGap = 4;
    }
    else if (GameCanvas.instance.screenHeight == 240)
    {
      this.iconY = 137;
      this.panelWidth = 243;
      this.panelHeight = 72;
    }
    this.centerX = GameCanvas.instance.screenWidth - this.panelWidth >> 1;
    drawPanel(g0, this.centerX, this.iconY, this.panelWidth, this.panelHeight, 2);
    byte moveCount = player.combos[comboIndex].moveCount;
    byte visibleRows = 2;
    byte firstRow = 0;
    if (2 > moveCount) {
      visibleRows = moveCount;
    }
    if (moveIndex < 0) {
      firstRow = moveIndex;
    }
    // Scrolls just enough to keep the cursor on the last visible row: with 5 moves and moveIndex
    // 3, firstRow becomes 2 and rows 2 and 3 are shown.
    if (moveIndex > firstRow + visibleRows - 1) {
      firstRow = (byte)(moveIndex - visibleRows + 1);
    }
    int listY = this.iconY + extraGap + 21;
    int cursorX = this.centerX + 10;
    int cursorWidth = this.panelWidth - 27;
    int listWidth = this.rowIcon.getWidth() + 5 + 14 + 120;
    int iconX;
    int textX = (iconX = this.centerX + (this.panelWidth - listWidth >> 1)) + this.rowIcon.getWidth() + 5 + 14;
    for (byte row = firstRow; (row < moveCount) && (row < firstRow + visibleRows); row++)
    {
      // Each row advances by rowGap + 30 px; 240-high screens use 25 px and move the list up 22
      // px.
      int y = listY + (row - firstRow) * (rowGap + 30);
      if (GameCanvas.instance.screenHeight == 240) {
        y = listY + (row - firstRow) * (rowGap + 25) - 22;
      }
      // rowIcon holds 4 frames stacked vertically, and the row number picks the frame.
      TextUtil.drawImageFrame(g0, this.rowIcon, this.rowIcon.getWidth(), this.rowIcon.getHeight() / 4, row, iconX, y + 5, 20);
      g0.setColor(0);
      g0.fillRoundRect(textX - 10, y, 120, TextUtil.lineHeight, 1, 1);
      g0.setColor(16776984);
      String s0 = "按确定设置招式";
      if ((player.combos[comboIndex].moves != null) && (player.combos[comboIndex].moves[row] > 0)) {
        s0 = Skill.getName(player.combos[comboIndex].moves[row]);
      }
      // Names wider than the 120 px slot scroll inside a clip instead of overflowing.
      if (TextUtil.font.stringWidth(s0) > 120)
      {
        g0.setClip(textX - 10, y, 120, TextUtil.lineHeight);
        UiRenderer.drawScrollingText(g0, s0, textX - 10, y, 120, TextUtil.lineHeight, 8, row + 1, 16776984);
        g0.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      }
      else
      {
        g0.drawString(s0, textX - 10, y, 20);
      }
      if ((moveIndex == row) && (!this.reverseEnhanceMode) && (!GameCanvas.instance.dialogShown)) {
        drawDefaultCorners(g0, cursorX, y - 4, cursorWidth, TextUtil.lineHeight + 4, true, false);
      }
    }
    // Only reached with more than 2 moves, so moveCount - 1 is at least 2. With 5 moves and
    // moveIndex 3 the thumb size is 2*100/5 = 40 and its position 3*100/4 = 75.
    if (moveCount > visibleRows) {
      UiRenderer.drawProgressBar(g0, this.centerX + this.panelWidth - 20, this.iconY + 10, this.panelHeight - 20, ItemList.barTrackImage, ItemList.barThumbImage, visibleRows * 100 / moveCount, moveIndex * 100 / (moveCount - 1), 3);
    }
    if (BattleMenu.state == 21)
    {
      int boxWidth = GameCanvas.instance.screenWidth - 48;
      int boxHeight = GameCanvas.instance.screenHeight - 120;
      drawPanel(g0, 24, 60, boxWidth, boxHeight, 3);
      UiRenderer.drawDivider(g0, (byte)0, (byte)1, 23, boxHeight + 60 - 2, boxWidth);
      this.helpPanel.setItemSize(boxWidth - 40, TextUtil.lineHeight + 2);
      this.helpPanel.setBounds(44, 67, boxWidth - 40 + 2, (boxHeight << 1) / 3);
      this.helpPanel.paint(g0);
      // The description box is built only while activeMain is null and then reused, so whatever
      // changes the selection must clear it before the text will refresh.
      if (activeMain == null)
      {
        activeMain = new ScrollBar();
        activeMain.setPosition(51, 60 + (boxHeight << 1) / 3 + 5);
        activeMain.setSize(boxWidth - 40 - 14, boxHeight / 3 - 10);
        if (BattleMenu.state == 20) {
          player.combos[comboIndex].describe(activeMain, player, false);
        } else if (BattleMenu.state == 21) {
          Skill.describe(activeMain, player, this.helpPanel.getSelectedId());
        }
        // Clamps the view to the text height so short text is not shown with empty space below it.
        if (activeMain.getContentHeight() < activeMain.visibleHeight) {
          activeMain.visibleHeight = activeMain.getContentHeight();
        }
      }
      if (activeMain != null) {
        activeMain.paint(g0, 0);
      }
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>键或点击其标识切换人物，左右或4、6键翻页查看其它连技，上下或2、8键选择招式</>");
    String tip = buf.toString();
    // While the guide is showing, its tip replaces the default help text.
    if (GameCanvas.instance.game.guide.showing) {
      tip = GameCanvas.instance.game.guide.tipText;
    }
    drawTipBox(g0, tip, 0, 0, 0, 0, false);
  }
  
  public final void loadSkills()
  {
    if (this.helpPanel == null)
    {
      this.helpPanel = new ItemList();
      this.helpPanel.displayMode = 1;
    }
    else
    {
      this.helpPanel.clearItems();
    }
    // The null check sits in the loop condition, so a hero with no equipment simply adds nothing.
    for (short x = 0; (BattleMenu.heroes[BattleMenu.heroIndex].equipment != null) && (x < BattleMenu.heroes[BattleMenu.heroIndex].equipment.length); x++)
    {
      // Only equipped entries with a level above 0 whose skill effect starts with 1 are listed.
      if ((BattleMenu.heroes[BattleMenu.heroIndex].equipment[x].level > 0) && (Skill.getEffect(BattleMenu.heroes[BattleMenu.heroIndex].equipment[x].skillId)[0] == 1)) {
        this.helpPanel.addItem(Skill.getName(BattleMenu.heroes[BattleMenu.heroIndex].equipment[x].skillId), null, 0, 0, 0, BattleMenu.heroes[BattleMenu.heroIndex].equipment[x].skillId, BattleMenu.heroes[BattleMenu.heroIndex].equipment[x].level, 3618615);
      }
    }
    // With no entries the selection is left as it was.
    if (this.helpPanel.getItemCount() > 0) {
      this.helpPanel.selectedIndex = 0;
    }
  }
  
  public final void showNameInput()
  {
    // The form is built once and reused, so the field keeps the last text entered. Input is
    // limited to 5 characters with no constraints.
    if (this.nameForm == null)
    {
      this.nameForm = new Form("输入连技名称");
      this.inputField = new TextField("可输入5位:", "", 5, 0);
      this.nameForm.append(this.inputField);
      this.nameForm.addCommand(new Command("确定", 4, 1));
      this.nameForm.addCommand(new Command("返回", 2, 1));
      this.nameForm.setCommandListener(this);
    }
    Main.display.setCurrent(this.nameForm);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    String s = c.getLabel();
    // The labels compared here must match the ones given to the commands in showNameInput, since
    // commands are told apart by label only.
    if (s.equals("确定"))
    {
      // Empty or null input does nothing and leaves the form showing.
      if ((inputField.getString() != null) && (!inputField.getString().equals("")))
      {
        String s1 = this.inputField.getString();
        boolean flag = true;
        // The new name is checked against every combo of every hero, including the one being
        // renamed, so entering its current name again is also refused.
        for (byte byte0 = 0; byte0 < BattleMenu.heroes.length; byte0 = (byte)(byte0 + 1)) {
          for (byte byte1 = 0; (BattleMenu.heroes[byte0].combos != null) && (byte1 < BattleMenu.heroes[byte0].combos.length); byte1 = (byte)(byte1 + 1))
          {
            String s2 = BattleMenu.heroes[byte0].combos[byte1].name;
            if (s1.equals(s2)) {
              flag = false;
            }
          }
        }
        // A duplicate shows the alert for 1.5 s; an Alert set alone returns to the previous
        // screen, the name form, so the player can edit and retry.
        if (!flag)
        {
          this.alertBox = new Alert("提示", null, null, AlertType.INFO);
          this.alertBox.setString("名字也存在");
          this.alertBox.setTimeout(1500);
          Main.display.setCurrent(this.alertBox);
          return;
        }
        BattleMenu.heroes[BattleMenu.heroIndex].combos[comboIndex].name = this.inputField.getString();
        Main.display.setCurrent(GameCanvas.instance);
      }
    }
    else if (s.equals("返回")) {
      Main.display.setCurrent(GameCanvas.instance);
    }
  }
  
  public static void drawPanel(Graphics g, int i, int j, int k, int l, int m)
  {
    drawFrame(g, i, j, k, l, m, null);
  }
  
  // Draws a tiled frame; styles 2-4 use the shared frame tiles, style 3 adds side ornaments
  public static void drawFrame(Graphics g, int i, int j, int k, int l, int m, Image image)
  {
    // Style 1 enlarges the box by 5 px on each side, but only styles 2-4 draw tiles.
    if (m == 1)
    {
      i -= 5;
      j -= 5;
      k += 10;
      l += 10;
    }
    if (GameConfig.debug)
    {
      g.setColor(16711680);
      g.drawRect(i, j, k, l);
    }
    // The tile sheets load lazily and are shared by all frames; releaseImages clears them, so the
    // next styled frame loads them again.
    if ((m != 1) && ((m == 2) || (m == 3) || (m == 4)) && (BattleMenu.frameTiles == null))
    {
      BattleMenu.frameTiles = ImageLoader.load("/sys/ui01.png", 0);
      BattleMenu.frameArrows = ImageLoader.load("/sys/ui02.png", 0);
    }
    Image image1 = null;
    if ((m != 1) && ((m == 2) || (m == 3) || (m == 4))) {
      image1 = BattleMenu.frameTiles;
    }
    if (image1 != null)
    {
      // The sheet is a 3x3 grid in row-major order: 0-2 top row, 3-5 middle, 6-8 bottom, with 4
      // the fill. A 48x48 sheet gives 16 px tiles.
      int tileWidth = image1.getWidth() / 3;
      int tileHeight = image1.getHeight() / 3;
      g.setClip(i + tileWidth, j + tileHeight, k - tileWidth * 2, l - tileHeight * 2);
      // The loops run with <= and can overshoot. For a 100 px box with 16 px tiles, dx goes 0..64,
      // and the clip trims the last of the 5 tiles to the 68 px interior.
      for (int dx = 0; dx <= k - tileWidth * 2; dx += tileWidth) {
        for (int dy = 0; dy <= l - tileHeight * 2; dy += tileHeight) {
          TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 4, i + tileWidth + dx, j + tileHeight + dy, 20);
        }
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      g.setClip(i + tileWidth, j, k - tileWidth * 2, l);
      for (int dx = 0; dx <= k - tileWidth * 2; dx += tileWidth)
      {
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 1, i + tileWidth + dx, j, 20);
        // The bottom and right pieces are anchored by their bottom or right edge at j + l or i +
        // k, so the frame ends exactly at the box edge.
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 7, i + tileWidth + dx, j + l, 36);
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // Style 4 leaves the side edges unclipped, so their last tile may run past the corners.
      if (m != 4) {
        g.setClip(i, j + tileHeight, k, l - tileHeight * 2);
      }
      for (int dy = 0; dy <= l - tileHeight * 2; dy += tileHeight)
      {
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 3, i, j + tileHeight + dy, 20);
        TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 5, i + k, j + tileHeight + dy, 24);
      }
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // Corners are drawn last so they cover the edge tiles' ends.
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 0, i, j, 20);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 2, i + k, j, 24);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 6, i, j + l, 36);
      TextUtil.drawImageFrame(g, image1, tileWidth, tileHeight, 8, i + k, j + l, 40);
      if (m == 3)
      {
        TextUtil.drawImageFrame(g, BattleMenu.frameArrows, BattleMenu.frameArrows.getWidth() / 2, BattleMenu.frameArrows.getHeight(), 0, i - 12, j + l + 5, 36);
        TextUtil.drawImageFrame(g, BattleMenu.frameArrows, BattleMenu.frameArrows.getWidth() / 2, BattleMenu.frameArrows.getHeight(), 1, i + k + 12, j + l + 5, 40);
      }
    }
  }
  
  /**
   * Drops the cached images so they can be reclaimed; lazy loaders such as drawFrame's load them
   * again on next use.
   */
  public static void releaseImages()
  {
    BattleMenu.backgroundImage = null;
    UiRenderer.titleImage = null;
    UiRenderer.drawPanelImage = null;
    Task.iconImage = null;
    GameMenu.menuImage = null;
    BattleMenu.barImage = null;
    BattleMenu.barEffects = null;
    SpriteCache.sprites = null;
    BattleMenu.frameExtra = null;
    BattleMenu.frameArrows = null;
    BattleMenu.frameTiles = null;
    BattleMenu.borderImage = null;
    BattleMenu.barImage4 = null;
    BattleMenu.backdrop = null;
    BattleMenu.frameExtra = null;
    BattleMenu.frameArrows = null;
    BattleMenu.frameTiles = null;
    UiRenderer.topBorderImage = null;
    UiRenderer.bottomBorderImage = null;
    UiRenderer.buttonLeftImage = null;
    UiRenderer.buttonRightImage = null;
    UiRenderer.sideBorderImage = null;
  }
}
