import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Battle menu screens. Static helpers draw frames, corners and the tip box; instances cache
 * images, sizes and bar values between draws.
 */
public final class BattleMenu implements CommandListener
{

    /**
     * Fills the box, then draws three 1-pixel borders inset by 0, 1 and 2. drawRect covers width +
     * 1 pixels, hence the - 1 on each size.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xf4e2c1);
        g.fillRect(x, y, w, h);
        g.setColor(0x6f5b47);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xfbefeb);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        g.setColor(0xbd9c91);
        g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
    }

    /**
     * Draws the header: hero face, frame 0 of the bar sheet and attribute 0. direction 1 also
     * draws the two switch buttons and, on touch screens, records their hit rectangles.
     */
    private void drawHeroHeader(Graphics g, BattleUnit p, int direction)
    {
        headerHalfWidth = buttonFrame.getWidth() / 2;
        headerHeight = buttonFrame.getHeight();
        barWidth2 = barImage2.getWidth();
        // The bar sheet holds seven frames stacked vertically.
        barFrameHeight = barImage2.getHeight() / 7;
        UiRenderer.loadNumberImages(3);
        // A face image loads once per unit from a path built from kind; kind 3 gives
        // /sys/240menun03.png.
        if(p.frontImage == null)
            p.frontImage = ImageLoader.loadImage((new StringBuffer()).append("/sys/240menun0").append(p.kind).append(".png").toString(), 0);
        if(dragonFrame == null)
            dragonFrame = ImageLoader.loadImage("/sys/240menun01a.png", 0);
        if(heroImageDefault == null)
            heroImageDefault = ImageLoader.loadImage("/sys/240menun01.png", 0);
        // Kind 1 always uses one of two shared faces, picked by name, replacing whatever was
        // loaded above.
        if(p.kind == 1)
            if(p.name.equals("龙天"))
                p.frontImage = dragonFrame;
            else
                p.frontImage = heroImageDefault;
        if(GameCanvas.current.screenWidth >= 320)
        {
            int x = GameCanvas.current.screenWidth == 360 ? 16 : 10;
            if(direction == 1)
            {
                // screenOffset shifts the drawn buttons outward, but the touch rectangles below
                // leave it out.
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 0, x - GameCanvas.current.screenOffset, 2, 20);
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 1, GameCanvas.current.screenWidth - 112 + GameCanvas.current.screenOffset, 2, 20);
                if(GameConfig.touchScreen)
                {
                    UiRenderer.keyStarRect = (new int[] {
                        x, 2, headerHalfWidth, headerHeight
                    });
                    UiRenderer.keyHashRect = (new int[] {
                        GameCanvas.current.screenWidth - 112, 2, headerHalfWidth, headerHeight
                    });
                }
            }
            // Anchor 36 is bottom-left, so the face ends 2 pixels below the button row.
            g.drawImage(p.frontImage, GameCanvas.current.screenWidth != 360 ? 56 : 66, buttonFrame.getHeight() + 2, 36);
            TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, 0, GameCanvas.current.screenWidth != 360 ? 144 : 165, buttonFrame.getHeight() + 2, 36);
            TextUtil.drawNumber(g, p.attributes[0], GameCanvas.current.screenWidth != 360 ? 182 : 210, buttonFrame.getHeight() + 2, UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
        } else
        {
            if(direction == 1)
            {
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 0, 8 - GameCanvas.current.screenOffset, 0, 20);
                // The right button sits past the value, so its x grows with the digit count of
                // attribute 0. The touch rectangle below uses the same sum without screenOffset.
                TextUtil.drawImageFrame(g, buttonFrame, headerHalfWidth, headerHeight, 1, headerHalfWidth + iconImage3.getWidth() + barImage2.getWidth() + UiRenderer.digitWidth3 * TextUtil.digitCount(p.attributes[0]) + 8 + 18 + 3 + GameCanvas.current.screenOffset, 0, 20);
                if(GameConfig.touchScreen)
                {
                    UiRenderer.keyStarRect = (new int[] {
                        8, 0, headerHalfWidth, headerHeight
                    });
                    UiRenderer.keyHashRect = (new int[] {
                        headerHalfWidth + iconImage3.getWidth() + barImage2.getWidth() + UiRenderer.digitWidth3 * TextUtil.digitCount(p.attributes[0]) + 8 + 18 + 3, 0, headerHalfWidth, headerHeight
                    });
                }
            }
            g.drawImage(p.frontImage, 8 + headerHalfWidth + 6, buttonFrame.getHeight(), 36);
            TextUtil.drawImageFrame(g, barImage2, barWidth2, barFrameHeight, 0, (8 + headerHalfWidth + iconImage3.getWidth()) + 6 + 3, buttonFrame.getHeight(), 36);
            UiRenderer.loadNumberImages(3);
            TextUtil.drawNumber(g, p.attributes[0], (8 + headerHalfWidth + iconImage3.getWidth() + barImage2.getWidth()) + 12 + 3, buttonFrame.getHeight(), UiRenderer.numberImage3, UiRenderer.digitWidth3, UiRenderer.digitHeight3, 36);
        }
    }

    private void drawHeroDetails(Graphics g, BattleUnit p)
    {
        drawBanner(g, 0);
        StringBuffer str = new StringBuffer();
        g.drawImage(background2, GameCanvas.current.screenWidth - 4, 6, 24);
        int startX = 14;
        int startY = 37;
        int stepX = 34;
        int stepY = 22;
        int centerY = GameCanvas.current.screenHeight >> 1;
        int centerX = GameCanvas.current.screenWidth + 10 >> 1;
        // x, y pairs of the five attribute boxes; pairs 5 and 6 also place the skill and talent badges
        int slots[] = {
            162, 116, 188, 154, 181, 203, 142, 230, 95, 245, 
            22, 218, 18, 148
        };
        // Each width gets its own layout. The array literal is new on each call, so the 320
        // changes below never carry over.
        if (GameCanvas.current.screenWidth == 360)
        {
            startX = 53;
            startY = 43;
            stepX = 57;
            stepY = 24;
            slots = (new int[]{
                    238, 118, 266, 169, 261, 222, 224, 260, 
                    163, 275, 47, 221, 63, 136
            });
        }
        else
            if(GameCanvas.current.screenWidth == 320 )
            {
                startX = 19;
                startY = 65;
                stepX = 25;
                stepY = 27;
                // At 320 wide the five attribute boxes stack in one column at x 228, iconHeight +
                // 5 apart. An iconHeight of 20 gives y 45, 70, 95, 120 and 145. The badge pairs
                // are then moved to fit.
                for(byte i = 0; i < 5; i = (byte)(i + 1))
                {
                    slots[i * 2] = 228;
                    slots[i * 2 + 1] = 45 + (iconHeight + 5) * i;
                }

                slots[13] = 170;
                slots[11] = 170;
                slots[10] = 43;
                slots[12] = 240;
            }
        // At 320 the portrait and the attribute box frames are left out.
        if(GameCanvas.current.screenWidth != 320)
            g.drawImage(p.normalImage, centerX, centerY, 3);
        // These fields hold the current value and the max for the three bars: attribute 3 with
        // calcLife, attribute 5 with calcMagic, and attribute 1 with attribute 2.
        attackStat = p.attributes[3];
        rowSpacing = p.calcLife(p);
        // Bars are 80 pixels at full value: 150 of 200 gives 60. A max of 0 from calcLife throws
        // ArithmeticException, and value * 80 must fit an int.
        attackBarWidth = (short)((attackStat * 80) / rowSpacing);
        defenseStat = p.attributes[5];
        defenseMax = p.calcMagic(p);
        defenseBarWidth = (short)((defenseStat * 80) / defenseMax);
        gridX = p.attributes[1];
        gridY = p.attributes[2];
        cellWidth2 = (short)((gridX * 80) / gridY);
        int statVal = 0;
        int maxVal = 0;
        int barWidth = 0;
        for(byte i = 0; i < 3; i = (byte)(i + 1))
        {
            g.drawImage(rowImage, startX + stepX * i, startY + stepY * i, 20);
            // Icon frames 5 to 7 mark the three bars. Frames 0 to 4 are used for the five
            // attributes below.
            TextUtil.drawImageFrame(g, iconSheet, iconWidth, iconHeight, i + 5, startX + stepX * i + 15, startY + stepY * i - 4, 20);
            // Frame 10 of the digit sheet sits between the current value, right-aligned at +79,
            // and the max, which starts one digit width past +81.
            TextUtil.drawImageFrame(g, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 10, startX + stepX * i + 80, startY + stepY * i - 3, 20);
            if(i == 0)
            {
                statVal = attackStat;
                maxVal = rowSpacing;
                barWidth = attackBarWidth;
                g.setColor(0xff0000);
            } else
            if(i == 1)
            {
                statVal = defenseStat;
                maxVal = defenseMax;
                barWidth = defenseBarWidth;
                g.setColor(0x0769fe);
            } else
            if(i == 2)
            {
                statVal = gridX;
                maxVal = gridY;
                barWidth = cellWidth2;
                g.setColor(0xff8607);
            }
            TextUtil.drawNumber(g, statVal, startX + stepX * i + 79, startY + stepY * i - 3, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 24);
            TextUtil.drawNumber(g, maxVal, UiRenderer.digitWidth2 + startX + stepX * i + 81, startY + stepY * i - 3, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 20);
            g.fillRect(startX + 42 + stepX * i, startY + 9 + stepY * i, barWidth, 4);
        }

        for(byte i = 0; GameCanvas.current.screenWidth != 320 && i < slots.length / 2; i = (byte)(i + 1))
            g.drawImage(listFrame, slots[i << 1], slots[(i << 1) + 1], 20);

        badgeHalfWidth = badgeImage.getWidth() / 2;
        badgeHeight = badgeImage.getHeight();
        int talentX = slots[12];
        // Badge frame 0 is the talent and frame 1 the skill. Both sit 25 pixels above their slot
        // y.
        TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 0, talentX + -7, slots[13] + -25, 20);
        int skillX = slots[10];
        TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 1, skillX + -8, slots[11] + -25, 20);
        String attr = "";
        String desc = "";
        // Talent name and description per hero kind. Kinds outside 1 to 6 get empty strings.
        if(p.kind == 1)
        {
            attr = "龙吟";
            desc = "战斗中当人物血量低于总血量20%时，攻击提升50%";
        } else
        if(p.kind == 2)
        {
            attr = "龙威";
            desc = "技能的威力提高10%";
        } else
        if(p.kind == 3)
        {
            attr = "灵缘";
            desc = "灵珠所附加的属性提升20%";
        } else
        if(p.kind == 4)
        {
            attr = "无情";
            desc = "当攻击的目标血量低于总血量的30%时，暴击率提升30%，暴击的伤害提高10%";
        } else
        if(p.kind == 5)
        {
            attr = "天魄";
            desc = "她所装备的装备中的精魄石属性增加50%";
        } else
        if(p.kind == 6)
        {
            attr = "连殇";
            desc = "连技的威力提升20%";
        }
        TextUtil.drawOutlinedString(g, attr, talentX + -8, (slots[13] + badgeHeight) - 22, 0x9df8fd, 0x08348b, 20);
        // The skill level and name are drawn only when the unit has a leftNeighbor.
        if(p.leftNeighbor != null)
        {
            TextUtil.drawNumber(g, p.leftNeighbor.level, (skillX + badgeHalfWidth) - 5, (slots[11] + badgeHeight) - 25, UiRenderer.numberImage6, UiRenderer.digitWidth6, UiRenderer.digitHeight6, 36);
            TextUtil.drawOutlinedString(g, "级", ((skillX + badgeHalfWidth + TextUtil.digitCount(p.leftNeighbor.level) * UiRenderer.digitWidth6) - 2), (slots[11] + badgeHeight) - 22, 0xfff551, 0xd00404, 36);
            TextUtil.drawOutlinedString(g, Skill.getName(p.leftNeighbor.skillId), skillX + -8, (slots[11] + badgeHeight) - 22, 0x9df8fd, 0x08348b, 20);
        }
        attrOne = p.calcPhysicalAttack(p);
        attrTwo = p.calcDefense(p);
        attrThree = p.calcCritical(p);
        attrFour = p.calcDodge(p);
        attrFive = p.calcSpeed(p);
        int dat[] = {
            attrOne, attrTwo, attrThree, attrFour, attrFive
        };

        for(int i = 0; i < 5; i++)
        {
            TextUtil.drawImageFrame(g, iconSheet, iconWidth, iconHeight, i, slots[i << 1] + 11, slots[(i << 1) + 1] + 6, 20);
            if(GameCanvas.current.screenWidth == 320)
                TextUtil.drawNumber(g, dat[i], slots[i << 1] + iconWidth + 16, slots[(i << 1) + 1] + iconHeight + 6, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 36);
            else
                TextUtil.drawNumber(g, dat[i], slots[i << 1] + iconWidth / 2 + 11, slots[(i << 1) + 1] + 25, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 17);
        }

        // Focus 25 shows the talent popup over the details, with the header drawn without the
        // switch buttons.
        if(BattleMenu.focus == 25)
        {
            drawHeroHeader(g, p, 0);
            panelWidth = 160;
            panelHeight = 160;
            if(GameCanvas.current.screenWidth == 360)
            {
                panelWidth = 180;
                panelHeight = 180;
            }
            int panelX = GameCanvas.current.screenWidth - panelWidth >> 1;
            int panelY = GameCanvas.current.screenHeight - panelHeight >> 1;
            drawPanel(g, panelX, panelY, panelWidth, panelHeight, 3);
            TextUtil.drawImageFrame(g, badgeImage, badgeHalfWidth, badgeHeight, 0, panelX + 64, panelY + 49, 40);
            TextUtil.drawOutlinedString(g, attr, panelX + 68, panelY + 49, 0x9df8fd, 0x08348b, 36);
            int textX = panelX + 10;
            int textY = panelY + 55;
            int textWidth = panelWidth - 30;
            int textHeight = panelY + panelHeight - textY - arrowHeight - 10;
            // activeMain is static and its text is set only when it is created, so the first
            // talent text shown stays until activeMain is cleared to null.
            if(activeMain == null)
            {
                activeMain = new ScrollBar();
                activeMain.setPosition(textX, textY);
                activeMain.setSize(textWidth, textHeight);
                activeMain.setText((new StringBuffer()).append("<0xffffff-0x000000>").append(desc).append("</>").toString(), null, 0);
                activeMain.layout();
            }
            activeMain.draw(g);
            if(activeMain.getContentHeight() > activeMain.viewHeight)
            {
                // The arrow sheet has four frames across. Frame 1 is shown below the panel when
                // the text is taller than its view.
                arrowHalfWidth = arrowImage.getWidth() / 4;
                arrowHeight = arrowImage.getHeight();
                TextUtil.drawImageFrame(g, arrowImage, arrowHalfWidth, arrowHeight, 1, panelX + panelWidth / 2, panelY + panelHeight + GameCanvas.current.screenOffset - 15, 33);
            }
            UiRenderer.drawButtons(g, (byte)1, (byte)1, panelX, panelY + panelHeight, panelWidth);
            str.append("<0xffffff-0x000000>按上，下或2，8翻阅人物天赋说明。</>");
        } else
        {
            drawHeroHeader(g, p, 1);
            // Focus 11 is item use. The hint depends on whether the selected item has use scope 1.
            if(BattleMenu.focus != 11)
            {
                str.append("<img>/sys/syswenzi29.png</><0xffffff-0x000000>或5键查看人物天赋说明</>");
                if(heroes.length > 1)
                    if(GameConfig.touchScreen)
                        str.append("<0xffffff-0x000000>，点击 * 或 # 图标切换人物。</>");
                    else
                        str.append("<0xffffff-0x000000>，按 * 或 # 键切换人物。</>");
                UiRenderer.drawButtonBar(g, (byte)5);
            } else
            {
                if(ItemTable.getUseScope(bagList.getSelectedSkill().itemId) == 1)
                {
                    str.append("<0xffffff-0x000000>单体使用</>");
                    if(heroes.length > 1)
                        if(GameConfig.touchScreen)
                            str.append("<0xffffff-0x000000>，点击 * 或 # 图标切换人物对其使用。</>");
                        else
                            str.append("<0xffffff-0x000000>，按 * 或 # 键切换人物对其使用。</>");
                } else
                {
                    str.append("<0xffffff-0x000000>全体使用</>");
                }
                UiRenderer.drawButtonBar(g, (byte)0);
            }
            if(heroes.length > 1)
                if(GameConfig.touchScreen)
                    str.append("<0xffffff-0x000000>，点击</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>图标切换人物。</>");
                else
                    str.append("<0xffffff-0x000000>，按</><img1>/sys/ui19.png-23-23-0</> <img1>/sys/ui19.png-23-23-1</><0xffffff-0x000000>键切换人物。</>");
        }
        String tip = str.toString();
        // While the input field is active, its text replaces the hint.
        if(GameCanvas.current.overlay.inputField.active)
            tip = GameCanvas.current.overlay.inputField.text;
        drawTipBox(g, tip, 0, 0, 0, 0, false);
    }

    public static void drawTipBox(Graphics g, String text, int x, int y, int w, int h, boolean hasChoices)
    {
        // Null or empty text draws nothing and leaves the cached box as it is.
        if(text == null || "".equals(text))
            return;
        // The box is built, and given its text, only while activeScreen is null. Later calls draw
        // the cached box and ignore text, so a new tip shows only after activeScreen is set back
        // to null. At 320x240 the box is 30 high at y 200; otherwise it is 35 high, e.g. at y 275
        // on a 320-high screen.
        if(activeScreen == null)
        {
            int boxHeight = 35;
            int boxY = GameCanvas.current.screenHeight - 10 - 35;
            int boxWidth = GameCanvas.current.screenWidth - 96;
            if(GameCanvas.current.screenWidth == 320 && GameCanvas.current.screenHeight == 240)
            {
                boxHeight = 30;
                boxY = GameCanvas.current.screenHeight - 10 - 30;
            }
            activeScreen = new ScrollBar();
            activeScreen.setPosition(50, boxY + 13);
            activeScreen.setSize(boxWidth - 4, boxHeight - 5);
            if(GameCanvas.current.overlay.inputField.active)
                activeScreen.setText(text, null, 0xff0000);
            else
                activeScreen.setText(text, null, 0);
        }
        activeScreen.draw(g, 0, 2);
    }

    public static void drawCornerFrame(Graphics g, int x, int y, int w, int h)
    {
        drawDefaultCorners(g, x, y, w, h, true, true);
    }

    /**
     * Only modes 1 and 2 draw; any other mode draws nothing.
     */
    public static void drawCornerFrameStyled(Graphics g, int x, int y, int w, int h, int mode)
    {
        if(mode == 1)
        {
            drawStyledCorners(g, x, y, w, h, true, true, 1);
            return;
        }
        if(mode == 2)
            drawStyledCorners(g, x, y, w, h, true, true, 2);
    }

    private static void drawStyledCorners(Graphics g, int x, int y, int w, int h, boolean drawCorners, boolean drawEdges, int style)
    {
        // The first call only loads both images and returns without drawing, so the corners appear
        // from the next repaint on. Both images are reloaded if either one is null.
        if(barImage4 == null || borderImage == null)
        {
            barImage4 = ImageLoader.loadImage("/sys/ui11.png", 0);
            borderImage = ImageLoader.loadImage("/sys/240sysmenuar05.png", 0);
            return;
        }
        int offset = 0;
        // Every third frame the corners move 1 pixel outward, so they pulse.
        if(GameCanvas.current.frameCounter % 3 == 0)
            offset = 1;
        // style must be 1 or 2. Any other value keeps the previous backdrop, and getWidth below
        // throws if that is still null.
        if(style == 1)
            backdrop = barImage4;
        if(style == 2)
            backdrop = borderImage;
        // Each frame is half the image wide and half the image high. Frames 0 to 3 go top-left,
        // top-right, bottom-left and bottom-right.
        int cornerHalfWidth = backdrop.getWidth() / 2;
        int cornerHalfHeight = backdrop.getHeight() / 2;
        // Grow the box by 4 pixels on each side so the corners sit outside the given rectangle.
        x -= 4;
        y -= 4;
        w += 8;
        h += 8;
        TextUtil.drawImageFrame(g, backdrop, cornerHalfWidth, cornerHalfHeight, 0, x - offset, y - offset, 20);
        TextUtil.drawImageFrame(g, backdrop, cornerHalfWidth, cornerHalfHeight, 1, (x + w - cornerHalfWidth) + offset, y - offset, 20);
        TextUtil.drawImageFrame(g, backdrop, cornerHalfWidth, cornerHalfHeight, 2, x - offset, (y + h - cornerHalfHeight) + offset, 20);
        TextUtil.drawImageFrame(g, backdrop, cornerHalfWidth, cornerHalfHeight, 3, (x + w - cornerHalfWidth) + offset, (y + h - cornerHalfHeight) + offset, 20);
    }

    /**
     * The first call only loads the image and returns. The box grows by 4 pixels per side only
     * when drawEdges is true.
     */
    private static void drawDefaultCorners(Graphics g, int x, int y, int w, int h, boolean drawCorners, boolean drawEdges)
    {
        if(background == null)
        {
            background = ImageLoader.loadImage("/sys/240sysmenuar05.png", 0);
            return;
        }
        int offset = 0;
        if(GameCanvas.current.frameCounter % 3 == 0)
            offset = 1;
        int cornerHalfWidth = background.getWidth() / 2;
        int cornerHalfHeight = background.getHeight() / 2;
        if(drawEdges)
        {
            x -= 4;
            y -= 4;
            w += 8;
            h += 8;
        }
        TextUtil.drawImageFrame(g, background, cornerHalfWidth, cornerHalfHeight, 0, x - offset, y - offset, 20);
        TextUtil.drawImageFrame(g, background, cornerHalfWidth, cornerHalfHeight, 1, (x + w - cornerHalfWidth) + offset, y - offset, 20);
        TextUtil.drawImageFrame(g, background, cornerHalfWidth, cornerHalfHeight, 2, x - offset, (y + h - cornerHalfHeight) + offset, 20);
        TextUtil.drawImageFrame(g, background, cornerHalfWidth, cornerHalfHeight, 3, (x + w - cornerHalfWidth) + offset, (y + h - cornerHalfHeight) + offset, 20);
    }

    static byte mode;
    /**
     * Shared by all instances. 25 opens the talent popup and 11 marks item use in the details
     * screen.
     */
    static byte focus;
    private Image iconSheet;
    private int iconWidth;
    private int iconHeight;
    ItemList itemLists[];
    byte selectedIndex;
    Equipment menu;
    byte pageIndex;
    ItemList equipList;
    ItemList bagList;
    ItemList bagList2;
    String tabNames[] = {
        "道具", "装备", "特殊"
    };
    byte byteBuffer[];
    String hintLines[];
    ScrollBar infoPopup;
    static BattleUnit heroes[];
    static Image background;
    boolean needsRedraw;
    private int cursorY;
    private Image listFrame;
    private Image badgeImage;
    private Image buttonFrame;
    private Image iconImage3;
    private Image barImage2;
    private Image rowImage;
    private Image heroImageDefault;
    private Image dragonFrame;
    private int badgeHalfWidth;
    private int badgeHeight;
    private int headerHalfWidth;
    private int headerHeight;
    private int barWidth2;
    private int barFrameHeight;
    private int attackStat;
    private int rowSpacing;
    private int attackBarWidth;
    private int defenseStat;
    private int defenseMax;
    private int defenseBarWidth;
    private int gridX;
    private int gridY;
    private int cellWidth2;
    private int attrFive;
    private int attrFour;
    private int attrThree;
    private int attrTwo;
    private int attrOne;
    private int panelWidth;
    private int panelHeight;
    private Image background2;
    /**
     * Built once on first draw. Set it to null to rebuild the box with new text.
     */
    static ScrollBar activeScreen;
    private static Image backdrop;
    private static Image barImage4;
    private static Image borderImage;
    private Image arrowImage;
    private int arrowHalfWidth;
    private int arrowHeight;
    int listScroll;
    static int cellWidth = 50;
    /**
     * Built once with the talent text. Set it to null to show a different hero's text.
     */
    static ScrollBar activeMain;
    private TextField inputField;
    private short offsetTable[][][];
    private MenuEntry menuEntries[];
}
