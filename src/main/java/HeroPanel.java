import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroPanel
  implements CommandListener
{
  static byte mode;
  boolean active;
  static byte focus;
  private int panelWidth;
  byte selectedIndex;
  PanelMenu menu;
  ItemList equipList;
  ItemList bagList;
  byte[] byteBuffer;
  static Hero[] heroes;
  static byte columns = 2;
  MenuButton[] buttons;
  private Image barImage2;
  private Image portraitImage;
  private Image dragonFrame;
  private int badgeHeight;
  private int barWidth;
  private int barFrameHeight;
  private int rowSpacing;
  private int gridY;
  private Image backdrop;
  private static Image sharedImage;
  private Image headerBg;
  static byte detailIndex;
  static Image highlightImage;
  static Image buttonImage;
  private Image[] btnIdleImages;
  static String[] helpLines;
  static short[] valueTable;
  static byte actionIndex;
  private byte repeatCount;
  private short[][][] mapTiles;
  private byte idleStage;
  private short frameTick;
  private short[][][] effectSteps;
  private Animation[] effects;
  private byte effectIndex;
  private short effectTick;
  private boolean animating;
  private long startTime;
  private Image iconImage2;
  private Image selectedMark;
  static byte renderMode;
  private static Image headerImage2;

  public final void startSkill(Hero paramBu)
  {
    // Skills whose effect type is 3 play nothing here, and the previous animation state is left
    // untouched.
    if (Skill.getEffect(paramBu.equipment[detailIndex].skillId)[0] == 3) {
      return;
    }
    // The follow animation is created once per hero, and the draw offsets are zeroed only at that
    // point.
    if (paramBu.followTarget == null) {
      paramBu.followTarget = new Animation();
      paramBu.followTarget.loadFrames(paramBu.spriteName, "pics", 0);
      paramBu.followTarget.setFrame(0);
      paramBu.drawOffsetY = 0;
      paramBu.drawOffsetX = 0;
    }
    paramBu.dirty = true;
    this.animating = true;
    // Clears every step, effect and counter so nothing from an earlier skill carries into this
    // one.
    this.startTime = 0L;this.idleStage = (this.effectIndex = this.repeatCount = 0);this.frameTick = (this.effectTick = -1);this.effects = null;this.effectSteps = (this.mapTiles = (short[][][])null);
    String str1 = TextUtil.readText(new StringBuffer().append("/data/role").append(paramBu.group).append("act.txt").toString());
    if (mode == 3)
    {
      short[][] arrayOfShort = TextUtil.parseBlocks(str1, "skillSet:", "end", "=");
      short s2 = (short)paramBu.equipment[detailIndex].skillId;
      short s1;
      if ((s1 = StepUtil.findRowIndex(arrayOfShort, s2)) >= 0)
      {
        this.mapTiles = new short[1][][];
        for (byte b3 = 0; b3 < this.mapTiles.length; b3++)
        {
          // Column b3+1 of the matched skillSet row names the step block to load.
          this.mapTiles[b3] = TextUtil.parseBlocks(str1, new StringBuffer().append("step").append(arrayOfShort[s1][(b3 + 1)]).append(":").toString(), "end", "=");
        }
      }

      String str2 = null;
      short s3;
      if ((s3 = Skill.findIndex(s2)) >= 0) {
        str2 = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.descriptions[s3]).append(".txt").toString());
      }
      if (str2 != null)
      {
        if (this.effects == null)
        {
          String str3 = TextUtil.findValue(str2, "av");
          this.effects = new Animation[1];
          this.effects[0] = new Animation();
          this.effects[0].loadFrames(str3, "pics", 0);
        }
        this.effectSteps = new short[1][][];
        int total = 0;

        for (byte b4 = 0; b4 < this.effectSteps.length; b4++)
        {
          this.effectSteps[b4] = TextUtil.parseBlocks(str2, "step:", "end", "=");
          total += this.effectSteps[b4].length;
        }

        int b1 = 0;
        byte[] arrayOfByte;
        // When the effect's second byte is 0 the role steps are left at their own length and are
        // not repeated.
        if (((arrayOfByte = Skill.getEffect(s2)) != null) && (arrayOfByte.length >= 2) && (arrayOfByte[1] == 0))
          b1 = 1;

        // repeat the role steps so they last as long as the effect steps
        if ((b1 == 0) && (this.mapTiles != null) && (this.mapTiles[0] != null) && (this.mapTiles[0].length < total))
        {
          // repeatCount keeps the length of the unrepeated step list, taken before the list is
          // replaced.
          this.repeatCount = (byte)this.mapTiles[0].length;
          // Ceiling division so the repeated role steps cover every effect step. For example, 7
          // effect steps over 3 role steps gives 7/3 + 1 = 3 rounds, so 9 rows cycling rows 0, 1,
          // 2.
          int i = total / this.mapTiles[0].length + (total % this.mapTiles[0].length != 0 ? 1 : 0);
          short[][] arrayOfShort2 = new short[i * this.mapTiles[0].length][];
          for (short s4 = 0; s4 < arrayOfShort2.length; s4++)
          {
            arrayOfShort2[s4] = this.mapTiles[0][(s4 % this.mapTiles[0].length)];
          }
          this.mapTiles[0] = arrayOfShort2;
        }

      }

      return;
    }

    if (mode == 11)
    {
      // With skills counted, each skill appends its own role steps and effect. If no row matches,
      // mapTiles stays null and playSkill treats the role part as finished.
      if (paramBu.itemList[actionIndex].countSkills(paramBu) > 0)
      {
        short[][] arrayOfShort = TextUtil.parseBlocks(str1, "skillSet:", "end", "=");
        Skill[] arrayOfA;
        if ((arrayOfA = paramBu.itemList[actionIndex].getSkills(paramBu)) != null) {
          for (byte b2 = 0; b2 < arrayOfA.length; b2++)
          {
            short s1;
            if ((s1 = StepUtil.findRowIndex(arrayOfShort, arrayOfA[b2].skillId)) >= 0)
            {
              // Rows pointing at the default step id add no role steps.
              if (arrayOfShort[s1][1] != Hero.defaultStepId)
              {
                this.mapTiles = UiRenderer.appendShortLayer(this.mapTiles, TextUtil.parseBlocks(str1, new StringBuffer().append("step").append(arrayOfShort[s1][1]).append(":").toString(), "end", "="));
              }
              short s3;
              String str3;
              if (((s3 = Skill.findIndex(arrayOfA[b2].skillId)) >= 0) && ((str3 = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.descriptions[s3]).append(".txt").toString())) != null))
              {
                String str4 = TextUtil.findValue(str3, "av");
                Animation localAnimation;
                (localAnimation = new Animation()).loadFrames(str4, "pics", 0);
                this.effects = UiRenderer.appendAnimation(this.effects, localAnimation);
                this.effectSteps = UiRenderer.appendShortLayer(this.effectSteps, TextUtil.parseBlocks(str3, "step:", "end", "="));
              }
            }
          }
        }
        return;
      }
      // Otherwise the role uses the default step block, and each skill gets one effect slot in the
      // same order.
      this.mapTiles = new short[1][][];
      this.mapTiles[0] = TextUtil.parseBlocks(str1, new StringBuffer().append("step").append(Hero.defaultStepId).append(":").toString(), "end", "=");
      Skill[] arrayOfA;
      if ((arrayOfA = paramBu.itemList[actionIndex].getSkills(paramBu)) != null)
      {
        this.effects = new Animation[arrayOfA.length];
        this.effectSteps = new short[arrayOfA.length][][];
        int j = 0;
        for (byte b2 = 0; b2 < arrayOfA.length; b2++)
        {
          short s1;
          String str6;
          if (((s1 = Skill.findIndex(arrayOfA[b2].skillId)) >= 0) && ((str6 = TextUtil.readText(new StringBuffer().append("/skill/").append(Skill.descriptions[s1]).append(".txt").toString())) != null))
          {
            String str7 = TextUtil.findValue(str6, "av");
            this.effects[b2] = new Animation();
            this.effects[b2].loadFrames(str7, "pics", 0);
            this.effectSteps[b2] = TextUtil.parseBlocks(str6, "step:", "end", "=");
            j += this.effectSteps[b2].length;
          }
        }
        if ((this.mapTiles != null) && (this.mapTiles[0] != null) && (this.mapTiles[0].length < j))
        {
          this.repeatCount = (byte)this.mapTiles[0].length;
          int k = j / this.mapTiles[0].length + (j % this.mapTiles[0].length != 0 ? 1 : 0);
          short[][] arrayOfShort1 = new short[k * this.mapTiles[0].length][];
          for (short s2 = 0; s2 < arrayOfShort1.length; s2++)
          {
            arrayOfShort1[s2] = this.mapTiles[0][(s2 % this.mapTiles[0].length)];
          }
          this.mapTiles[0] = arrayOfShort1;
        }
      }
    }
  }

  /**
   * Draws one pass of the running skill. It advances role stages by idleStage and effect stages by
   * effectIndex. The third coordinate goes only to the effect drawing.
   */
  private void playSkill(Graphics paramGraphics, Hero paramBu, int currentX, int currentY, int paramInt3)
  {
    // The hero is positioned only when it has a follow animation.
    if (paramBu.followTarget != null) {
      paramBu.offsetX = (short)currentX;
      paramBu.offsetY = (short)currentY;
    }
    int i = 1;
    if (this.mapTiles != null) {
      i = 0;
      if (this.idleStage < this.mapTiles.length) {
        if (this.mapTiles[this.idleStage] != null) {
          for (short s = 0; s < this.mapTiles[this.idleStage].length; s++)
          {
            short[][] arrayOfShort = this.mapTiles[this.idleStage];
            short x = paramBu.offsetX;
            short y = paramBu.offsetY;
            if ((this.idleStage == 1) && (this.repeatCount > 0)) {
              StepUtil.applyFrame(paramBu, arrayOfShort, this.frameTick % this.repeatCount, x, y, x, y);
            } else {
              StepUtil.applyFrame(paramBu, arrayOfShort, this.frameTick, x, y, x, y);
            }
            paramBu.render(paramGraphics);
          }
          // A stage ends only when the tick has reached the last row's frame value and also the
          // row count.
          if ((this.frameTick >= this.mapTiles[this.idleStage][(this.mapTiles[this.idleStage].length - 1)][0]) && (this.frameTick >= this.mapTiles[this.idleStage].length))
          {
            this.idleStage = (byte)(this.idleStage + 1);this.frameTick = -1;
          }
        }
        else
        {
          this.idleStage = (byte)(this.idleStage + 1);this.frameTick = -1;
        }
      }
      if (this.idleStage >= this.mapTiles.length) {
        paramBu.drawOffsetX = 0;
        paramBu.drawOffsetY = 0;
        if (paramBu.followTarget != null)
        {
          paramBu.followTarget.setFrame(0);
          paramBu.render(paramGraphics);
          // Playback is restarted only on even canvas frames.
          if (GameCanvas.instance.frameCount % 2 == 0) {
            paramBu.followTarget.setPlaying(true);
          }
        }
        i = 1;
      }
    }
    else if (paramBu.followTarget != null)
    {
      paramBu.followTarget.setFrame(0);
      paramBu.render(paramGraphics);
      if (GameCanvas.instance.frameCount % 2 == 0) {
        paramBu.followTarget.setPlaying(true);
      }
    }
    int b2 = 1;
    if (this.effects != null) {
      b2 = 0;
    }
    // Effect steps wait until the role has passed its first stage.
    if ((this.effects != null) && (this.idleStage > 0)) {
      b2 = 0;
      if ((this.effectIndex < this.effectSteps.length) && (this.effectSteps[this.effectIndex] != null))
      {
        for (short s = 0; s < this.effectSteps[this.effectIndex].length; s++)
        {
          short[][] arrayOfShort = this.effectSteps[this.effectIndex];
          short x = paramBu.offsetX;
          short y = paramBu.offsetY;
          StepUtil.drawSpriteFromTable(paramGraphics, this.effects[this.effectIndex], arrayOfShort, this.effectTick, x, y, paramInt3, y);
        }
        if (this.effectTick >= this.effectSteps[this.effectIndex][(this.effectSteps[this.effectIndex].length - 1)][0])
        {
          this.effectIndex = (byte)(this.effectIndex + 1);this.effectTick = -1;
        }
      }
      if (this.effectIndex >= this.effectSteps.length)
      {
        b2 = 1;
      }
    }

    // The skill only counts as finished once both the role steps and the effect steps are done.
    // startTime records that moment.
    if ((i != 0) && (b2 != 0) && (this.animating)) {
      this.animating = false;this.startTime = System.currentTimeMillis();
    }
  }

  private void drawPanel(Graphics paramGraphics)
  {
    drawBanner(paramGraphics, 0);
    // For group 1, the hero matched by name gets dragonFrame and the others get portraitImage.
    for (byte b1 = 0; (heroes != null) && (b1 < heroes.length); b1++)
    {
      if (heroes[b1].group == 1) {
        if (heroes[b1].name.equals("龙天"))
          heroes[b1].frontImage = (this.dragonFrame);
        else
          heroes[b1].frontImage = (this.portraitImage);
      }
      // Screens 320 or more wide place the selected group's portrait and its value at fixed
      // offsets, with separate offsets for width 360.
      if ((GameCanvas.instance.canvasWidth >= 320) && (heroes[b1].group == heroes[renderMode].group))
      {
        paramGraphics.drawImage(heroes[b1].frontImage, GameCanvas.instance.canvasWidth == 360 ? 56 : 48, 10, 20);
        TextUtil.drawImagePart(paramGraphics, this.barImage2, this.barWidth, this.barFrameHeight, 0, GameCanvas.instance.canvasWidth == 360 ? 165 : 144, 10 + heroes[b1].frontImage.getHeight(), 36);

        TextUtil.drawText(paramGraphics, heroes[b1].attributes[0], GameCanvas.instance.canvasWidth == 360 ? 210 : 182, 10 + heroes[b1].frontImage.getHeight(), UiRenderer.digitImage, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
      }
      else if (heroes[b1].group == heroes[renderMode].group)
      {
        paramGraphics.drawImage(heroes[b1].frontImage, 35, 10, 20);
        TextUtil.drawImagePart(paramGraphics, this.barImage2, this.barWidth, this.barFrameHeight, 0, 35 + heroes[b1].frontImage.getWidth() + 5, 10 + heroes[b1].frontImage.getHeight(), 36);

        TextUtil.drawText(paramGraphics, heroes[b1].attributes[0], 35 + heroes[b1].frontImage.getWidth() + 10 + this.barWidth, 10 + heroes[b1].frontImage.getHeight(), UiRenderer.digitImage, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
      }
    }

    paramGraphics.drawImage(this.iconImage2, GameCanvas.instance.canvasWidth - 4, 6, 24);

    // Defaults: 3 visible rows, grid left 16, top 56, column gap 25, row gap 16.
    int b3 = 3;short currentX = 0;int currentY = 16;int paramInt3 = 56;int k = 25;int l = 16;

    if (GameCanvas.instance.canvasHeight == 360) {
      currentY = 65;paramInt3 = 58;k = 45;l = 35;
    } else if (GameCanvas.instance.canvasHeight == 240) {
      b3 = 2;
      columns = 3;
      // On 240-high screens the grid is 2 rows of 3 columns, and the gap is set so three 60-px
      // cells fill the width. For example, width 320 gives (320-180)/4 = 35, and 4*35 + 3*60 =
      // 320.
      currentY = k = (GameCanvas.instance.canvasWidth - 180) / 4;
      paramInt3 = 50;
      l = 20;
    }

    if (renderMode / columns < 0) {
      currentX = (short)(renderMode / columns);
    }
    // Scrolls so the selected hero's row is the last visible row. For example, renderMode 7 with 2
    // columns is row 3, and with 3 visible rows the first shown row becomes 1.
    if (renderMode / columns > currentX + b3 - 1) {
      currentX = (short)(renderMode / columns - b3 + 1);
    }

    for (int i1 = currentX * columns; (heroes != null) && (i1 < heroes.length) && (i1 < currentX * columns + b3 * columns); i1++)
    {
      // x steps by column and y by visible row, with the cell size 60 plus the gaps k and l.
      int i2 = currentY + (k + 60) * (i1 % columns);
      int i3 = paramInt3 + (l + 60) * ((i1 - currentX * columns) / columns);
      int i4 = heroes[i1].normalImage.getHeight();
      paramGraphics.setClip(i2, i3, 60, 60);
      // Draws the image 50 px left of the cell and with its bottom 110 px below the cell top. The
      // 60x60 clip then shows only that band of the full-body image.
      paramGraphics.drawImage(heroes[i1].normalImage, i2 - 50, i3 - (i4 - 50 - 60), 20);
      // Restores the full clip before drawing labels outside the cell.
      paramGraphics.setClip(0, 0, GameCanvas.instance.canvasWidth, GameCanvas.instance.canvasHeight);
      paramGraphics.drawImage(this.headerBg, i2 + 30, i3 + 60 + 5, 33);
      paramGraphics.setColor(16777215);
      paramGraphics.drawRect(i2, i3, 60, 60);
      TextUtil.drawImagePart(paramGraphics, this.barImage2, this.barWidth, this.barFrameHeight, 0, i2 + 30, i3 + 60, 33);

      TextUtil.drawText(paramGraphics, heroes[i1].attributes[0], i2 + 30 + this.barWidth - 7, i3 + 60, UiRenderer.digitImage, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);

      if (heroes[i1].visible) {
        paramGraphics.drawImage(this.selectedMark, i2 - 10, i3 - 10, 20);
      }
      if (renderMode == i1) {
        drawCornerFrameStyled(paramGraphics, i2 - 10, i3 - 10, 80, 80, 1);
      }

    }

    for (byte b2 = 0; b2 < heroes.length; b2++) {
      // Draws one standing figure for each entry of pageOffsets, which holds the groups of visible
      // heroes. It is skipped on 240-high screens.
      for (int i1 = 0; (GameCanvas.instance.canvasHeight != 240) && (this.pageOffsets != null) && (i1 < this.pageOffsets.length); i1++) {
        int i2 = paramInt3 + (l + 60) * (i1 + 1);
        int i3 = GameCanvas.instance.canvasWidth - currentY - 20;
        if (heroes[b2].group == this.pageOffsets[i1]) {
          if (GameCanvas.instance.canvasWidth == 360) {
            i2 = paramInt3 + (l + 60) * (i1 + 1) - 10;
            i3 = GameCanvas.instance.canvasWidth - currentY;paramInt3 -= 15;
          }
          if ((this.pageOffsets[i1] == 1) && (GameCanvas.instance.canvasWidth == 240))
          {
            i3 = GameCanvas.instance.canvasWidth - currentY - 35;
          }
          Hero hero = heroes[b2];
          hero.dirty = true;
          // A new follow animation is only loaded on this pass. The figure first appears on the
          // next draw.
          if (hero.followTarget == null) {
            hero.followTarget = new Animation();
            hero.followTarget.loadFrames(hero.spriteName, "pics", 0);
            hero.followTarget.setFrame(0);
            hero.drawOffsetY = 0;
            hero.drawOffsetX = 0;
          } else {
            hero.offsetX = (short)i3;
            hero.offsetY = (short)(i2 - 10);
            if (hero.followTarget != null) {
              hero.followTarget.setFrame(0);
              hero.render(paramGraphics);
              if (GameCanvas.instance.frameCount % 2 == 0) {
                hero.followTarget.setPlaying(true);
              }
            }
          }
        }
      }
    }

    if (helpLines != null) {
      int i3 = 2 * UiRenderer.sidePadding + 90;
      // The box height grows by one line height per help line, and the box is centred.
      int i4 = helpLines.length * TextUtil.lineHeight + 60;
      drawOptions(paramGraphics, (GameCanvas.instance.canvasWidth - i3) >> 1, (GameCanvas.instance.canvasHeight - i4) >> 1, i3, i4, 2);
    }

    StringBuffer tipBuilder;
    (tipBuilder = new StringBuffer()).append("<0xffffff-0x000000>上下左右或2、8、4、6键选择人物，");
    tipBuilder.append("</><img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键可查看人物状态和装备。</>");

    String str = tipBuilder.toString();
    // Text typed into the input field replaces the default tip.
    if (GameCanvas.instance.screen.inputField.hasText) {
      str = GameCanvas.instance.screen.inputField.text;
    }
    drawTipBox(paramGraphics, str, 0, 0, 0, 0, false);
    UiRenderer.drawButtonBar(paramGraphics, (byte)0);
  }

  /**
   * Draws a bar of width paramInt3 from an image split into three equal frames: 0 is the left cap,
   * 1 the tiled middle and 2 the right cap.
   */
  public static void drawHeaderBar(Graphics paramGraphics, int x, int y, int paramInt3)
  {
    if (headerImage2 == null) {
      headerImage2 = ImageLoader.loadImage("/sys/ui34.png", 0);
    }

    int i = headerImage2.getWidth() / 3;
    int j = headerImage2.getHeight();
    // Tiles k+1 middle frames starting one frame in, and the clip cuts the last one. For example,
    // a 30-px image with width 95 gives 10-px frames and 10 tiles, and the last is cut at x+95.
    int k = paramInt3 / i;
    paramGraphics.setClip(x, y, paramInt3, j);
    for (byte b1 = 0; b1 <= k; b1++) {
      TextUtil.drawImagePart(paramGraphics, headerImage2, i, j, 1, x + i * (b1 + 1), y, 20);
    }

    paramGraphics.setClip(0, 0, GameCanvas.instance.canvasWidth, GameCanvas.instance.canvasHeight);
    // The caps are drawn after the clip is reset. Anchor 24 puts the right cap's right edge at
    // x+paramInt3.
    TextUtil.drawImagePart(paramGraphics, headerImage2, i, j, 0, x, y, 20);
    TextUtil.drawImagePart(paramGraphics, headerImage2, i, j, 2, x + paramInt3, y, 24);
  }

  int[] pageOffsets;
  /**
   * Rebuilds pageOffsets from the groups of visible heroes. It is null when none are visible or
   * heroes is null, and drawPanel then draws no side figures.
   */
  public final void refreshSelection() {
    this.pageOffsets = null;
    for (byte b = 0; (heroes != null) && (b < heroes.length); b++) {
      if (heroes[b].visible)
        this.pageOffsets = TextUtil.appendInt(this.pageOffsets, heroes[b].group);
    }
  }
}
