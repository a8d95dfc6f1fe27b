/*
 * Shows dialogue in a framed panel, revealing the text letter by letter with an optional speaker
 * face and name, or shows a scrolling list of choices. layoutText turns the entry lines[lineIndex]
 * into a ScrollBar layout and resets the reveal cursor. paint advances that cursor on alternate
 * frames and draws the page. handleKey pages through the text, skips the reveal, moves to the next
 * entry, or closes the dialog through the scene; in choice mode it moves the selection and passes
 * the chosen string to the script. layoutText has to run again whenever lines or lineIndex change,
 * because paint and handleKey read the layout, lineCount and cursor that it sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 对话文本面板
// 逐字显示对话文本（带头像和说话者名称），并提供选择项列表
public final class TextPanel {
    boolean active; // 消息框是否显示

    String[] lines; // 要显示的当前文本行

    byte lineIndex; // 当前文本行的索引

    private String speakerName; // 当前讲话者的名称

    String[] choices; // 选择项列表

    private byte choiceIndex; // 当前选择项的索引

    byte mode; // 当前操作模式，用于文本显示或选择

    private static byte MODE_TEXT = 0; // 文本显示模式
    static byte MODE_CHOICE = 1; // 选择模式
    private short panelWidth; // 消息框的宽度
    private short panelHeight; // 消息框的高度
    private short textWidth; // 文本区域的宽度
    private short textHeight; // 文本区域的高度

    private short paddingX = 8; // 水平内边距

    private short paddingY = 8; // 垂直内边距

    /**
     * Rebuilt by layoutText for each entry. If the entry is missing, the previous layout and
     * lineCount stay in place.
     */
    private ScrollBar layout; // 文本布局引擎

    private byte lineCount; // 总文本行数

    private byte visibleLines; // 可视区域中显示的行数

    /**
     * Moves a whole page, visibleLines lines, at a time.
     */
    private byte topLine; // 当前显示区域的顶部行

    private boolean showUpArrow; // 是否显示上箭头

    private boolean showDownArrow; // 是否显示下箭头

    static Image arrowImage; // 上下箭头图片

    private Animation cursorAnimation; // 游标动画

    private Image faceImage; // 当前显示的头像图片

    private Image mirroredFaceImage; // 水平镜像后的头像图片

    /**
     * Together with cursorOffset this marks how far the reveal has reached. Lines above cursorLine
     * are drawn in full, cursorLine is clipped to cursorOffset pixels, and later lines are not
     * drawn.
     */
    private byte cursorLine; // 当前光标所在的行索引

    private short cursorOffset; // 当前光标在行内的偏移量

    private byte choiceSpacing; // 选择项之间的垂直间距

    short faceId; // 当前显示的头像ID

    boolean showAtTop; // 为 true 时面板显示在屏幕顶部

    /**
     * Index of the first choice in the visible window; paint keeps choiceIndex inside that window.
     */
    private byte choiceTop; // 当前选中项的顶部索引

    private boolean typing; // 是否正在打字（文本逐字显示）

    public TextPanel() {
        choiceTop = 0;
        // Row height is the font height plus 3, but never below 18. For example, a 12-pixel font
        // gives 15, which is raised to 18, so panelHeight is 2*18 + 16 = 52.
        choiceSpacing = (byte) (TextUtil.fontHeight + 3);
        if (choiceSpacing < 18) {
            choiceSpacing = 18;
        }
        visibleLines = 2;
        panelHeight = (short) ((visibleLines * choiceSpacing) + (paddingX << 1));
        panelWidth = GameCanvas.instance.screenWidth;
        textWidth = (short) (panelWidth - (paddingX << 1));
        textHeight = (short) (visibleLines * choiceSpacing);
        // The arrow image is static and reset() sets it to null. Only this constructor loads it
        // again, and paint skips the arrows while it is null.
        if (arrowImage == null) {
            arrowImage = ImageLoader.load("/sys/ui14.png", 0);
        }
        if (cursorAnimation == null) {
            cursorAnimation = new Animation();
            cursorAnimation.load("/sys/sysanjian01.av", "/sys/pics", 0);
        }
    }

    /**
     * Hides the panel and clears the touch area and the emotion marker. It then moves the script
     * to state 3 and asks for a repaint.
     */
    public final void reset() {
        UiRenderer.keyCenterRect = null;
        active = false;
        lineIndex = 0;
        choiceIndex = 0;
        mode = 0;
        if (GameCanvas.instance.scene.emotionAnim != null) {
            GameCanvas.instance.scene.emotionAnim.visible = false;
            GameCanvas.instance.scene.emotionAnim = null;
        }
        arrowImage = null;
        GameCanvas.instance.scene.script.setState(3);
        Flags.needRepaint = true;
        if (GameConfig.notCaching) {
            ImageLoader.clearCache(0);
        }
    }

    private void scrollDown() {
        if ((cursorLine < (topLine + visibleLines) - 1 && cursorLine < lineCount - 1)
                || cursorOffset < layout.getLineWidth(cursorLine)) {
            cursorLine = (byte) (topLine + visibleLines - 1);
            if (cursorLine > lineCount - 1) {
                cursorLine = (byte) (lineCount - 1);
            }
            cursorOffset = layout.getLineWidth(cursorLine);
            return;
        }
        if (topLine + visibleLines - 1 < lineCount - 1) {
            topLine += visibleLines;
        }
        if (topLine > lineCount - 1) {
            topLine = (byte) (lineCount - 1);
        }
    }

    public final void layoutText() {
        if (GameConfig.notCaching) {
            ImageLoader.clearCache(0);
        }
        String fullText = null;
        if (lineIndex >= 0 && lines != null && lineIndex < lines.length) {
            fullText = lines[lineIndex];
        }
        speakerName = null;
        faceImage = null;
        mirroredFaceImage = null;
        // The first '.' anywhere in the entry is the separator, and the text before it is always
        // parsed as the role id used for the face, the name and the emotion marker.
        int dotPos = fullText != null ? fullText.indexOf(".") : -1;
        if (dotPos != -1) {
            String faceIdStr = fullText.substring(0, dotPos);
            faceId = TextUtil.parseShort(faceIdStr);
            String content = fullText.substring(dotPos + 1);
            int idx = GameData.findRoleIndex(faceId);
            String faceFile = null;
            if (idx >= 0) {
                faceFile = GameData.roleFaces[idx];
                // A bare file name is looked up under /face/; a name that already contains a path
                // is used as it is.
                if (faceFile != null && faceFile.indexOf("/") < 0) {
                    faceFile = "/face/" + faceFile;
                }
            }
            if (faceFile != null && !faceFile.equals("")) {
                faceImage = ImageLoader.load(faceFile, 0);
            }
            if (idx >= 0) {
                speakerName = GameData.roleNames[idx];
            }
            // The speaker's name, followed by a full-width colon, is wrapped in a colour markup
            // tag and put before the content.
            fullText = (speakerName != null ? "<0x67ccfa>" + speakerName + "：</>" : "") + content;
            BattleUnit bu = GameCanvas.instance.scene.findUnit(faceId);
            // The shared emotion animation is created only once per scene, and only when
            // GameData.emotions exists. It stays hidden until a unit with this id is found.
            if (GameData.emotions != null && GameCanvas.instance.scene.emotionAnim == null) {
                GameCanvas.instance.scene.emotionAnim = new Animation();
                GameCanvas.instance.scene.emotionAnim.load("/emotion/em.av", "/emotion/pics", 0);
                GameCanvas.instance.scene.emotionAnim.visible = false;
            }
            if (bu != null && GameCanvas.instance.scene.emotionAnim != null) {
                short x = (short) (bu.posX + 6);
                // The vertical offset is the second value of the unit's first frame box.
                short y = (short) (bu.posY + bu.animation.getFrameBox(0, 0)[1]);
                GameCanvas.instance.scene.emotionAnim.setPosition(x, y);
                GameCanvas.instance.scene.emotionAnim.visible = true;
            }
        }
        if (fullText != null) {
            layout = new ScrollBar();
            layout.setPosition(paddingX, 8);
            layout.setSize(textWidth, textHeight);
            layout.addLine(fullText, "\r\n", 14869998);
            lineCount = (byte) layout.getLineCount();
        }
        mode = 0;
        topLine = 0;
        cursorLine = topLine;
        cursorOffset = 0;
        typing = true;
    }

    public final void paint(Graphics g) {
        if (GameCanvas.instance.scene.battle != null
                && BattleScene.battleState == 1) {
            return;
        }
        if (!active) {
            return;
        }
        // The reveal advances on every second frame. The cursor gains typeSpeed pixels per step
        // and moves to the next line only while it stays on the current page, so the reveal pauses
        // at the end of a page until a key is pressed. For example, with typeSpeed 4, a 30-pixel
        // line takes 8 steps, or 16 frames.
        if (GameCanvas.instance.frameCount % 2 == 0) {
            if (typing) {
                if (cursorOffset < layout.getLineWidth(cursorLine)) {
                    cursorOffset += TextUtil.typeSpeed;
                } else if (cursorLine < (topLine + visibleLines) - 1 && cursorLine < lineCount - 1) {
                    cursorLine++;
                    cursorOffset = 0;
                }
                if (cursorLine >= lineCount - 1 && cursorOffset >= layout.getLineWidth(cursorLine)) {
                    typing = false;
                }
            }
        }
        int y = GameCanvas.instance.screenHeight - panelHeight;
        // The panel sits at the bottom of the screen, or at the top when showAtTop is set.
        if (showAtTop) {
            y = 1;
        }
        BattleMenu.drawFrame(g, 0, y, GameCanvas.instance.screenWidth, panelHeight, 2, null);
        // The touch rectangles are cleared on every frame, and text mode sets the centre rectangle
        // again to the whole panel when tap-to-continue is on.
        if (GameConfig.touchScreen) {
            UiRenderer.key9Rect = null;
            UiRenderer.key7Rect = null;
            UiRenderer.backKeyRect = null;
            UiRenderer.okKeyRect = null;
            UiRenderer.keyCenterRect = null;
        }
        byte i;
        if (mode == 0) {
            if (Flags.tapToContinue && GameConfig.touchScreen) {
                UiRenderer.keyCenterRect = new int[]{0, y, GameCanvas.instance.screenWidth, panelHeight};
            }
            if (faceImage != null) {
                // These ids are drawn mirrored (transform 2) and anchored bottom-right past the
                // right edge. All other faces are anchored bottom-left at x -5. In both cases the
                // face rests on the panel's top edge.
                if (faceId == 2 || faceId == 3 || faceId == 5 || faceId == 6
                        || faceId == 213 || faceId == 238 || faceId == 239) {
                    if (GameConfig.cutImg > 0) {
                        if (mirroredFaceImage == null) {
                            mirroredFaceImage = Image.createImage(faceImage, 0, 0, faceImage.getWidth(), faceImage.getHeight(), 2);
                        }
                        if (mirroredFaceImage != null) {
                            g.drawImage(mirroredFaceImage, GameCanvas.instance.screenWidth + 5, y, 40);
                        }
                    } else {
                        g.drawRegion(faceImage, 0, 0, faceImage.getWidth(), faceImage.getHeight(), 2, GameCanvas.instance.screenWidth + 5, y, 40);
                    }
                } else {
                    g.drawImage(faceImage, -5, y, 36);
                }
            }
            int offsetY = 0;
            // The height of every line on the page is added to offsetY, including lines the reveal
            // has not reached, so drawn lines keep their positions. The clip is reset to the full
            // screen after the partial line.
            for (i = topLine; i < topLine + visibleLines; i++) {
                if (layout != null && i < layout.getLineCount()) {
                    if (i < cursorLine) {
                        layout.drawLine(g, i, paddingX, y + paddingY + offsetY, 0);
                    } else if (i == cursorLine) {
                        int h = layout.getLineHeight(i);
                        g.setClip(paddingX, y + paddingY + offsetY, cursorOffset, h);
                        layout.drawLine(g, i, paddingX, y + paddingY + offsetY, 0);
                        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    }
                    offsetY += layout.getLineHeight(i);
                }
            }
            if (topLine > 0) {
                showUpArrow = true;
            }
            if (topLine + visibleLines - 1 < lineCount - 1) {
                showDownArrow = true;
            }
            if (topLine == 0) {
                showUpArrow = false;
            }
            if (topLine + visibleLines - 1 >= lineCount - 1) {
                showDownArrow = false;
            }
            int cx;
            if (showUpArrow) {
                if (arrowImage != null) {
                    cx = panelWidth / 2;
                    // The arrow strip holds four frames of equal width: frame 0 is drawn above the
                    // panel and frame 1 below it, and both bob by arrowOffset.
                    TextUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth() / 4, arrowImage.getHeight(), 0, cx, y - 8 - GameCanvas.instance.arrowOffset, 17);
                }
            }
            if (showDownArrow) {
                if (arrowImage != null) {
                    cx = panelWidth / 2;
                    int by = y + panelHeight;
                    TextUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth() / 4, arrowImage.getHeight(), 1, cx, by + GameCanvas.instance.arrowOffset, 33);
                }
            }
            // The cursor animation shows only when the reveal has stopped at the end of the page
            // or of the text, that is, while waiting for a key. Its frame advances on every third
            // frame.
            if (cursorAnimation != null && layout != null && cursorOffset >= layout.getLineWidth(cursorLine) && (cursorLine == (topLine + visibleLines) - 1 || cursorLine == lineCount - 1)) {
                cursorAnimation.setPosition(GameCanvas.instance.screenWidth - 3 - 6, (y + panelHeight) - 5);
                cursorAnimation.paint(g);
                if (GameCanvas.instance.frameCount % 3 == 0) {
                    cursorAnimation.nextFrame(true);
                }
            }
        } else if (mode == MODE_CHOICE) {
            // Keeps the selection inside the window. For example, with 2 visible rows and
            // choiceIndex 4, choiceTop becomes 3. After wrapping to 0, the first check moves the
            // window back to the top.
            if (choiceIndex < choiceTop && choiceIndex >= 0) {
                choiceTop = choiceIndex;
            }
            if (choiceIndex > (choiceTop + visibleLines) - 1) {
                choiceTop = (byte) ((choiceIndex - visibleLines) + 1);
            }
            for (i = choiceTop; choices != null && i < choices.length && i < choiceTop + visibleLines; i++) {
                if (i == choiceIndex) {
                    if (choices[i] != null) {
                        UiRenderer.drawScrollingTextLine(g, choices[i], paddingX, y + paddingY + ((i - choiceTop) * choiceSpacing), GameCanvas.instance.screenWidth - 20, choiceSpacing + 2, 1, 1, 0, 15169300, 7606791);
                    }
                } else if (choices[i] != null) {
                    g.setColor(14869998);
                    g.drawString(choices[i], paddingX, y + paddingY + ((i - choiceTop) * choiceSpacing), 20);
                }
            }
            // The thumb size is the visible share of the list and its position is the scrolled
            // share. With 5 choices and choiceTop 3, the size is 40 and the position is 3*100/3 =
            // 100.
            if (choices.length > visibleLines) {
                UiRenderer.drawProgressBar(g, GameCanvas.instance.getWidth() - paddingX - 8, y + paddingY, textHeight, ItemList.scrollTrackColor, ItemList.scrollThumbColor, (visibleLines * 100) / choices.length,
                        (choiceTop * 100) / (choices.length - visibleLines), 3);
            }
        }
    }

    /**
     * Key presses are ignored during battle state 1, while a scene transition is active, and while
     * the panel is hidden.
     */
    public final void handleKey(int keyCode) {
        if (GameCanvas.instance.scene.battle != null
                && BattleScene.battleState == 1) {
            return;
        }
        if (GameCanvas.instance.scene.transition != null && GameCanvas.instance.scene.transition.isActive()) {
            return;
        }
        if (!active) {
            return;
        }
        if (mode == 0) {
            if (keyCode == Canvas.DOWN) {
                scrollDown();
            } else if (keyCode == Canvas.UP) {
                // Only the page moves back; the cursor stays where it is, so lines already
                // revealed are drawn in full.
                topLine -= visibleLines;
                if (topLine < 0) {
                    topLine = 0;
                }
            } else if (keyCode == Canvas.FIRE) {
                // atEnd means the last page is shown and the cursor has reached the end of its
                // current line. Before that point, FIRE acts like DOWN.
                boolean atEnd = topLine + visibleLines - 1 >= lineCount - 1 && cursorOffset >= layout.getLineWidth(cursorLine);
                if (!atEnd) {
                    scrollDown();
                } else if (lineIndex >= lines.length - 1) {
                    GameCanvas.instance.scene.closeDialog();
                } else if ((cursorLine < (topLine + visibleLines) - 1 && cursorLine < lineCount - 1) || cursorOffset < layout.getLineWidth(cursorLine)) {
                    cursorLine = (byte) (topLine + visibleLines - 1);
                    if (cursorLine > lineCount - 1) {
                        cursorLine = (byte) (lineCount - 1);
                    }
                    cursorOffset = layout.getLineWidth(cursorLine);
                    typing = false;
                } else if (lineIndex < lines.length - 1) {
                    // Moves to the next entry and lays it out from the first page.
                    lineIndex++;
                    if (lineIndex > lines.length - 1) {
                        lineIndex = (byte) (lines.length - 1);
                    }
                    topLine = 0;
                    layoutText();
                }
            }
        } else if (mode == MODE_CHOICE) {
            // Both directions wrap around the ends of the list.
            if (keyCode == Canvas.DOWN) {
                // 如果当前选中项不是最后一个，选中项加1
                if (choiceIndex < choices.length - 1) {
                    choiceIndex++;
                } else {
                    // 将当前索引设置为0（列表的第一个项）
                    choiceIndex = 0;
                }
            } else if (keyCode == Canvas.UP) {
                // 如果当前选中项不是第一个，选中项减1
                // 否则，将当前索引设置为列表的最后一个项
                if (choiceIndex > 0) {
                    choiceIndex--;
                } else {
                    choiceIndex = (byte) (choices.length - 1);
                }
            } else if (keyCode == Canvas.FIRE) {
                // The chosen string goes to the script before the dialog closes.
                if (GameCanvas.instance.scene.script != null) {
                    GameCanvas.instance.scene.script.onChoice(choices[choiceIndex]);
                }
                GameCanvas.instance.scene.closeDialog();
            } else if (keyCode == KeyCodes.back && GameCanvas.instance.scene.script != null && GameCanvas.instance.scene.script.current != null && GameCanvas.instance.scene.script.current.talk != null) {
                // Back closes the dialog first and then reports the last choice, so it has the
                // same effect as picking the final option.
                GameCanvas.instance.scene.closeDialog();
                choiceIndex = (byte) (choices.length - 1);
                GameCanvas.instance.scene.script.onChoice(choices[choiceIndex]);
            }
        }
    }
}
